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
        int group = server.addProjectGroup(me, "Launch", peer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisGrpChatOptionsActivity.class)
                .putExtra("extra_group_id", group).putExtra("extra_session_top", false);
        DisGrpChatOptionsActivity options = Robolectric.buildActivity(DisGrpChatOptionsActivity.class, intent)
                .setup().get();
        Switch mute = (Switch) options.findViewById(R.id.notdisturb_switch);
        UcSession.waitFor(mute::isEnabled);
        options.findViewById(R.id.group_memeber_rl).performClick();
        Intent open = shadowOf(options).getNextStartedActivity();
        assertEquals(MemberListActivity.class.getName(), open.getComponent().getClassName());

        MemberListActivity members = Robolectric.buildActivity(MemberListActivity.class, open).setup().get();
        ListView list = (ListView) members.findViewById(R.id.member_gv);
        UcSession.waitFor(() -> list.getAdapter() != null && list.getChildCount() >= 3);
        TextView title = (TextView) members.findViewById(R.id.common_title_tv);
        assertTrue(title.getText().toString().contains("2"));

        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof MemberInfo && ((MemberInfo) item).userID == peer) {
                row = i;
            }
        }
        SwipeMenuView menu = findMenu(list.getChildAt(row - list.getFirstVisiblePosition()));
        ((ViewGroup) menu).getChildAt(0).performClick();

        UcSession.waitFor(() -> server.calls().stream().anyMatch(c -> c.endsWith("/group/kick")));
        UcSession.waitFor(() -> title.getText().toString().contains("1"));
    }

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
