/*
 * Process-wide handler for uncaught exceptions. init installs it as the default handler and keeps
 * the one it replaced. Each crash is logged with its full stack trace and then passed to that
 * previous handler.
 */
package com.sellelor.base.log;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * UncaughtException处理类,记录错误日志后交给系统默认的处理类
 */
public class CrashHandler implements UncaughtExceptionHandler {

    public static final String TAG = CrashHandler.class.getSimpleName();

    private static CrashHandler instance = new CrashHandler();

    // 系统默认的UncaughtException处理类
    private UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    /** 获取CrashHandler实例, 单例模式 */
    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * 初始化，接管所有线程未捕获的异常
     */
    public void init(Context context) {
        UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The guard stops a second init from storing this handler as its own predecessor, which
        // would recurse on every crash.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        LogUtil.e(TAG, "uncaughtException->thread: %s, %s", thread.getName(), writer.toString());
        // If no handler was installed before, the crash is only logged.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
