/*
 * Process-wide handler for uncaught exceptions. It logs the thread name and the exception text,
 * then passes the exception to whichever default handler was installed before init.
 */
package com.sellelor.sdk.control.common;

import com.ZalneTia.LogCatAdapter.CLogCatAdapter;

/**
 * 未捕获异常写入日志后交给原来的处理者
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();
    private static CrashHandler mInstance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    public void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Registration is skipped when this handler is already installed. Otherwise a second init
        // would save this handler as its own predecessor and forward to itself without end.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        CLogCatAdapter.e(TAG, "uncaughtException in " + thread.getName() + ": " + CLogCatAdapter.getExceptionString(ex));
        // When there was no earlier handler, the exception is only logged.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
