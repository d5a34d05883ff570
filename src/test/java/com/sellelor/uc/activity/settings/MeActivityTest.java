/*
 * Exercises the Me tab against a local UC server logged in with a live channel, so status updates
 * arrive asynchronously and are awaited with UcSession.waitFor. The first test waits for the
 * status line to read Online, checks that each of the three entries starts its screen, and checks
 * that a status returned from the picker replaces the line. The second test runs the real status
 * picker and then switches the same device to a second user who opens a chat with the first user.
 * The Busy status in that chat title shows the change went through the server. Each test creates
 * its own server, and tearDown stops it.
 */
package com.sellelor.uc.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRoomActivity;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.PresenceType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

/**
 * “我”页签：显示我的在线状态，各入口打开设置、意见反馈和状态选择，选好的状态显示出来。
 */
@RunWith(RobolectricTestRunner.class)
public class MeActivityTest {

    private UcServer server;

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    @Test
    public void meTabShowsMyStatusAndOpensItsEntries() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logInWithChannel("me@x");

        // the "me" tab of the main screen, started as its tab host starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final MeActivity me = Robolectric.buildActivity(MeActivity.class, intent).setup().get();
        final TextView status = (TextView) me.findViewById(R.id.setting_me_status);
        // The expected text comes from the same helper the screen uses, so the comparison is of
        // display strings.
        final String online = AvatarUtil.getStatusStr(me, PresenceType.Online);
        // The status arrives after the channel login, so it is polled instead of read once.
        UcSession.waitFor(() -> online.equals(status.getText().toString()));

        me.findViewById(R.id.setting_layout).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        me.findViewById(R.id.feedBack_layout).performClick();
        assertEquals(FeedBackActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        me.findViewById(R.id.status_layout).performClick();
        // The picker is started with the current status under extra_data so it can show which one
        // is selected.
        Intent pick = shadowOf(me).getNextStartedActivity();
        assertEquals(UserStatusActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(PresenceType.Online, pick.getSerializableExtra("extra_data"));
        // The result goes back under the key status, not extra_data.
        shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("status", PresenceType.Busy));
        assertEquals(AvatarUtil.getStatusStr(me, PresenceType.Busy), status.getText().toString());
    }

    @Test
    public void aStatusSetHereIsSeenByAPeerInTheirChat() throws Exception {
        server = UcSession.startServer();
        // The id returned for the first user is used later to open a single chat with that user.
        int meId = server.addUser("me@x", "secret", "Me");
        server.addUser("peer@x", "secret", "Peer");
        UcSession.logInWithChannel("me@x");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeActivity.class);
        final MeActivity me = Robolectric.buildActivity(MeActivity.class, intent).setup().get();
        final TextView status = (TextView) me.findViewById(R.id.setting_me_status);
        final String busy = AvatarUtil.getStatusStr(me, PresenceType.Busy);
        UcSession.waitFor(() -> AvatarUtil.getStatusStr(me, PresenceType.Online).equals(status.getText().toString()));
        me.findViewById(R.id.status_layout).performClick();
        // The picker is built from the intent the tab queued, so it starts with the same extras
        // the tab passes.
        UserStatusActivity picker = Robolectric.buildActivity(UserStatusActivity.class,
                shadowOf(me).getNextStartedActivity()).setup().get();
        picker.findViewById(R.id.busy_rl).performClick();
        // Waiting on isFinishing lets the picker's server round trip finish before its result code
        // is read.
        UcSession.waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // the peer, logged in on this device, opens the chat with me: its title shows my status
        com.sellelor.uc.MyApplication.getInstance().getGlobalParams().remove("global_user_logintime");
        UcSession.logIn("peer@x");
        // The chat is started from the application context, so its intent is read from the
        // application shadow rather than from an activity.
        ChatSessionHelper.startSingleChat(RuntimeEnvironment.getApplication(), meId, "Me", 0, 0, null);
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        TextView title = (TextView) chat.findViewById(R.id.common_status_tv);
        // The peer's chat header reads Busy only after the status set by the first user reaches it
        // through the server.
        UcSession.waitFor(() -> busy.equals(title.getText().toString()));
    }
}
