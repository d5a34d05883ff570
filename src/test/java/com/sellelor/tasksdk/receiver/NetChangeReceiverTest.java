/*
 * Checks that a task saved locally while offline is uploaded once a connectivity broadcast reports
 * the network back. setUp and tearDown hand server start, login with first sync and shutdown to
 * TaskSession. writeOffline saves a TaskInternal straight through the task DAO. serverHasTask
 * scans the server store's task records for USER by name. The test broadcasts CONNECTIVITY_ACTION
 * once while the shadow ConnectivityManager reports no network, then again after it reports Wi-Fi
 * connected.
 */
package com.sellelor.tasksdk.receiver;

import static com.sellelor.tasksdk.testing.TaskSession.loop;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.testing.TaskSession;
import com.sellelor.tasksdk.util.DBUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.task.TaskServer;
import stubserver.task.TaskStore;

@RunWith(RobolectricTestRunner.class)
public class NetChangeReceiverTest {
    private static final long USER = 341;
    private TaskServer server;

    @Before
    public void setUp() throws Exception {
        server = TaskSession.startServer(USER, "offline", "离线");
        TaskSession.logIn(server, USER);
    }

    @After
    public void tearDown() throws Exception {
        TaskSession.stop(server);
    }

    private void writeOffline(String name) {
        // The first data item of queryToAssignMfId is the local list that new tasks go into. The
        // login helper waited for this query to succeed, so the list exists here.
        long mfId = (Long) DBManager.instance().getMfDAO().queryToAssignMfId().getData(0);
        TaskInternal t = new TaskInternal();
        t.taskName = name;
        // The local internal id and uid come from the same DBUtil generators, so the row looks
        // like one the SDK made itself.
        t.internalId = DBUtil.genLocalInternalId();
        t.internalMfId = mfId;
        t.creatorId = USER;
        t.executorId = USER;
        t.action = 1;
        t.syncState = 1;
        t.createTime = System.currentTimeMillis();
        t.updateTime = t.createTime;
        t.uid = DBUtil.genLocalUID();
        // A result code of 0 means the DAO saved the row. Any other code fails the test before the
        // network part starts.
        assertEquals(0, DBManager.instance().getTaskDAO().save(t).getCode());
    }

    private boolean serverHasTask(String name) {
        for (ObjectNode task : server.getStore().getRecords(TaskStore.TASK, USER)) {
            // Jackson's path gives a missing node whose asText is empty, so records without
            // task_name never match a non-empty name.
            if (name.equals(task.path("task_name").asText())) {
                return true;
            }
        }
        return false;
    }

    private static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets both the detailed state and the state of a Wi-Fi NetworkInfo together, so the
        // connected and disconnected reports are consistent.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void returningNetworkUploadsWhatWasWrittenOffline() throws Exception {
        setConnected(false);
        writeOffline("路上记的任务");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Gives an early upload up to 500 rounds, about ten seconds, to show up. The assertion
        // after it then requires that none did while disconnected.
        for (int i = 0; i < 500 && !serverHasTask("路上记的任务"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(serverHasTask("路上记的任务"));

        // The second broadcast, sent with the network now connected, is the event the test expects
        // to start the upload.
        setConnected(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(loop(() -> serverHasTask("路上记的任务")));
    }
}
