/*
 * Checks the screen that shows an @-mention in context. A group gets one text that mentions me and
 * one plain text. The chat room is opened so its session exists, and my @ list is fetched through
 * AtMessageMgr. The list, the session and the first mention are packed into the extras the screen
 * reads. The test then waits for the mention text to show and for the server's @ list for the
 * group to come back empty.
 */
package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sellelor.uc.biz.msgmgr.AtMessage;
import com.sellelor.uc.biz.msgmgr.AtMessageMgr;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.rest.message.UCMessageClient;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubserver.uc.UcServer;

/**
 * The @-mention addressed to me opens in its history screen and leaves my @ list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAtMessageActivityTest {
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

    @SuppressWarnings("unchecked")
    @Test
    public void showsTheMentionAndTakesItOffTheList() throws Exception {
        int group = server.addGroup(me, "Team", me, peer);
        // The trailing me puts this message, and not the next one, in my @ list, so ats.get(0)
        // below is this mention.
        server.sendText(peer, group, true, "@Me look here", me);
        server.sendText(peer, group, true, "unrelated");
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startClusterChat(app, group, "Team", 0, 0, null);
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The response body is cast to the list type the screen reads from its Parcelable extra;
        // this unchecked cast is why the method suppresses the warning.
        ArrayList<AtMessage> ats = (ArrayList<AtMessage>) AtMessageMgr.getInstance()
                .requestMyAtMsgList(chat.chatSession.chatSessionID, group).body;

        // as the chat room's @ tip opens it
        Intent intent = new Intent(chat, ChatAtMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("extra_at_message_list", ats);
        bundle.putSerializable("extra_chat_session", chat.chatSession);
        bundle.putSerializable("extra_at_message", ats.get(0));
        intent.putExtras(bundle);
        ChatAtMessageActivity at = Robolectric.buildActivity(ChatAtMessageActivity.class, intent).setup().get();

        assertTrue(UcSession.waitShows(at, "@Me look here"));
        // Polls the server's @ list for the group until its body is null, which the test treats as
        // the mention having been taken off after it was shown.
        UcSession.waitFor(() -> UCMessageClient.getInstance().requestAtMsglist(group, 1, 0, 200).body == null);
    }
}
