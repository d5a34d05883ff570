/*
 * Validates user input with null-or-empty checks for strings, collections, maps, arrays and JSON
 * arrays, pattern checks for numbers, emails, phone numbers and links, and account and password
 * checks. The account and password checks return numeric codes, with 0 meaning valid. They test in
 * a fixed order and return the first failing code, so a blank account reports 3001 even though it
 * would also fail the pattern. Password complexity is judged separately against a PwdComplexType
 * level.
 */
package com.sellelor.uc.base.util;

import android.content.Context;
import android.text.TextUtils;

import com.sellelor.uc.thrift.PwdComplexType;

import org.json.JSONArray;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 数据校验工具
 */
public class VerifyUtil {

    // 校验结果
    public static final int VERIFY_OK = 0;
    public static final int PASSWORD_PATTERN_ERROR = 2021;
    public static final int ACCOUNT_EMPTY = 3001;
    public static final int ACCOUNT_TOO_LONG = 3004;
    public static final int ACCOUNT_PATTERN_ERROR = 3005;
    public static final int PASSWORD_EMPTY = 3020;

    /**
     * An account longer than this fails with ACCOUNT_TOO_LONG before the pattern is tried.
     */
    private static final int ACCOUNT_MAX_LENGTH = 128;
    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int PASSWORD_MAX_LENGTH = 32;

    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[0-9]+$");
    /**
     * An optional leading +, then 3 to 20 digits, hyphens, spaces or parentheses: +86 (10)
     * 1234-5678 passes.
     */
    private static final Pattern TELEPHONE_PATTERN = Pattern.compile("^\\+?[0-9\\-\\s()]{3,20}$");
    /**
     * Eleven digits starting with 1.
     */
    private static final Pattern CHINESE_MOBILE_PATTERN = Pattern.compile("^1[0-9]{10}$");
    private static final Pattern LINK_PATTERN = Pattern
            .compile("((https?|ftp)://|www\\.)[^\\s]+", Pattern.CASE_INSENSITIVE);

    public static boolean isNull(String str) {
        // Whitespace-only strings count as null here, unlike TextUtils.isEmpty.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotNull(String str) {
        return !isNull(str);
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullOrEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNullOrEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    public static boolean isNumber(String str) {
        return !TextUtils.isEmpty(str) && NUMBER_PATTERN.matcher(str).matches();
    }

    public static boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    /**
     * 校验帐号（邮箱形式）
     *
     * @return 0：合法，3001：为空，3004：过长，3005：格式错误
     */
    public static int isEmailValid(Context context, String account) {
        // A whitespace-only account counts as empty. The length is then measured on the untrimmed
        // value, while the email check trims.
        if (isNull(account)) {
            return ACCOUNT_EMPTY;
        }
        if (account.length() > ACCOUNT_MAX_LENGTH) {
            return ACCOUNT_TOO_LONG;
        }
        if (!isEmailValid(account)) {
            return ACCOUNT_PATTERN_ERROR;
        }
        return VERIFY_OK;
    }

    /**
     * 校验密码
     *
     * @return 0：合法，3020：为空，2021：格式错误
     */
    public static int isPasswordValid(Context context, String password) {
        if (TextUtils.isEmpty(password)) {
            return PASSWORD_EMPTY;
        }
        // Valid length is 6 to 32 inclusive, and a space character anywhere is rejected.
        if (password.length() < PASSWORD_MIN_LENGTH || password.length() > PASSWORD_MAX_LENGTH
                || password.contains(" ")) {
            return PASSWORD_PATTERN_ERROR;
        }
        return VERIFY_OK;
    }

    /**
     * 密码是否满足复杂度要求：1字母和数字，2大小写字母和数字，3大小写字母、数字和特殊字符
     */
    public static boolean isPasswordComplexValid(String password, PwdComplexType type) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        // With no complexity type, any non-empty password passes.
        if (type == null) {
            return true;
        }
        boolean hasDigit = password.matches(".*[0-9].*");
        boolean hasLower = password.matches(".*[a-z].*");
        boolean hasUpper = password.matches(".*[A-Z].*");
        // Any character other than an ASCII letter or digit counts as special, including spaces
        // and non-Latin letters.
        boolean hasSpecial = password.matches(".*[^A-Za-z0-9].*");
        switch (type) {
            case type_1:
                // Level 1 needs a digit and a letter of either case: abc123 passes and 123456 does
                // not.
                return hasDigit && (hasLower || hasUpper);
            case type_2:
                return hasDigit && hasLower && hasUpper;
            case type_3:
                return hasDigit && hasLower && hasUpper && hasSpecial;
            // Any other type value imposes no requirement.
            default:
                return true;
        }
    }

    public static boolean isTelephoneNumber(String number) {
        return !TextUtils.isEmpty(number) && TELEPHONE_PATTERN.matcher(number).matches();
    }

    public static boolean isChineseTelephone(String number) {
        return !TextUtils.isEmpty(number) && CHINESE_MOBILE_PATTERN.matcher(number).matches();
    }

    public static boolean isLinkText(String text) {
        // Uses find, so a link anywhere inside longer text counts.
        return !TextUtils.isEmpty(text) && LINK_PATTERN.matcher(text).find();
    }
}
