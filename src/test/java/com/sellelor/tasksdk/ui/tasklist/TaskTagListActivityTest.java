/*
 * Tests the list for one tag. setUp seeds three tasks, two with the tag in their names and one
 * without. It completes one tagged task through the task service and waits until that task leaves
 * the local open list and the server marks it complete. The test opens TaskTagListActivity with
 * the tag extra and expects only the open tagged task. It then clicks the Category row and expects
 * the completed tagged task to appear.
 */
package com.sellelor.tasksdk.ui.tasklist;

import static com.sellelor.tasksdk.testing.TaskSession.loop;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.testing.TaskSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.task.TaskServer;
import stubserver.task.TaskStore;

@RunWith(RobolectricTestRunner.class)
public class TaskTagListActivityTest {
    private static final long USER = 321;
    private TaskServer server;

    @Before
    public void setUp() throws Exception {
        server = TaskSession.startServer(USER, "tagger", "打标签");
        long mfId = server.getStore().createManifest(USER, "财务");
        server.getStore().createTask(USER, mfId, "交发票 #报销");
        server.getStore().createTask(USER, mfId, "打车单 #报销");
        server.getStore().createTask(USER, mfId, "订机票");
        TaskSession.logIn(server, USER);
        assertTrue(loop(() -> TaskSession.task(USER, "财务", "打车单 #报销") != null));
        ServiceFactory.instance().getTaskService().completeTask(TaskSession.task(USER, "财务", "打车单 #报销").uid);
        // done tasks leave the list of open ones
        assertTrue(loop(() -> TaskSession.task(USER, "财务", "打车单 #报销") == null));
        // Moves the clock six seconds so the delayed upload of the completion comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(loop(() -> serverComplete("打车单 #报销")));
    }

    @After
    public void tearDown() throws Exception {
        TaskSession.stop(server);
    }

    /**
     * Checks only the first server task with this name and returns whether its is_complete is 1.
     * Returns false when no task has the name.
     */
    private boolean serverComplete(String name) {
        for (ObjectNode t : server.getStore().getRecords(TaskStore.TASK, USER)) {
            if (name.equals(t.path("task_name").asText())) {
                return t.path("is_complete").asInt() == 1;
            }
        }
        return false;
    }

    /**
     * Returns the first position whose item is of this type, or -1. A null name matches any such
     * item; a non-null name also needs the item's taskName to match, and the item is cast to Task
     * for that.
     */
    private static int positionOf(ListView list, Class<?> type, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (type.isInstance(item) && (name == null || name.equals(((Task) item).taskName))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void tagShowsItsOpenTasksThenTheDoneOnes() throws Exception {
        TaskTagListActivity activity = Robolectric.buildActivity(TaskTagListActivity.class,
                new Intent().putExtra("tag", "#报销")).setup().get();
        ListView list = activity.findViewById(R.id.ts_common_list_view);
        assertTrue(loop(() -> positionOf(list, Task.class, "交发票 #报销") >= 0));
        assertEquals(-1, positionOf(list, Task.class, "订机票"));
        assertEquals(-1, positionOf(list, Task.class, "打车单 #报销"));

        // With a null name this finds the first Category row. Clicking it is expected to bring the
        // completed task into the list.
        list.performItemClick(null, positionOf(list, Category.class, null), 0);
        assertTrue(loop(() -> positionOf(list, Task.class, "打车单 #报销") >= 0));
    }
}
