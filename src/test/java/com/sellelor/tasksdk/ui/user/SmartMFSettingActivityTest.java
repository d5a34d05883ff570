/*
 * Logs a user into a local test task server through TaskSession, then opens the smart-list
 * visibility setting screen for list type 4 with visible value 1. The test taps the hide row and
 * checks that the screen finishes with the hidden mark shown. It then checks that the server
 * eventually stores "2" under key name "4" in the smart_mf_visible category.
 */
package com.sellelor.tasksdk.ui.user;

import static com.sellelor.tasksdk.testing.TaskSession.loop;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.testing.TaskSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.task.TaskServer;
import stubserver.task.TaskStore;

@RunWith(RobolectricTestRunner.class)
public class SmartMFSettingActivityTest {
    private static final long USER = 331;
    private TaskServer server;

    @Before
    public void setUp() throws Exception {
        server = TaskSession.startServer(USER, "smart", "智能清单");
        TaskSession.logIn(server, USER);
    }

    @After
    public void tearDown() throws Exception {
        TaskSession.stop(server);
    }

    /**
     * Scans the user's USER_SET records for category smart_mf_visible with this key name and
     * returns the first match's key_value as text. It returns null when nothing matches, so the
     * poll below keeps waiting.
     */
    private String serverSetting(String keyName) {
        for (ObjectNode s : server.getStore().getRecords(TaskStore.USER_SET, USER)) {
            if ("smart_mf_visible".equals(s.path("category").asText()) && keyName.equals(s.path("key_name").asText())) {
                return s.path("key_value").asText();
            }
        }
        return null;
    }

    @Test
    public void hidingTheTodayListIsSaved() throws Exception {
        // Type 4 is titled as the today list, per the assertion below. Visible value 1 shows the
        // visible mark when the screen opens.
        Intent intent = new Intent().putExtra("extra_mf_type", 4).putExtra("extra_mf_visible_value", 1);
        SmartMFSettingActivity activity = Robolectric.buildActivity(SmartMFSettingActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.ts_mf_today_name),
                ((TextView) activity.findViewById(R.id.ts_common_title_tv)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_visible).getVisibility());

        activity.findViewById(R.id.rl_invisible).performClick();
        assertTrue(loop(activity::isFinishing));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_invisible).getVisibility());
        // Advancing the looper clock by 6 seconds runs work that was posted with a delay, and the
        // server value is then polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(loop(() -> "2".equals(serverSetting("4"))));
    }
}
