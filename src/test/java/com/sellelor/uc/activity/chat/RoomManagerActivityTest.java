/*
 * A Robolectric test of the room manager list. The stub server holds one room record involving me
 * and peer, and the activity is opened directly. The first data row must show the peer's name, the
 * approve status and an unread marker. Tapping it must start WebViewActivity with the room and
 * event ids in its extra, send an ack-read call to the server, and then hide the marker.
 */
package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.common.WebViewActivity;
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
 * 会议室管理记录：列出待审批的申请，点开记为已读并进入管理页。
 */
@RunWith(RobolectricTestRunner.class)
public class RoomManagerActivityTest {
    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        UcSession.logInWithChannel("me@test");
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void opensAnApplicationAndMarksItRead() throws Exception {
        // 12 and 900 come back later as roomId and eventId in the managed page's query.
        server.addRoomRecord(me, peer, 12, "Room A", 900L, 1, 0);
        // 会话列表中的会议室管理会话这样打开本页
        RoomManagerActivity activity = Robolectric.buildActivity(RoomManagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RoomManagerActivity.class)).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.bbs_board_listview)).getRefreshableView();
        // The pull-to-refresh list has header views, so child and click positions are offset by
        // their count.
        int headers = list.getHeaderViewsCount();
        UcSession.waitFor(() -> list.getChildCount() > headers);
        View row = list.getChildAt(headers);
        assertEquals("Peer", ((TextView) row.findViewById(R.id.bbs_board_item_title_tv)).getText().toString());
        assertEquals(activity.getString(R.string.uc_room_aply_status_approve),
                ((TextView) row.findViewById(R.id.status)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.new_msg).getVisibility());

        // The click position is the header count, which matches the first data row under the
        // offset.
        list.performItemClick(row, headers, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("extra_data").contains("roomId=12&eventId=900"));
        // Marking the record read is asynchronous, so the test waits first for a server call
        // ending in /record/ackread and then for the row's marker to be hidden.
        UcSession.waitFor(() -> server.calls().stream().anyMatch(c -> c.endsWith("/record/ackread")));
        UcSession.waitFor(() -> list.getChildAt(headers).findViewById(R.id.new_msg).getVisibility() == View.GONE);
    }
}
