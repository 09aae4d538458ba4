/*
 * Goes through the value's text, so a String works too: "3.7" truncates to 3, and null or
 * non-numeric text throws NumberFormatException.
 */
package com.meltano.msc.mobilechinacreator.uitls;

public class MathUtil {

	/**
	 * 服务端数字经Gson解析为Double（如 3.0），转为int
	 */
	public static int doubleObj2Int(Object obj) {
		return Double.valueOf(String.valueOf(obj)).intValue();
	}
}
