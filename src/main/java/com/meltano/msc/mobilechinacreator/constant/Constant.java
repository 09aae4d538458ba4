/*
 * Builds the emoji map once, on first call: "${01}" to "emoji_01" through "${20}", then "${del}"
 * for the delete key, in that insertion order.
 */
package com.meltano.msc.mobilechinacreator.constant;

import java.util.LinkedHashMap;

/**
 * 常量
 */
public class Constant {

	private static LinkedHashMap<String, String> emoji;

	/**
	 * 表情: ${编号} -> drawable名字，每屏21个，最后一个为删除键
	 */
	public static LinkedHashMap<String, String> getEmoji() {
		if (emoji == null) {
			emoji = new LinkedHashMap<String, String>();
			for (int i = 1; i <= 20; i++) {
				// Zero-pads to two digits, so 7 gives "${07}" -> "emoji_07".
				String id = i < 10 ? "0" + i : "" + i;
				emoji.put("${" + id + "}", "emoji_" + id);
			}
			emoji.put("${del}", "emoji_delete");
		}
		return emoji;
	}
}
