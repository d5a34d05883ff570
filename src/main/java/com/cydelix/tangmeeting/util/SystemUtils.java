/*
 * Static helpers for locale checks, a device description, the GNetTang SDK version and copying
 * text to the clipboard.
 */
package com.cydelix.tangmeeting.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.tang.gnettangsdk.GNetTangSDKWrapper;

import java.util.Locale;

public class SystemUtils {

    public static boolean isZh(Context context) {
        // Without a context the default locale is used; only the language code is compared, so
        // both zh-CN and zh-TW count as Chinese.
        Locale locale = context != null ? context.getResources().getConfiguration().locale : Locale.getDefault();
        return locale != null && "zh".equals(locale.getLanguage());
    }

    /**
     * 机型和系统版本
     */
    public static String getPhoneInfo() {
        // The result is the manufacturer, model and Android release joined by spaces.
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Language and country are joined with a hyphen, so a locale with no country gives a
        // trailing hyphen, as in "en-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static String getGNetTangVersion() {
        return GNetTangSDKWrapper.getGNetTangService().getGNetTangVersion();
    }

    public static void copyText(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // Nothing is copied when the clipboard service is unavailable; the clip has no label.
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }
}
