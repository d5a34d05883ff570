/*
 * Checks that adding a subtask through the subtask pop-up reaches both the server and the local
 * database. setUp seeds a list and a task on the stub server, logs in and waits until the task has
 * synced into the local DAOs. The test builds the pop-up intent from local data, enters a name and
 * presses complete. It then waits for the server record and finally checks the local subtask list.
 */
package com.sellelor.tasksdk.ui.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fasterxml.jackson.databind.node.ObjectNode;

import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.SubTask;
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
public class SubTaskCreatePopUITest {
    private static final long USER = 215;
    private TaskServer server;

    /**
     * Unlike a version built on idleFor, idle() runs only what is already due and never moves the
     * looper clock. Each round sleeps 20 ms of real time, for at most 1500 rounds.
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
        server.getStore().addUser(USER, "subtask", "子任务");
        long mfId = server.getStore().createManifest(USER, "日常");
        server.getStore().createTask(USER, mfId, "整理会议纪要");
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(USER), 1, 1, new HashMap<String, String>());
        assertTrue(loop(() -> ServiceFactory.instance().getUserService().isLogined()));
        // The test needs the local task uid, so setup also waits for the first sync to bring the
        // task into the database.
        assertTrue(loop(() -> localTask() != null));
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
     * Finds the local list named "日常", maps its uid to the internal id the task DAO expects, and
     * returns that list's first task. It returns null when no such list exists or the list has no
     * tasks yet. It stops at the first list with that name, even if that list is empty.
     */
    private Task localTask() {
        for (Manifest mf : DBManager.instance().getMfDAO().getManifestList(USER, false).getData()) {
            if ("日常".equals(mf.mfName)) {
                long id = DBManager.instance().getMfDAO().queryInternalIdByUid(mf.uid).getData();
                List<Task> tasks = DBManager.instance().getTaskDAO().queryTaskList(id).getData();
                return tasks == null || tasks.isEmpty() ? null : tasks.get(0);
            }
        }
        return null;
    }

    /**
     * Scans the server's stored SUBTASK records for this user and matches on the subtask_name
     * field.
     */
    private boolean serverHasSubTask(String name) {
        for (ObjectNode sub : server.getStore().getRecords(TaskStore.SUBTASK, USER)) {
            if (name.equals(sub.path("subtask_name").asText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void subTaskIsAddedUnderTheTask() throws Exception {
        Manifest mf = null;
        // With several lists of the same name, the last one wins, because the loop does not break.
        for (Manifest m : DBManager.instance().getMfDAO().getManifestList(USER, false).getData()) {
            if ("日常".equals(m.mfName)) {
                mf = m;
            }
        }
        // The pop-up reads the list, the parent task uid and the attention flag from these extras;
        // create type 1 is passed as given.
        Intent intent = new Intent()
                .putExtra("extra_task_create_type", 1)
                .putExtra("extra_manifest", mf)
                .putExtra("extra_task_uid", localTask().uid)
                .putExtra("task_attention_only_me_config", false);
        SubTaskCreatePopUI pop = Robolectric.buildActivity(SubTaskCreatePopUI.class, intent).setup().get();
        ((EditText) pop.findViewById(R.id.ts_common_input_et)).setText("收集各组意见");
        pop.findViewById(R.id.ts_common_complete_btn).performClick();

        // Waiting for the server first means the upload has finished before the local list is
        // read.
        assertTrue(loop(() -> serverHasSubTask("收集各组意见")));

        List<SubTask> subTasks = DBManager.instance().getSubTaskDAO().getSubTaskList(localTask().uid).getData();
        // Exactly one entry is expected, so a subtask saved twice locally would fail here.
        assertEquals(1, subTasks.size());
        assertEquals("收集各组意见", subTasks.get(0).subtaskName);
    }
}
