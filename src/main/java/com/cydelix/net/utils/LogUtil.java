/*
 * Wraps Log.i so that a null message is logged as an empty string.
 */
package com.cydelix.net.utils;

import android.util.Log;

public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, msg != null ? msg : "");
    }
}
