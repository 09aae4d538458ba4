/*
 * Stores string settings in the private shared-preferences file "font", using a static application
 * context. setApplicationContext must provide that context before any other call.
 */
package com.meltano.msc.mobilechinacreator.dataengine;

import android.content.Context;
import android.content.SharedPreferences;

public class FONT {

	
	private static Context applicationContext;

	public static void setApplicationContext(Context applicationContext) {
		FONT.applicationContext = applicationContext;
	}
	//application context
	public static Context getApplicationContext() {
		return applicationContext;
	}

	public static String getGlobalVar(String key) {
		return getApplicationContext().getSharedPreferences("font", Context.MODE_PRIVATE).getString(key, null);
	}

	public static void setGlobalVar(String key, String value) {
		// commit writes synchronously, so the value is saved when this method returns.
		SharedPreferences.Editor prefEditor = getApplicationContext().getSharedPreferences("font", Context.MODE_PRIVATE).edit();
		prefEditor.putString(key, value);
		prefEditor.commit();
	}

	public static void clearData() {
		// Removes every key in the "font" file, not just one setting.
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("font", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear().commit();
	}
	
	
}
