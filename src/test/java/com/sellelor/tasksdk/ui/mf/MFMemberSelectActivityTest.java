/*
 * Tests the member picker for a list. setUp seeds a leader and a member of a shared list with one
 * task, logs in the leader, and waits for the task to sync. One test goes from the task screen's
 * executor area to the picker and taps the peer. It then feeds the picker's result back to the
 * task screen and waits for the server to record the peer as executor. The other test opens the
 * picker directly in read-only multi-select mode and checks that only the given member is listed
 * and that a tap leaves the picker open.
 */
package com.sellelor.tasksdk.ui.mf;

import static com.sellelor.tasksdk.testing.TaskSession.loop;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.testing.TaskSession;
import com.sellelor.tasksdk.ui.task.TaskContentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.task.TaskServer;
import stubserver.task.TaskStore;

@RunWith(RobolectricTestRunner.class)
public class MFMemberSelectActivityTest {
    private static final long USER = 261;
    private static final long PEER = 262;
    private TaskServer server;
    private long serverTaskId;

    @Before
    public void setUp() throws Exception {
        server = TaskSession.startServer(USER, "lead", "组长");
        server.getStore().addUser(PEER, "member", "组员");
        // PEER is passed when creating the list, and both tests expect PEER among the picker's
        // members.
        long mfId = server.getStore().createManifest(USER, "小组", PEER);
        serverTaskId = server.getStore().createTask(USER, mfId, "整理需求");
        TaskSession.logIn(server, USER);
        assertTrue(loop(() -> TaskSession.task(USER, "小组", "整理需求") != null));
    }

    @After
    public void tearDown() throws Exception {
        TaskSession.stop(server);
    }

    /**
     * Returns the adapter position of the first Member with this id, or -1 when none is found or
     * no adapter is set. Callers use that position as is in performItemClick.
     */
    private static int positionOf(ListView list, long userId) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Member && ((Member) item).userId == userId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches the record by server id or by name and reads executor_id. Jackson's path gives 0 for
     * a missing field, and -1 means no matching record.
     */
    private long serverExecutor() {
        for (ObjectNode t : server.getStore().getRecords(TaskStore.TASK, USER)) {
            if (t.path("task_id").asLong() == serverTaskId || "整理需求".equals(t.path("task_name").asText())) {
                return t.path("executor_id").asLong();
            }
        }
        return -1;
    }

    @Test
    public void pickedExecutorIsSetOnTheTask() throws Exception {
        Task task = TaskSession.task(USER, "小组", "整理需求");
        Intent intent = new Intent().putExtra("extra_task_uid", task.uid);
        TaskContentActivity content = Robolectric.buildActivity(TaskContentActivity.class, intent).setup().get();
        TaskSession.aMomentLater();
        content.findViewById(R.id.ts_action_bar_executor_area).performClick();
        // The picker's request is captured rather than run, so it can be started by hand and
        // answered later.
        ShadowActivity.IntentForResult pick = shadowOf(content).getNextStartedActivityForResult();
        assertEquals(MFMemberSelectActivity.class.getName(), pick.intent.getComponent().getClassName());

        // Starting the picker with the exact intent the task screen built keeps its extras as the
        // task screen set them.
        MFMemberSelectActivity select = Robolectric.buildActivity(MFMemberSelectActivity.class, pick.intent).setup().get();
        ListView list = select.findViewById(R.id.ts_common_list_view);
        assertTrue(loop(() -> positionOf(list, PEER) >= 0));
        list.performItemClick(null, positionOf(list, PEER), 0);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

        // The picker's own result intent goes back to the task screen under the captured request.
        shadowOf(content).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        // The executor change reaches the stub server asynchronously, so the server record is
        // polled until it names PEER.
        assertTrue(loop(() -> serverExecutor() == PEER));
    }

    @Test
    public void readOnlyPickerShowsOnlyTheChosenAndKeepsThem() throws Exception {
        // as the task details open the followers of a task the user may not edit
        Intent intent = new Intent().putExtra("extra_member_ids", new long[]{PEER})
                .putExtra("extra_mf_id", TaskSession.manifest(USER, "小组").uid).putExtra("extra_multi_select", true)
                .putExtra("extra_show_no_assign", false).putExtra("extra_read_only", true);
        MFMemberSelectActivity select = Robolectric.buildActivity(MFMemberSelectActivity.class, intent).setup().get();
        ListView list = select.findViewById(R.id.ts_common_list_view);
        assertTrue(loop(() -> positionOf(list, PEER) >= 0));
        // USER leads the list yet is absent, since only the ids given in extra_member_ids are
        // listed.
        assertEquals(-1, positionOf(list, USER));

        list.performItemClick(null, positionOf(list, PEER), 0);
        // In read-only mode a tap must leave the picker open instead of returning a result.
        assertFalse(select.isFinishing());
    }
}
