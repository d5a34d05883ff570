/*
 * Checks that the main screen opened through TaskAPI.showMainUI shows a list the user owns on the
 * server. setUp makes a user with one list, logs in and waits only for the login. The test takes
 * the intent the host started, builds MainActivity from it and polls its view tree until a shown
 * TextView carries the list's name. Unlike the plain idle used in tearDown, the polling here moves
 * the looper clock on, so delayed posts come due.
 */
package com.sellelor.tasksdk.ui.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.core.ServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubserver.task.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final long USER = 211;
    private TaskServer server;

    /**
     * idleFor moves the clock on 20 ms each round as well as running due messages. Over up to 1500
     * rounds, messages posted with delays of up to about thirty seconds come due.
     */
    private static boolean loop(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    /**
     * A depth-first search of the view tree. A TextView with the text returns isShown, which is
     * false when it or any ancestor is not visible. That false does not stop the search, because
     * the parent loop goes on to later children.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        server = new TaskServer();
        server.start(0);
        server.getStore().addUser(USER, "home", "首页");
        // The server-side list made here is what the test later expects to see by name on the main
        // screen.
        server.getStore().createManifest(USER, "市场活动");
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(USER), 1, 1, new HashMap<String, String>());
        // Only the login is awaited here, and the list's arrival on screen is polled in the test
        // itself.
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
    public void homeListsTheUsersLists() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TaskAPI.getInstance().showMainUI(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // showMainUI is expected to open MainActivity directly, since setUp already logged in.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(loop(() -> shows(activity.getWindow().getDecorView(), "市场活动")));
    }
}
