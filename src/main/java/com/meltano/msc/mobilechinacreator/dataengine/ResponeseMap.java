/*
 * Wraps a string map describing a file-service result, pairing code constants with their text and
 * offering getters with defaults for missing keys. CODE, DESC, URL and STATUS are the keys the
 * getters read; other keys pass through getExtra and appendMap.
 */
package com.meltano.msc.mobilechinacreator.dataengine;

import java.util.HashMap;
import java.util.Map;

public class ResponeseMap {

	/**
	 * Key under which the result code is stored; the Code and Desc constants below are candidate
	 * values and messages for it.
	 */
	public static final String CODE = "CODE";
	public static final String Code1 = "1";
	public static final String Code2 = "2";
	public static final String Code3 = "3";
	public static final String Code = "000";
	public static final String Code200 = "200";
	public static final String Code404 = "404";
	public static final String Code500 = "500";
	public static final String Code101 = "101";
	
	
	public static final String Desc1 = "校验码不正确，非法上传文件！";	
	public static final String Desc2 = "服务器异常";
	public static final String Desc3 = "网络异常";
	public static final String Desc = "未知异常";
	public static final String Desc200 = "正常返回数据";
	public static final String Desc404 = "URL错误";
	public static final String Desc500 = "服务器异常";
	public static final String Desc101 = "文件夹已经存在!";
	public static final String Code102 = "102";
	public static final String Desc102 = "创建失败!";
	
	
	
	public static final String DESC = "DESC";	
	public static final String URL = "URL";
	public static final String STATUS = "STATUS";
	public static final String SUCCEED = "SUCCEED";
	public static final String FAIL = "FAIL";
		
	private HashMap<String ,String> map ;

	
	public ResponeseMap(){
		map = new HashMap<String ,String>();
		
	}
	
	public ResponeseMap( HashMap<String, String> map) {
		super();
		this.map =  map ;
	}

	/*
	 * 文件下载的URL
	 */
	public String getFileURL() {
		return map.get(URL)==null?"":map.get(URL).toString();
	}
	public void setFileURL(String fileUrl) {
		this.map.put(URL, fileUrl);
	}
	/*
	 * 状态
	 */
	public String getCode() {
		// A missing code reads as -1, which matches none of the Code constants.
		return map.get(CODE)==null?"-1":map.get(CODE);
	}
	public void setCode(String code) {
		this.map.put(CODE, code);
	}
	/*
	 * 状态
	 */
	public String getStatus() {
		// A missing status reads as the string false.
		return map.get(STATUS)==null?"false":map.get(STATUS);
	}
	public void setStatus(String status) {
		this.map.put(STATUS, status);
	}
	
	/*
	 * 描述
	 */
	public String getDesc() {
		return map.get(DESC)==null?"":map.get(DESC).toString();
	}
	public void setDesc(String desc) {
		this.map.put(DESC, desc);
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
		return this.map;
	}
	
	/**
	 * 追加
	 * @param localMap 要追加的键值对
	 */
	public void appendMap(Map<String ,String> localMap){
		if(this.map==null){
			this.map = new HashMap<String ,String>();
		}
		for(String key:localMap.keySet()){
			this.map.put(key, localMap.get(key));
		}
	}
	
	
}
