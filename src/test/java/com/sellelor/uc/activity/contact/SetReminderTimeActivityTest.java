/*
 * Drives the project-group reminder flow end to end under Robolectric against a stub UcServer. The
 * group options screen turns the reminder on and the week picker returns Friday. The test then
 * waits for a weekly repeating alarm, fires its receiver by hand, and checks both the notification
 * and the server call. Each test gets a fresh server and a logged-in user from the @Before method,
 * and @After stops that server. Two static helpers read the shadow AlarmManager: weeklyAlarm finds
 * the alarm with a one-week interval, and dayAndHour packs a trigger time into one comparable int.
 */
package com.sellelor.uc.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.DisGrpChatOptionsActivity;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import stubserver.uc.UcServer;

/**
 * 项目组提醒：选每周五，注册每周重复的闹钟，闹钟到时在通知栏提醒该项目组。
 */
@RunWith(RobolectricTestRunner.class)
public class SetReminderTimeActivityTest {
    /**
     * Stub server created anew for every test; users and groups exist only on it, so every screen
     * opened here talks to this instance.
     */
    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        UcSession.logInWithChannel("me@test");
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void aWeeklyReminderRingsForTheGroup() throws Exception {
        // Creates a group named Launch that includes me and peer; its id reaches the options
        // screen as extra_group_id.
        int group = server.addProjectGroup(me, "Launch", peer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisGrpChatOptionsActivity.class)
                .putExtra("extra_group_id", group).putExtra("extra_session_top", false);
        DisGrpChatOptionsActivity options = Robolectric.buildActivity(DisGrpChatOptionsActivity.class, intent)
                .setup().get();
        Switch remind = (Switch) options.findViewById(R.id.set_remind_switch);
        // The switch is toggled only after it reports enabled, and the time row is shown only once
        // the reminder is on, so its visibility is awaited before clicking it.
        UcSession.waitFor(remind::isEnabled);
        remind.setChecked(true);
        View timeRow = options.findViewById(R.id.group_set_time_rl);
        UcSession.waitFor(() -> timeRow.getVisibility() == View.VISIBLE);

        timeRow.performClick();
        // The click starts the week picker; the same intent builds SetReminderTimeActivity and
        // later serves as the request intent passed to receiveResult.
        Intent pick = shadowOf(options).getNextStartedActivity();
        SetReminderTimeActivity picker = Robolectric.buildActivity(SetReminderTimeActivity.class, pick).setup().get();
        ListView week = (ListView) picker.findViewById(R.id.week_list);
        week.performItemClick(week.getChildAt(5), 5, 5); // 周五
        // Pressing back is what must set RESULT_OK together with the chosen day.
        picker.findViewById(R.id.common_back_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result intent is fed into the options screen explicitly, matched to the
        // request intent that started the picker.
        shadowOf(options).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        UcSession.waitFor(() -> options.getString(R.string.project_team_alert_every_friday)
                .contentEquals(((android.widget.TextView) options.findViewById(R.id.remind_week_tv)).getText()));

        AlarmManager am = (AlarmManager) options.getSystemService(Context.ALARM_SERVICE);
        // Passes once a weekly alarm exists and its trigger falls on Friday at 9 o'clock:
        // dayAndHour gives DAY_OF_WEEK*100+HOUR_OF_DAY, and Calendar.FRIDAY is 6, so the expected
        // value is 609.
        UcSession.waitFor(() -> weeklyAlarm(am) != null
                && dayAndHour(weeklyAlarm(am).getTriggerAtMs()) == Calendar.FRIDAY * 100 + 9);
        ShadowAlarmManager.ScheduledAlarm alarm = weeklyAlarm(am);

        // 闹钟到时系统按意图找到接收者并交给它（Robolectric 注册清单接收者时不带 data，故在此按解析结果投递）
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Exactly one receiver must match the alarm's saved intent; it is created by reflection
        // through its no-argument constructor and handed the intent directly.
        List<ResolveInfo> receivers = options.getPackageManager().queryBroadcastReceivers(fired, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(RuntimeEnvironment.getApplication(), fired);
        NotificationManager nm = (NotificationManager) options.getSystemService(Context.NOTIFICATION_SERVICE);
        // Passes once any posted notification's text contains the group name Launch.
        UcSession.waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Launch")));
        // The receiver must also have sent the server a request ending in /group/remind.
        UcSession.waitFor(() -> server.calls().stream().anyMatch(c -> c.endsWith("/group/remind")));
    }

    @Test
    public void turningTheReminderOffCancelsItsAlarm() throws Exception {
        // The switch must first create the weekly alarm, so that switching it off can be shown to
        // remove that alarm and hide the time row again.
        int group = server.addProjectGroup(me, "Launch", peer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisGrpChatOptionsActivity.class)
                .putExtra("extra_group_id", group).putExtra("extra_session_top", false);
        DisGrpChatOptionsActivity options = Robolectric.buildActivity(DisGrpChatOptionsActivity.class, intent)
                .setup().get();
        Switch remind = (Switch) options.findViewById(R.id.set_remind_switch);
        UcSession.waitFor(remind::isEnabled);
        AlarmManager am = (AlarmManager) options.getSystemService(Context.ALARM_SERVICE);
        remind.setChecked(true);
        UcSession.waitFor(() -> weeklyAlarm(am) != null);

        remind.setChecked(false);
        UcSession.waitFor(() -> weeklyAlarm(am) == null);
        assertEquals(View.GONE, options.findViewById(R.id.group_set_time_rl).getVisibility());
    }

    /**
     * Returns the first scheduled alarm whose repeat interval is exactly one week, 7*24*3600*1000
     * = 604800000 ms, or null when there is none; the L suffix makes the product a long to match
     * getIntervalMs.
     */
    private static ShadowAlarmManager.ScheduledAlarm weeklyAlarm(AlarmManager am) {
        return shadowOf(am).getScheduledAlarms().stream()
                .filter(a -> a.getIntervalMs() == 7 * 24 * 3600 * 1000L).findFirst().orElse(null);
    }

    /**
     * Encodes a time as day of week times 100 plus hour of day in the default time zone; for
     * example, a Friday at 09:30 gives 6*100+9 = 609, and the minutes are dropped.
     */
    private static int dayAndHour(long millis) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(millis);
        return at.get(Calendar.DAY_OF_WEEK) * 100 + at.get(Calendar.HOUR_OF_DAY);
    }
}
