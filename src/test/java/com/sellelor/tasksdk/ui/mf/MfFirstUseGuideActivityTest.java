/*
 * Checks the first-use guide flow against a stub task server. setUp registers a fresh user, points
 * the SDK at the server, logs in with an issued token and waits for the login to finish. The test
 * opens MainActivity, follows the guide it launches, presses create, and checks that the guide
 * flag is cleared so a second MainActivity launches nothing.
 */
package com.sellelor.tasksdk.ui.mf;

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
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.SystemInit;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.ui.base.MainActivity;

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
public class MfFirstUseGuideActivityTest {
    private static final long USER = 218;
    private TaskServer server;

    /**
     * Polls cond at most 1500 times. Each round advances the main looper clock by 20 ms, so
     * delayed posts that fall due run, then sleeps 20 ms of real time so background threads make
     * progress. It returns cond read once more, so a timeout of about 30 s yields false instead of
     * throwing.
     */
    private static boolean loop(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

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
        server.getStore().addUser(USER, "guide", "新用户");
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(USER), 1, 1, new HashMap<String, String>());
        // Token authorization finishes asynchronously; without this wait the test could start
        // against a logged-out client.
        assertTrue(loop(() -> ServiceFactory.instance().getUserService().isLogined()));
    }

    @After
    public void tearDown() throws Exception {
        // The result is ignored, so teardown goes on even if a sync down is still running when the
        // polling limit runs out.
        loop(() -> !ServiceFactory.instance().getSyncService().isSyncDown());
        // Twenty-five plain idle passes with 20 ms sleeps let callbacks that background threads
        // posted to the main thread run before logout and server shutdown.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TaskAPI.getInstance().logout();
        server.stop();
    }

    @Test
    public void firstVisitGuidesToCreatingAList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // getNextStartedActivity hands out recorded start intents one at a time, so the guide
        // launch has to be the first activity MainActivity started.
        Intent guideIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(MfFirstUseGuideActivity.class.getName(), guideIntent.getComponent().getClassName());

        MfFirstUseGuideActivity guide = Robolectric.buildActivity(MfFirstUseGuideActivity.class, guideIntent).setup().get();
        guide.findViewById(R.id.ts_firstuse_create_btn).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(MFCreateActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SystemInit.needFirstUseGuide(guide));

        MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // Null means the second MainActivity started no activity at all, which proves the guide is
        // shown only once.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
