/*
 * Sends the CHECK broadcast twice to the app's own package and checks that the alarm manager then
 * holds exactly one alarm. That alarm must be of type RTC_WAKEUP, trigger at least
 * NotifyService.INTERVAL after a time read before the first send, and fire CHECK_ACTION again
 * through its PendingIntent.
 */
package com.sellelor.uc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * 保活闹钟：每次收到CHECK广播都在5分钟后再排一次（首个闹钟由外部安排）。
 */
@RunWith(RobolectricTestRunner.class)
public class MyBroadCastReceiverTest {

    @Test
    public void eachCheckSchedulesTheNextOneFiveMinutesLater() {
        Application app = RuntimeEnvironment.getApplication();
        // Read before sending, so the receiver's later clock read can only give a trigger time at
        // or after before plus the interval.
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(MyBroadCastReceiver.CHECK_ACTION).setPackage(app.getPackageName()));
        // Idling after each send makes the receiver run before the next broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(MyBroadCastReceiver.CHECK_ACTION).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarms);
        // After two broadcasts exactly one alarm is scheduled, so the second schedule replaces the
        // first instead of adding another.
        assertEquals(1, shadow.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm next = shadow.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, next.getType());
        assertTrue(next.getTriggerAtMs() >= before + NotifyService.INTERVAL);
        // The alarm's PendingIntent must carry CHECK_ACTION, which keeps the chain going when it
        // fires.
        Intent fired = shadowOf(next.operation).getSavedIntent();
        assertEquals(MyBroadCastReceiver.CHECK_ACTION, fired.getAction());
    }
}
