/*
 * Tests moving a task to another list, following the full path. It goes from the task screen's
 * more menu, through the list picker and its confirm dialog, back to the task screen, and then
 * checks the stub server's record. setUp creates two lists with one task in the first, logs in,
 * and waits until both the task and the target list have synced. The server id of the target list
 * is kept for the final comparison against the task's mf_id.
 */
package com.sellelor.tasksdk.ui.mf;

import static com.sellelor.tasksdk.testing.TaskSession.loop;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.base.widget.PopupMenu;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.testing.TaskSession;
import com.sellelor.tasksdk.ui.task.TaskContentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.task.TaskServer;
import stubserver.task.TaskStore;

@RunWith(RobolectricTestRunner.class)
public class MFSelectActivityTest {
    private static final long USER = 271;
    private TaskServer server;
    /**
     * Server id of the 下周 list, which the moved task's mf_id must eventually equal.
     */
    private long targetMfId;

    @Before
    public void setUp() throws Exception {
        server = TaskSession.startServer(USER, "mover", "挪任务");
        long mfId = server.getStore().createManifest(USER, "本周");
        targetMfId = server.getStore().createManifest(USER, "下周");
        server.getStore().createTask(USER, mfId, "约客户");
        TaskSession.logIn(server, USER);
        assertTrue(loop(() -> TaskSession.task(USER, "本周", "约客户") != null && TaskSession.manifest(USER, "下周") != null));
    }

    @After
    public void tearDown() throws Exception {
        TaskSession.stop(server);
    }

    /**
     * Returns the index of the group whose Manifest has this name, or -1 when none is found or no
     * adapter is set.
     */
    private static int groupOf(ExpandableListView list, String mfName) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            Object item = adapter.getGroup(i);
            if (item instanceof Manifest && mfName.equals(((Manifest) item).mfName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Records flagged is_deleted are skipped; the first live record with the name supplies its
     * mf_id, and -1 means none.
     */
    private long serverMfOf(String taskName) {
        for (ObjectNode t : server.getStore().getRecords(TaskStore.TASK, USER)) {
            if (taskName.equals(t.path("task_name").asText()) && t.path("is_deleted").asInt() == 0) {
                return t.path("mf_id").asLong();
            }
        }
        return -1;
    }

    /** Opens the task's more menu and picks the entry with this title. */
    static void pickMenu(Activity activity, int titleResId) {
        TaskSession.aMomentLater();
        activity.findViewById(R.id.ts_common_more_btn).performClick();
        // The more menu opens as a PopupWindow, which Robolectric's shadow application returns as
        // the latest popup.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = pop.getContentView().findViewById(R.id.base_popup_menu_list_view);
        // Entries are matched by title string id; the first match is clicked and the method
        // returns, and the test fails with the title text when nothing matches.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((PopupMenu.PopupMenuItem) menu.getAdapter().getItem(i)).titleResId == titleResId) {
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        fail("no menu entry " + activity.getString(titleResId));
    }

    @Test
    public void movedTaskLandsInThePickedList() throws Exception {
        Task task = TaskSession.task(USER, "本周", "约客户");
        TaskContentActivity content = Robolectric.buildActivity(TaskContentActivity.class,
                new Intent().putExtra("extra_task_uid", task.uid)).setup().get();
        pickMenu(content, R.string.ts_task_detail_menu_move_title);
        ShadowActivity.IntentForResult pick = shadowOf(content).getNextStartedActivityForResult();
        assertEquals(MFSelectActivity.class.getName(), pick.intent.getComponent().getClassName());

        MFSelectActivity select = Robolectric.buildActivity(MFSelectActivity.class, pick.intent).setup().get();
        ExpandableListView list = select.findViewById(R.id.ts_common_list_view);
        assertTrue(loop(() -> groupOf(list, "下周") >= 0));
        TaskSession.aMomentLater();
        // The click position is the header count plus the group index found just before.
        list.performItemClick(null, list.getHeaderViewsCount() + groupOf(list, "下周"), 0);
        // The move must be confirmed in a dialog before the picker finishes.
        TaskSession.clickInLatestDialog(select.getString(R.string.ts_common_confirm));
        assertTrue(select.isFinishing());

        // The picker's own result code and intent are passed on, rather than a fixed RESULT_OK.
        shadowOf(content).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // The move reaches the stub server asynchronously, so the task's mf_id is polled until it
        // matches the target list.
        assertTrue(loop(() -> serverMfOf("约客户") == targetMfId));
    }
}
