/*
 * Keeps string settings in the private skin SharedPreferences through static methods.
 */
package com.meltano.msc.mobilechinacreator.dataengine;

import android.content.Context;
import android.content.SharedPreferences;

public class SKIN {

 private String skinId;

	
	 /**
	  * Must be set before any other method runs; the three preference methods call
	  * getApplicationContext and would throw on null.
	  */
	 private static Context applicationContext;
	 public static void setApplicationContext(Context applicationContext){
		 SKIN.applicationContext = applicationContext;
	 }
	 public static Context getApplicationContext(){
		 return applicationContext;
	 }
	 
	 /**
	  * 获取全局变量
	  */
	 public static String getGlobalVar(String key){
		 SharedPreferences sp = getApplicationContext().getSharedPreferences("skin", Context.MODE_PRIVATE);
		 // Returns null for a key never stored.
		 return sp.getString(key, null);
	 }
	 
	 /**
	  * 设置全局变量
	  */
	 public static void setGlobalVar(String key,String value) {
		 SharedPreferences sp = getApplicationContext().getSharedPreferences("skin", Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = sp.edit();
		 editor.putString(key, value);
		 // commit writes synchronously; its result is ignored.
		 editor.commit();
	 }
	 
	public static void clearData(){
		SharedPreferences sp = getApplicationContext().getSharedPreferences("skin", Context.MODE_PRIVATE);
		// Removes every key in the skin store, synchronously.
		sp.edit().clear().commit();
	}
}
