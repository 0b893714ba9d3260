package com.elvono.commonUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers for strings, phone numbers and dates.
 */
public class Utils {
	private static final Pattern LETTER_DIGIT = Pattern.compile("^[a-zA-Z0-9]+$");
	/**
	 * Mainland mobile numbers: 11 digits, starting with 13 to 19.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final String[] TIME_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd" };

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * True for a non-empty string made only of ASCII letters and digits.
	 */
	public static boolean isLetterDigit(String value) {
		return value != null && LETTER_DIGIT.matcher(value).matches();
	}

	public static boolean isMobileNO(String mobile) {
		return mobile != null && MOBILE.matcher(mobile.trim()).matches();
	}

	/**
	 * Parses a "yyyy-MM-dd" date (anything after the date is ignored). Returns null for a null or
	 * empty string and throws for one that is not a date.
	 */
	public static Date ConverToDate(String date) throws ParseException {
		if (date == null || date.trim().length() == 0) {
			return null;
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date.trim());
	}

	/**
	 * Parses a server time such as "2015-03-08 20:15:00" (also without seconds or time of day, or
	 * a Unix time in seconds). Never returns null: an empty or unreadable value gives now.
	 */
	public static Date getTime(String time) {
		if (time == null || time.trim().length() == 0) {
			return new Date();
		}
		String value = time.trim();
		if (value.matches("\\d{9,11}")) {
			return new Date(Long.parseLong(value) * 1000L);
		}
		for (String format : TIME_FORMATS) {
			try {
				return new SimpleDateFormat(format, Locale.CHINA).parse(value);
			} catch (ParseException e) {
			}
		}
		return new Date();
	}

	/**
	 * How long ago a time was: 刚刚, N分钟前, N小时前, N天前, or the date itself after 30 days.
	 */
	public static String getStandardDate(Date date) {
		if (date == null) {
			return "";
		}
		long diff = (System.currentTimeMillis() - date.getTime()) / 1000;
		if (diff < 60) {
			return "刚刚";
		}
		long minutes = diff / 60;
		if (minutes < 60) {
			return minutes + "分钟前";
		}
		long hours = minutes / 60;
		if (hours < 24) {
			return hours + "小时前";
		}
		long days = hours / 24;
		if (days < 30) {
			return days + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}
}
