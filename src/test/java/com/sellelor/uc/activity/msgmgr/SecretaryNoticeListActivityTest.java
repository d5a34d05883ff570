/*
 * Opens the secretary notice list with two project group ids, waits for both rows, taps the first
 * row, and checks that a chat room opens titled after one of the groups. setUp creates one group
 * owned by me and one owned by peer. It logs in with the message channel and waits until the local
 * discussion store can answer for both groups.
 */
package com.sellelor.uc.activity.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRoomActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import stubserver.uc.UcServer;

/**
 * 群秘书通知（树内无入口）：列出通知涉及的项目组，点开进入该组聊天。
 */
@RunWith(RobolectricTestRunner.class)
public class SecretaryNoticeListActivityTest {
    private UcServer server;
    private int first;
    private int second;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        int me = server.addUser("me@test", "secret", "Me");
        int peer = server.addUser("peer@test", "secret", "Peer");
        // first has me as owner and second has peer as owner with me as member, so both groups
        // include the logged-in user.
        first = server.addProjectGroup(me, "Launch", peer);
        second = server.addProjectGroup(peer, "Review", me);
        UcSession.logInWithChannel("me@test");
        // Both lookups must succeed before the list opens, so the groups are stored locally when
        // the page loads them.
        UcSession.waitFor(() -> AppFactory.getDiscussionDAO().queryDisgrpInfo(first).isSuccessFul()
                && AppFactory.getDiscussionDAO().queryDisgrpInfo(second).isSuccessFul());
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void listsTheNoticedGroupsAndOpensOne() throws Exception {
        // The notice's session id and the ids of the groups it names are passed as intent extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecretaryNoticeListActivity.class)
                .putExtra("extra_session_id", 1L)
                .putIntegerArrayListExtra("extra_group_id", new ArrayList<>(Arrays.asList(first, second)));
        SecretaryNoticeListActivity activity = Robolectric.buildActivity(SecretaryNoticeListActivity.class, intent)
                .setup().get();
        ListView list = (ListView) activity.findViewById(R.id.msg_secretary_notice_list_list_view);
        // Exactly two data rows, header views excluded, means both groups were listed.
        UcSession.waitFor(() -> list.getCount() - list.getHeaderViewsCount() == 2);

        // A null view is passed, so the click handler must work from the position alone.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), chat.getComponent().getClassName());
        // Either title is accepted, because the order of the rows is not fixed.
        assertTrue(Arrays.asList("Launch", "Review").contains(chat.getStringExtra("extra_session_title")));
    }
}
