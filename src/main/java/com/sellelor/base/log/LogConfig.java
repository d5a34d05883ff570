/*
 * Holds logging settings in static fields that LogUtil reads on every call: the app tag, the
 * listener, and a level that decides whether a message goes to the listener or to logcat.
 */
package com.sellelor.base.log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sellelor.base.local.ContextHolder;

import java.io.File;

public class LogConfig {

    static int LOG_FILE_SAVE_DAYS = 3;
    static String LOG_PATH_MEMORY_DIR;
    static String LOG_APP_TAG = "LOGCAT";
    /**
     * Separate from LogUtil.LOG_LEVEL: configLogLevelAndPrefix changes only that one, while this
     * value gates the listener in LogUtil.log.
     */
    static int LOG_LEVEL = Log.INFO;
    static String LOG_FILE_PREFIX;
    static ILogListener LOG_LISTENER;

    /** 配置日志目录 */
    public static void configLogPath(String dir) {
        File dirFile = new File(dir);
        // The directory must already exist and be writable; otherwise the stored path is kept and
        // an IllegalArgumentException is thrown.
        if (dirFile.exists() && dirFile.isDirectory() && dirFile.canWrite()) {
            LOG_PATH_MEMORY_DIR = dir;
        } else
            throw new IllegalArgumentException("log dir not exists or not directory or can't write:" + dir);
    }

    /**
     * 配置文件保存的天数, <=0时忽略
     * 
     * @param days
     */
    public static void configLogFileSaveDays(int days) {
        if (days > 0) {
            LOG_FILE_SAVE_DAYS = days;
        }
    }

    /**
     * 配置日志级别和日志的前缀
     * 
     * @param level
     * @param prefix
     */
    public static void configLogLevelAndPrefix(int level, String prefix) {
        LogUtil.init(level, prefix);
    }

    /**
     * 配置日志文件名的前缀
     * 
     * @param prefix
     */
    public static void configLogFilePrefix(String prefix) {
        LOG_FILE_PREFIX = prefix;
    }
    
    /** 配置日志的TAG */
    public static void configLogAppTag(String appTag) {
        // A null or empty tag keeps the current one.
        if (!TextUtils.isEmpty(appTag)) {
            LOG_APP_TAG = appTag;
        }
    }
    
    /** 配置日志监听器*/
    public static void configLogListener(ILogListener logListener) {
        LOG_LISTENER = logListener;
    }

    public static void start(Context context) {
        // Only logs a message, and only when ContextHolder.isUCApp is true; otherwise it does
        // nothing.
        if (ContextHolder.isUCApp(context)) {
            LogUtil.i("LogConfig", "not start service in bee");
        }
    }

}
