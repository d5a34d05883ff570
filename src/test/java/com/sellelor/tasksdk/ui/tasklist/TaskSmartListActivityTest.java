/*
 * Checks that built-in smart lists show matching tasks, with its own server start, login and
 * polling. setUp seeds a user with one manifest holding one task, points the SDK at the stub
 * server, authorises, and waits for login. Each test waits for the named smart manifest to reach
 * the local database and opens TaskSmartListActivity with it. It then searches the whole window
 * with listed for a task row by name, rather than one known list id. The second test creates a
 * task through TaskCreateActivity, started from the list's add button, and expects it in the list
 * that is still open.
 */
package com.sellelor.tasksdk.ui.tasklist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;

import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.SmartManifest;
import com.sellelor.tasksdk.ui.task.TaskCreateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubserver.task.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class TaskSmartListActivityTest {
    private static final long USER = 213;
    private TaskServer server;

    /**
     * Unlike plain idle, idleFor also moves the looper clock 20 ms each round, so delayed posts
     * come due. It runs at most 1500 rounds and returns the final result.
     */
    private static boolean loop(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    /**
     * Depth-first search that returns true on the first match. A shown AdapterView is checked for
     * a Task item with this name. Any ViewGroup, including a hidden one, then has its children
     * searched.
     */
    private static boolean listed(View view, String name) {
        if (view instanceof AdapterView && view.isShown()) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof Task && name.equals(((Task) item).taskName)) {
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (listed(group.getChildAt(i), name)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        server = new TaskServer();
        server.start(0);
        server.getStore().addUser(USER, "smart", "智能");
        // The id returned by createManifest places the task in the new manifest.
        server.getStore().createTask(USER, server.getStore().createManifest(USER, "合同"), "核对合同");
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(USER), 1, 1, new HashMap<String, String>());
        assertTrue(loop(() -> ServiceFactory.instance().getUserService().isLogined()));
    }

    @After
    public void tearDown() throws Exception {
        // The result is ignored, so tearDown goes on even if sync-down is still running after the
        // timeout.
        loop(() -> !ServiceFactory.instance().getSyncService().isSyncDown());
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TaskAPI.getInstance().logout();
        server.stop();
    }

    /**
     * Finds a smart manifest by name in the local database; returns null if none has that name.
     */
    private SmartManifest smart(String name) {
        for (SmartManifest mf : DBManager.instance().getSmartMfDAO().getSmartManifestList().getData()) {
            if (name.equals(mf.mfName)) {
                return mf;
            }
        }
        return null;
    }

    @Test
    public void myExecutedTasksListShowsMyTask() throws Exception {
        assertTrue(loop(() -> smart("我执行的") != null));
        Intent intent = new Intent().putExtra("extra_smart_manifest", smart("我执行的"));
        TaskSmartListActivity activity = Robolectric.buildActivity(TaskSmartListActivity.class, intent).setup().get();
        // The task seeded in setUp must be found somewhere in the smart list's window.
        assertTrue(loop(() -> listed(activity.getWindow().getDecorView(), "核对合同")));
    }

    @Test
    public void taskAddedInTheStarListShowsInIt() throws Exception {
        assertTrue(loop(() -> smart("星标任务") != null));
        Intent intent = new Intent().putExtra("extra_smart_manifest", smart("星标任务"));
        TaskSmartListActivity activity = Robolectric.buildActivity(TaskSmartListActivity.class, intent).setup().get();
        activity.findViewById(R.id.ts_common_global_add_btn).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        TaskCreateActivity createActivity = Robolectric.buildActivity(TaskCreateActivity.class, create).setup().get();
        ((EditText) createActivity.findViewById(R.id.ts_common_input_et)).setText("复核报价");
        // The tv_create view is the control clicked to submit the new task.
        createActivity.findViewById(R.id.tv_create).performClick();
        // The check runs on the original smart list activity, so that list must refresh without
        // being reopened.
        assertTrue(loop(() -> listed(activity.getWindow().getDecorView(), "复核报价")));
    }
}
