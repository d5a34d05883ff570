/*
 * Keeps the SDK language in a private preferences file and reads it back as a Locale, falling back
 * to the device default when nothing is stored. Saving also pushes the locale into the context's
 * resource configuration so later resource lookups use it; isZh compares the resulting language
 * with Chinese.
 */
package com.sellelor.sdk.control.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 保存和读取SDK使用的语言
 */
public class LocaleUtils {
    public static final Locale LOCALE_CHINESE = Locale.CHINESE;
    public static final Locale LOCALE_ENGLISH = Locale.ENGLISH;

    private static final String LOCALE_FILE = "gsdk_control_locale";
    private static final String LOCALE_KEY = "locale_language";

    public static Locale getUserLocale(Context context) {
        // A null context yields the device default instead of failing.
        if (context == null) {
            return Locale.getDefault();
        }
        SharedPreferences sp = context.getSharedPreferences(LOCALE_FILE, Context.MODE_PRIVATE);
        String language = sp.getString(LOCALE_KEY, "");
        if (TextUtils.isEmpty(language)) {
            return Locale.getDefault();
        }
        // Only the language code is stored, so a saved locale's country or variant does not come
        // back.
        return new Locale(language);
    }

    public static void saveUserLocale(Context context, Locale locale) {
        SharedPreferences sp = context.getSharedPreferences(LOCALE_FILE, Context.MODE_PRIVATE);
        // apply updates memory at once and writes to disk in the background; the configuration
        // change below does not wait for the write.
        sp.edit().putString(LOCALE_KEY, locale.getLanguage()).apply();
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    public static boolean isZh(Context context) {
        return LOCALE_CHINESE.getLanguage().equals(getUserLocale(context).getLanguage());
    }
}
