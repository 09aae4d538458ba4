/*
 * Packs a command name and parameters into an envelope, sends it to a URL built from static server
 * settings, and caches replies on disk. serverCall encodes the request with encodeCmd, posts it as
 * the form fields string and app_version, and leaves reply handling to HttpResponseHandler. The
 * server settings and the encryption flag must be set through the static setters first. Cache
 * files live under DE.getCachePath and are named by an MD5 of the call name plus the JSON of its
 * parameters, so write, read and remove find the same file for equal input.
 */
package com.meltano.msc.mobilechinacreator.dataengine;

import android.os.Build;
import android.util.Log;

import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.pwdjni.StoreJNI;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class ServerEngine {
	
	private static String serverName = "";
	private static String serverPort = "";
	private static String serverProjectName = "";
	
	private static String serverUri = "";
	
	/**
	 * Compared as the exact string true: any other value, including null or TRUE, sends and reads
	 * plain JSON.
	 */
	private static String encryption = "true";


	// 根据客户端字符串进行签名
	public static String getMD5FromRequest(String callName,
			Map<String, Object> param) {

		// The signature covers the name and the Gson JSON of param, so both must match exactly for
		// a cache hit.
		String sigStr = callName + new Gson().toJson(param);


		String MD5 = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(sigStr.getBytes());
			// The unsigned hex form drops leading zeros, so a digest starting with byte 0x0a
			// yields a name that starts with a and is shorter than 32 characters; on any exception
			// the result stays null.
			MD5 = new BigInteger(1, md.digest()).toString(16);
		} catch (Exception e) {

		}
		return MD5;
	}

	// 删除缓存文件
	public static boolean removeRequestCache(String callName,
			Map<String, Object> sendParams) {
		String cacheName = getMD5FromRequest(callName, sendParams);
		String path = DE.getCachePath() + cacheName;
		return StorageEngine.removeFile(path);
	}

	// 从缓存读数据
	public static Map<String, Object> readDataFromCache(String callName, Map<String, Object> sendParams) {
		String cacheName = getMD5FromRequest(callName, sendParams);
		if (cacheName == null) {
			return null;
		}

		String cacheData = StorageEngine.readFile(DE.getCachePath() + cacheName);
		if (cacheData == null) {
			return null;
		}

		Map<String, Object> responseParams = decodeCmd(cacheData);
		if (responseParams == null) {
			return null;
		}
		// Returns only the data part of the cached envelope, or null when no key, no file or no
		// decodable content exists.
		return (Map<String, Object>) responseParams.get("data");

	}
	
	public static boolean writeDataToCache(String callName,Map<String, Object> sendParams,String responseData){
		String cacheName = getMD5FromRequest(callName,sendParams);
		if (cacheName==null) return false;
		return StorageEngine.writeFile(DE.getCachePath()+cacheName, responseData);
	}
	
	public static Map<String,Object> serverCall(String callName, Map<String, Object> sendParams,ServerCallback serverCallback,boolean needCache){
		String compressData = encodeCmd(callName, sendParams);
		String versionName = MSCApplication.getInstance().getVersionCode(MSCApplication.getInstance());
		HttpResponseHandler httpResponseHandler = new HttpResponseHandler();
		httpResponseHandler.setCallName(callName);
		httpResponseHandler.setCallParams(sendParams);
		httpResponseHandler.setCallback(serverCallback);
		httpResponseHandler.setCache(needCache);
		// serverCallSync names the URL as the call: it waits for the answer, which is then in the cache
		AsyncHttpClient client = callName.equals(serverCallUrl()) ? new SyncHttpClient() : new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("string", compressData);
		params.put("app_version", versionName);
		client.setTimeout(30000);
		client.post(serverCallUrl(), params, httpResponseHandler);
		Log.i("DE", "FLAG---"+ServerEngine.serverCallUrl()+"NAME="+callName);

		// With caching on, the result is whatever the cache holds when post returns: after an
		// asynchronous post that is a reply stored by an earlier call, and on the synchronous path
		// it is the reply just written.
		if(needCache){
			return readDataFromCache(callName, sendParams);			
		}
		return null;
	}
	
	public static Map<String,Object> serverCall(String callName, Map<String, Object> sendParams,ServerCallback serverCallback){
		return serverCall(callName,sendParams,serverCallback,false);
	}

	private static String encodeCmd(String Name,
			Map<String, Object> data) {

		//数据加密
		// 0、打包入口
		Map<String, Object> send = new HashMap<String, Object>();
		Map<String, Object> head = new HashMap<String, Object>();
		Map<String, String> back = new HashMap<String, String>();
		send.put("head", head);
		send.put("data", back);

		// For refreshAdBook the caller's map itself gains updateTime, taken from the latest
		// contact update as yyyyMMddHHmmss, and appVersion; because the same map is the cache key,
		// the added fields become part of it.
		if (Name.equals("refreshAdBook")) {//刷新通讯录  上传时间
			//获取最新时间
			Contact contact = ContactDao.queryContactsByTime();
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			if (contact != null) {
				if (!StringUtil.isObjectBlank(contact.update_time)) {
					data.put("updateTime", df.format(contact.update_time));
				}
			}
			data.put("appVersion",MSCApplication.getInstance().getVersionCode(MSCApplication.getInstance()));
		}
		// 1、生成头
		head.put("command_id", Name);
		head.put("request_tick", ""); //请求序号
		head.put("terminal_id", DE.getUUID());
		head.put("terminal_name", DE.getTerminalName());
		head.put("app_id", "YOUR_APP_ID");
		head.put("app_version", DE.getAppVersion());
		head.put("user_id", DE.getUserId());
		head.put("user_password", DE.getUserPassword());
		head.put("uuid", DE.getUUID());//设备号
		head.put("osName", Build.MODEL);//设备名
		head.put("osVersion", Build.VERSION.RELEASE);//系统版本
		// Replaces the empty placeholder stored under data earlier with the caller's map.
		send.put("data", data);
		// 3、编码成JSON
		Gson gson = new Gson();
		if("true".equals(encryption)) {
			// With encryption on, the whole JSON envelope is DES-encrypted with a key from
			// StoreJNI; decodeCmd reverses this for replies.
			return DES.encryptDES(gson.toJson(send), StoreJNI.stringFromJNI2());
		}else {
			return gson.toJson(send);
		}
	}

	/**
	 * 打包请求参数后发起异步调用，返回缓存中的数据
	 */
	public static Map<String, Object> serverCallSync(String callName,
			Map<String, Object> data) {

		// 加密是否可以不放这里（可以优化）

		Map<String, Object> jasonParams = new HashMap<String, Object>();
		String compressData = encodeCmd(callName,data);
		String versionName = MSCApplication.getInstance().getVersionCode(MSCApplication.getInstance());
		jasonParams.put("string", compressData);
		jasonParams.put("app_version", versionName);

		// Posts with the server URL itself as the call name, which selects SyncHttpClient in
		// serverCall. The already encoded command goes in as parameters and is encoded again
		// there, and the cache is read back under the URL and these parameters.
		return serverCall(ServerEngine.serverCallUrl(), jasonParams,
				new ServerCallback() {

					@Override
					public boolean serverCallback(String callName,
							Map<String, Object> data, boolean success,
							int code, String desc, Map<String, Object> params) {
						// Returning true has no effect on delivery, because HttpResponseHandler
						// ignores the callback's result.
						return true;
					}
				}, true);
	}

	/**
	 * Must use the same encryption setting as the sender; the parsed map is expected to hold head
	 * and data.
	 */
	public static Map<String, Object> decodeCmd(String strData) {
		if ("true".equals(encryption))
			return (Map<String, Object>) DE.fromJson(DES.decryptDES(strData,StoreJNI.getKeyFromJNI2()), Map.class);
		return (Map<String, Object>) DE.fromJson(strData, Map.class);
	}

	public static String getServerName() {
		return serverName;
	}

	public static void setServerName(String serverName) {
		ServerEngine.serverName = serverName;
	}

	public static String getServerPort() {
		return serverPort;
	}

	public static void setServerPort(String serverPort) {
		ServerEngine.serverPort = serverPort;
	}

	public static String getServerProjectName() {
		return serverProjectName;
	}

	public static void setServerProjectName(String serverProjectName) {
		ServerEngine.serverProjectName = serverProjectName;
	}

	public static String getServerUri() {
		return serverUri;
	}

	public static void setServerUri(String serverUri) {
		ServerEngine.serverUri = serverUri;
	}

	public static String serverCallUrl() {
		if (!StringUtil.isBlank(ServerEngine.getServerPort())) {

			return "http://" + ServerEngine.getServerName() + ":"
					+ ServerEngine.getServerPort() + "/"
					+ ServerEngine.getServerProjectName() + "/"
					+ ServerEngine.getServerUri();
		} else {
			return "http://" + ServerEngine.getServerName() + "/"
					+ ServerEngine.getServerProjectName() + "/"
					+ ServerEngine.getServerUri();
		}
	}

	public static String getEncryption() {
		return encryption;
	}

	public static void setEncryption(String e) {
		encryption = e;
	}
	
	/**
	 * Same as serverCallUrl without the trailing uri segment.
	 */
	public static String serverRootUrl() {
		if (!StringUtil.isBlank(ServerEngine.getServerPort())) {
			return "http://" + ServerEngine.getServerName() + ":"
					+ ServerEngine.getServerPort() + "/"
					+ ServerEngine.getServerProjectName();
		} else {
			return "http://" + ServerEngine.getServerName() + "/"
					+ ServerEngine.getServerProjectName();
		}
	}
}
