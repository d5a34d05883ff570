/*
 * Stateless string helpers: number parsing with a fallback default, URL coding, comma joining of
 * arrays and lists, file size formatting, pinyin conversion and grouping, @-mention extraction,
 * hex digests and a few pattern checks. Most helpers turn null or empty input into a default
 * value, an empty string or an empty array instead of throwing. The compiled patterns are static
 * and shared by all calls.
 */
package com.sellelor.uc.base.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.sellelor.uc.base.log.LogUtil;

import org.json.JSONArray;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtil {

    private static final String TAG = StringUtil.class.getSimpleName();

    private static final Pattern AT_USER_PATTERN = Pattern.compile("@([^@\\s]+)");
    /**
     * Matches either a paired tag with its content, like <b>x</b>, or a single tag such as <br/>.
     * DOTALL lets a paired tag's content span lines.
     */
    private static final Pattern HTML_PATTERN = Pattern.compile("<(\\S*?)[^>]*>.*?</\\1>|<[^>]+/?>", Pattern.DOTALL);
    /**
     * Covers the CJK unified ideograph range U+4E00 to U+9FA5.
     */
    private static final Pattern CHINESE_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5]");

    public static boolean isEmpty(String str) {
        // Unlike TextUtils.isEmpty, this also treats the text "null", in any letter case, as
        // empty.
        return str == null || str.length() == 0 || "null".equalsIgnoreCase(str);
    }

    public static boolean equal(String str1, String str2) {
        // Two nulls count as equal; a null and a non-null never do.
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static int parseStringToInt(String str) {
        return parseStringToInt(str, 0);
    }

    public static int parseStringToInt(String str, int defaultValue) {
        if (TextUtils.isEmpty(str)) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. Non-numeric or out-of-range text
            // gives the default.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float parseStringToFloat(String str, float defaultValue) {
        if (TextUtils.isEmpty(str)) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseStringToLong(String str, long defaultValue) {
        if (TextUtils.isEmpty(str)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 电话号码转成数字，非数字字符被忽略
     */
    public static long parsePhoneToLong(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return 0;
        }
        // Keeps only digits: "+86 138-0000" becomes 861380000.
        String digits = phone.replaceAll("[^0-9]", "");
        // Keeps at most the last 18 digits so the value fits in a long, whose maximum has 19
        // digits.
        if (digits.length() > 18) {
            digits = digits.substring(digits.length() - 18);
        }
        return parseStringToLong(digits, 0);
    }

    public static String urlEncode(String str) {
        if (str == null) {
            return "";
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so returning the input unchanged
            // is a fallback that should not be reached.
            return str;
        }
    }

    public static String urlDecode(String str) {
        if (str == null) {
            return "";
        }
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (Exception e) {
            return str;
        }
    }

    public static String getFileLength(long size) {
        return getFileLength(size, 1);
    }

    /**
     * 文件大小格式化，digits为小数位数
     */
    public static String getFileLength(long size, int digits) {
        // Builds the DecimalFormat pattern: digits 2 gives 0.##, and digits 0 or less gives 0.
        // Trailing zeros are dropped.
        StringBuilder pattern = new StringBuilder("0");
        if (digits > 0) {
            pattern.append('.');
            for (int i = 0; i < digits; i++) {
                pattern.append('#');
            }
        }
        DecimalFormat df = new DecimalFormat(pattern.toString());
        // Bytes are shown without decimals, and each higher unit divides by 1024. 1536 gives 1.5KB
        // and 5368709120 gives 5GB.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        // Sizes of 1024 GB and more are still shown in GB.
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    public static String parseIntArrayToStr(int[] array) {
        if (array == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    public static String parseLongArrayToStr(long[] array) {
        if (array == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    public static String parseStringArrayToStr(String[] array) {
        if (array == null) {
            return "";
        }
        return TextUtils.join(",", array);
    }

    public static String parseListToStr(List<String> list, String separator) {
        if (list == null) {
            return "";
        }
        return TextUtils.join(separator, list);
    }

    public static String parseJsonIntArrayToStr(JSONArray array) {
        if (array == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // optInt gives 0 for entries that are not numbers.
            sb.append(array.optInt(i));
        }
        return sb.toString();
    }

    public static int[] parseJsonArrayToIntArray(JSONArray array) {
        if (array == null) {
            return new int[0];
        }
        int[] result = new int[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optInt(i);
        }
        return result;
    }

    public static JSONArray parseIntArrayToJsonArray(int[] array) {
        JSONArray result = new JSONArray();
        if (array != null) {
            for (int value : array) {
                result.put(value);
            }
        }
        return result;
    }

    public static int[] arrayList2IntArray(List<Integer> list) {
        if (list == null) {
            return new int[0];
        }
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            Integer value = list.get(i);
            // Null list elements become 0.
            result[i] = value == null ? 0 : value;
        }
        return result;
    }

    public static int[] getKeysFromSparseArray(SparseArray<Integer> array) {
        if (array == null) {
            return new int[0];
        }
        // Copies only the keys, in the SparseArray's ascending key order.
        int[] keys = new int[array.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = array.keyAt(i);
        }
        return keys;
    }

    /**
     * 汉字转拼音，onlyFirstLetter为true时只取每个字的首字母
     */
    public static String chinese2py(String str, boolean onlyFirstLetter) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        String py = str;
        // android.icu.text.Transliterator needs API 29. On older versions, or if transliteration
        // fails, the input passes through with only lower-casing applied.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                // Han-Latin separates syllables with spaces, and the code below relies on that: 中国
                // gives zhong guo.
                py = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII").transliterate(str);
            } catch (Exception e) {
                LogUtil.w(TAG, "chinese2py->transliterate failed: %s", e.getMessage());
            }
        }
        py = py.toLowerCase(Locale.getDefault());
        if (!onlyFirstLetter) {
            // Full mode removes all spaces: zhong guo becomes zhongguo.
            return py.replace(" ", "");
        }
        StringBuilder sb = new StringBuilder();
        // First-letter mode takes the first character of each whitespace-separated word: zhong guo
        // gives zg.
        for (String word : py.split("\\s+")) {
            if (word.length() > 0) {
                sb.append(word.charAt(0));
            }
        }
        return sb.toString();
    }

    /**
     * 拼音分组字母：A-Z，其他为#
     */
    public static String getPinYinGroup(String pinyin) {
        if (!TextUtils.isEmpty(pinyin)) {
            // Only the first character is checked; a pinyin starting with a digit or a non-Latin
            // letter falls into #.
            String first = pinyin.substring(0, 1).toUpperCase(Locale.ENGLISH);
            if (first.matches("[A-Z]")) {
                return first;
            }
        }
        return "#";
    }

    public static List<String> regexAtUserStringList(String text) {
        List<String> result = new ArrayList<String>();
        if (TextUtils.isEmpty(text)) {
            return result;
        }
        Matcher matcher = AT_USER_PATTERN.matcher(text);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result;
    }

    public static String getSignature(String str, String algorithm) {
        if (str == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] bytes = digest.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte becomes two lower-case hex digits; masking with 0xff stops negative
                // bytes from sign-extending.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.e(TAG, "getSignature->exception: %s", e.getMessage());
            return "";
        }
    }

    public static boolean isHtmlFormat(String str) {
        // Uses find, so any tag anywhere counts: "a<br>b" is treated as HTML.
        return !TextUtils.isEmpty(str) && HTML_PATTERN.matcher(str).find();
    }

    public static boolean isValidNetUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ENGLISH);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static boolean isChinese(String str) {
        // True if any single character falls in the range, not only when all of them do.
        return !TextUtils.isEmpty(str) && CHINESE_PATTERN.matcher(str).find();
    }
}
