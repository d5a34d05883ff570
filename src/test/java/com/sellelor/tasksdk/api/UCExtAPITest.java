/*
 * Checks that each UCExtAPI entry point starts the expected chat-app screen. The handler helper
 * takes the next intent the host activity started and resolves it through the package manager with
 * MATCH_DEFAULT_ONLY. It returns the class name of the activity that would handle the intent, or
 * null when none matches. The calendar test starts from the Application instead of an activity, so
 * it reads the started intent from the application's shadow and checks its data and extras rather
 * than resolving it.
 */
package com.sellelor.tasksdk.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.sellelor.tasksdk.core.entity.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UCExtAPITest {

    /**
     * Each call consumes one recorded intent, so it must be called once after each API call and in
     * the same order.
     */
    private static String handler(Activity host) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        ResolveInfo info = host.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null ? null : info.activityInfo.name;
    }

    @Test
    public void chatAndCardOpenTheChatAppScreens() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        UCExtAPI.instance().showChatDetail(host, 3001L, 1L, "讨论组");
        // The chat detail call is expected to go through the loading screen rather than straight
        // to a chat screen.
        assertEquals("com.sellelor.uc.activity.chat.CommonLoadingActivity", handler(host));

        UCExtAPI.instance().showUserCard(host, 22L);
        assertEquals("com.sellelor.uc.activity.contact.ContacterCardActivity", handler(host));
    }

    @Test
    public void cloudFileAndMemberPickersResolve() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        UCExtAPI.instance().selectCloudFile(host, 1);
        // The cloud file picker is only required to resolve to some activity, not to a named one.
        assertNotNull(handler(host));

        UCExtAPI.instance().selectContacter(host, 2, new long[]{11L});
        assertEquals("com.sellelor.uc.activity.select.SelectContacterActivity", handler(host));
    }

    @Test
    public void taskCalendarEventOpensFromTheApplicationContext() {
        Application app = RuntimeEnvironment.getApplication();
        Task task = new Task();
        task.taskName = "周会";

        UCExtAPI.instance().addCalendarEvent(app, task, new long[]{11L}, 1);
        // An intent started from the Application context is recorded on the application's shadow,
        // so reading it from an activity would find nothing.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("gnet://com.sellelor.uc/conference/new/", intent.getDataString());
        // The task name set above is expected to arrive as the meeting-name extra of the new
        // conference screen.
        assertEquals("周会", intent.getStringExtra("extra_conf_add_conf_name"));
    }
}
