/*
 * Encodes bytes to standard Base64 characters with = padding, and decodes such text back to bytes.
 */
package com.meltano.msc.mobilechinacreator.uitls.cookie;

/**
 * Base64编码/解码(标准字符表，带'='补齐)
 */
public class Base64 {

	private static final char[] TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static char[] encode(byte[] data) {
		// Every 3 bytes, or a final part of 3, become 4 characters: 4 bytes give 8 characters
		// ending in ==.
		char[] out = new char[(data.length + 2) / 3 * 4];
		for (int i = 0, o = 0; i < data.length; i += 3, o += 4) {
			int b = (data[i] & 0xff) << 16 | (i + 1 < data.length ? (data[i + 1] & 0xff) << 8 : 0) | (i + 2 < data.length ? data[i + 2] & 0xff : 0);
			out[o] = TABLE[b >> 18 & 63];
			out[o + 1] = TABLE[b >> 12 & 63];
			out[o + 2] = i + 1 < data.length ? TABLE[b >> 6 & 63] : '=';
			out[o + 3] = i + 2 < data.length ? TABLE[b & 63] : '=';
		}
		return out;
	}

	public static byte[] decode(String s) {
		// Padding, whitespace and any other character outside the alphabet are dropped first, so
		// the output is sized from data characters only: 6 of them give 6*3/4 = 4 bytes.
		s = s.replaceAll("[^A-Za-z0-9+/]", "");
		byte[] out = new byte[s.length() * 3 / 4];
		int bits = 0, n = 0, o = 0;
		for (int i = 0; i < s.length(); i++) {
			bits = bits << 6 | new String(TABLE).indexOf(s.charAt(i));
			n += 6;
			// Each character adds six bits; a byte is written whenever at least 8 bits are
			// pending.
			if (n >= 8) {
				n -= 8;
				out[o++] = (byte) (bits >> n);
			}
		}
		return out;
	}
}
