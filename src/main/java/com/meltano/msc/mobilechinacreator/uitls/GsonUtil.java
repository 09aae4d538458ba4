/*
 * Converts a map into an object of the given class by writing it to JSON and reading it back,
 * using one shared Gson.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import com.google.gson.Gson;

import java.util.Map;

public class GsonUtil {

	private static final Gson gson = new Gson();

	public static <T> T fromMap(Map<String, Object> map, Class<T> type) {
		return gson.fromJson(gson.toJson(map), type);
	}
}
