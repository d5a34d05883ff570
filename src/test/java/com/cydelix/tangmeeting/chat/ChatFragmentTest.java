/*
 * Drives ChatActivity after joining a conference on a local stub meeting server. A sent message
 * clears the input and appears as one sent-type row that is still there after the activity is
 * rebuilt. A rebuilt chat shows only the newest LIMIT messages until a refresh loads all twelve.
 * The input and send button are disabled when chat is not allowed, and also when a big-conference
 * event arrives for a plain attendee. Each test joins its own conference because messages are
 * stored per conference, and tearDown clears MainBusiness so state one test adds does not reach
 * the next.
 */
package com.cydelix.tangmeeting.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.cydelix.client.bean.CbTangUser;
import com.cydelix.client.tangsdkwapper.MainBusiness;
import com.cydelix.db.bean.BeanChatMessage;
import com.cydelix.sdk.BaseResp;
import com.cydelix.sdk.ConferenceReq;
import com.cydelix.sdk.TangCallback;
import com.cydelix.sdk.TangInterface;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.rxbus.event.BigConfEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.meeting.MeetingServer;

/**
 * 入会后的会议聊天：发送的消息显示在列表中，重新打开聊天页时仍在；下拉加载更早的消息；主持人禁止时或会议转为大方会议后不能输入。
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {
    private MeetingServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new MeetingServer();
        server.start(0);
        // Four conferences, one per test, so messages saved in one test are never loaded in
        // another.
        server.getStore().addConference("1001", "周会", "11", 1700000000000L, 1700003600000L);
        server.getStore().addConference("1002", "月会", "11", 1700000000000L, 1700003600000L);
        server.getStore().addConference("1003", "评审会", "11", 1700000000000L, 1700003600000L);
        server.getStore().addConference("1004", "大会", "11", 1700000000000L, 1700003600000L);
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.getServerUrl()).commit();
    }

    @After
    public void tearDown() {
        // MainBusiness is a singleton; clearing it drops what a test added, such as the user in
        // the big-conference test.
        MainBusiness.getInstance().clear();
        server.stop();
    }

    @Test
    public void aSentMessageShowsInTheMeetingChat() throws Exception {
        join("1001");
        // allowChat true keeps the input usable for the send.
        Intent intent = new Intent(context, ChatActivity.class).putExtra("allowChat", true);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity chat = controller.get();
        ((EditText) chat.findViewById(R.id.chat_text_tv)).setText("大家好");
        chat.findViewById(R.id.common_send_btn).performClick();
        // Idling lets the send finish before the input and list are read.
        shadowOf(Looper.getMainLooper()).idle();

        // An empty field shows the text was taken and the input reset after sending.
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_text_tv)).getText().toString());
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_room_list_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(ChatListAdapter.VIEW_TYPE_SEND, list.getAdapter().getItemViewType(0));
        // Destroying this activity and building a new one with the same intent checks that the
        // message was stored, not just held by the old screen.
        controller.pause().stop().destroy();

        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        RecyclerView shown = (RecyclerView) again.findViewById(R.id.chat_room_list_view);
        shown.measure(0, 0);
        // measure and layout give the RecyclerView a size so it binds view holders; without them
        // findViewHolderForAdapterPosition returns null.
        shown.layout(0, 0, 480, 800);
        assertEquals(1, shown.getAdapter().getItemCount());
        assertEquals("大家好", ((TextView) shown.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.gnet_chat_item_content)).getText().toString());
        assertEquals("张三", ((TextView) shown.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.gnet_chat_item_name)).getText().toString());
    }

    @Test
    public void pullingDownLoadsTheOlderMessages() throws Exception {
        join("1002");
        Intent intent = new Intent(context, ChatActivity.class);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // Twelve messages, numbered 1 to 12 in the order they are sent.
        for (int i = 1; i <= 12; i++) {
            ((EditText) controller.get().findViewById(R.id.chat_text_tv)).setText("消息" + i);
            controller.get().findViewById(R.id.common_send_btn).performClick();
        }
        controller.pause().stop().destroy();

        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ChatListAdapter adapter = (ChatListAdapter) ((RecyclerView) again.findViewById(R.id.chat_room_list_view)).getAdapter();
        // Only the newest LIMIT messages are loaded: with twelve saved and message 3 first, LIMIT
        // is 10 (12 - 10 + 1 = 3).
        assertEquals(ChatFragment.LIMIT, adapter.getItemCount());
        assertEquals("消息3", ((BeanChatMessage) adapter.getItemAtPosition(0)).getContent());

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) again.findViewById(R.id.id_chat_srl);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // The two older messages are added in front, giving all twelve, oldest first.
        assertEquals(12, adapter.getItemCount());
        assertEquals("消息1", ((BeanChatMessage) adapter.getItemAtPosition(0)).getContent());
        assertEquals("消息12", ((BeanChatMessage) adapter.getItemAtPosition(11)).getContent());
    }

    @Test
    public void aChatTheHostForbadeCannotBeTypedIn() throws Exception {
        join("1003");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(context, ChatActivity.class).putExtra("allowChat", false)).setup().get();

        EditText input = (EditText) chat.findViewById(R.id.chat_text_tv);
        assertEquals(false, input.isEnabled());
        assertEquals(false, chat.findViewById(R.id.common_send_btn).isEnabled());
        assertEquals("主持人已禁止聊天", input.getHint().toString());
    }

    @Test
    public void aMemberCannotTypeOnceTheMeetingBecomesBig() throws Exception {
        join("1004");
        // 会中用户列表里本人（用户22）是普通参会人
        MainBusiness.getInstance().addUser(new CbTangUser(22, "张三", false));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(context, ChatActivity.class).putExtra("allowChat", true)).setup().get();
        EditText input = (EditText) chat.findViewById(R.id.chat_text_tv);
        // Chat starts enabled, so the disabling checked below comes from the event alone.
        assertEquals(true, input.isEnabled());

        EventBus.getDefault().post(new BigConfEvent(false));
        // The event goes to the default EventBus; idling lets a main-thread subscriber handle it
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, input.isEnabled());
        assertEquals(false, chat.findViewById(R.id.common_send_btn).isEnabled());
    }

    /** 以用户22入会（各测试各用一个会议，聊天消息按会议保存） */
    private void join(String conferenceId) throws Exception {
        // The request names user 22; setConferenceId picks the conference this test uses.
        ConferenceReq req = new ConferenceReq("22", "张三", "", "");
        req.setConferenceId(conferenceId);
        final BaseResp[] joined = new BaseResp[1];
        TangInterface.joinConference(context, req, new TangCallback<String>() {
            @Override
            public void onCallback(BaseResp<String> resp) {
                joined[0] = resp;
            }
        });
        // Polls up to 600 times with 50 ms sleeps, about 30 seconds, for the join callback.
        for (int i = 0; i < 600 && joined[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(joined[0]);
    }
}
