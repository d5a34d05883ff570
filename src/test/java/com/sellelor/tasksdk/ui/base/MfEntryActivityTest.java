/*
 * Checks the meeting list entry point: createConfMf starts MfEntryActivity, which is expected to
 * set up the list for a meeting and hand it to TaskListActivity. A second test shows the screen
 * closes at once when started with an empty intent. setUp registers USER and a second user, USER +
 * 1, who are both passed as members. It logs USER in and waits for the login only. The first test
 * polls until MfEntryActivity finishes, then reads the list it passed on in the extra_manifest
 * parcelable.
 */
package com.sellelor.tasksdk.ui.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.ui.tasklist.TaskListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubserver.task.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class MfEntryActivityTest {
    private static final long USER = 204;
    private TaskServer server;

    /**
     * Polls for at most 1500 rounds of a main looper idle plus a 20 ms sleep, about thirty
     * seconds, and returns the condition's last value.
     */
    private static boolean loop(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    @Before
    public void setUp() throws Exception {
        server = new TaskServer();
        server.start(0);
        server.getStore().addUser(USER, "conf", "主持人");
        // USER + 1 is the second member id passed to createConfMf, so the server knows every
        // member id given.
        server.getStore().addUser(USER + 1, "guest", "参会人");
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(USER), 1, 1, new HashMap<String, String>());
        assertTrue(loop(() -> ServiceFactory.instance().getUserService().isLogined()));
    }

    @After
    public void tearDown() throws Exception {
        loop(() -> !ServiceFactory.instance().getSyncService().isSyncDown());
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TaskAPI.getInstance().logout();
        server.stop();
    }

    @Test
    public void conferenceSpaceIsCreatedAndOpened() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The meeting id 1001 and the name given here are checked below as the handed-on list's
        // thirdId and mfName.
        TaskAPI.getInstance().createConfMf(host, 1001L, "周会", USER, new long[]{USER, USER + 1});
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(MfEntryActivity.class.getName(), intent.getComponent().getClassName());

        MfEntryActivity activity = Robolectric.buildActivity(MfEntryActivity.class, intent).setup().get();
        // The entry screen finishes after handing on, so its finishing marks the point to read its
        // started intent.
        assertTrue(loop(activity::isFinishing));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TaskListActivity.class.getName(), next.getComponent().getClassName());
        Manifest mf = next.getParcelableExtra("extra_manifest");
        assertEquals("周会", mf.mfName);
        assertEquals(1001L, mf.thirdId);
    }

    @Test
    public void screenWithoutUidOrNameCloses() throws Exception {
        // An intent with no extras makes the screen finish during setup, so no polling is needed
        // before the check.
        MfEntryActivity activity = Robolectric.buildActivity(MfEntryActivity.class, new Intent()).setup().get();
        assertTrue(activity.isFinishing());
    }
}
