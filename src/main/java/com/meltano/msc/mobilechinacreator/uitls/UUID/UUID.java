/*
 * Builds id strings: time-ordered ids made of a millisecond timestamp plus a per-millisecond
 * counter, random version-4 style UUID text, and a prefixed client id. Only generateId reads and
 * writes the static lastTime and lastCount, and it does so under its lock.
 */
package com.meltano.msc.mobilechinacreator.uitls.UUID;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UUID {

	private static final long ONE_STEP = 100L;

	private static long lastTime = System.currentTimeMillis();

	private static int lastCount = 0;

	/**
	 * Left-pads val with '0' up to count digits, so (7, 2) gives "07"; longer values come back
	 * unchanged.
	 */
	private static String addZero(int val, int count) {
		String val_ = String.valueOf(val);
		for (int i = val_.length(); count > i; i++) {
			val_ = 0 + val_;
		}
		return val_;
	}

	private static synchronized String generateId() {
		long cl = 0;
		boolean outed = false;
		String rand;
		int calctime = 0;
		rand = calctime + "";
		do {
			cl = System.currentTimeMillis();
			if (cl == lastTime) {
				calctime = lastCount + 1;
				// At the hundredth id in one millisecond, continue jumps to the loop test with
				// outed still false, so the loop spins until the clock changes.
				if (calctime == ONE_STEP) {
					continue;
				} else {
					lastCount = calctime;
					rand = addZero(calctime, 2);
				}
			} else {
				rand = "00";
				lastTime = cl;
				lastCount = 0;
			}
			outed = true;
		} while (!outed);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");

		String date = sdf.format(new Date(lastTime));

		return date + rand;
	}


	public static String timeUUID() {
		return generateId();
	}

	private static String uuid(int len) {
		return uuid(len, CHARS.length);
	}

	private static String uuid(int len, int radix) {
		if (radix > CHARS.length) {
			throw new IllegalArgumentException();
		}
		char[] buf = new char[len];
		for (int i = 0; i < len; i++) {
			buf[i] = CHARS[(int) (Math.random() * radix)];
		}
		return new String(buf);
	}

	private static final char[] CHARS = "0123456789".toCharArray();

	public static String uuid() {

		char[] x = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
				.toCharArray();
		char[] s = new char[36];
		int p = 0;
		int r = 0;
		s[23] = s[18] = s[13] = s[8] = '-';
		s[14] = '4';

		// Slots still holding the zero char get a random hex digit from the first 16 entries of x;
		// slot 19 uses (r & 3) | 8, which gives 8 to B.
		for (int e = 0; e < 36; e++) {
			if (0 == s[e]) {
				r = (int) (Math.random() * 16);
				p = 19 == e ? 3 & r | 8 : 15 & r;
				s[e] = x[p];
			}
		}

		return new String(s);
	}

	public static String MsgClientId(String userid) {

		userid = "csu_" + userid;
		if (userid.length() > 20) {
			userid = userid.substring(0, 20);
		}
		return userid;

	}

}
