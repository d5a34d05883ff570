/*
 * Runs a local test task server seeded with one user, one manifest named "本周" and one task, then
 * points the SDK at its URL and logs in with a token the server issued. Setup waits until the user
 * is logged in and the task has synced into the local database. The test completes the local copy,
 * waits for the server record to show it complete, and then opens the achievement screen through
 * TaskAPI.showAchieve. It checks the task count and percentage shown there. Tear-down waits on the
 * sync service before logging out and stopping the server.
 */
package com.sellelor.tasksdk.ui.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.task.TaskServer;
import stubserver.task.TaskStore;

@RunWith(RobolectricTestRunner.class)
public class AchieveActivityTest {
    private static final long USER = 210;
    private TaskServer server;
    private long serverTaskId;

    /**
     * Polls cond up to 1500 times, idling the main looper and sleeping 20 ms between checks, so
     * about 30 seconds at most. It returns the final check rather than throwing, so callers decide
     * whether to assert.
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
        // Port 0 is passed, so the SDK is given the server's actual address from getBaseUrl.
        server.start(0);
        server.getStore().addUser(USER, "achieve", "达人");
        long mfId = server.getStore().createManifest(USER, "本周");
        serverTaskId = server.getStore().createTask(USER, mfId, "提交报销");
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(USER), 1, 1, new HashMap<String, String>());
        // Both waits must pass before any test runs, so tests can use localTask() without a null
        // check.
        assertTrue(loop(() -> ServiceFactory.instance().getUserService().isLogined()));
        assertTrue(loop(() -> localTask() != null));
    }

    @After
    public void tearDown() throws Exception {
        // Waits until the sync service stops reporting isSyncDown, then idles a further 25 rounds
        // (about 0.5 s) before logout and stopping the server.
        loop(() -> !ServiceFactory.instance().getSyncService().isSyncDown());
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TaskAPI.getInstance().logout();
        server.stop();
    }

    /**
     * Finds the first manifest named "本周" in the user's local list, maps its uid to the internal
     * id and returns that manifest's first task. It returns null if no manifest has that name or
     * its task list is null or empty.
     */
    private Task localTask() {
        for (Manifest mf : DBManager.instance().getMfDAO().getManifestList(USER, false).getData()) {
            if ("本周".equals(mf.mfName)) {
                long id = DBManager.instance().getMfDAO().queryInternalIdByUid(mf.uid).getData();
                List<Task> tasks = DBManager.instance().getTaskDAO().queryTaskList(id).getData();
                return tasks == null || tasks.isEmpty() ? null : tasks.get(0);
            }
        }
        return null;
    }

    @Test
    public void completedTaskCountsInAchievement() throws Exception {
        ServiceFactory.instance().getTaskService().completeTask(localTask().uid);
        // Jackson's path().asInt() gives 0 for a missing field, so this waits until the server
        // record has a non-zero is_complete.
        assertTrue(loop(() -> server.getStore().getRecord(TaskStore.TASK, serverTaskId).path("is_complete").asInt() != 0));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TaskAPI.getInstance().showAchieve(host, USER);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AchieveActivity.class.getName(), intent.getComponent().getClassName());

        AchieveActivity activity = Robolectric.buildActivity(AchieveActivity.class, intent).setup().get();
        // One task completed out of one shows a count of "1" and "100.0%". The count is polled
        // because it appears only after loading, and the percentage is read once after that.
        assertTrue(loop(() -> "1".equals(((TextView) activity.findViewById(R.id.tv_tasks_count)).getText().toString())));
        assertEquals("100.0%", ((TextView) activity.findViewById(R.id.tv_accuracy)).getText().toString());
    }
}
