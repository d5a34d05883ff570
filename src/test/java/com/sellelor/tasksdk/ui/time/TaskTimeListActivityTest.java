/*
 * Tests the time list for the current month. setUp seeds two tasks in one manifest and gives one
 * of them a deadline of now through the task service. It waits for the deadline locally and then
 * for end_time on the server. The test opens TaskTimeListActivity with type 1 and the month bounds
 * from DateUtil, and expects only the task with a deadline to be listed. It then clicks that task
 * and checks that the started intent targets TaskContentActivity with that task's uid.
 */
package com.sellelor.tasksdk.ui.time;

import static com.sellelor.tasksdk.testing.TaskSession.loop;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.base.util.DateUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.testing.TaskSession;
import com.sellelor.tasksdk.ui.task.TaskContentActivity;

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
public class TaskTimeListActivityTest {
    private static final long USER = 311;
    private TaskServer server;

    @Before
    public void setUp() throws Exception {
        server = TaskSession.startServer(USER, "planner", "排期");
        long mfId = server.getStore().createManifest(USER, "本月");
        server.getStore().createTask(USER, mfId, "月底对账");
        server.getStore().createTask(USER, mfId, "没有期限");
        TaskSession.logIn(server, USER);
        assertTrue(loop(() -> TaskSession.task(USER, "本月", "月底对账") != null));
        // The deadline is the current time, which the test expects to fall inside the
        // current-month range it asks for later.
        ServiceFactory.instance().getTaskService().updateDeadline(TaskSession.task(USER, "本月", "月底对账").uid,
                System.currentTimeMillis());
        assertTrue(loop(() -> TaskSession.task(USER, "本月", "月底对账").deadline > 0));
        // Moves the clock six seconds so the delayed upload of the deadline comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(loop(() -> serverDeadline("月底对账") > 0));
    }

    @After
    public void tearDown() throws Exception {
        TaskSession.stop(server);
    }

    /**
     * Returns end_time of the first server task with this name, or -1 if there is none. A missing
     * end_time reads as 0, so only a value above 0 means a deadline was uploaded.
     */
    private long serverDeadline(String name) {
        for (ObjectNode t : server.getStore().getRecords(TaskStore.TASK, USER)) {
            if (name.equals(t.path("task_name").asText())) {
                return t.path("end_time").asLong();
            }
        }
        return -1;
    }

    /**
     * Gives the position of the first Task item with this name, or -1 when there is no match or
     * the adapter is still null.
     */
    private static int positionOf(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Task && name.equals(((Task) item).taskName)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void monthShowsTheTasksDueInItAndOpensOne() throws Exception {
        // as the time tab asks for the current month
        Intent intent = new Intent().putExtra("extra_time_from_type", 1)
                .putExtra("extra_start_time", DateUtil.getNowMonth().getTime())
                .putExtra("extra_end_time", DateUtil.getNowMonthLastDate().getTime());
        TaskTimeListActivity activity = Robolectric.buildActivity(TaskTimeListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.ts_common_list_view);
        assertTrue(loop(() -> positionOf(list, "月底对账") >= 0));
        // The task without a deadline must not appear in the date-range list.
        assertEquals(-1, positionOf(list, "没有期限"));

        list.performItemClick(null, positionOf(list, "月底对账"), 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskContentActivity.class.getName(), open.getComponent().getClassName());
        // The opened task is identified by its local uid in extra_task_uid.
        assertEquals(TaskSession.task(USER, "本月", "月底对账").uid, open.getStringExtra("extra_task_uid"));
    }
}
