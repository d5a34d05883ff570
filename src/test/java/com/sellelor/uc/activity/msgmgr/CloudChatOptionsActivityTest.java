/*
 * Robolectric test of the cloud-group options screen. It logs in against a stub UcServer through
 * UcSession, creates a cloud group with one peer and opens the options screen for it. The test
 * waits for the group data to load, then checks that the top and mute switches send their requests
 * and that the search row opens SearchActivity. The server's call log is the only evidence the
 * switches took effect.
 */
package com.sellelor.uc.activity.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.search.SearchActivity;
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
 * 云库群设置：显示群名，置顶、免打扰提交到服务器，查找聊天记录打开搜索。
 */
@RunWith(RobolectricTestRunner.class)
public class CloudChatOptionsActivityTest {
    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void logIn() throws Exception {
        // A fresh stub server for each test, closed in stop().
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        // Logging in after both users exist, so the session sees the peer.
        UcSession.logInWithChannel("me@test");
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void pinsMutesAndSearchesTheCloudGroup() throws Exception {
        // Creates the group "Specs" owned by me with peer as a member and returns its id, which
        // becomes extra_group_id.
        int group = server.addCloudGroup(me, "Specs", 7, peer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudChatOptionsActivity.class)
                .putExtra("extra_group_id", group).putExtra("extra_session_top", false);
        CloudChatOptionsActivity activity = Robolectric.buildActivity(CloudChatOptionsActivity.class, intent)
                .setup().get();
        Switch mute = (Switch) activity.findViewById(R.id.notdisturb_switch);
        // The mute switch becoming enabled is the signal that the group has loaded, so the name is
        // read only after this.
        UcSession.waitFor(mute::isEnabled);
        assertEquals("Specs", ((TextView) activity.findViewById(R.id.group_name_tv_0)).getText().toString());

        ((Switch) activity.findViewById(R.id.cloudchat_set_top_switch)).setChecked(true);
        // server.calls() records request paths, and toggling the switch must produce a sessiontop
        // call.
        UcSession.waitFor(() -> server.calls().stream().anyMatch(c -> c.endsWith("/message/sessiontop")));
        mute.setChecked(true);
        UcSession.waitFor(() -> server.calls().stream().anyMatch(c -> c.endsWith("/group/nodisturb")));

        // Search opens directly, without going through the server.
        activity.findViewById(R.id.search_cloud_chat_rl).performClick();
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
