/*
 * Returns an uppercase index letter for a name. ASCII letters map to themselves, and other
 * characters are encoded in GB2312 and their two-byte code is looked up in ascending range bounds.
 * Anything left over gives "#".
 */
package com.velvovik.library.util;

import android.text.TextUtils;

import java.util.Locale;

/**
 * 取名称的首字母（汉字按 GB2312 区位码取拼音首字母），非字母返回 "#"
 */
public class FirstLetterUtil {

    /**
     * Ascending lower bounds: entry i+1 ends the range for FIRST_LETTERS[i], so this array has one
     * more entry than the letters.
     */
    private static final int[] SEC_POS_VALUES = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787,
            3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    private static final char[] FIRST_LETTERS = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l',
            'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z'};

    public static String getFirstLetter(String name) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        // Uses the first non-blank character; an all-blank name falls back to its very first
        // character.
        char c = name.trim().isEmpty() ? name.charAt(0) : name.trim().charAt(0);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(c).toUpperCase(Locale.getDefault());
        }
        char letter = getChineseFirstLetter(c);
        return letter == 0 ? "#" : String.valueOf(letter).toUpperCase(Locale.getDefault());
    }

    private static char getChineseFirstLetter(char c) {
        try {
            byte[] bytes = String.valueOf(c).getBytes("GB2312");
            // Single-byte results, such as ASCII digits or punctuation, return 0, which the caller
            // turns into "#".
            if (bytes.length < 2) {
                return 0;
            }
            // Each byte minus 160 gives a two-digit part; bytes B0 A1 give (176-160)*100 +
            // (161-160) = 1601, which falls in [1601, 1637) and so maps to 'a'.
            int code = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
            for (int i = 0; i < FIRST_LETTERS.length; i++) {
                if (code >= SEC_POS_VALUES[i] && code < SEC_POS_VALUES[i + 1]) {
                    return FIRST_LETTERS[i];
                }
            }
        } catch (Exception e) {
            // Any failure is logged and treated as no letter.
            DebugFlag.logException("FirstLetterUtil", "getFirstLetter:" + e.getMessage());
        }
        return 0;
    }
}
