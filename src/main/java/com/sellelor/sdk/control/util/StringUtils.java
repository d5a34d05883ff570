/*
 * String helpers: null-aware empty and blank checks, lenient integer parsing, string values in a
 * private preferences file, and phone number checking. Validation first filters characters with a
 * regular expression and only then asks libphonenumber whether the parsed number is possible,
 * mapping the outcome to one of three result codes.
 */
package com.sellelor.sdk.control.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class StringUtils {
    private static final String PREFERENCES_FILE = "gsdk_control_preferences";

    /**
     * 号码合法
     */
    public static final int PHONE_NUM_VALID = 0;
    /**
     * 号码含有非法字符
     */
    public static final int PHONE_NUM_ILLEGAL_CHARACTER = 3009;
    /**
     * 号码无法识别
     */
    public static final int PHONE_NUM_INVALID = 3010;

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isBlank(String str) {
        // Unlike isEmpty, a string of only whitespace also counts as blank.
        return str == null || str.trim().length() == 0;
    }

    public static int getInt(String str, int defaultValue) {
        if (isBlank(str)) {
            return defaultValue;
        }
        try {
            // Every plus sign is removed before parsing, so "+86" gives 86, while text such as
            // "8a" falls back to the default.
            return Integer.parseInt(str.replace("+", "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String getPreferencesValue(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // A missing key yields an empty string, not null.
        return sp.getString(key, "");
    }

    public static void setPreferencesValue(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        sp.edit().putString(key, value).apply();
    }

    /**
     * 校验带国家码的电话号码,如"+8613800000000"
     *
     * @return 0:合法 3009:含有非法字符 3010:无法识别的号码
     */
    public static int isPhoneNumValid(Context context, String phoneNumber) {
        // Allows digits and # with at most one leading plus; "+86 138" fails on the space and
        // returns 3009 without parsing.
        if (isBlank(phoneNumber) || !phoneNumber.matches("\\+?[0-9#]+")) {
            return PHONE_NUM_ILLEGAL_CHARACTER;
        }
        try {
            // The CN region is used only when the number has no leading plus and country code.
            Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(phoneNumber, "CN");
            // isPossibleNumber judges mainly by length, so a possible number need not be assigned.
            return PhoneNumberUtil.getInstance().isPossibleNumber(number) ? PHONE_NUM_VALID : PHONE_NUM_INVALID;
        } catch (NumberParseException e) {
            return PHONE_NUM_INVALID;
        }
    }
}
