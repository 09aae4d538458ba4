package com.meltano.msc.mobilechinacreator.uitls;

import java.util.Collection;
import java.util.Map;

public class StringUtil {

	/** null, whitespace-only text and the text "null" are blank. */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0 || "null".equals(str.trim());
	}

	public static boolean isObjectBlank(Object obj) {
		return obj == null || isBlank(obj.toString());
	}

	/** null, blank text, or an empty collection, map or array. */
	public static boolean isObjEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return isBlank(obj.toString());
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj instanceof Object[]) {
			return ((Object[]) obj).length == 0;
		}
		return false;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/** "" for null and for the text "null". */
	public static String Object2String(Object obj) {
		return obj == null || "null".equals(obj.toString()) ? "" : obj.toString();
	}

	/** The number's text, "0" when there is none. */
	public static String Object2Int(Object obj) {
		return isObjectBlank(obj) ? "0" : obj.toString();
	}

	/** Drops the text "null" and the white space around the rest. */
	public static String remove(String str) {
		return str == null ? "" : str.replace("null", "").trim();
	}

	/** 是否为带小数点的数字，如"640.0" */
	public static boolean isDouble(String str) {
		try {
			Double.parseDouble(str);
			return str.contains(".");
		} catch (Exception e) {
			return false;
		}
	}
}
