/*
 * Tests the project group settings page against a stub server with two users, once as the group's
 * owner and once as a member. setUp logs in with the message channel and waits for the first group
 * sync to finish before any group is opened. open then waits until the page's mute switch becomes
 * enabled. Each test taps the end or quit row, confirms the first menu button, and waits for the
 * matching server call. It then waits for the page to finish and for the local discussion state to
 * change.
 */
package com.sellelor.uc.activity.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.uc.UcServer;

/**
 * 项目组设置：显示项目组及成员，创建者结束项目组。
 */
@RunWith(RobolectricTestRunner.class)
public class DisGrpChatOptionsActivityTest {
    private UcServer server;
    /**
     * me and peer are the server-assigned user ids, and they decide who owns each group created in
     * the tests.
     */
    private int me;
    private int peer;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        // The message channel is needed because the end-group test expects a notification to
        // arrive through it.
        UcSession.logInWithChannel("me@test");
        // 登录后的群组同步（LoginInitTask 5 秒后）答得早存得晚时会把退出前的成员表写回本地: 等它结束
        UcSession.waitFor(() -> DiscussionMgr.getInstance().getDiscussionFirstSyncState() == 2);
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    /**
     * Opens the settings page for a group and returns only after the mute switch is enabled, which
     * these tests use as the signal that the group data has loaded.
     */
    private DisGrpChatOptionsActivity open(int group) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisGrpChatOptionsActivity.class)
                .putExtra("extra_group_id", group).putExtra("extra_session_top", false);
        DisGrpChatOptionsActivity activity = Robolectric.buildActivity(DisGrpChatOptionsActivity.class, intent)
                .setup().get();
        Switch mute = (Switch) activity.findViewById(R.id.notdisturb_switch);
        UcSession.waitFor(() -> mute.isEnabled());
        return activity;
    }

    @Test
    public void theOwnerEndsTheProjectGroup() throws Exception {
        // me owns the group and peer is its member, so the page shows two members and the end
        // action.
        int group = server.addProjectGroup(me, "Launch", peer);
        DisGrpChatOptionsActivity activity = open(group);

        assertEquals("Launch", ((TextView) activity.findViewById(R.id.group_name_tv)).getText().toString());
        // The check only looks for "2" anywhere in the count text, not for an exact format.
        assertTrue(((TextView) activity.findViewById(R.id.group_member_count_tv)).getText().toString().contains("2"));
        assertEquals(activity.getString(R.string.project_team_end),
                ((TextView) activity.findViewById(R.id.quit_tv)).getText().toString());

        activity.findViewById(R.id.end_group_rl).performClick();
        // The end row opens a dialog menu, and its first button confirms the action.
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.common_menu_btn1).performClick();

        // server.calls records request paths, so this waits until the end request has actually
        // reached the server.
        UcSession.waitFor(() -> server.calls().stream().anyMatch(c -> c.endsWith("/group/end")));
        UcSession.waitFor(activity::isFinishing);
        // 结束通知经消息通道到达后，本地讨论组为已结束
        UcSession.waitFor(() -> AppFactory.getDiscussionDAO().isDiscussionStateEnded(group));
    }

    @Test
    public void aMemberQuitsTheProjectGroup() throws Exception {
        // The roles are reversed here: peer owns the group and me is a member, so the page offers
        // quit instead of end.
        int group = server.addProjectGroup(peer, "Launch", me);
        DisGrpChatOptionsActivity activity = open(group);
        assertEquals(activity.getString(R.string.project_team_quit),
                ((TextView) activity.findViewById(R.id.quit_tv)).getText().toString());

        activity.findViewById(R.id.end_group_rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_menu_btn1).performClick();

        UcSession.waitFor(() -> server.calls().stream().anyMatch(c -> c.endsWith("/group/quit")));
        UcSession.waitFor(activity::isFinishing);
        // After quitting, the local join state for the group must turn false.
        UcSession.waitFor(() -> !AppFactory.getDiscussionDAO().getDiscussionJoinState(group));
    }
}
