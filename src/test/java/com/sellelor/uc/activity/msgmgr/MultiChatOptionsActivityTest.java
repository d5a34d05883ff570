/*
 * Tests the group chat options page against a stub server where me owns a two-member group. The
 * first test checks the name, the member count and the owner's end label, then turns the mute
 * switch on and waits for a disturb request. The second test opens the rename screen from the name
 * row and enters a new name. It then takes that screen through pause, stop, restart, start and
 * resume before saving, and waits for the name update request.
 */
package com.sellelor.uc.activity.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.uc.UcServer;

/**
 * The group chat's options show the group and its members, and mute it on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiChatOptionsActivityTest {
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
    public void showsTheGroupAndMutesIt() throws Exception {
        // me is both the owner and a member, and peer is the other member, so the member count is
        // 2.
        int group = server.addGroup(me, "Project team", me, peer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiChatOptionsActivity.class)
                .putExtra("extra_group_id", group).putExtra("extra_session_top", false);
        MultiChatOptionsActivity activity = Robolectric.buildActivity(MultiChatOptionsActivity.class, intent)
                .setup().get();
        Switch mute = (Switch) activity.findViewById(R.id.notdisturb_switch);
        // The switch is enabled only after the page has loaded, so the checks below wait for that.
        UcSession.waitFor(() -> mute.isEnabled());

        assertEquals("Project team", ((TextView) activity.findViewById(R.id.multichat_name_tv)).getText().toString());
        // Only the presence of "2" is checked, not the exact count wording.
        assertTrue(((TextView) activity.findViewById(R.id.multi_chat_name_tv)).getText().toString().contains("2"));
        // 群主看到的是结束群聊的操作
        assertEquals(activity.getString(R.string.multi_chat_end_action),
                ((TextView) activity.findViewById(R.id.quit_tv)).getText().toString());

        // setChecked fires the switch's change listener the same way a tap would, which starts the
        // mute request.
        mute.setChecked(true);
        // Any recorded call containing "disturb" counts as the mute request.
        UcSession.waitFor(() -> server.calls().stream().anyMatch(c -> c.contains("disturb")));
    }

    @Test
    public void renamesTheGroupAfterTheUserLeftTheRenameScreenAndCameBack() throws Exception {
        int group = server.addGroup(me, "Project team", me, peer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiChatOptionsActivity.class)
                .putExtra("extra_group_id", group).putExtra("extra_session_top", false);
        MultiChatOptionsActivity options = Robolectric.buildActivity(MultiChatOptionsActivity.class, intent)
                .setup().get();
        UcSession.waitFor(() -> ((Switch) options.findViewById(R.id.notdisturb_switch)).isEnabled());
        // Clicking the name row records the intent for the rename screen, which is read back
        // below.
        options.findViewById(R.id.multichat_name_rl).performClick();

        // The controller is kept instead of only the activity, so the lifecycle steps can be
        // driven later.
        ActivityController<DiscussionNameUpdateActivity> rename = Robolectric.buildActivity(
                DiscussionNameUpdateActivity.class, shadowOf(options).getNextStartedActivity()).setup();
        ((EditText) rename.get().findViewById(R.id.discussion_name_tv)).setText("Launch team");
        // 用户切到别的应用再回来，然后保存
        rename.pause().stop().restart().start().resume();
        // The save button is tapped only after resume, so the request is sent by the resumed
        // screen.
        rename.get().findViewById(R.id.common_complete_btn).performClick();

        // The path has to end with "/group/nameUpdate" for the rename to count as sent.
        UcSession.waitFor(() -> server.calls().stream().anyMatch(c -> c.endsWith("/group/nameUpdate")));
    }

}
