/*
 * Writes info-level log lines and replaces a null message with an empty one.
 */
package com.tang.gnettangsdkui.utils;

import android.util.Log;

public class LogUtil {

    public static void info(String tag, String msg) {
        Log.i(tag, msg != null ? msg : "");
    }
}
