/*
 * Checks that an archived task appears in the archive screen and can be restored from it. setUp
 * seeds one manifest with one task on the stub server and logs in. It then archives the task
 * through the task service and waits until the server record has is_archived 1. The test reaches
 * the archive screen through the task list's more menu and a dialog entry, swipes the row to
 * uncover its restore control, and clicks it. It then checks the local list and, after moving the
 * clock past the upload delay, the server flag.
 */
package com.sellelor.tasksdk.ui.tasklist;

import static com.sellelor.tasksdk.testing.TaskSession.loop;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.TaskAction;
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
public class TaskArchiveListActivityTest {
    private static final long USER = 291;
    private TaskServer server;

    @Before
    public void setUp() throws Exception {
        server = TaskSession.startServer(USER, "keeper", "归档人");
        long mfId = server.getStore().createManifest(USER, "旧项目");
        server.getStore().createTask(USER, mfId, "结项报告");
        TaskSession.logIn(server, USER);
        assertTrue(loop(() -> TaskSession.task(USER, "旧项目", "结项报告") != null));
        ServiceFactory.instance().getTaskService().archiveTask(TaskSession.task(USER, "旧项目", "结项报告").uid);
        assertTrue(loop(() -> serverArchived("结项报告") == 1));
    }

    @After
    public void tearDown() throws Exception {
        TaskSession.stop(server);
    }

    /**
     * Returns is_archived of the first server task with this name, or -1 if there is none. setUp
     * waits for 1 and the test waits for 0.
     */
    private int serverArchived(String name) {
        for (ObjectNode t : server.getStore().getRecords(TaskStore.TASK, USER)) {
            if (name.equals(t.path("task_name").asText())) {
                return t.path("is_archived").asInt();
            }
        }
        return -1;
    }

    /**
     * True when some row's item is a TaskAction with this name; items of other types never match.
     */
    private static boolean shows(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TaskAction && name.equals(((TaskAction) item).taskName)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void archivedTaskIsListedAndRestored() throws Exception {
        Intent listIntent = new Intent().putExtra("extra_manifest", TaskSession.manifest(USER, "旧项目"));
        TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class, listIntent).setup().get();
        Toolbar toolbar = tasks.findViewById(R.id.ts_common_tool_bar);
        // Fires the more action on the menu directly rather than tapping the toolbar.
        toolbar.getMenu().performIdentifierAction(R.id.ts_tasklist_more_icon, 0);
        TaskSession.clickInLatestDialog(tasks.getString(R.string.ts_task_recycle_title));
        Intent archiveIntent = shadowOf(tasks).getNextStartedActivity();
        assertEquals(TaskArchiveListActivity.class.getName(), archiveIntent.getComponent().getClassName());

        TaskArchiveListActivity archive = Robolectric.buildActivity(TaskArchiveListActivity.class, archiveIntent).setup().get();
        ListView list = archive.findViewById(R.id.ts_common_list_view);
        assertTrue(loop(() -> shows(list, "结项报告")));
        // The list is measured and laid out at a fixed 480 by 800 so its rows have bounds for the
        // touch events below to land on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // slide the row left to bring out its buttons
        long t = SystemClock.uptimeMillis();
        // The pointer goes down at x 400, moves to 350, 250 and 100, and lifts at 100. This is a
        // 300-pixel leftward drag at y 60, with events 20 ms apart.
        float[] xs = {400, 350, 250, 100, 100};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], 60, 0));
        }
        // Advances the main looper clock by one second before the restore button is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View recover = TaskSession.findText(list, archive.getString(R.string.ts_common_recover));
        assertNotNull(recover);
        ((View) recover.getParent()).performClick();
        assertTrue(loop(() -> !shows(list, "结项报告")));

        // a restore is uploaded five seconds later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The clock was moved six seconds, one more than the five-second delay, so the upload is
        // due while the server is polled.
        assertTrue(loop(() -> serverArchived("结项报告") == 0));
    }
}
