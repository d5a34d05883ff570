/*
 * Logs a user into a local test UC server that knows app 5001, then opens that app's message
 * screen from a plain host activity through ChatSessionHelper.startAppChat. The tests check
 * several things: a message the app sent is listed and opens its detail URL in the web view, and a
 * text sent just before chatTran.clear() still reaches the server. They also check that a chat
 * text arrives as an AppMsg whose Thrift body carries it as apiText, and that the voice long-press
 * menu flips the earphone switch both in Constants and in the saved setting. A final test checks
 * that clearing history in settings empties the still-open list. Each test uses the same session
 * id, built from the apply session type and the app id.
 */
package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.common.WebViewUi;
import com.sellelor.uc.activity.settings.SettingsActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.APIMessageType;
import com.sellelor.uc.thrift.APITextContent;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;
import com.sellelor.uc.thrift.UcMessageBody;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.protocol.TCompactProtocol;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.uc.ReceivedMessage;
import stubserver.uc.UcServer;

/**
 * 应用消息：应用发来的消息出现在它的会话里，打开会话列出这条消息，点这条消息打开它的详情页。
 */
@RunWith(RobolectricTestRunner.class)
public class AppMsgListActivityTest {
    private static final int APP = 5001;
    private UcServer server;
    /**
     * The server-assigned id of the logged-in user, used as the recipient of app messages and as
     * the sender the server must see.
     */
    private int me;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        server.addApp(APP, "Leave", "http://localhost/leave");
        UcSession.logInWithChannel("me@test");
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void showsTheMessagesOfAnAppAndOpensTheDetailOnTap() throws Exception {
        server.sendAppText(APP, me, "Leave request", "Peer asks for leave", "http://localhost/leave/7");
        long session = Message.getChatSessionID(Constants.SESSION_TYPE_APPLY, APP);
        // Waits until the message is stored locally for that session, so the screen has something
        // to load when it opens.
        UcSession.waitFor(() -> AppFactory.getMessageDAO().queryLastMsg(session).isSuccessFul());

        // 会话列表点开应用会话
        Activity sessions = Robolectric.buildActivity(Activity.class).create().get();
        ChatSessionHelper.startAppChat(sessions, session, "Leave", 0, new JID(APP, 1, 0));
        Intent open = shadowOf(sessions).getNextStartedActivity();
        assertEquals(AppMsgListActivity.class.getName(), open.getComponent().getClassName());
        AppMsgListActivity activity = Robolectric.buildActivity(AppMsgListActivity.class, open).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.app_msg_list_view);
        // Counts data rows only, leaving out header and footer views.
        UcSession.waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() >= 1);
        int found = -1;
        // Keeps the last position whose item is a Message with APITextContent equal to the sent
        // body.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Message && ((Message) item).content instanceof com.sellelor.uc.thrift.APITextContent
                    && "Peer asks for leave".equals(((com.sellelor.uc.thrift.APITextContent) ((Message) item).content).content)) {
                found = i;
            }
        }
        assertTrue(found >= 0);

        // Builds a row view for that position from the adapter and clicks its content text. The
        // detail intent this starts is then found on the message activity.
        list.getAdapter().getView(found, null, list).findViewById(R.id.chat_msg_content_tv).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewUi.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://localhost/leave/7", detail.getStringExtra("extra_detail_content"));
    }

    @Test
    public void aTextSentJustBeforeTheScreenClosesIsStillSent() throws Exception {
        long session = Message.getChatSessionID(Constants.SESSION_TYPE_APPLY, APP);
        Activity sessions = Robolectric.buildActivity(Activity.class).create().get();
        ChatSessionHelper.startAppChat(sessions, session, "Leave", 0, new JID(APP, 1, 0));
        AppMsgListActivity activity = Robolectric.buildActivity(AppMsgListActivity.class,
                shadowOf(sessions).getNextStartedActivity()).setup().get();

        // 消息存好之前界面就关了
        activity.chatTran.sendApiTextMsg(new APITextContent("Approved"));
        // clear() runs right after the send, before the message is stored. The test passes only if
        // the server still gets a message from me to the app.
        activity.chatTran.clear();
        UcSession.waitFor(() -> server.received().stream().anyMatch(m -> m.fromUserId == me && m.toId == APP));
    }

    @Test
    public void aTextSentAsChatTextReachesTheAppAsItsText() throws Exception {
        long session = Message.getChatSessionID(Constants.SESSION_TYPE_APPLY, APP);
        Activity sessions = Robolectric.buildActivity(Activity.class).create().get();
        ChatSessionHelper.startAppChat(sessions, session, "Leave", 0, new JID(APP, 1, 0));
        AppMsgListActivity activity = Robolectric.buildActivity(AppMsgListActivity.class,
                shadowOf(sessions).getNextStartedActivity()).setup().get();

        activity.chatTran.onTextSend(new TextContent((byte) TextContentType.PlainText.getValue(), "Approved"), null);
        UcSession.waitFor(() -> server.received().stream().anyMatch(m -> m.fromUserId == me && m.toId == APP));
        ReceivedMessage sent = server.received().stream().filter(m -> m.toId == APP).findFirst().get();
        // The plain chat text must arrive as the AppMsg protocol type. Its body, read with the
        // Thrift compact protocol, must carry the text in apiText.
        assertEquals(APIMessageType.AppMsg.getValue(), sent.protocolType);
        UcMessageBody body = new UcMessageBody();
        new TDeserializer(new TCompactProtocol.Factory()).deserialize(body, sent.body);
        assertEquals("Approved", body.apiText.content);
    }

    @Test
    public void theVoiceMenuSwitchesBetweenEarphoneAndLoudspeaker() throws Exception {
        long session = Message.getChatSessionID(Constants.SESSION_TYPE_APPLY, APP);
        Activity sessions = Robolectric.buildActivity(Activity.class).create().get();
        ChatSessionHelper.startAppChat(sessions, session, "Leave", 0, new JID(APP, 1, 0));
        AppMsgListActivity activity = Robolectric.buildActivity(AppMsgListActivity.class,
                shadowOf(sessions).getNextStartedActivity()).setup().get();
        // A voice message from the app to me, built in memory only, with its content set to an
        // audio MediaContent.
        Message voice = new Message();
        voice.from = new JID(APP, 1, 0);
        voice.to = new JID(me, 1, 0);
        MediaContent audio = new MediaContent();
        audio.media_type = ChatMediaType.MediaTypeAudio;
        voice.content = audio;

        // 长按语音消息：菜单给出另一种播放方式，选中后切换并保存
        boolean earphone = Constants.CHATVOICE_EARPHONE_SWITCH;
        activity.msgOperation.onMsgLongClick(voice);
        pick(earphone ? R.string.msg_loudspeaker_menu_title : R.string.msg_earphone_menu_title);
        assertEquals(!earphone, Constants.CHATVOICE_EARPHONE_SWITCH);
        assertEquals(!earphone, AppFactory.getSettingDAO().getValue("chat_earphone_switch"));

        activity.msgOperation.onMsgLongClick(voice);
        pick(earphone ? R.string.msg_earphone_menu_title : R.string.msg_loudspeaker_menu_title);
        assertEquals(earphone, Constants.CHATVOICE_EARPHONE_SWITCH);
        assertEquals(earphone, AppFactory.getSettingDAO().getValue("chat_earphone_switch"));
    }

    /** Picks the menu entry with this title in the message menu. */
    private static void pick(int titleId) {
        // Uses the latest dialog and matches each adapter item id against the string resource id.
        // It clicks the menu button of a newly built row for that position, then idles the looper
        // so the choice takes effect. If no entry matches, it throws an AssertionError naming the
        // title.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.msg_menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == titleId) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.menu_item_btn).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + RuntimeEnvironment.getApplication().getString(titleId));
    }

    @Test
    public void clearingTheHistoryInSettingsEmptiesTheOpenList() throws Exception {
        server.sendAppText(APP, me, "Leave request", "Peer asks for leave", "http://localhost/leave/7");
        long session = Message.getChatSessionID(Constants.SESSION_TYPE_APPLY, APP);
        UcSession.waitFor(() -> AppFactory.getMessageDAO().queryLastMsg(session).isSuccessFul());
        Activity sessions = Robolectric.buildActivity(Activity.class).create().get();
        ChatSessionHelper.startAppChat(sessions, session, "Leave", 0, new JID(APP, 1, 0));
        AppMsgListActivity activity = Robolectric.buildActivity(AppMsgListActivity.class,
                shadowOf(sessions).getNextStartedActivity()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.app_msg_list_view);
        UcSession.waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() >= 1);

        // 设置里清空聊天记录，回到仍打开的应用消息界面
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The clear button opens a dialog whose first button confirms the clear. The open list is
        // then polled until it has no data rows left.
        settings.findViewById(R.id.common_clear_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_menu_btn1).performClick();
        UcSession.waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 0);
    }
}
