/*
 * Posts a multipart form of cmd, ClientName, ClientKey and SavePath, with a file part when
 * uploading, to a given URL on a new thread. The parsed JSON answer goes to the callback, which
 * runs on that worker thread. uploadFile and createPath both build their form with form and share
 * one send path and one OkHttpClient.
 */
package com.meltano.msc.mobilechinacreator.dataengine;

import com.google.gson.Gson;
import com.meltano.msc.mobilechinacreator.uitls.FileUtil;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the file server's commands as a multipart form (cmd, ClientName, ClientKey, SavePath and
 * the file) on a background thread. The server answers CODE, DESC, URL and STATUS; the callback
 * gets the URL of the stored file.
 */
public class CouldHttpRequester {

	private static final OkHttpClient client = new OkHttpClient();

	public static void uploadFile(String cmd, File file, RequestMap requestMap, String url, Object ref, CloudCallback callback) {
		MultipartBody.Builder body = form(cmd, requestMap);
		// The part's media type comes from the file's path via FileUtil.getMIMEType.
		body.addFormDataPart("file", file.getName(),
				RequestBody.create(MediaType.parse(FileUtil.getMIMEType(file.getPath())), file));
		send(cmd, body.build(), url, ref, callback);
	}

	public static void createPath(String cmd, RequestMap requestMap, String url, Object ref, CloudCallback callback) {
		send(cmd, form(cmd, requestMap).build(), url, ref, callback);
	}

	private static MultipartBody.Builder form(String cmd, RequestMap requestMap) {
		return new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart(RequestMap.CMD, cmd)
				.addFormDataPart(RequestMap.ClientName, requestMap.getClientName())
				.addFormDataPart(RequestMap.ClientKey, requestMap.getClientKey())
				.addFormDataPart(RequestMap.SavePath, requestMap.getSavePath());
	}

	private static void send(final String cmd, final RequestBody body, final String url, final Object ref,
			final CloudCallback callback) {
		new Thread() {
			@Override
			public void run() {
				// try-with-resources closes the response on every path; execute blocks, which is
				// why the call runs on its own thread.
				try (Response response = client.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
					Map<?, ?> map = new Gson().fromJson(response.body().string(), Map.class);
					// Only an all-digit code is parsed; anything else, including a missing CODE
					// that reads as "null", is reported as -1.
					String code = String.valueOf(map.get(ResponeseMap.CODE));
					// Success means STATUS equals ResponeseMap.SUCCEED; URL and DESC are passed on
					// as strings, or null when absent.
					callback.cloudCallback(cmd, ref, (String) map.get(ResponeseMap.URL),
							ResponeseMap.SUCCEED.equals(map.get(ResponeseMap.STATUS)),
							code.matches("\\d+") ? Integer.parseInt(code) : -1, (String) map.get(ResponeseMap.DESC));
				} catch (Exception e) {
					// Any network, JSON or cast failure is reported as unsuccessful, with an empty
					// URL, code -1 and ResponeseMap.Desc3.
					callback.cloudCallback(cmd, ref, "", false, -1, ResponeseMap.Desc3);
				}
			}
		}.start();
	}
}
