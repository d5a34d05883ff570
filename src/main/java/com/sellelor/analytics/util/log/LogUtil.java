/*
 * Writes an exception to the error log with its stack trace; a null exception logs an empty
 * message.
 */
package com.sellelor.analytics.util.log;

import android.util.Log;

/**
 * 统计模块日志工具类
 */
public class LogUtil {

    public static void e(String tag, Exception e) {
        Log.e(tag, e == null ? "" : e.toString(), e);
    }
}
