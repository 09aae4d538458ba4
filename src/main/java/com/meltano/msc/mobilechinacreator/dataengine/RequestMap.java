/*
 * Wraps a string map holding upload request fields, with getters that return an empty string when
 * a key is absent.
 */
package com.meltano.msc.mobilechinacreator.dataengine;

import java.util.HashMap;

public class RequestMap {

	public static final String CMD = "cmd";

	public static final String ClientName = "ClientName";
	
	public static final String ClientKey = "ClientKey";
	
	public static final String SavePath =  "SavePath";
	
	
	private HashMap<String ,String> map ;

	
	public RequestMap(){
		map = new HashMap<String ,String>();
	}
	
	/**
	 * Uses the given map itself as the backing store, so later changes on either side are shared.
	 */
	public RequestMap( HashMap<String, String> map) {
		super();
		this.map =  map ;
	}

	/*
	 * 上传上传文件 业务单元名称
	 */
	public String getClientName() {
		return map.get(ClientName)==null?"":map.get(ClientName).toString();
	}
	public void setClientName(String name) {
		this.map.put(ClientName, name);
	}
	/*
	 * 请求标示类
	 */
	public String getClientKey() {
		return map.get(ClientKey)==null?"":map.get(ClientKey).toString();
	}
	public void setClientKey(String key) {
		this.map.put(ClientKey, key);
	}
	
	/*
	 * 文件保存路径
	 */
	public String getSavePath() {
		// Prefixes the client name as a folder: ClientName docs and SavePath a.png give
		// /docs/a.png, and with neither set the result is //.
		return "/"+this.getClientName()+"/"+(map.get(SavePath)==null?"":map.get(SavePath).toString());
	}
	public void setSavePath(String path) {
		this.map.put(SavePath, path);
	}
	
	/*
	 * 扩展属性
	 */
	public Object getExtra(String key) {
		return map.get(key);
	}
	public void setExtra(String key , String value) {
		this.map.put(key, value);
	}
	/**
	 * 转换成键值对
	 */
	public HashMap<String ,String> toMap(){
		// Hands out the backing map, not a copy.
		return this.map;
	}
	
}
