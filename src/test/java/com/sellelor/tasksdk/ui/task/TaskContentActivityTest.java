/*
 * Checks that TaskAPI.showTask opens the task detail screen showing the task's name. setUp seeds
 * one list and task on the stub server, logs in and waits until the task is stored locally. The
 * test calls showTask from a bare Activity, builds the TaskContentActivity it started, and polls
 * the action bar title.
 */
package com.sellelor.tasksdk.ui.task;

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

@RunWith(RobolectricTestRunner.class)
public class TaskContentActivityTest {
    private static final long USER = 209;
    private TaskServer server;

    /**
     * Runs only work that is already due on the main looper; the clock does not move. It sleeps 20
     * ms per round and gives up after 1500 rounds.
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
        server.getStore().addUser(USER, "content", "看任务");
        long mfId = server.getStore().createManifest(USER, "日常");
        server.getStore().createTask(USER, mfId, "整理会议纪要");
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(USER), 1, 1, new HashMap<String, String>());
        assertTrue(loop(() -> ServiceFactory.instance().getUserService().isLogined()));
        // showTask takes a local uid, so the task must have arrived in the local database before
        // the test starts.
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
     * Takes the first task of the first local list named "日常", after turning the list uid into the
     * internal id used by the task DAO. It returns null if the list is missing or still empty.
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

    @Test
    public void showTaskDisplaysItsName() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // showTask only starts an intent from the host; the activity it names is built separately
        // below, because Robolectric does not launch it.
        TaskAPI.getInstance().showTask(host, localTask().uid);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(TaskContentActivity.class.getName(), intent.getComponent().getClassName());

        TaskContentActivity activity = Robolectric.buildActivity(TaskContentActivity.class, intent).setup().get();
        // The title view is looked up inside each poll and checked for null, because the name
        // appears only once the task has loaded.
        assertTrue(loop(() -> {
            TextView title = activity.findViewById(R.id.ts_action_bar_title_tv);
            return title != null && "整理会议纪要".equals(title.getText().toString());
        }));
    }
}
