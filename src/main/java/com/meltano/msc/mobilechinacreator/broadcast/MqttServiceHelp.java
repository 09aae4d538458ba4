/*
 * Reads and writes the login values the message services use in the multi-process "msf_service"
 * preferences, and keeps the message server's name and port in static fields of this process only.
 * getLoingInfo looks up a stored value first. When a key was never stored, it falls back to DE's
 * value for that key, or "" for a key it does not know. The lock time lives in the same file, so
 * clearLoingInfo also resets it to 0.
 */
package com.meltano.msc.mobilechinacreator.broadcast;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltano.msc.mobilechinacreator.dataengine.DE;

import java.util.Map;

/**
 * What the message services know of the logged-in user, kept in the "msf_service" preferences
 * that DE.setUserId also writes. A value the services were never handed is the app's own.
 */
public class MqttServiceHelp {

	private static final String PREFS = "msf_service";
	private static String msgServerName;
	private static String msgServerPort;

	public static String getMsgServerName() {
		return msgServerName;
	}

	public static void setMsgServerName(String name) {
		msgServerName = name;
	}

	public static String getMsgServerPort() {
		return msgServerPort;
	}

	public static void setMsgServerPort(String port) {
		msgServerPort = port;
	}

	private static SharedPreferences prefs(Context context) {
		// MODE_MULTI_PROCESS lets a process see values that another process has committed to the
		// same file.
		return context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
	}

	public static void setLoingInfo(Map map, Context context) {
		SharedPreferences.Editor editor = prefs(context).edit();
		for (Object key : map.keySet()) {
			// Every key and value is stored as its String.valueOf text, so a null value is stored
			// as "null" and getLoingInfo then returns it instead of the fallback.
			editor.putString(String.valueOf(key), String.valueOf(map.get(key)));
		}
		// commit writes synchronously, so the new values are on disk when this returns.
		editor.commit();
	}

	public static void clearLoingInfo(Context context) {
		prefs(context).edit().clear().commit();
	}

	public static String getLoingInfo(String key, Context context) {
		String value = prefs(context).getString(key, null);
		if (value != null) {
			return value;
		}
		switch (key) {
		case "user_id":
			return getServiceUserId(context);
		case "user_password":
			return DE.getUserPassword();
		case "uuid":
		case "terminal_id":
			return DE.getUUID();
		case "terminal_name":
			return DE.getTerminalName();
		case "appVersion":
		case "app_version":
			return DE.getAppVersion();
		case "AddressBookVersion":
			// The address book version is kept per user, under the real user id followed by
			// "AddressBookVersion"; for example, USER_REALID "u7" reads global
			// "u7AddressBookVersion", and a missing one counts as "0".
			String version = DE.getGlobalVar(DE.getGlobalVar("USER_REALID") + "AddressBookVersion");
			return version == null ? "0" : version;
		default:
			String global = DE.getGlobalVar(key);
			return global == null ? "" : global;
		}
	}

	/** The logged-in user's id, or null after a logout. */
	public static String getServiceUserId(Context context) {
		String userId = prefs(context).getString("userId", null);
		// An empty stored id counts as logged out, like a missing one.
		return userId == null || userId.length() == 0 ? null : userId;
	}

	public static void setAdbookVersion(String version, Context context) {
		// This writes to DE's globals, not to the preferences, under the same per-user key that
		// getLoingInfo reads.
		DE.setGlobalVar(DE.getGlobalVar("USER_REALID") + "AddressBookVersion", version);
	}

	public static long getLastLockTime(Context context) {
		return prefs(context).getLong("lastLockTime", 0);
	}

	public static void setLastLockTime(long time, Context context) {
		prefs(context).edit().putLong("lastLockTime", time).commit();
	}
}
