package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.mq.msgparser.MessageDeserializer;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.TextContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.uc.ReceivedMessage;
import stubserver.uc.UcServer;

/**
 * Logged in against the chat server stand-in, a text typed in a one-to-one chat goes out on the
 * message channel.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomActivityTest {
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
    public void sendsTheTypedText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ChatRoomActivity activity = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.chat_text_tv)).setText("hello peer");
        activity.findViewById(R.id.common_send_btn).performClick();

        UcSession.waitFor(() -> !texts().isEmpty());
        ReceivedMessage sent = texts().get(0);
        assertEquals(me, sent.fromUserId);
        assertEquals(peer, sent.toId);
        TextContent text = (TextContent) MessageDeserializer.deserialize(sent.record).content;
        assertEquals("hello peer", text.text);
    }

    private List<ReceivedMessage> texts() {
        List<ReceivedMessage> list = new java.util.ArrayList<>(server.received());
        list.removeIf(m -> m.appId != AppId.AppChat.getValue());
        return list;
    }

}
