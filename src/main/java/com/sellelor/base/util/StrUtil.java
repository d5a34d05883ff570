/*
 * Parses numbers with defaults, joins arrays and collections with commas, trims substrings to
 * bounds, changes the case of the first letter, and does UTF-8 URL and hex encoding. Most methods
 * pass null through or map it to a fixed value rather than throwing.
 */
package com.sellelor.base.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * 字符串转换工具类
 */
public class StrUtil {

	private static final String SEPARATOR = ",";

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean equal(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	public static int stringToInt(String str) {
		return stringToInt(str, 0);
	}

	public static int stringToInt(String str, int defValue) {
		if (TextUtils.isEmpty(str)) {
			return defValue;
		}
		try {
			// Surrounding whitespace is trimmed, so " 42 " gives 42, while "4x" or an out-of-range
			// value gives the default.
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static long stringToLong(String str, long defValue) {
		if (TextUtils.isEmpty(str)) {
			return defValue;
		}
		try {
			return Long.parseLong(str.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/**
	 * long数组转为逗号分隔的字符串
	 */
	public static String longArrayToStr(long[] array) {
		// Null gives an empty string, and elements are joined without spaces, e.g. {1,2} gives
		// 1,2.
		if (array == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				builder.append(SEPARATOR);
			}
			builder.append(array[i]);
		}
		return builder.toString();
	}

	public static String parseIntArrayToStr(int[] array) {
		if (array == null) {
			// Unlike longArrayToStr, null gives the text null and the output is bracketed, e.g.
			// {1,2} gives [1,2].
			return "null";
		}
		StringBuilder builder = new StringBuilder("[");
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				builder.append(SEPARATOR);
			}
			builder.append(array[i]);
		}
		return builder.append(']').toString();
	}

	public static String stringArrayToStr(String[] array) {
		if (array == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				builder.append(SEPARATOR);
			}
			builder.append(array[i]);
		}
		return builder.toString();
	}

	/**
	 * 列表转为逗号分隔的字符串，字符串元素加单引号，可用于sql的in条件
	 */
	public static String listToStr(Collection<?> list) {
		if (list == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		Iterator<?> iterator = list.iterator();
		while (iterator.hasNext()) {
			Object item = iterator.next();
			if (builder.length() > 0) {
				builder.append(SEPARATOR);
			}
			if (item instanceof CharSequence) {
				// Strings are single-quoted with inner quotes doubled, e.g. a list of 1 and O'Neil
				// gives 1,'O''Neil'; other items are appended with toString.
				builder.append('\'').append(item.toString().replace("'", "''")).append('\'');
			} else {
				builder.append(item);
			}
		}
		return builder.toString();
	}

	public static String collectionToString(Collection<?> collection) {
		return collection == null ? "null" : collection.toString();
	}

	public static String collectionToString(Map<?, ?> map) {
		return map == null ? "null" : map.toString();
	}

	public static long[] collectionsToLongArray(Collection<Long> collection) {
		if (collection == null) {
			return null;
		}
		long[] result = new long[collection.size()];
		int index = 0;
		for (Long value : collection) {
			// Null elements become 0 so the array keeps the collection's size.
			result[index++] = value == null ? 0L : value.longValue();
		}
		return result;
	}

	public static String subString(String str, int start, int end) {
		if (str == null) {
			return null;
		}
		int length = str.length();
		// Indices are clamped: a start at or past the length gives an empty string, a negative
		// start becomes 0, and the end is cut to the length; an end below the start still makes
		// String.substring throw.
		if (start >= length) {
			return "";
		}
		return str.substring(Math.max(start, 0), Math.min(end, length));
	}

	public static String capitalize(String str) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	public static String uncapitalize(String str) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		return Character.toLowerCase(str.charAt(0)) + str.substring(1);
	}

	public static String urlEncode(String str) {
		if (str == null) {
			return null;
		}
		try {
			// Encodes as form data, so a space becomes +.
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	public static String urlDecode(String str) {
		if (str == null) {
			return null;
		}
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (Exception e) {
			// Malformed percent escapes make URLDecoder throw IllegalArgumentException, which is
			// caught here to return the input unchanged.
			return str;
		}
	}

	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xFF stops sign extension, and the zero pad keeps two digits per byte,
			// e.g. -1 gives ff and 10 gives 0a.
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() < 2) {
				builder.append('0');
			}
			builder.append(hex);
		}
		return builder.toString();
	}
}
