/*
 * Tests adding a task from a manifest's task list against a stub task server, with its own server
 * start, login and polling. setUp starts the server on a free port, seeds a user and one manifest,
 * and points the SDK at the server's base URL. It then authorises with a token issued by the stub
 * store and waits until the user is logged in and the manifest is in the local database. Both
 * tests open the list, wait for the empty-list title, add a task through TaskCreatePopUI, and
 * check either the server records or the list adapter. tearDown waits for sync-down to stop before
 * logging out and stopping the server.
 */
package com.sellelor.tasksdk.ui.tasklist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.testing.TaskSession;
import com.sellelor.tasksdk.ui.task.TaskCreatePopUI;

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
public class TaskListActivityTest {
    private static final long USER = 208;
    private TaskServer server;
    /**
     * Server id of the seeded manifest; serverHasTask counts only tasks in it.
     */
    private long serverMfId;

    /**
     * Polls cond up to 1500 times, running pending main-looper work and then sleeping 20 ms each
     * round, so it gives up after about 30 seconds. The final result is returned rather than
     * thrown, so callers wrap it in assertTrue.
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
        // Port 0 lets the server pick a free port, and getBaseUrl is read after start so it
        // carries that port.
        server.start(0);
        server.getStore().addUser(USER, "list", "清单主人");
        serverMfId = server.getStore().createManifest(USER, "迭代计划");
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(USER), 1, 1, new HashMap<String, String>());
        assertTrue(loop(() -> ServiceFactory.instance().getUserService().isLogined()));
        assertTrue(loop(() -> localManifest("迭代计划") != null));
    }

    @After
    public void tearDown() throws Exception {
        // The result is ignored, so tearDown goes on even if sync-down is still running when the
        // poll times out.
        loop(() -> !ServiceFactory.instance().getSyncService().isSyncDown());
        // Twenty-five more idle rounds, about half a second, run main-thread work still queued
        // before logout.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TaskAPI.getInstance().logout();
        server.stop();
    }

    /**
     * Reads the local database rather than the server, returning the first manifest with this name
     * or null.
     */
    private Manifest localManifest(String name) {
        for (Manifest mf : DBManager.instance().getMfDAO().getManifestList(USER, false).getData()) {
            if (name.equals(mf.mfName)) {
                return mf;
            }
        }
        return null;
    }

    /**
     * A task matches only by both name and serverMfId, so a task of the same name in another
     * manifest does not count.
     */
    private boolean serverHasTask(String name) {
        for (ObjectNode task : server.getStore().getRecords(TaskStore.TASK, USER)) {
            if (name.equals(task.path("task_name").asText()) && task.path("mf_id").asLong() == serverMfId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void quickAddPutsTaskIntoTheList() throws Exception {
        Intent intent = new Intent().putExtra("extra_manifest", localManifest("迭代计划"));
        TaskListActivity list = Robolectric.buildActivity(TaskListActivity.class, intent).setup().get();
        // The empty-list title is the sign that the list has loaded and holds no tasks.
        assertTrue(loop(() -> list.getString(R.string.ts_task_list_empty_to_add).equals(
                ((TextView) list.findViewById(R.id.ts_common_empty_list_title)).getText().toString())));
        list.findViewById(R.id.ts_common_global_add_btn).performClick();
        Intent popIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(TaskCreatePopUI.class.getName(), popIntent.getComponent().getClassName());

        TaskCreatePopUI pop = Robolectric.buildActivity(TaskCreatePopUI.class, popIntent).setup().get();
        ((EditText) pop.findViewById(R.id.ts_common_input_et)).setText("准备评审材料");
        pop.findViewById(R.id.ts_common_complete_btn).performClick();

        // The task is checked on the server, so it must have been uploaded.
        assertTrue(loop(() -> serverHasTask("准备评审材料")));
    }

    @Test
    public void taskAddedWhileOnlyMeIsShownStaysInTheFullList() throws Exception {
        // a list of its own, so that the task left behind does not fill the other case's list
        server.getStore().createManifest(USER, "本周");
        TaskSession.letSyncsEnd();
        // The manifest was made on the server after login, so a sync-down is requested to bring it
        // into the local database.
        ServiceFactory.instance().getSyncService().syncDown();
        assertTrue(loop(() -> localManifest("本周") != null));
        Intent intent = new Intent().putExtra("extra_manifest", localManifest("本周"));
        TaskListActivity list = Robolectric.buildActivity(TaskListActivity.class, intent).setup().get();
        assertTrue(loop(() -> list.getString(R.string.ts_task_list_empty_to_add).equals(
                ((TextView) list.findViewById(R.id.ts_common_empty_list_title)).getText().toString())));
        // The only-me filter is on while the task is added, which is the case under test.
        list.mAdapter.setFilterOnlyMe(true);

        list.findViewById(R.id.ts_common_global_add_btn).performClick();
        TaskCreatePopUI pop = Robolectric.buildActivity(TaskCreatePopUI.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) pop.findViewById(R.id.ts_common_input_et)).setText("整理会议纪要");
        pop.findViewById(R.id.ts_common_complete_btn).performClick();
        assertTrue(loop(() -> TaskSession.task(USER, "本周", "整理会议纪要") != null));
        TaskSession.letSyncsEnd();

        list.mAdapter.setFilterOnlyMe(false);
        // After the filter is turned off, the adapter must still hold the new task, looked up by
        // its local uid.
        assertNotNull(list.mAdapter.getTaskByUid(TaskSession.task(USER, "本周", "整理会议纪要").uid));
    }
}
