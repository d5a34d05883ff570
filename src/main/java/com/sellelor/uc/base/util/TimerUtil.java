/*
 * Schedules work in two ways: Runnables are posted to the application's main handler, where
 * cancelTask can remove them, and TimerTasks run on one shared Timer thread. AlarmManager
 * broadcasts drive the heartbeat and the per-group reminders. Each start and end pair builds an
 * equal Intent, so the PendingIntent used to cancel matches the one that was set.
 */
package com.sellelor.uc.base.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.log.LogUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时器管理类：用于启动、停止定时任务
 */
public class TimerUtil {
	/**
	 * 定时器实例
	 */
	private static Timer timer = new Timer();
	
	/**
	 * 启动一个定时任务
	 * @param task			定时执行的任务	
	 * @param delayMillies 功能执行任务后延迟时长(以毫秒为单位)
	 */
	public static void execute(Runnable task, int delayMillies) {
		if(task == null)
			LogUtil.w("TimerUtil", "execute-> param of task is null");
		else{
			// A zero or negative delay posts the task at once instead of passing it to
			// postDelayed.
			if(delayMillies <= 0)
				MyApplication.getInstance().getHandler().post(task);
			else
				MyApplication.getInstance().getHandler().postDelayed(task, delayMillies);
		}
	}
	
	/**
	 * 启动一个定时任务
	 * @param task			定时执行的任务	
	 * @param upTimeMillies 执行任务的时刻(以毫秒为单位)
	 */
	public static void executeUpTime(Runnable task, long upTimeMillies){
		if(task == null)
			LogUtil.w("TimerUtil", "execute-> param of task is null");
		else{
			// upTimeMillies is in wall-clock epoch milliseconds: a moment 5000 ms ahead becomes
			// postDelayed(task, 5000), and a moment already past is posted at once.
			if(upTimeMillies < System.currentTimeMillis())
				MyApplication.getInstance().getHandler().post(task);
			else
				MyApplication.getInstance().getHandler().postDelayed(task, upTimeMillies - System.currentTimeMillis());
		}
	}
	
	/**
	 * 启动一个定时任务
	 * @param task			定时执行的任务	
	 */
	public static void execute(Runnable task) {
		execute(task, 0);
	}
	
	/**
	 * 启动一个延迟定时任务
	 * @param task			定时执行的任务	
	 * @param delayMillies	任务后延迟时间(以毫秒为单位)
	 */
	public static void schedule(TimerTask task, int delayMillies) {
		if(task == null)
			LogUtil.w("TimerUtil", "execute-> param of task is null");
		else{
			// Timer.schedule rejects a negative delay, so any value that is not positive becomes
			// 0.
			if(delayMillies > 0)
				timer.schedule(task, delayMillies);
			else
				timer.schedule(task, 0);
		}
	}
	
	/**
	 * 启动一个定时重复执行的任务
	 * @param task			定时执行的任务	
	 * @param delayMillies	任务首次被执行的延时
	 * @param period		周期性任务的间隔时间（以毫秒为单位）
	 */
	public static void schedule(TimerTask task, int delayMillies, long period) {
		// These are the arguments Timer.schedule would reject with an exception, so they are
		// logged and dropped instead.
		if(task == null || delayMillies < 0 || period <= 0)
			LogUtil.w("TimerUtil", "execute->invalid param, task = %s, delay = %d, period = %d", task, delayMillies, period);
		else{
			timer.schedule(task, delayMillies, period);
		}
	}

	/**
	 * 在指定时刻执行任务
	 * @param task			定时执行的任务
	 * @param upTimeMillies 执行任务的时刻(以毫秒为单位)
	 */
	public static void scheduleUpTime(TimerTask task, long upTimeMillies){
		if(task == null || upTimeMillies < 0)
			LogUtil.w("TimerUtil", "execute->invalid param, task = %s, upTimeMillies = %d", task, upTimeMillies);
		else{
			// A time already past runs the task at once; negative times are filtered above because
			// Timer throws on them.
			timer.schedule(task, new Date(upTimeMillies));
		}
	}
	
	/**
	 * 启动一个定时任务
	 * @param task			定时执行的任务	
	 */
	public static void schedule(TimerTask task) {
		// The TimerTask goes through execute as a plain Runnable, so it runs on the handler rather
		// than on the shared Timer, and cancelTask removes it while it is pending.
		execute(task, 0);
	}
	
	/**
	 * 取消一个定时任务
	 */
	public static void cancelTask(Runnable task) {
		// Removes only Runnables posted to the handler; tasks on the Timer are not affected.
		MyApplication.getInstance().getHandler().removeCallbacks(task);
	}
	
	/**
	 * 设置心跳闹钟，270秒后发送心跳广播
	 */
	public static void startHeatbeatTask(Context context) {
		Intent intent = new Intent("com.sellelor.uc.action.heartbeat");
		intent.setPackage(context.getPackageName());
		PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		//检查SDK版本是否大于等于19(4.4)
		if(Build.VERSION.SDK_INT < 19){	
			// Below API 19 a single repeating alarm fires every 270000 ms.
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+270*1000, 270*1000, operation);
		}else{
			// Clears any pending alarm for the same PendingIntent first. setExact fires once, so
			// from API 19 on the heartbeat repeats only if this method is called again.
			am.cancel(operation);
			am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+270*1000, operation);
		}
	}
	
	/**
	 * 取消心跳闹钟
	 */
	public static void endHeatbeatTask(Context context) {
		Intent intent = new Intent("com.sellelor.uc.action.heartbeat");
		intent.setPackage(context.getPackageName());
		PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(operation);
	}
	
	
	/**
	 * 注册提醒任务
	 * @param nextAlertTime		注册提醒生效时间(以秒为单位)
	 * @param rule				提醒规则
	 * @param grpId				提醒讨论组ID
	 */
	public static void registRemindTask(Context context, int nextAlertTime, int rule, int grpId){
		Intent intent = new Intent("com.sellelor.uc.action.remind");
		int curUserId = MyApplication.getInstance().getAppUserId();
		// The data URI carries the user id and the group id, so each group gets its own
		// PendingIntent and alarm, and endRemindTask must build the same URI to cancel it.
		intent.setData(Uri.parse("gnet://com.sellelor.uc/remind/" + curUserId + "/" + grpId));
		intent.setPackage(context.getPackageName());
		PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Seconds are multiplied by 1000L because an int product would overflow above 2,147,483
		// seconds; the repeat interval is derived from rule by DateUtil.parseAlertInterval.
		am.setRepeating(AlarmManager.RTC_WAKEUP, nextAlertTime*1000L, DateUtil.parseAlertInterval(rule), operation);
	}
	
	/**
	 * 取消提醒任务
	 * @param grpId			讨论组ID
	 */
	public static void endRemindTask(Context context, int grpId){
		Intent intent = new Intent("com.sellelor.uc.action.remind");
		int curUserId = MyApplication.getInstance().getAppUserId();
		intent.setData(Uri.parse("gnet://com.sellelor.uc/remind/" + curUserId + "/" + grpId));
		intent.setPackage(context.getPackageName());
		PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(operation);
	}

}
