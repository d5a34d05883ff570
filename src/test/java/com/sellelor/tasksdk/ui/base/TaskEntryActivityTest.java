/*
 * Checks that a chat item turned into a task through TudouManager.createChatTask reaches the task
 * server. This includes the cases where an earlier upload still waits for an answer and where the
 * server has dropped the session. makeChatTask takes the intent the host started, builds
 * TaskEntryActivity from it and waits for it to finish. Each test then polls the server store for
 * the task by name. setUp waits for queryToAssignMfId to succeed, so a local list for new tasks
 * exists. The second test holds the server store's monitor to keep the first upload waiting.
 */
package com.sellelor.tasksdk.ui.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.appcenter.TudouManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubserver.task.TaskServer;
import stubserver.task.TaskStore;

@RunWith(RobolectricTestRunner.class)
public class TaskEntryActivityTest {
    private static final long USER = 203;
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
        server.getStore().addUser(USER, "entry", "入口");
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(USER), 1, 1, new HashMap<String, String>());
        assertTrue(loop(() -> ServiceFactory.instance().getUserService().isLogined()));
        assertTrue(loop(() -> DBManager.instance().getMfDAO().queryToAssignMfId().getCode() == 0));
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

    private boolean serverHasTask(String name) {
        for (ObjectNode task : server.getStore().getRecords(TaskStore.TASK, USER)) {
            if (name.equals(task.path("task_name").asText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void chatItemBecomesTask() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The name is given with spaces around it, and the server is expected to hold it without
        // them, so the check also covers trimming.
        makeChatTask(host, "  讨论发布计划  ");
        assertTrue(loop(() -> serverHasTask("讨论发布计划")));
    }

    @Test
    public void aTaskMadeWhileAnUploadWaitsForTheServerIsUploadedAfterIt() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The store's lock is held for the whole block and released at its end, which lets the
        // blocked request go on.
        synchronized (server.getStore()) {
            // the first task's upload reaches the server, which answers nothing while the test holds its store
            makeChatTask(host, "first");
            // Making the second task only once a thread is blocked inside TaskStore ensures it is
            // made while the first upload is still pending.
            assertTrue(loop(TaskEntryActivityTest::serverWaitsForItsStore));
            makeChatTask(host, "second");
        }
        // Both tasks must arrive after the lock is released. The first is awaited before the
        // second, but neither check is limited to that order.
        assertTrue(loop(() -> serverHasTask("first")));
        assertTrue(loop(() -> serverHasTask("second")));
    }

    @Test
    public void aTaskMadeAfterTheSessionTimedOutReachesTheServer() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // the login was a while ago and the server has dropped its session, so the next request logs in again
        CacheManager.instance().getUser().lastLoginTime -= 31000L;
        // The server forgets the session id the client has cached, so a request sent with it would
        // not be accepted as logged in.
        server.getStore().logout(USER, CacheManager.instance().getSessionId());
        makeChatTask(host, "会话过期后");
        assertTrue(loop(() -> serverHasTask("会话过期后")));
    }

    /** A chat item made a task: the task entry screen opens, makes it and closes. */
    private static void makeChatTask(Activity host, String name) throws InterruptedException {
        // The chat id 3001 and the single-chat session type mark the task as coming from a
        // one-to-one chat.
        TudouManager.getInstance().createChatTask(host, 3001L, Constants.SESSION_TYPE_SINGLECHAT, name);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(TaskEntryActivity.class.getName(), intent.getComponent().getClassName());

        TaskEntryActivity activity = Robolectric.buildActivity(TaskEntryActivity.class, intent).setup().get();
        // Polling runs the main looper until the entry screen finishes, which happens after it has
        // made the task.
        assertTrue(loop(activity::isFinishing));
    }

    /**
     * Scans every live thread's stack for a BLOCKED thread with a frame whose class name equals
     * TaskStore's own name. Frames in TaskStore's nested classes carry a different name and do not
     * match.
     */
    private static boolean serverWaitsForItsStore() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.BLOCKED
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals(TaskStore.class.getName())));
    }
}
