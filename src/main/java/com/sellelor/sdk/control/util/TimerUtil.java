/*
 * Runs tasks on the main thread after a delay through one shared handler; scheduling a task again
 * replaces its pending run instead of adding a second one.
 */
package com.sellelor.sdk.control.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程延时执行任务
 */
public class TimerUtil {
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void execute(Runnable task, long delayMillis) {
        mHandler.removeCallbacks(task);
        mHandler.postDelayed(task, delayMillis);
    }

    public static void cancelTask(Runnable task) {
        mHandler.removeCallbacks(task);
    }
}
