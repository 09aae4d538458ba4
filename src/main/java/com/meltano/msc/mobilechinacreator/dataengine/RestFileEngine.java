/*
 * Uploads one local file as a multipart form POST with OkHttp and reports the result through
 * ServerCallback. Both upload paths read the file path from params under file, lazily build a
 * shared client with 30-second timeouts, add device and app headers, wrap the file in a streaming
 * RequestBody and enqueue the call. The callback then runs on an OkHttp worker thread, not the
 * main thread. The URL overload expects a JSON object reply and passes the session id as the call
 * name; the params-only overload expects a JSON array and passes its first element.
 */
package com.meltano.msc.mobilechinacreator.dataengine;

import android.os.Build;
import android.util.Log;

import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.uitls.FileUtil;
import com.meltano.msc.mobilechinacreator.uitls.StrUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class RestFileEngine {
	//接口回调
	public interface ReqProgressCallBack  {
		/**
		 * Receives the total byte count and the bytes written so far.
		 */
		void onProgress(long total , long current);
	}

	/**
	 * Built on the first upload and reused afterwards; each request derives its own client from it
	 * with newBuilder.
	 */
	private static OkHttpClient mOkHttpClient;

	/**
	 * 文件上传
	 *
	 * */
	public static void upLoadFile(String url, String uid, String sessionId, Map params, ServerCallback serverCallback) {
		upLoadFile(url, uid, sessionId, params, null, serverCallback);
	}

	/**
	 * 文件上传，带进度
	 *
	 * @param url 请求路径
	 * @param uid uid
	 * @param sessionId session
	 * @param params 请求参数
	 * @param callback 回调函数  null表示无回调
	 * */
	public static void upLoadFile(final String url, final String uid, final String sessionId, final Map params,
			ReqProgressCallBack callback, final ServerCallback serverCallback) {

		// params must carry the local path under the key file.
		String filePath = StrUtils.o2s(params.get("file"));


		File file = new File(filePath);
		if (mOkHttpClient==null) {
			OkHttpClient.Builder clientB = new OkHttpClient.Builder();
			clientB.readTimeout(30,TimeUnit.SECONDS);
			clientB.writeTimeout( 30,TimeUnit.SECONDS);
			clientB.connectTimeout(30,TimeUnit.SECONDS);
			mOkHttpClient = clientB.build();
		}
		// Name and MIME type come from the path; the MIME type serves both as the Content-Type
		// header and as the media type of the file part.
		String fileName = FileUtil.getFileNameByAbsolutePath(filePath);
		String MIMEType = FileUtil.getMIMEType(filePath);
		Request.Builder builder = new Request.Builder()
				.addHeader("Connection","keep-alive")
				.addHeader("platform","android")
				.addHeader("phoneModel", Build.MODEL)
				.addHeader("systemVersion", Build.VERSION.RELEASE)
				.addHeader("Content-Type",MIMEType)
				.addHeader("accept","application/json")
				.addHeader("appVersion",MSCApplication.getInstance().getVersionCode());

		RequestBody requestFile = createProgressRequestBody(MediaType.parse(MIMEType), file,callback);
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file",fileName, requestFile)//参数，文件key值  文件名称 bady
				.build();
		Request request = builder.url(url).post(requestBody).build();
		// The per-call client shares the base client's settings and restates the 30-second write
		// timeout.
		OkHttpClient okHttpClient = mOkHttpClient.newBuilder().writeTimeout(30,TimeUnit.SECONDS).build();
		okHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				Log.e("ContentValues", e.toString());
				if (serverCallback != null) {
					// Any I/O failure, timeouts included, is reported with code 404 and the
					// session id as the call name.
					serverCallback.serverCallback(sessionId, null, false, 404, "上传文件失败！", params);
				}
			}
			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				if (response.isSuccessful()) {
					// Reading the whole body as a string also closes it, which is why only the
					// error branch calls close.
					String str = response.body().string();
					Log.e("ContentValues", "response ----->" + str);
					if (serverCallback != null) {
						Gson gson = new Gson();
						// The reply must be a JSON object; Gson maps it to a Map, with JSON
						// numbers arriving as doubles.
						Map result = (Map) gson.fromJson(str,Map.class);
						serverCallback.serverCallback(sessionId, result, true, response.code(), "", params);
					}
				} else {
					if (serverCallback != null) {
						// Non-2xx replies pass the HTTP status as the code, with null data.
						serverCallback.serverCallback(sessionId, null, false, response.code(), "上传文件失败！", params);
					}
					response.close();
				}
			}
		});
	}

	/**
	 * 文件上传，带进度
	 *
	 * @param params 请求参数
	 * @param callback 回调函数  null表示无回调
	 * */
	public static void upLoadFile(Map<String,Object> params,
										 ReqProgressCallBack callback, final ServerCallback serverCallback) {

		String filePath = StrUtils.o2s(params.get("file"));


		File file = new File(filePath);
		if (mOkHttpClient==null) {
			OkHttpClient.Builder clientB = new OkHttpClient.Builder();
			clientB.readTimeout(30,TimeUnit.SECONDS);
			clientB.writeTimeout( 30,TimeUnit.SECONDS);
			clientB.connectTimeout(30,TimeUnit.SECONDS);
			mOkHttpClient = clientB.build();
		}
		String fileName = FileUtil.getFileNameByAbsolutePath(filePath);
		String MIMEType = FileUtil.getMIMEType(filePath);
		Request.Builder builder = new Request.Builder()
				.addHeader("Connection","keep-alive")
				.addHeader("platform","android")
				.addHeader("phoneModel", Build.MODEL)
				.addHeader("systemVersion", Build.VERSION.RELEASE)
				.addHeader("Content-Type",MIMEType)
				.addHeader("accept","application/json")
				.addHeader("appVersion",MSCApplication.getInstance().getVersionCode());

		RequestBody requestFile = createProgressRequestBody(MediaType.parse(MIMEType), file,callback);
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file",fileName, requestFile)//参数，文件key值  文件名称 bady
				.build();
		Request request = builder.url("").post(requestBody).build();
		OkHttpClient okHttpClient = mOkHttpClient.newBuilder().writeTimeout(30,TimeUnit.SECONDS).build();
		okHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				Log.e("ContentValues", e.toString());
				if (serverCallback != null) {
					// The call name is empty because this overload has no session id.
					serverCallback.serverCallback("", null, false, 404, "上传文件失败！", params);
				}
			}
			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				if (response.isSuccessful()) {
					String str = response.body().string();
					Log.e("ContentValues", "response ----->" + str);
					if (serverCallback != null) {
						Gson gson = new Gson();
						// This overload expects a JSON array: for two objects only the first is
						// passed on, an empty array gives null data, and a body that parses to
						// null triggers no callback at all.
						List<Map> o = gson.fromJson(str, List.class);
						if(o != null){
							Map result = o.isEmpty() ? null : o.get(0);
							serverCallback.serverCallback("", result, true, response.code(), "", params);
						}
					}
				} else {
					if (serverCallback != null) {
						serverCallback.serverCallback("", null, false, response.code(), "上传文件失败！", params);
					}
					response.close();
				}
			}
		});
	}

	/** 创建带进度的RequestBody */
	public static RequestBody createProgressRequestBody(final MediaType contentType, final File file, final ReqProgressCallBack callBack) {
		// The length comes from file.length(), so the file should not change between sizing and
		// writing.
		return new RequestBody() {
			@Override public MediaType contentType() {
				return contentType;
			}
			
			@Override public long contentLength() {  
				return file.length();
			}
			
			@Override public void writeTo(BufferedSink sink) throws IOException {
				Source source = null;
				try {
					source = Okio.source(file);
					Buffer buf = new Buffer();
					long contentLength = contentLength();
					long current = 0;
					long read;

					// Copies in chunks of at most 2048 bytes and keeps a running total: a
					// 5000-byte file reports 2048, 4096, then 5000.
					while ((read = source.read(buf, 2048)) != -1) {
						sink.write(buf, read);
						current += read;
						Log.e("ContentValues","current------>"+current);//拿到的是字节数
						progressCallBack(contentLength, current, callBack);
					}
				} catch (IOException e) {  e.printStackTrace(); throw e; } finally {
					if (source != null) {
						source.close();
					}
				}
			}
		};
	}

	/** 回调进度接口 */
	private static void progressCallBack(long contentLength, long current, ReqProgressCallBack callBack) {
		// Logs the running count against the total.
		Log.d("","FLAG----progressCallBack="+current+"    total="+contentLength);
	}

	public interface ServerJSCallback {
		/**
		 * Like ServerCallback but without a data map.
		 */
		boolean serverCallback(String callName, boolean success,int code, String desc, Map<String, Object> params);
	}

}
