/*
 * Checks that the broadcast with action com.sellelor.task.action.sync uploads a task saved only in
 * the local database. setUp starts a TaskServer with one user and logs in. It waits for the login
 * and for queryToAssignMfId to succeed, which shows the first sync has filled the database. The
 * test writes a TaskInternal straight through the DAO, confirms the server lacks it, sends the
 * broadcast and polls the server store. tearDown waits for the sync down and drains the main
 * looper before logging out and stopping the server.
 */
package com.sellelor.tasksdk.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.util.DBUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubserver.task.TaskServer;
import stubserver.task.TaskStore;

@RunWith(RobolectricTestRunner.class)
public class ScheduleReceiverTest {
    private static final long USER = 205;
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
        server.getStore().addUser(USER, "sync", "同步");
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(USER), 1, 1, new HashMap<String, String>());
        assertTrue(loop(() -> ServiceFactory.instance().getUserService().isLogined()));
        // Code 0 from queryToAssignMfId shows that a local list to hold new tasks exists. The test
        // reads its id first.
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
    public void syncAlarmUploadsLocalTask() throws Exception {
        // getData(0) is cast to Long and unboxed into the long that internalMfId takes.
        long mfId = (Long) DBManager.instance().getMfDAO().queryToAssignMfId().getData(0);
        TaskInternal t = new TaskInternal();
        t.taskName = "离线写的任务";
        t.internalId = DBUtil.genLocalInternalId();
        t.internalMfId = mfId;
        t.creatorId = USER;
        t.executorId = USER;
        t.action = 1;
        t.syncState = 1;
        t.createTime = System.currentTimeMillis();
        t.updateTime = t.createTime;
        t.uid = DBUtil.genLocalUID();
        // The DAO must report code 0, or the row was not saved and the upload check below would
        // mean nothing.
        assertEquals(0, DBManager.instance().getTaskDAO().save(t).getCode());
        // Checking absence before the broadcast shows that the upload comes from the broadcast,
        // not from saving the row.
        assertFalse(serverHasTask("离线写的任务"));

        // The intent carries only the action, so it reaches whichever registered receiver filters
        // for that action.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.sellelor.task.action.sync"));
        assertTrue(loop(() -> serverHasTask("离线写的任务")));
    }
}
