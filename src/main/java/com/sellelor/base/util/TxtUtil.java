package com.sellelor.base.util;

import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文本工具类
 */
public class TxtUtil {

	private static final Pattern LINK_PATTERN = Pattern.compile("^(http|https)://\\S+$", Pattern.CASE_INSENSITIVE);

	private static final Pattern HTML_TAG_PATTERN = Pattern.compile("<[^>]+>");

	private static final Pattern AT_USER_PATTERN = Pattern.compile("@([^@\\s]+)");

	private static final String[] FILE_SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	/**
	 * 向字符串数组末尾添加元素，返回新数组
	 */
	public static String[] addElement(String[] array, String element) {
		if (array == null) {
			return new String[]{element};
		}
		String[] result = new String[array.length + 1];
		System.arraycopy(array, 0, result, 0, array.length);
		result[array.length] = element;
		return result;
	}

	/**
	 * 计算长度，中文字符计2，其他字符计1
	 */
	public static int getChineseLength(String str) {
		if (str == null) {
			return 0;
		}
		int length = 0;
		for (int i = 0; i < str.length(); i++) {
			length += isChinese(str.charAt(i)) ? 2 : 1;
		}
		return length;
	}

	/**
	 * 按中文长度(中文计2)截取字符串，不超过maxLength
	 */
	public static String subStringChinese(String str, int maxLength) {
		if (str == null) {
			return null;
		}
		int length = 0;
		for (int i = 0; i < str.length(); i++) {
			length += isChinese(str.charAt(i)) ? 2 : 1;
			if (length > maxLength) {
				return str.substring(0, i);
			}
		}
		return str;
	}

	private static boolean isChinese(char c) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
	}

	/**
	 * 文件大小转为可读文本，如 1.5MB
	 */
	public static String getFileLength(long size) {
		return getFileLength(size, 1);
	}

	public static String getFileLength(long size, int scale) {
		if (size <= 0) {
			return "0B";
		}
		int unit = 0;
		double value = size;
		while (value >= 1024 && unit < FILE_SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		StringBuilder pattern = new StringBuilder("0");
		if (scale > 0) {
			pattern.append('.');
			for (int i = 0; i < scale; i++) {
				pattern.append('#');
			}
		}
		return new DecimalFormat(pattern.toString()).format(value) + FILE_SIZE_UNITS[unit];
	}

	/**
	 * 过滤html标签及转义字符
	 */
	public static String filterHtmlTags(String str) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		String text = HTML_TAG_PATTERN.matcher(str).replaceAll("");
		return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	/**
	 * 是否为http(s)链接文本
	 */
	public static boolean isLinkText(String str) {
		return !TextUtils.isEmpty(str) && LINK_PATTERN.matcher(str.trim()).matches();
	}

	/**
	 * 高亮显示关键字背景，忽略大小写
	 */
	public static CharSequence highlightBackground(String text, String keyword, int color) {
		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)) {
			return text;
		}
		SpannableString span = new SpannableString(text);
		String lowerText = text.toLowerCase(Locale.getDefault());
		String lowerKey = keyword.toLowerCase(Locale.getDefault());
		int index = lowerText.indexOf(lowerKey);
		while (index >= 0) {
			span.setSpan(new BackgroundColorSpan(color), index, index + lowerKey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			index = lowerText.indexOf(lowerKey, index + lowerKey.length());
		}
		return span;
	}

	/**
	 * 替换特殊字符(行分隔符、空字符)
	 */
	public static String replaceSpecialLetter(String str) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		return str.replace('\u2028', '\n').replace('\u2029', '\n').replace("\u0000", "");
	}

	/**
	 * 提取文本中@的用户名列表
	 */
	public static List<String> regexAtUserStringList(String str) {
		List<String> result = new ArrayList<String>();
		if (TextUtils.isEmpty(str)) {
			return result;
		}
		Matcher matcher = AT_USER_PATTERN.matcher(str);
		while (matcher.find()) {
			result.add(matcher.group(1));
		}
		return result;
	}

	/**
	 * 设置删除线是否显示
	 */
	public static void setDesaltVisible(TextView textView, boolean visible) {
		if (textView == null) {
			return;
		}
		int flags = textView.getPaintFlags();
		if (visible) {
			textView.setPaintFlags(flags | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			textView.setPaintFlags(flags & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}
}
