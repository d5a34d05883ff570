/*
 * Checks the task file list screen. setUp adds a second user, creates a list and task, stores one
 * file sent by each user, then logs in and waits for the task. Tests lay out the list so its rows
 * exist, find each file row's swipe menu, and check that only the test user's own file offers
 * delete. They also check that deleting marks the server record and removes the row, and that
 * read-only mode offers no delete.
 */
package com.sellelor.tasksdk.ui.task;

import static com.sellelor.tasksdk.testing.TaskSession.loop;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.external.swipe.listview.SwipeMenuView;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Attach;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.testing.TaskSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.task.TaskServer;
import stubserver.task.TaskStore;

@RunWith(RobolectricTestRunner.class)
public class TaskFileListActivityTest {
    private static final long USER = 241;
    private static final long PEER = 242;
    private TaskServer server;
    /**
     * Set by setUp before sendFile runs; sendFile reads it as the message target, so the files
     * must be sent after the task is created.
     */
    private long serverTaskId;

    @Before
    public void setUp() throws Exception {
        server = TaskSession.startServer(USER, "files", "传文件");
        server.getStore().addUser(PEER, "colleague", "同事");
        long mfId = server.getStore().createManifest(USER, "资料", PEER);
        serverTaskId = server.getStore().createTask(USER, mfId, "收集合同");
        // The first file is sent by the test user and the second by the peer; the ownership test
        // relies on this split.
        sendFile(USER, 1, "合同.pdf");
        sendFile(PEER, 2, "纪要.docx");
        TaskSession.logIn(server, USER);
        assertTrue(loop(() -> TaskSession.task(USER, "资料", "收集合同") != null));
    }

    /**
     * Builds a one-item sendMessages request aimed at the task. The file data holds the name, a
     * fixed size of 2048, the suffix and a download address built from localId. It fails setup
     * unless the store returns code 0.
     */
    private void sendFile(long sender, long localId, String name) {
        ObjectNode req = new ObjectMapper().createObjectNode();
        ObjectNode item = req.putArray("data_list").addObject();
        item.put("data_id", localId);
        item.put("msg_type", 5);
        item.put("send_scope", 0);
        item.put("target_id", serverTaskId);
        ObjectNode file = item.putObject("data");
        file.put("file_name", name);
        file.put("file_size", 2048);
        // The suffix is the text after the last dot: "合同.pdf" gives "pdf". A name without a dot
        // gives lastIndexOf -1, so substring(0) returns the whole name.
        file.put("file_suffix", name.substring(name.lastIndexOf('.') + 1));
        file.put("file_info", "http://localhost/download/" + localId);
        assertEquals(0, server.getStore().sendMessages(sender, req).code);
    }

    @After
    public void tearDown() throws Exception {
        TaskSession.stop(server);
    }

    /**
     * Depth-first search for the first SwipeMenuView in this subtree, or null if there is none.
     */
    private static SwipeMenuView menuOf(View view) {
        if (view instanceof SwipeMenuView) {
            return (SwipeMenuView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SwipeMenuView found = menuOf(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The swipe menu of the row showing this file, after a layout of the list. */
    private static SwipeMenuView menuOfRow(ListView list, String name) {
        // A ListView creates child rows only during layout, so the list is measured and laid out
        // at a fixed 480 by 800 pixels before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Child i shows adapter position getFirstVisiblePosition() + i. Only rows that fit in the
        // 800 pixel height can be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof Attach && name.equals(((Attach) item).fileName)) {
                return menuOf(list.getChildAt(i));
            }
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail("no row for " + name);
        return null;
    }

    /**
     * Looks at the first ATTACH record for this user named "合同.pdf". It is true only when
     * is_deleted is 1, and false if the record is missing.
     */
    private boolean serverFileDeleted() {
        for (ObjectNode a : server.getStore().getRecords(TaskStore.ATTACH, USER)) {
            if ("合同.pdf".equals(a.path("file_name").asText())) {
                return a.path("is_deleted").asInt() == 1;
            }
        }
        return false;
    }

    /**
     * Checks the adapter's items rather than child views, so rows count before any layout.
     */
    private static boolean shows(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Attach && name.equals(((Attach) item).fileName)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listsTheTaskFilesAndDeletesOne() throws Exception {
        Task task = TaskSession.task(USER, "资料", "收集合同");
        Intent intent = new Intent().putExtra("extra_task_uid", task.uid).putExtra("extra_read_only", false);
        TaskFileListActivity activity = Robolectric.buildActivity(TaskFileListActivity.class, intent).setup().get();
        // The pull-to-refresh widget wraps the real ListView; getRefreshableView returns the inner
        // list that holds the adapter.
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.ts_common_list_view)).getRefreshableView();
        assertTrue(loop(() -> shows(list, "合同.pdf")));

        SwipeMenuView menu = menuOfRow(list, "合同.pdf");
        // Child 0 of the row's swipe menu is the delete action; it must be visible for the user's
        // own file before it is clicked.
        assertEquals(View.VISIBLE, menu.getChildAt(0).getVisibility());
        menu.getChildAt(0).performClick();

        assertTrue(loop(this::serverFileDeleted));
        // The row disappears only after the deletion reaches the list, so this is polled after the
        // server check.
        assertTrue(loop(() -> !shows(list, "合同.pdf")));
    }

    @Test
    public void onlyTheOwnersFileOffersDelete() throws Exception {
        Task task = TaskSession.task(USER, "资料", "收集合同");
        Intent intent = new Intent().putExtra("extra_task_uid", task.uid).putExtra("extra_read_only", false);
        TaskFileListActivity activity = Robolectric.buildActivity(TaskFileListActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.ts_common_list_view)).getRefreshableView();
        assertTrue(loop(() -> shows(list, "合同.pdf") && shows(list, "纪要.docx")));

        assertEquals(View.VISIBLE, menuOfRow(list, "合同.pdf").getChildAt(0).getVisibility());
        // The peer's file hides the delete action with GONE, while the user's own file keeps it
        // visible.
        assertEquals(View.GONE, menuOfRow(list, "纪要.docx").getChildAt(0).getVisibility());
    }

    @Test
    public void readOnlyListOffersNoDelete() throws Exception {
        Task task = TaskSession.task(USER, "资料", "收集合同");
        Intent intent = new Intent().putExtra("extra_task_uid", task.uid).putExtra("extra_read_only", true);
        TaskFileListActivity activity = Robolectric.buildActivity(TaskFileListActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.ts_common_list_view)).getRefreshableView();
        assertTrue(loop(() -> shows(list, "合同.pdf")));

        SwipeMenuView menu = menuOfRow(list, "合同.pdf");
        // In read-only mode a row may have no swipe menu at all, or one whose delete action is not
        // visible; either passes.
        assertTrue(menu == null || menu.getChildAt(0).getVisibility() != View.VISIBLE);
    }
}
