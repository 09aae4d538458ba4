package com.meltano.msc.mobilechinacreator.dataengine;

/**
 * 云引擎返回方法抽象类.
 */
public interface CloudCallback {
	/**
	 * 返回请求结果到云引擎.
	 * @param commandName 指令号
	 * @param commandRef 指令参照
	 * @param uuid 请求编号
	 * @param flag 请求结果标识
	 * @param code 请求结果代号
	 * @param desc 请求结果描述
	 * @return 是否处理成功
	 */
	public boolean cloudCallback(String commandName,Object commandRef,String uuid,boolean flag,int code,String desc);
}
