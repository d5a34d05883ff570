package com.sellelor.base.log;

import android.util.Log;

/**
 * Level-filtered wrapper over android.util.Log. Each message gets LOG_PREFIX, the tag and the
 * caller's file, line and method, and is written under LogConfig.LOG_APP_TAG.
 */
public class LogUtil {

    private static final String TAG = "Log";

    public static String LOG_PREFIX = "TS->";
    /**
     * Lower is chattier: VERBOSE 2, DEBUG 3, INFO 4, WARN 5, ERROR 6. Public methods drop messages
     * below this value.
     */
    public static int LOG_LEVEL = android.util.Log.INFO;

    static void init(int level) {
        init(level, null);
    }

    static void init(int level, String prefix) {
        LOG_LEVEL = level;
        // Keeps LOG_PREFIX non-null, since log starts with new StringBuilder(LOG_PREFIX), which
        // throws on null.
        LOG_PREFIX = prefix == null ? "" : prefix;
    }

    /**
     * Send a {@link Log#DEBUG} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param args The args you would like logged.
     */
    public static void d(String tag, String msg, Object... args) {
        if (LOG_LEVEL <= android.util.Log.DEBUG) {
            log(tag, null, android.util.Log.DEBUG, msg, args);
        }
    }

    /**
     * Throwable overloads pass no args, but msg still goes through String.format. A literal '%'
     * then fails formatting and msg is logged unformatted.
     */
    public static void d(String tag, String msg, Throwable throwable) {
        if (LOG_LEVEL <= android.util.Log.DEBUG) {
            log(tag, throwable, android.util.Log.DEBUG, msg);
        }
    }

    /**
     * Send a {@link Log#VERBOSE} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param args The args you would like logged.
     */
    public static void v(String tag, String msg, Object... args) {
        if (LOG_LEVEL <= android.util.Log.VERBOSE) {
            log(tag, null, android.util.Log.VERBOSE, msg, args);
        }
    }

    public static void v(String tag, String msg, Throwable throwable) {
        if (LOG_LEVEL <= android.util.Log.VERBOSE) {
            log(tag, throwable, android.util.Log.VERBOSE, msg);
        }
    }

    /**
     * Send a {@link Log#INFO} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param args The args you would like logged.
     */
    public static void i(String tag, String msg, Object... args) {
        if (LOG_LEVEL <= android.util.Log.INFO) {
            log(tag, null, android.util.Log.INFO, msg, args);
        }
    }

    public static void i(String tag, String msg, Throwable throwable) {
        if (LOG_LEVEL <= android.util.Log.INFO) {
            log(tag, throwable, android.util.Log.INFO, msg);
        }
    }

    /**
     * Send a {@link Log#WARN} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param args The args you would like logged.
     */
    public static void w(String tag, String msg, Object... args) {
        if (LOG_LEVEL <= android.util.Log.WARN) {
            log(tag, null, android.util.Log.WARN, msg, args);
        }
    }

    public static void w(String tag, String msg, Throwable throwable) {
        if (LOG_LEVEL <= android.util.Log.WARN) {
            log(tag, throwable, android.util.Log.WARN, msg);
        }
    }
    
    /**
     * Send a {@link Log#ERROR} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param args The args you would like logged.
     */
    public static void e(String tag, String msg, Object... args) {
        if (LOG_LEVEL <= android.util.Log.ERROR) {
            log(tag, null, android.util.Log.ERROR, msg, args);
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (LOG_LEVEL <= android.util.Log.ERROR) {
            log(tag, throwable, android.util.Log.ERROR, msg);
        }
    }

    /**
     * 打印
     * 
     * @param level 日志级别
     * @param tag
     * @param msg
     * @param throwable
     */
    private static void log(String tag, Throwable throwable, int level, String msg, Object... args) {
        try {
            // On a bad pattern or mismatched args the failure is reported under "Log" and msg is
            // used as given. A null msg ends up appended as "null".
            msg = String.format(msg, args);
        }catch (Exception e){
            android.util.Log.e(TAG, "log->exception:" + e.getMessage()+"\n tag = "+tag+", level = "+level+", message = "+msg+", args = "+args);
        }
        final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        // Index 4 assumes the Android runtime's two getStackTrace frames, then log, then the
        // public d/v/i/w/e method, so [4] is their caller. Adding or removing a wrapper layer
        // shifts the reported location.
        final int j = 4;
        String fileName = stackTraceElements[j].getFileName();
        String methodName = stackTraceElements[j].getMethodName();
        int line = stackTraceElements[j].getLineNumber();

        StringBuilder build = new StringBuilder(LOG_PREFIX);
        build.append(tag);
        build.append("[(")
                .append(fileName)
                .append(":")
                .append(line)
                .append(")#")
                .append(methodName)
                .append("] ");

        msg = build.append(msg).toString();
        String logTag = LogConfig.LOG_APP_TAG;
        ILogListener logListener = LogConfig.LOG_LISTENER;
        // With a listener set, messages at or above LogConfig.LOG_LEVEL go only to it, without the
        // throwable. Lower ones still go to logcat.
        if (logListener != null && level >= LogConfig.LOG_LEVEL) {
            logListener.log(logTag, msg);
        } else {
            switch (level) {
                case android.util.Log.VERBOSE: {
                    // Repeats the public method's check against LogUtil.LOG_LEVEL, so a direct
                    // call with a lower level is still filtered.
                    if (level >= LOG_LEVEL) {
                        if (throwable == null) {
                            android.util.Log.v(logTag, msg);
                        } else {
                            android.util.Log.v(logTag, msg, throwable);
                        }
                    }
                    break;
                }
                case android.util.Log.DEBUG: {
                    if (level >= LOG_LEVEL) {
                        if (throwable == null) {
                            android.util.Log.d(logTag, msg);
                        } else {
                            android.util.Log.d(logTag, msg, throwable);
                        }
                    }
                    break;
                }
                case android.util.Log.INFO: {
                    if (level >= LOG_LEVEL) {
                        if (throwable == null) {
                            android.util.Log.i(logTag, msg);
                        } else {
                            android.util.Log.i(logTag, msg, throwable);
                        }
                    }
                    break;
                }
                case android.util.Log.WARN: {
                    if (level >= LOG_LEVEL) {
                        if (throwable == null) {
                            android.util.Log.w(logTag, msg);
                        } else {
                            android.util.Log.w(logTag, msg, throwable);
                        }
                    }
                    break;
                }
                case android.util.Log.ERROR: {
                    if (level >= LOG_LEVEL) {
                        if (throwable == null) {
                            android.util.Log.e(logTag, msg);
                        } else {
                            android.util.Log.e(logTag, msg, throwable);
                        }
                    }
                    break;
                }
                // ASSERT is written at error priority. No public method here passes ASSERT, and a
                // level outside this switch logs nothing.
                case android.util.Log.ASSERT: {
                    if (level >= LOG_LEVEL) {
                        if (throwable == null) {
                            android.util.Log.e(logTag, msg);
                        } else {
                            android.util.Log.e(logTag, msg, throwable);
                        }
                    }
                    break;
                }
            }
        }
    }

    private static int getLineNumber(Throwable throwable) {
        int line = -1;
        if (throwable != null) {
            StackTraceElement[] stackTrace = throwable.getStackTrace();
            if (stackTrace != null && stackTrace.length > 0) {
                line = stackTrace[0].getLineNumber();
            }
        }
        return line;
    }
}
