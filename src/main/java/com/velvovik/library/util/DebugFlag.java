/*
 * Static logging hub: info output to Logcat depends on DEBUG, while errors and bug-tracer lines
 * always print. Every call is also forwarded to the listener if one is set.
 */
package com.velvovik.library.util;

import android.util.Log;

import com.velvovik.library.ILog;

/**
 * 日志输出；设置了 ILog 监听时同时转给监听者
 */
public class DebugFlag {

    private static final String TAG_BUG_TRACER = "BugTracer";

    /**
     * Can be changed at runtime; it affects only logInfo and the DB, UI and Net variants built on
     * it.
     */
    public static boolean DEBUG = true;

    private static ILog sLogListener;

    public static void setLogListener(ILog listener) {
        sLogListener = listener;
    }

    public static void logInfo(String tag, String msg) {
        if (DEBUG) {
            // String.valueOf turns a null message into "null" for Logcat, while the listener still
            // gets the raw value.
            Log.i(tag, String.valueOf(msg));
        }
        if (sLogListener != null) {
            // Forwarded even when DEBUG is false.
            sLogListener.log(tag, msg);
        }
    }

    public static void logException(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        if (sLogListener != null) {
            sLogListener.log(tag, msg);
        }
    }

    public static void logBugTracer(String msg) {
        Log.w(TAG_BUG_TRACER, String.valueOf(msg));
        if (sLogListener != null) {
            sLogListener.log(TAG_BUG_TRACER, msg);
        }
    }

    public static void logDB(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void logUI(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void logNet(String tag, String msg) {
        logInfo(tag, msg);
    }
}
