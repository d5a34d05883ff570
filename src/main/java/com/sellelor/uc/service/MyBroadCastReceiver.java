/*
 * Receiver that keeps a repeating check alarm going. Each CHECK_ACTION broadcast schedules the
 * same broadcast again NotifyService.INTERVAL, which is five minutes, from now, so once one
 * arrives the chain continues.
 */
package com.sellelor.uc.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MyBroadCastReceiver extends BroadcastReceiver {

    public static final String CHECK_ACTION = "com.sellelor.uc.CHECK";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (CHECK_ACTION.equals(intent.getAction())) {
            AlarmManager alarmMgr = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            Intent checkIntent = new Intent(CHECK_ACTION);
            // Request code 0 with the same action yields an equal PendingIntent each time, so the
            // new alarm replaces any pending one rather than stacking.
            PendingIntent pi = PendingIntent
                    .getBroadcast(context, 0, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // setExact exists only from API 19; below that, set is used.
            if (Build.VERSION.SDK_INT < 19) {
                alarmMgr.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + NotifyService.INTERVAL,
                        pi);
            } else {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + NotifyService.INTERVAL,
                        pi);
            }
        }
    }

}
