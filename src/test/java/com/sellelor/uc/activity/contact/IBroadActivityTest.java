/*
 * Tests the broadcast station reached from the contacts area. The test adds two boards of
 * different categories and a feed, then opens the station and waits for both board rows. It finds
 * each row by its name text and taps it. The notices board must open the broadcast message list
 * with its board id, and the duties board must open the user's task list.
 */
package com.sellelor.uc.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.appcenter.BBSMsgListActivity;
import com.sellelor.uc.activity.appcenter.BBSMyTaskListActivity;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

/**
 * 通讯录中的广播站：列出各版块，广播版块进入广播列表，任务版块进入我的任务。
 */
@RunWith(RobolectricTestRunner.class)
public class IBroadActivityTest {
    private UcServer server;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@test", "secret", "Me");
        UcSession.logInWithChannel("me@test");
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void opensABoardByItsCategory() throws Exception {
        // Board 3 has category "bbs" and board 4 category "task"; the category decides which
        // screen a tap opens.
        server.addBBSBoard(3, "Notices", "bbs");
        server.addBBSBoard(4, "Duties", "task");
        // The feed sits under board 3 so the broadcast board has content of its own.
        server.addBBSFeed(3, 31, "bbs", "Holiday", "http://localhost/bbs/31");
        IBroadActivity activity = Robolectric.buildActivity(IBroadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IBroadActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup().get();
        // The pull-to-refresh wrapper holds the real ListView, whose header count offsets the
        // board rows.
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.bbs_board_listview)).getRefreshableView();
        int headers = list.getHeaderViewsCount();
        // At least two rows after the headers mean both boards have been drawn.
        UcSession.waitFor(() -> list.getChildCount() >= headers + 2);

        int notices = -1;
        int duties = -1;
        // Scans drawn children after the headers and records the index of each name; a name not
        // found leaves its index at -1.
        for (int i = headers; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString();
            notices = "Notices".equals(name) ? i : notices;
            duties = "Duties".equals(name) ? i : duties;
        }
        list.performItemClick(list.getChildAt(notices), notices, 0);
        Intent board = shadowOf(activity).getNextStartedActivity();
        assertEquals(BBSMsgListActivity.class.getName(), board.getComponent().getClassName());
        // The tapped board's id reaches the message list through the extra, so 3 confirms the
        // right row was hit.
        assertEquals(3, board.getIntExtra("extra_bbs_board_id", 0));

        list.performItemClick(list.getChildAt(duties), duties, 0);
        assertEquals(BBSMyTaskListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
