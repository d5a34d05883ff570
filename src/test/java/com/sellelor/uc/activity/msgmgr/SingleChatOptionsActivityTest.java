package com.sellelor.uc.activity.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRoomActivity;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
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
 * The chat's settings button opens the one-to-one options, which pin the conversation on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleChatOptionsActivityTest {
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
    public void pinsTheConversation() throws Exception {
        server.sendText(peer, me, false, "hi");
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        UcSession.waitFor(() -> chat.findViewById(R.id.chat_room_list_view) != null
                && ((android.widget.ListView) chat.findViewById(R.id.chat_room_list_view)).getCount() > 0);

        chat.findViewById(R.id.show_setting_btn).performClick();
        Intent options = shadowOf(chat).getNextStartedActivity();
        assertEquals(SingleChatOptionsActivity.class.getName(), options.getComponent().getClassName());
        assertEquals(peer, options.getIntExtra("extra_contacter_id", 0));

        SingleChatOptionsActivity activity = Robolectric.buildActivity(SingleChatOptionsActivity.class, options)
                .setup().get();
        UcSession.waitFor(() -> "Peer".contentEquals(((TextView) activity.findViewById(R.id.contactor_name_tv)).getText()));
        Switch top = (Switch) activity.findViewById(R.id.sessiontop_switch);
        top.setChecked(true);

        UcSession.waitFor(() -> server.calls().stream().anyMatch(c -> c.endsWith("/message/sessiontop")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top.isChecked());
    }

}
