/*
 * Posts tasks to one shared main-thread Handler, either at once or after a delay; cancelTask
 * removes pending posts of that same Runnable instance.
 */
package com.sellelor.base.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程定时任务工具类
 */
public class TimerUtil {

	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * 在UI线程执行任务
	 */
	public static void executeOnUI(Runnable task) {
		uiHandler.post(task);
	}

	/**
	 * 延迟delayMillis毫秒后在UI线程执行任务
	 */
	public static void executeOnUI(Runnable task, long delayMillis) {
		uiHandler.postDelayed(task, delayMillis);
	}

	public static void cancelTask(Runnable task) {
		uiHandler.removeCallbacks(task);
	}
}
