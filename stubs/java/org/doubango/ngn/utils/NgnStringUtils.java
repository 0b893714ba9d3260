// Stand-in for the doubango NGN string helpers: empty checks, the null marker, lenient int parsing.
package org.doubango.ngn.utils;

public class NgnStringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The text put in place of a missing value.
	 */
	public static String nullValue() {
		return "(null)";
	}

	public static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
