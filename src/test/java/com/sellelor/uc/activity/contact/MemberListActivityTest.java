/*
 * Tests the project group member list. setUp starts the server with two users and logs in as the
 * first. openMembers reaches the list the way a user does: it opens the group options, waits for
 * them to load, taps the members row and replays the started intent. One test swipes open a
 * member's menu, removes the colleague, and waits for the server's kick call and a count of 1 in
 * the title. The other adds members by a tag value through the advanced picker and checks that
 * they are listed as tag members.
 */
package com.sellelor.uc.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelor.external.swipe.listview.SwipeMenuView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.DisGrpChatOptionsActivity;
import com.sellelor.uc.activity.select.HighLevelActivity;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.contact.MemberInfo;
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
 * 项目组成员列表：创建者从项目组设置进入成员列表，滑出删除按钮移除成员。
 */
@RunWith(RobolectricTestRunner.class)
public class MemberListActivityTest {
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
    public void theOwnerRemovesAMember() throws Exception {
        // The logged-in user owns the group and the colleague is the other member, so the title
        // count starts at 2.
        int group = server.addProjectGroup(me, "Launch", peer);
        MemberListActivity members = openMembers(group);
        ListView list = (ListView) members.findViewById(R.id.member_gv);
        // The adapter must be set and at least three children drawn before the title and rows are
        // read.
        UcSession.waitFor(() -> list.getAdapter() != null && list.getChildCount() >= 3);
        TextView title = (TextView) members.findViewById(R.id.common_title_tv);
        assertTrue(title.getText().toString().contains("2"));

        int row = -1;
        // Finds the colleague's adapter position by matching MemberInfo user ids; rows of other
        // types are skipped, and row stays -1 if there is no match.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof MemberInfo && ((MemberInfo) item).userID == peer) {
                row = i;
            }
        }
        // The child index is the adapter position minus the first visible position, since ListView
        // children cover only the rows on screen.
        SwipeMenuView menu = findMenu(list.getChildAt(row - list.getFirstVisiblePosition()));
        ((ViewGroup) menu).getChildAt(0).performClick();

        // server.calls() records request paths, so this waits until a kick request reached the
        // server before checking the title.
        UcSession.waitFor(() -> server.calls().stream().anyMatch(c -> c.endsWith("/group/kick")));
        UcSession.waitFor(() -> title.getText().toString().contains("1"));
    }

    @Test
    public void usersHoldingAPickedTagJoinAsTagMembers() throws Exception {
        // The tag is created with values G5 and G6, and both new users are given G6 below.
        int grade = server.addTag("年级", "G5", "G6");
        for (String who : new String[]{"amy", "bob"}) {
            server.addUser(who + "@test", "secret", who.equals("amy") ? "Amy Li" : "Bob Wu");
            server.setUserTag(who + "@test", grade, "G6");
        }
        int group = server.addProjectGroup(me, "Launch", peer);
        MemberListActivity members = openMembers(group);
        members.findViewById(R.id.common_option_btn).performClick();
        Intent pick = shadowOf(members).getNextStartedActivity();
        assertEquals(SelectContacterActivity.class.getName(), pick.getComponent().getClassName());

        // 选人页 → 高级 → 年级 → G6 → 确定
        SelectContacterActivity picker = Robolectric.buildActivity(SelectContacterActivity.class, pick).setup().get();
        picker.findViewById(R.id.high_level_rl).performClick();
        Intent byTag = shadowOf(picker).getNextStartedActivity();
        HighLevelActivity high = Robolectric.buildActivity(HighLevelActivity.class, byTag).setup().get();
        ListView tags = (ListView) high.findViewById(R.id.listview);
        UcSession.waitFor(() -> UcSession.shows(tags, "年级"));
        // Position 1 is clicked both here and in the value list; the waits before each click
        // ensure the tag and then G6 are on screen first.
        tags.performItemClick(tags.getAdapter().getView(1, null, tags), 1, 1);
        ViewGroup container = (ViewGroup) high.findViewById(R.id.container);
        UcSession.waitFor(() -> UcSession.shows(container, "G6"));
        // The value list lives in the last child the container gained after the tag was picked.
        ListView values = (ListView) container.getChildAt(container.getChildCount() - 1).findViewById(R.id.listview);
        values.performItemClick(values.getAdapter().getView(1, null, values), 1, 1);
        UcSession.waitFor(() -> high.findViewById(R.id.confirm_btn).isEnabled());
        high.findViewById(R.id.confirm_btn).performClick();
        // Waits for the tag update request and for the picker to start its next screen, so the
        // selection has been sent and handled.
        UcSession.waitFor(() -> server.calls().stream().anyMatch(c -> c.endsWith("/group/tagupdate"))
                && shadowOf(high).peekNextStartedActivity() != null);

        // 新成员的通知入库后，再进成员列表：两人作为标签成员列出
        UcSession.waitFor(() -> {
            ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionMemberList(group);
            return rm.isSuccessFul() && ((java.util.List<?>) rm.body).size() == 4;
        });
        MemberListActivity again = openMembers(group);
        // The tag-members label is formatted with "2", the two users holding G6.
        assertTrue(UcSession.waitShows(again, again.getString(R.string.uc_member_tag_members, "2")));
        assertTrue(UcSession.waitShows(again, "Amy Li"));
        assertTrue(UcSession.waitShows(again, "Bob Wu"));
    }

    /**
     * Builds each screen from the intent the previous one started. It waits for the do-not-disturb
     * switch to be enabled before tapping the members row, and returns once the member list has an
     * adapter.
     */
    private MemberListActivity openMembers(int group) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisGrpChatOptionsActivity.class)
                .putExtra("extra_group_id", group).putExtra("extra_session_top", false);
        DisGrpChatOptionsActivity options = Robolectric.buildActivity(DisGrpChatOptionsActivity.class, intent)
                .setup().get();
        Switch mute = (Switch) options.findViewById(R.id.notdisturb_switch);
        UcSession.waitFor(mute::isEnabled);
        options.findViewById(R.id.group_memeber_rl).performClick();
        Intent open = shadowOf(options).getNextStartedActivity();
        MemberListActivity members = Robolectric.buildActivity(MemberListActivity.class, open).setup().get();
        ListView list = (ListView) members.findViewById(R.id.member_gv);
        UcSession.waitFor(() -> list.getAdapter() != null);
        return members;
    }

    /**
     * Searches depth-first and returns the first SwipeMenuView found, or null when the subtree has
     * none; the caller clicks the menu's first child.
     */
    private static SwipeMenuView findMenu(View view) {
        if (view instanceof SwipeMenuView) {
            return (SwipeMenuView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SwipeMenuView found = findMenu(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
