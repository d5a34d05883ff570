package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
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

    @Test
    public void aTextThatFailedOfflineIsResentFromItsRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        ChatRoomActivity activity = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) activity.findViewById(R.id.chat_text_tv)).setText("offline text");
        activity.findViewById(R.id.common_send_btn).performClick();
        ListView list = (ListView) activity.findViewById(R.id.chat_room_list_view);
        UcSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        // 离线发送失败：自己的这条消息显示重发按钮
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(adapter.getCount() - 1, null, list);
        View resend = row.findViewById(R.id.chat_resend_btn);
        assertEquals(View.VISIBLE, resend.getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.chat_msg_progress_bar).getVisibility());
        assertTrue(texts().isEmpty());

        shadowOf(cm).setActiveNetworkInfo(online);
        resend.performClick();
        String confirm = app.getString(R.string.common_confirm_btn_title);
        ArrayList<View> found = new ArrayList<View>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, confirm,
                View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();

        UcSession.waitFor(() -> !texts().isEmpty());
        TextContent text = (TextContent) MessageDeserializer.deserialize(texts().get(0).record).content;
        assertEquals("offline text", text.text);
    }

    private List<ReceivedMessage> texts() {
        List<ReceivedMessage> list = new java.util.ArrayList<>(server.received());
        list.removeIf(m -> m.appId != AppId.AppChat.getValue());
        return list;
    }

}
