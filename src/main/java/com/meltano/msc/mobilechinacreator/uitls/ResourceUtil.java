/*
 * Looks up a drawable id by reading the static field of that name from R.drawable through
 * reflection.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import com.meltano.msc.mobilechinacreator.R;

/**
 * 按名字取资源id
 */
public class ResourceUtil {

	/**
	 * drawable的id，没有该名字时返回0
	 */
	public static int getDId(String name) {
		try {
			return R.drawable.class.getField(name).getInt(null);
		} catch (Exception e) {
			// Any lookup failure, a null name included, yields 0.
			return 0;
		}
	}
}
