/*
 * Formats, parses and compares times, mostly as text. The private parse helper turns a Date, or a
 * string in one of four layouts, into a Date. The difference, server-time and display methods
 * share it and differ only in what they do when it yields null.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getCurrentDateTime() {
		return new SimpleDateFormat(FORMAT).format(new Date());
	}

	public static String getCurrentYMDHMDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	public static String getFormatDateTime(Date date, String format) {
		return date == null ? "" : new SimpleDateFormat(format).format(date);
	}

	/** A server time, "yyyy-MM-dd HH:mm:ss" or "yyyyMMddHHmmss"; now when it is missing or unreadable. */
	public static Date getServceiTime(Object time) {
		Date date = parse(time);
		return date == null ? new Date() : date;
	}

	/** An address-book row's UPDATE_TIME; null when it is missing or unreadable. */
	public static Date getContactTime(Object time) {
		return parse(time);
	}

	private static Date parse(Object time) {
		if (time instanceof Date) {
			return (Date) time;
		}
		// Object2String turns null into "", which matches no layout's length, so parse then
		// returns null.
		String text = StringUtil.Object2String(time).trim();
		for (String format : new String[] { FORMAT, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
			try {
				// A layout is tried only when the text has exactly its length: a 16-character text
				// is tried only against "yyyy-MM-dd HH:mm", and a 14-character one only against
				// "yyyyMMddHHmmss".
				if (text.length() == format.replace("'", "").length()) {
					return new SimpleDateFormat(format).parse(text);
				}
			} catch (ParseException e) {
				// the next format is tried
			}
		}
		return null;
	}

	/** Minutes from the first "yyyy-MM-dd HH:mm:ss" time to the second. */
	public static long getDiff(String from, String to) {
		Date a = parse(from), b = parse(to);
		if (a == null || b == null) {
			// Either side unreadable yields 0, the same result as two equal times.
			return 0;
		}
		// Integer division truncates toward zero: 90 seconds apart gives 1, and minus 90 seconds
		// gives -1.
		return (b.getTime() - a.getTime()) / 60000;
	}

	/** Seconds from the given time to now. */
	public static long getDiffByDate(Date from) {
		return (System.currentTimeMillis() - from.getTime()) / 1000;
	}

	public static Date getNextSecondDate(Date date, int seconds) {
		// Multiplying by 1000L keeps the product in long; a null date counts from now.
		return new Date((date == null ? new Date() : date).getTime() + seconds * 1000L);
	}

	public static String getDateOneWeekAge() {
		return dayBefore(Calendar.DAY_OF_MONTH, 7);
	}

	public static String getDateOneMonthAge() {
		return dayBefore(Calendar.MONTH, 1);
	}

	private static String dayBefore(int field, int amount) {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls the larger fields, so a week back from the 3rd of a month lands in
		// the previous month.
		c.add(field, -amount);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" this year, else "yyyy-MM-dd". */
	public static String getChinaDateStringByDateString(Object time) {
		Date date = parse(time);
		if (date == null) {
			// Unreadable input is shown as its own text.
			return StringUtil.Object2String(time);
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar yesterday = Calendar.getInstance();
		// Checked before the year test, so a time on the last day of the previous year still reads
		// as yesterday on the first day of this one.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& yesterday.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
			return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
		}
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			return new SimpleDateFormat("yyyy-MM-dd").format(date);
		}
		// Same year here. Zero means today; a time in a later day gives a negative count and falls
		// through to "MM-dd HH:mm".
		int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
		if (days == 0) {
			return new SimpleDateFormat("HH:mm").format(date);
		}
		if (days == 1) {
			return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
		}
		return new SimpleDateFormat("MM-dd HH:mm").format(date);
	}
}
