package com.meltano.msc.mobilechinacreator.uitls;

import android.content.Context;

/**
 * Keeps the QQ and WeChat app ids the application registers. Sharing through those apps is a
 * service that can't be had here, so nothing is sent anywhere.
 */
public class ShareSdk {

	private static ShareSdk instance;
	private String qqAppId;
	private String weixinAppId;

	public static ShareSdk getInstance(Context context) {
		if (instance == null) {
			instance = new ShareSdk();
		}
		return instance;
	}

	public void regToTX(String appId) {
		qqAppId = appId;
	}

	public void regToWx(String appId) {
		weixinAppId = appId;
	}
}
