/*
 * Checks the two screens that list a board's feed items of type task: the my-task list and the
 * keyword search. setUp seeds a server with two tasks and one ordinary post on board 3. Both
 * screens read from /feed/lists.json on that server. Each test waits for the first rows, then
 * compares the Message items by the bbs_id of their BBSInfo content.
 */
package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;
import com.sellelor.uc.biz.appcenter.BBSInfo;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

/** The board's task list and the task search, both fed by /feed/lists.json. */
@RunWith(RobolectricTestRunner.class)
public class BBSTaskFeedListTest {
    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        // Posts 301 and 302 are tasks; 303 is of type bbs and shares the keyword 消防 with 301, so
        // the search also has to filter by type.
        server.addBBSFeed(3, 301, "task", "消防检查", "https://localhost/task/301");
        server.addBBSFeed(3, 302, "task", "卫生检查", "https://localhost/task/302");
        server.addBBSFeed(3, 303, "bbs", "消防通知", "https://localhost/bbs/303");
        UcSession.logIn("me@x");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void myTaskListShowsTheBoardsTasksNewestFirst() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSMyTaskListActivity.class);
        intent.putExtra("extra_bbs_board_id", 3);
        intent.putExtra("extra_bbs_board_name", "我的任务");
        intent.putExtra("extra_bbs_feed_type", "task");
        BBSMyTaskListActivity activity = Robolectric.buildActivity(BBSMyTaskListActivity.class, intent).setup().get();
        // The pull-to-refresh widget holds the real ListView; its adapter is wrapped for headers,
        // so the inner adapter is read.
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.bbs_board_listview)).getRefreshableView();
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitForRows(adapter);

        assertEquals(2, adapter.getCount());
        // 302 was added after 301 and comes first, matching the newest-first order.
        assertEquals(302, ((BBSInfo) ((Message) adapter.getItem(0)).content).bbs_id);
        assertEquals(301, ((BBSInfo) ((Message) adapter.getItem(1)).content).bbs_id);
    }

    @Test
    public void searchFindsTasksByKeyword() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSSearchActivity.class);
        intent.putExtra("extra_bbs_feed_type", "task");
        intent.putExtra("extra_bbs_board_id", 3);
        BBSSearchActivity activity = Robolectric.buildActivity(BBSSearchActivity.class, intent).setup().get();
        EditText search = (EditText) activity.findViewById(R.id.layer_search_et);
        search.setText("消防");
        // The search runs from the keyboard's search action, sent straight to the field.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = (ListView) activity.findViewById(R.id.addressbook_contacter_search_list_view);
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitForRows(adapter);

        // Of the three items only 301 is a task whose title holds 消防: 302 lacks the word and 303
        // is not a task.
        assertEquals(1, adapter.getCount());
        assertEquals(301, ((BBSInfo) ((Message) adapter.getItem(0)).content).bbs_id);
        assertTrue(server.calls().contains("GET /bbsapp/feed/lists.json"));
    }

    /**
     * Polls up to 600 × 50 ms, about 30 s, idling the main looper; it returns quietly on timeout,
     * leaving the count assertions to report an empty list.
     */
    private static void waitForRows(ListAdapter adapter) throws InterruptedException {
        for (int i = 0; i < 600 && adapter.getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
