/*
 * Checks that a push about a task a peer created in a list shared with the user ends up as a local
 * task in that list. setUp runs a TaskServer with two users, has PEER create a list shared with
 * USER, and logs USER in through initEnv and authorizeToken. It then waits until the first sync
 * has brought the shared list into the local database. The test takes the pushes the server queued
 * for USER, feeds each to TaskAPI.onNotifyReceived and polls the task DAO for the new task.
 */
package com.sellelor.tasksdk.core.notify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.task.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class NotifyProcessorTest {
    private static final long USER = 206;
    private static final long PEER = 207;
    private TaskServer server;
    private long mfId;

    /**
     * Runs at most 1500 rounds of a main looper idle plus a 20 ms sleep, about thirty seconds. The
     * condition is read once more at the end, so the result is its last state even when the limit
     * is reached.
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
        server.getStore().addUser(USER, "me", "我");
        server.getStore().addUser(PEER, "peer", "同事");
        // mfId is the server-side id of the list PEER owns and shares with USER, and the test uses
        // it to create the peer's task.
        mfId = server.getStore().createManifest(PEER, "共享清单", USER);
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(USER), 1, 1, new HashMap<String, String>());
        assertTrue(loop(() -> ServiceFactory.instance().getUserService().isLogined()));
        // Waiting for the shared list locally makes sure the first sync is done before the test
        // looks up that list's row.
        assertTrue(loop(() -> localManifest("共享清单") != null));
    }

    @After
    public void tearDown() throws Exception {
        // First waits for the sync down to end, then idles the main looper 25 times with 20 ms
        // sleeps, about half a second. This lets work posted to the main looper finish before
        // logout.
        loop(() -> !ServiceFactory.instance().getSyncService().isSyncDown());
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TaskAPI.getInstance().logout();
        server.stop();
    }

    private Manifest localManifest(String name) {
        for (Manifest mf : DBManager.instance().getMfDAO().getManifestList(USER, false).getData()) {
            if (name.equals(mf.mfName)) {
                return mf;
            }
        }
        return null;
    }

    @Test
    public void taskPushedByAPeerAppearsInTheSharedList() throws Exception {
        server.getStore().createTask(PEER, mfId, "同事派的任务");
        List<String> pushes = server.getStore().drainPushes(USER);
        // Creating the task must have queued at least one push for USER, or the test would feed
        // nothing to the client.
        assertFalse(pushes.isEmpty());
        for (String json : pushes) {
            TaskAPI.getInstance().onNotifyReceived(json, true);
        }
        // idleFor moves the looper clock on ten seconds, so messages posted with a delay by the
        // notification handling come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // Tasks are stored under the list's local internal id, which is looked up from the list's
        // uid.
        long internalId = DBManager.instance().getMfDAO().queryInternalIdByUid(localManifest("共享清单").uid).getData();
        assertTrue(loop(() -> {
            List<Task> tasks = DBManager.instance().getTaskDAO().queryTaskList(internalId).getData();
            // Only the first task is checked, so the shared list is expected to hold just this one
            // task.
            return tasks != null && !tasks.isEmpty() && "同事派的任务".equals(tasks.get(0).taskName);
        }));
    }
}
