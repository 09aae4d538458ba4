/*
 * Downloads a URL asynchronously into the app's download folder and reports progress, the saved
 * file or a failure through a listener. One shared instance holds a single OkHttpClient. download
 * works out the file name and folder, then queues the request, and the callback streams the body
 * to disk.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件下载：在后台线程下载 url 到应用的下载目录（文件名取 url 的最后一段，去掉参数），
 * 通过 OnDownloadListener 报告进度(0-100)、成功的文件或失败。
 */
public class DownloadUtil {

	private static DownloadUtil downloadUtil;
	private final OkHttpClient okHttpClient = new OkHttpClient();

	public static synchronized DownloadUtil get() {
		if (downloadUtil == null) {
			downloadUtil = new DownloadUtil();
		}
		return downloadUtil;
	}

	public void download(Context context, String url, final OnDownloadListener listener) {
		// The name is the text after the last slash once any query is cut off: a path ending in
		// /b.apk?v=2 gives b.apk.
		String name = url.split("\\?")[0];
		name = name.substring(name.lastIndexOf("/") + 1);
		File dir = context.getExternalFilesDir("download");
		if (dir == null) {
			// getExternalFilesDir returns null when external storage is unavailable, and internal
			// storage is used instead.
			dir = new File(context.getFilesDir(), "download");
		}
		dir.mkdirs();
		final File file = new File(dir, name);
		okHttpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// OkHttp runs every callback on its own background thread, so listeners must post
				// any UI work.
				listener.onDownloadFailed();
			}

			@Override
			public void onResponse(Call call, Response response) {
				byte[] buf = new byte[4096];
				try (InputStream is = response.body().byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
					if (!response.isSuccessful()) {
						throw new IOException("HTTP " + response.code());
					}
					long total = response.body().contentLength();
					long sum = 0;
					int len;
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
						sum += len;
						// Progress is sum*100/total: 2048 of 8192 bytes gives 25. An unknown
						// length (-1) reports 0 throughout.
						listener.onDownloading(total > 0 ? (int) (sum * 100 / total) : 0);
					}
					fos.flush();
				} catch (Exception e) {
					// A failed or non-2xx download removes the partial file, so onDownloadSuccess
					// follows only a fully written body.
					file.delete();
					listener.onDownloadFailed();
					return;
				}
				listener.onDownloadSuccess(file);
			}
		});
	}

	public interface OnDownloadListener {
		/** 下载成功 */
		void onDownloadSuccess(File file);

		/** 下载进度 0-100 */
		void onDownloading(int progress);

		/** 下载失败 */
		void onDownloadFailed();
	}
}
