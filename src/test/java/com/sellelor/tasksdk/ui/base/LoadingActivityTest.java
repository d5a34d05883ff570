/*
 * Checks that asking for a task screen while logged out goes through LoadingActivity, which waits
 * for login and then opens the requested screen. The test logs out, calls showSettings and expects
 * the host's started intent to target LoadingActivity. It builds that activity from the intent and
 * sees that it stays open. Only then does it start the server and log in, after which
 * LoadingActivity finishes and starts SettingActivity. The server is made inside the test, so
 * tearDown stops it only when it is non-null.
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
import com.sellelor.tasksdk.ui.user.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubserver.task.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    private static final long USER = 201;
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

    @After
    public void tearDown() throws Exception {
        loop(() -> !ServiceFactory.instance().getSyncService().isSyncDown());
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TaskAPI.getInstance().logout();
        // The server is null when the test fails before creating it, and stopping it then would
        // throw in tearDown.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void opensTargetScreenOnceLoggedIn() throws Exception {
        // Logging out first means showSettings finds no session and routes through the loading
        // screen.
        TaskAPI.getInstance().logout();
        // This intent is only built to compare its component with the one LoadingActivity starts.
        Intent target = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TaskAPI.getInstance().showSettings(host);
        Intent proxy = shadowOf(host).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), proxy.getComponent().getClassName());

        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class, proxy).setup();
        // Still open right after setup shows that the loading screen waits while no one is logged
        // in.
        assertFalse(controller.get().isFinishing());

        server = new TaskServer();
        server.start(0);
        server.getStore().addUser(USER, "loading", "加载");
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(USER), 1, 1, new HashMap<String, String>());

        // Polling runs the main looper, so the login result can reach the waiting activity and
        // make it finish.
        assertTrue(loop(() -> controller.get().isFinishing()));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(target.getComponent(), next.getComponent());
        assertTrue(ServiceFactory.instance().getUserService().isLogined());
    }
}
