/*
 * Tests ChatRoomActivity under Robolectric against a UC server started fresh for each test, signed
 * in as one user with a second user as the chat partner. ChatSessionHelper only records the chat
 * intent, so each test takes it with getNextStartedActivity and builds the activity itself. Input
 * goes through the real views (text field, send button, row buttons), and two sides are checked:
 * what the server received, filtered by texts() and readAcks(), and what the adapter's rows
 * render, read by unreadText() and rows(). Sends, syncs and receipts finish off the test thread,
 * so every check waits through UcSession.waitFor.
 */
package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.contact.UserListActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.mq.msgparser.MessageDeserializer;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.AckMessageID;
import com.sellelor.uc.thrift.AckRead;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.ReportContent;
import com.sellelor.uc.thrift.SessionType;
import com.sellelor.uc.thrift.TextContent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubserver.uc.ReceivedMessage;
import stubserver.uc.UcServer;

/**
 * Logged in against the chat server stand-in, a text typed in a one-to-one chat goes out on the
 * message channel; a message received before the chat opens shows once; the unread count of my
 * group message lists who has not read it; the peer's read of my one-to-one text shows on my row.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomActivityTest {
    /**
     * Started in logIn and stopped in stop, so each test sees only its own users and its own list
     * of received messages.
     */
    private UcServer server;
    /**
     * User ids returned by addUser; they serve as chat targets and as the expected from and to ids
     * in assertions.
     */
    private int me;
    private int peer;

    @Before
    public void logIn() throws Exception {
        // The server must run before users are added, and both accounts must exist before
        // logInWithChannel signs in as me@test.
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
        // Robolectric records the started chat intent instead of launching it; the next line takes
        // that intent from the application shadow.
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ChatRoomActivity activity = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup().get();
        // Runs the work that setup posted to the main looper, so the screen is settled before text
        // is typed.
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.chat_text_tv)).setText("hello peer");
        activity.findViewById(R.id.common_send_btn).performClick();

        // Sending is asynchronous, so this waits until the server holds at least one chat-app
        // record.
        UcSession.waitFor(() -> !texts().isEmpty());
        ReceivedMessage sent = texts().get(0);
        assertEquals(me, sent.fromUserId);
        assertEquals(peer, sent.toId);
        // Turns the raw record back into its content so the typed text can be compared after the
        // round trip.
        TextContent text = (TextContent) MessageDeserializer.deserialize(sent.record).content;
        assertEquals("hello peer", text.text);
    }

    @Test
    public void aTextThatFailedOfflineIsResentFromItsRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the online state can be put back before the resend.
        NetworkInfo online = cm.getActiveNetworkInfo();
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        ChatRoomActivity activity = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // With no active network the app treats itself as offline, so the send below must fail
        // without reaching the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) activity.findViewById(R.id.chat_text_tv)).setText("offline text");
        activity.findViewById(R.id.common_send_btn).performClick();
        ListView list = (ListView) activity.findViewById(R.id.chat_room_list_view);
        // Waits until the adapter holds the new row before reading its views.
        UcSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        // 离线发送失败：自己的这条消息显示重发按钮
        ListAdapter adapter = list.getAdapter();
        // The last position is the message just sent; getView with a null convertView builds a
        // fresh row from the current message state.
        View row = adapter.getView(adapter.getCount() - 1, null, list);
        View resend = row.findViewById(R.id.chat_resend_btn);
        assertEquals(View.VISIBLE, resend.getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.chat_msg_progress_bar).getVisibility());
        // Confirms that nothing reached the server while offline.
        assertTrue(texts().isEmpty());

        // The network is restored first, otherwise the resend would fail in the same way.
        shadowOf(cm).setActiveNetworkInfo(online);
        resend.performClick();
        // The resend button opens a confirm dialog; its button is found by its visible title text
        // in the dialog's decor view, and the last match is clicked.
        String confirm = app.getString(R.string.common_confirm_btn_title);
        ArrayList<View> found = new ArrayList<View>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, confirm,
                View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();

        UcSession.waitFor(() -> !texts().isEmpty());
        TextContent text = (TextContent) MessageDeserializer.deserialize(texts().get(0).record).content;
        assertEquals("offline text", text.text);
    }

    @Test
    public void aMessageReceivedBeforeTheChatOpensShowsOnce() throws Exception {
        server.sendText(peer, me, false, "only once");
        // The session id is derived from the single-chat type and the peer id, the same way the
        // opened chat derives it.
        long session = Message.getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, peer);
        // Waits until the pushed message is stored locally, so the chat opened below can load it
        // from the database as well as pull it from the server.
        UcSession.waitFor(() -> AppFactory.getMessageDAO().queryLastMsg(session).isSuccessFul());

        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        ChatRoomActivity activity = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // 打开会话时向服务器拉取这一段消息，其中就有已收到的这条
        UcSession.waitFor(() -> SessionMgr.getInstance().getSyncFlag(session) && rows(activity, "only once") > 0);
        // Also waits for the shared pool to have no active tasks, so a late second insert would
        // already be in the list when rows are counted; the cast assumes the pool is a
        // ThreadPoolExecutor.
        UcSession.waitFor(() -> ((java.util.concurrent.ThreadPoolExecutor) com.sellelor.uc.base.util.ThreadPool.COMMON_THREAD_POOL).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one row: a copy from both sources would count 2.
        assertEquals(1, rows(activity, "only once"));
    }

    @Test
    public void theUnreadCountOfMyGroupMessageListsWhoHasNotReadIt() throws Exception {
        int carol = server.addUser("carol@test", "secret", "Carol Ma");
        // A three-member group that includes the sender, so the other two members start unread.
        int group = server.addGroup(me, "Team", me, peer, carol);
        // Waits until the title shows 3 members before typing.
        ChatRoomActivity activity = openGroupChat(group, 3);
        ((EditText) activity.findViewById(R.id.chat_text_tv)).setText("who read this");
        activity.findViewById(R.id.common_send_btn).performClick();

        // One-element array, so the lambda below can hand the row's view back out.
        TextView[] unread = new TextView[1];
        UcSession.waitFor(() -> {
            // Only rows whose seq is above zero are taken; a matching row still at seq 0 is
            // skipped.
            for (int i = 0; i < activity.adapter.getCount(); i++) {
                Message m = activity.adapter.getItem(i);
                if (m.seq > 0 && m.getChatContent() instanceof TextContent
                        && "who read this".equals(((TextContent) m.getChatContent()).text)) {
                    unread[0] = activity.adapter.getView(i, null, activity.chatMsgLV).findViewById(R.id.chat_unread_tv);
                }
            }
            // The wait ends only once the unread label exists and is visible.
            return unread[0] != null && unread[0].getVisibility() == View.VISIBLE;
        });
        // Clicking the unread label starts the member list; the next lines build it from the
        // recorded intent.
        unread[0].performClick();

        Intent open = shadowOf(activity).getNextStartedActivity();
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class, open).setup().get();
        // Both members who have not read the message are expected in the list.
        assertTrue(UcSession.waitShows(list, "Carol Ma"));
        assertTrue(UcSession.waitShows(list, "Peer"));
    }

    @Test
    public void aMemberReadingMyGroupMessageLowersItsUnreadCount() throws Exception {
        int carol = server.addUser("carol@test", "secret", "Carol Ma");
        int dave = server.addUser("dave@test", "secret", "Dave");
        // Four members including the sender, so the count starts at 3, one per other member.
        int group = server.addGroup(me, "Team", me, peer, carol, dave);
        ChatRoomActivity activity = openGroupChat(group, 4);
        Application app = RuntimeEnvironment.getApplication();
        ((EditText) activity.findViewById(R.id.chat_text_tv)).setText("read by peer");
        activity.findViewById(R.id.common_send_btn).performClick();
        // The expected label text is formatted from the same string resource the row uses.
        String three = app.getString(R.string.chat_msg_unread_count, 3);
        UcSession.waitFor(() -> three.equals(unreadText(activity, "read by peer")));

        // 另一成员打开这个群聊读了它：我这一行的未读人数减一
        server.readGroupChat(peer, group);
        // After one member reads, the count drops from 3 to 2.
        String two = app.getString(R.string.chat_msg_unread_count, 2);
        UcSession.waitFor(() -> two.equals(unreadText(activity, "read by peer")));

        // 他的回复我在打开的群聊里读到：已读回执以群组的会话类型发出
        server.sendText(peer, group, true, "reply from peer");
        // Reading the reply inside the open group chat sends read receipts; waits until at least
        // one has arrived.
        UcSession.waitFor(() -> !readAcks().isEmpty());
        // Every receipt received, not just the first, must carry the group session type.
        for (AckRead ack : readAcks()) {
            assertEquals(SessionType.GroupChat.getValue(), ack.sessionType);
        }
    }

    @Test
    public void thePeerReadingMyTextShowsItReadOnMyRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        ActivityController<ChatRoomActivity> chat = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) chat.get().findViewById(R.id.chat_text_tv)).setText("read by peer");
        chat.get().findViewById(R.id.common_send_btn).performClick();
        // In a one-to-one chat only the peer can read, so the row starts at 1.
        String one = app.getString(R.string.chat_msg_unread_count, 1);
        UcSession.waitFor(() -> one.equals(unreadText(chat.get(), "read by peer")));

        // 对方打开这个单聊读了它：我这一行显示已读，重新打开会话也一样
        peerOpensOurChat();
        // Once read, the row shows the all-read text in place of a count.
        String read = app.getString(R.string.chat_msg_all_read);
        UcSession.waitFor(() -> read.equals(unreadText(chat.get(), "read by peer")));
        // The first screen is destroyed before reopening, so the second check shows whether the
        // read state survives a fresh load of the session.
        chat.pause().stop().destroy();
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        ChatRoomActivity reopened = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        UcSession.waitFor(() -> read.equals(unreadText(reopened, "read by peer")));
    }

    @Test
    public void aShotVideoThatCannotBeFoundOpensNoPreview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        ChatRoomActivity activity = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Drops intents already started, so the null check below sees only what onActivityResult
        // starts.
        shadowOf(activity).clearNextStartedActivities();

        // 相机没回传视频地址，相册里也没有视频
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent());

        // No activity started means no preview opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void myReportForwardedIntoAMeetingChatShowsItsSendingRow() throws Exception {
        // A plain activity serves as the launching context; startConfChat records its intent on
        // it.
        Activity meeting = Robolectric.buildActivity(Activity.class).create().get();
        // The session id comes from the conference type and the same number used in the JID and
        // the last argument.
        ChatSessionHelper.startConfChat(meeting, Message.getChatSessionID(Constants.SESSION_TYPE_CONFERENCE, 1001), "周会", 0,
                new JID(1001, 1, 0), false, 1001);
        Intent intent = shadowOf(meeting).getNextStartedActivity();
        // Putting content in the intent makes the chat open and send this report as its own
        // message.
        intent.putExtra("extra_msg_content", new ReportContent(0, "周报", "http://localhost/report/1"));
        ChatRoomActivity activity = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup().get();
        // Waits for the forwarded message's row.
        UcSession.waitFor(() -> activity.adapter.getCount() > 0);

        // 自己发出的会议上报：发送中显示时钟，发送失败显示重发
        Message msg = activity.adapter.getItem(activity.adapter.getCount() - 1);
        assertTrue(msg.getChatContent() instanceof ReportContent);
        assertEquals(0, msg.state);
        // 存入本地库的这条（发送中在临时表，服务器确认后在消息表）读回来仍是上报
        ReturnMessage temp = AppFactory.getMessageDAO().queryTempMsg(msg.id);
        Message stored = (Message) (temp.isSuccessFul() ? temp
                : AppFactory.getMessageDAO().queryLastMsg(msg.getChatSessionID())).body;
        // Either lookup must return the same message, and its content must still read back as a
        // report.
        assertEquals(msg.id, stored.id);
        assertTrue(stored.getChatContent() instanceof ReportContent);
        View row = activity.adapter.getView(activity.adapter.getCount() - 1, null, activity.chatMsgLV);
        // The progress clock and the resend button are mutually exclusive, chosen by isSending at
        // the moment of the check.
        assertEquals(msg.isSending() ? View.VISIBLE : View.GONE, row.findViewById(R.id.chat_msg_progress_bar).getVisibility());
        assertEquals(msg.isSending() ? View.GONE : View.VISIBLE, row.findViewById(R.id.chat_resend_btn).getVisibility());
    }

    /** Opens the group's chat and waits for its title to count the members, as a sender sees it before typing. */
    private static ChatRoomActivity openGroupChat(int group, int members) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startClusterChat(app, group, "Team", 0, 0, null);
        ChatRoomActivity activity = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The title text is built from the count resource with the member count passed as a
        // string.
        assertTrue(UcSession.waitShows(activity, app.getString(R.string.contact_count_2, String.valueOf(members))));
        return activity;
    }

    /** The peer's app logs in and opens our chat, which marks it read (/message/statuschangebyid, type 0). */
    private void peerOpensOurChat() throws Exception {
        // Builds the REST API base from the server's domain.
        String api = "https://" + server.getServerDomain() + "/uccserver/uccapi";
        // Signs in over REST as the peer to get that account's session_id for the next call.
        String session = get(api + "/user/login?user_account=peer@test&password=secret")
                .getJSONObject("data").getString("session_id");
        // A code of 0 means the server accepted the status change; the change is addressed to my
        // user id.
        assertEquals(0, get(api + "/message/statuschangebyid?type=0&to_user_id=" + me + "&session_id=" + session)
                .getInt("code"));
    }

    /**
     * Opens the URL, reads the whole body as one token with the begin-of-input delimiter, and
     * parses it as JSON; an empty body makes Scanner.next throw.
     */
    private static JSONObject get(String url) throws Exception {
        try (java.util.Scanner in = new java.util.Scanner(new URL(url).openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** The unread text shown on my sent row of the text, or null while it shows none. */
    private static String unreadText(ChatRoomActivity activity, String text) {
        // The first matching row with a positive seq decides the result; when no row matches, null
        // is returned as well.
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            Message m = activity.adapter.getItem(i);
            if (m.seq > 0 && m.getChatContent() instanceof TextContent
                    && text.equals(((TextContent) m.getChatContent()).text)) {
                TextView unread = activity.adapter.getView(i, null, activity.chatMsgLV).findViewById(R.id.chat_unread_tv);
                return unread.getVisibility() == View.VISIBLE ? unread.getText().toString() : null;
            }
        }
        return null;
    }

    /**
     * Counts every item whose text content equals the given text, whatever its seq, so a local
     * copy and a server copy of one message both count.
     */
    private static int rows(ChatRoomActivity activity, String text) {
        int n = 0;
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            Object c = activity.adapter.getItem(i).getChatContent();
            if (c instanceof TextContent && text.equals(((TextContent) c).text)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Keeps only ack-app records with the read-ack protocol id and returns their decoded AckRead
     * contents in arrival order.
     */
    private List<AckRead> readAcks() {
        List<AckRead> list = new java.util.ArrayList<>();
        for (ReceivedMessage m : server.received()) {
            if (m.appId == AppId.AppAck.getValue() && m.protocolId == AckMessageID.AckRead.getValue()) {
                list.add((AckRead) MessageDeserializer.deserialize(m.record).content);
            }
        }
        return list;
    }

    private List<ReceivedMessage> texts() {
        // Filters a copy, so the server's own received list is left untouched.
        List<ReceivedMessage> list = new java.util.ArrayList<>(server.received());
        list.removeIf(m -> m.appId != AppId.AppChat.getValue());
        return list;
    }

}
