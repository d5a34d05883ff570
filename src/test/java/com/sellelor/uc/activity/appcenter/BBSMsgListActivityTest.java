/*
 * Opens one board's post list with the board id and name as extras. It waits until the list
 * adapter fills from the server's home feed. It then checks that only that board's post shows and
 * that tapping it opens the web view on the post's address.
 */
package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.common.WebViewUi;
import com.sellelor.uc.adapter.BBSMsgListAdapter;
import com.sellelor.uc.biz.appcenter.BBSInfo;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

@RunWith(RobolectricTestRunner.class)
public class BBSMsgListActivityTest {
    private UcServer server;

    @After
    public void tearDown() {
        // startServer runs inside the test, so a failure before it leaves the field null.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void showsTheBoardsPostsAndOpensOne() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        // Board 3 gets post 301 and board 4 gets post 401; only board 3 is opened, so 401 must not
        // show.
        server.addBBSFeed(3, 301, "bbs", "周五停电通知", "https://localhost/bbs/301");
        server.addBBSFeed(4, 401, "bbs", "别的话题", "https://localhost/bbs/401");
        UcSession.logIn("me@x");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSMsgListActivity.class);
        intent.putExtra("extra_bbs_board_id", 3);
        intent.putExtra("extra_bbs_board_name", "公告");
        BBSMsgListActivity activity = Robolectric.buildActivity(BBSMsgListActivity.class, intent).setup().get();
        assertEquals("公告", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.bbs_msg_listview);
        // The list wraps its adapter in a HeaderViewListAdapter because of header or footer views;
        // unwrapping gives the adapter whose rows are counted.
        BBSMsgListAdapter adapter = (BBSMsgListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Up to 600 rounds of 50 ms with the main looper idled each time; the loop ends as soon as
        // a row arrives.
        for (int i = 0; i < 600 && adapter.getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, adapter.getCount());
        BBSInfo info = (BBSInfo) adapter.getItem(0).content;
        assertEquals(301, info.bbs_id);
        assertTrue(server.calls().contains("GET /bbsapp/feed/home.json"));

        adapter.getView(0, null, list).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewUi.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the post's address with comment_enable=0 appended as a query
        // parameter.
        assertEquals("https://localhost/bbs/301?comment_enable=0", detail.getStringExtra("extra_detail_content"));
    }
}
