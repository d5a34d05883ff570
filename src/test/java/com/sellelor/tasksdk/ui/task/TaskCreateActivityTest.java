package com.sellelor.tasksdk.ui.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Manifest;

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
public class TaskCreateActivityTest {
    private static final long USER = 216;
    private TaskServer server;
    private long serverMfId;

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
        server.getStore().addUser(USER, "create", "建任务");
        serverMfId = server.getStore().createManifest(USER, "迭代计划");
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(USER), 1, 1, new HashMap<String, String>());
        assertTrue(loop(() -> ServiceFactory.instance().getUserService().isLogined()));
        assertTrue(loop(() -> localManifest("迭代计划") != null));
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

    private Manifest localManifest(String name) {
        for (Manifest mf : DBManager.instance().getMfDAO().getManifestList(USER, false).getData()) {
            if (name.equals(mf.mfName)) {
                return mf;
            }
        }
        return null;
    }

    private boolean serverHasTask(String name) {
        for (ObjectNode task : server.getStore().getRecords(TaskStore.TASK, USER)) {
            if (name.equals(task.path("task_name").asText()) && task.path("mf_id").asLong() == serverMfId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void taskCreatedInAListReachesServer() throws Exception {
        Intent intent = new Intent()
                .putExtra("extra_task_create_type", 2)
                .putExtra("extra_manifest", localManifest("迭代计划"));
        TaskCreateActivity activity = Robolectric.buildActivity(TaskCreateActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.ts_common_input_et)).setText("更新接口文档");
        assertTrue(activity.findViewById(R.id.tv_create).isEnabled());
        activity.findViewById(R.id.tv_create).performClick();

        assertTrue(loop(() -> serverHasTask("更新接口文档")));
    }

    @Test
    public void createNextEmptiesTheNameField() throws Exception {
        Intent intent = new Intent()
                .putExtra("extra_task_create_type", 2)
                .putExtra("extra_manifest", localManifest("迭代计划"));
        TaskCreateActivity activity = Robolectric.buildActivity(TaskCreateActivity.class, intent).setup().get();
        EditText name = activity.findViewById(R.id.ts_common_input_et);
        name.setText("整理需求");
        name.onEditorAction(EditorInfo.IME_ACTION_NEXT);

        assertTrue(loop(() -> serverHasTask("整理需求")));
        assertEquals("", name.getText().toString());
    }
}
