/*
 * Builds an openId by DES-encrypting a string with a key derived from appid and escaping the
 * result with CsuURLCode. It then writes the openId for the current user as the CSU_P2P_TOKEN
 * WebView cookie.
 */
package com.meltano.msc.mobilechinacreator.uitls.cookie;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.DES;

public class OpenIdUtil {
	/**
	 * 生成openId
	 * @param str 待加密字符串
	 * @param appid 加密key 为 appid+"@APP" 截取前 8 个字符生成的密钥key
	 * @return openId
	 */
	public static String createOpenId(String str,String appid){
		String openKey =getOpenIdDesKey(appid);
		String openId = DES.encryptDES(str, openKey);
		openId = CsuURLCode.encode(openId);
		
		return  openId;
	}
	
	private static String getOpenIdDesKey(String appid){
		// The key is the first 8 chars of appid+"@APP": appid "wx1" gives "wx1@APP" (7 chars, kept
		// whole), and appid "wx12345" gives "wx12345@".
		String openIdDesKey = appid+"@APP";
		if(openIdDesKey.length()>8){
			openIdDesKey = openIdDesKey.substring(0, 8);
			
		}
		return openIdDesKey;
	}
 
	/**
	 * 同步cookie，CSU_P2P_TOKEN 为由 userid 生成的 openId
	 * @param context
	 * @param url
	 * @param appid
	 */
	public static void synCookies(Context context, String url,String appid) {
		// createInstance must run before CookieSyncManager.getInstance, which throws otherwise.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		 
		String key =  "CSU_P2P_TOKEN";

		String cookieKey = key +"=";
		String cookieValue = createOpenId(DE.getUserId(),appid);
		cookieManager.setCookie(url, cookieKey + cookieValue);
		CookieSyncManager.getInstance().sync();
	}
	
	public static void removeCookie(Context context){
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		// Clears every WebView cookie, not only CSU_P2P_TOKEN.
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}
	
	
}
