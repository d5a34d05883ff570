/*
 * Checks that saving a new list from the create screen closes that screen, opens the task list for
 * the new list, and eventually stores the list on the stub server. setUp and tearDown wire the SDK
 * to the stub server directly and wait for login, then for sync. Both the screen closing and the
 * upload are polled, because they complete asynchronously.
 */
package com.sellelor.tasksdk.ui.mf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.ui.tasklist.TaskListActivity;
import com.sellelor.tasksdk.ui.view.CommonEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubserver.task.TaskServer;
import stubserver.task.TaskStore;

@RunWith(RobolectricTestRunner.class)
public class MFCreateActivityTest {
    private static final long USER = 202;
    private TaskServer server;

    /**
     * Runs only main-looper tasks already due and sleeps 20 ms of real time per pass, for at most
     * 1500 passes; it returns the condition's final value.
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
        server.getStore().addUser(USER, "mfcreate", "建清单");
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

    /**
     * Reads USER's list records from the stub store and matches mf_name exactly.
     */
    private boolean serverHasManifest(String name) {
        for (ObjectNode mf : server.getStore().getRecords(TaskStore.MANIFEST, USER)) {
            if (name.equals(mf.path("mf_name").asText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void createdListOpensAndReachesServer() throws Exception {
        MFCreateActivity activity = Robolectric.buildActivity(MFCreateActivity.class, new Intent()).setup().get();
        ((CommonEditText) activity.findViewById(R.id.ts_mf_create_et)).setText("周报清单");
        activity.findViewById(R.id.common_complete_btn).performClick();

        // The screen's own isFinishing serves as the poll condition.
        assertTrue(loop(activity::isFinishing));
        // The next started intent must target TaskListActivity and carry the new list, with the
        // typed name, in extra_manifest.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("周报清单", ((Manifest) next.getParcelableExtra("extra_manifest")).mfName);
        // The server copy is polled separately, since the upload can complete after the local
        // creation and navigation.
        assertTrue(loop(() -> serverHasManifest("周报清单")));
    }
}
