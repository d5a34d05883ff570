/*
 * Schedules a broadcast with the sync action through AlarmManager, first five minutes from now and
 * then every five minutes with RTC_WAKEUP. cancelSyncTask removes that alarm. Both methods must
 * build the same intent and request code for cancelling to work.
 */
package com.sellelor.tasksdk.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ScheduleUtil {

    private static final String TAG = ScheduleUtil.class.getSimpleName();
    private static Handler handler = new Handler(Looper.getMainLooper());


    public static void startSyncTask(Context context) {
        // 首次在5分钟后执行，之后每5分钟重复一次
        Intent intent = new Intent("com.sellelor.task.action.sync");
        PendingIntent alarmSender = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        long firstExecuteTime = System.currentTimeMillis() + (5 * 1000 * 60);
        am.setRepeating(AlarmManager.RTC_WAKEUP, firstExecuteTime, 5*1000*60L, alarmSender);
    }

    public static void cancelSyncTask(Context context) {
        Intent intent = new Intent("com.sellelor.task.action.sync");
        // Same action, request code 0 and flags as in startSyncTask, so the PendingIntent matches
        // the scheduled one and AlarmManager.cancel removes it.
        PendingIntent alarmSender = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmSender);
    }
}
