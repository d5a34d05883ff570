/*
 * Exercises the broadcast-message assistant across its screens. The list screen opens the contact
 * picker, the picker's SelectFromWhere callback opens the editor, and sending text yields an
 * intent back to the list, which is delivered with newIntent. The checks read each recipient's
 * one-to-one session from the local message DAO, the stub server's call log, and the rows of the
 * refreshed list. The send helper repeats that path and returns the back intent, while a separate
 * test renders a voice row straight from the adapter. Each test starts a server with three users
 * and logs in as me, and @After stops it.
 */
package com.sellelor.uc.activity.groupsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRecordMsgView;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromWhere;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.TextContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

import stubserver.uc.UcServer;

/**
 * 群发助手：选人、写文字群发，每个收件人收到单聊消息，群发列表显示这条群发。
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMsgListActivityTest {
    private UcServer server;
    /**
     * User ids of the two recipients that every broadcast in these tests goes to.
     */
    private int peer;
    private int third;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        third = server.addUser("third@test", "secret", "Third");
        UcSession.logInWithChannel("me@test");
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void sendsATextToEveryPickedPerson() throws Exception {
        ActivityController<GroupMsgListActivity> controller = Robolectric.buildActivity(GroupMsgListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupMsgListActivity.class)).setup();
        GroupMsgListActivity activity = controller.get();
        // The send button must start SelectContacterActivity, whose intent carries the
        // SelectFromWhere callback under extra_select_from.
        activity.findViewById(R.id.uc_group_send_btn).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectContacterActivity.class.getName(), pick.getComponent().getClassName());

        // 选人页完成选择时交给 extra_select_from，由它打开群发编辑页
        Activity picker = Robolectric.buildActivity(Activity.class).create().get();
        ArrayList<Contacter> chosen = new ArrayList<>();
        for (int id : new int[]{peer, third}) {
            Contacter c = new Contacter();
            c.userID = id;
            chosen.add(c);
        }
        ((SelectFromWhere) pick.getSerializableExtra("extra_select_from")).doneSelect(picker, chosen);
        Intent edit = shadowOf(picker).getNextStartedActivity();
        GroupMsgEditActivity editor = Robolectric.buildActivity(GroupMsgEditActivity.class, edit).setup().get();
        // Calls the editor's text-send callback directly rather than typing into an input; the
        // second argument is null.
        editor.onTextSend(new TextContent((byte) 1, "Meeting at 3"), null);

        // A one-element array lets the lambda keep the intent it finds, because a lambda cannot
        // assign a local variable. Each poll pops the next started intent and keeps it only if it
        // targets GroupMsgListActivity, so intents for other screens are consumed and skipped.
        Intent[] back = new Intent[1];
        UcSession.waitFor(() -> {
            Intent next = shadowOf(editor).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && GroupMsgListActivity.class.getName().equals(next.getComponent().getClassName())) {
                back[0] = next;
            }
            return back[0] != null;
        });
        // 每个收件人各得一条单聊消息，本机的单聊会话里也有这条
        for (int id : new int[]{peer, third}) {
            // The session id comes from the single-chat session type and the recipient's id, so
            // each recipient is checked in its own session; the poll passes once the last stored
            // message is a TextContent with the sent text.
            long session = Message.getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, id);
            UcSession.waitFor(() -> {
                ReturnMessage last = AppFactory.getMessageDAO().queryLastMsg(session);
                return last.isSuccessFul() && ((Message) last.body).content instanceof TextContent
                        && "Meeting at 3".equals(((TextContent) ((Message) last.body).content).getText());
            });
        }

        // Hands the back intent to the already running list activity through onNewIntent before
        // the row count is awaited.
        controller.newIntent(back[0]);
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
        // The adapter a ListView returns counts the pull-to-refresh header and footer views, so
        // they are subtracted; for example, one header plus one sent row gives 2 - 1 - 0 = 1.
        UcSession.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        // The stub server must have received a request ending in /message/bcassistant/content.
        assertTrue(server.calls().stream().anyMatch(c -> c.endsWith("/message/bcassistant/content")));
        // 已发列表的这一行显示群发的内容
        assertTrue(UcSession.shows(list, "Meeting at 3"));
    }

    @Test
    public void eachSentRowShowsTheTimeItWasSent() throws Exception {
        ActivityController<GroupMsgListActivity> controller = Robolectric.buildActivity(GroupMsgListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupMsgListActivity.class)).setup();
        GroupMsgListActivity activity = controller.get();
        // Only the second send's back intent is delivered, yet the list must still show two rows.
        send(activity, "First note");
        controller.newIntent(send(activity, "Second note"));

        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
        UcSession.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        // 新的在上，每行显示发出的时间（今天），不是 1970
        String today = activity.getString(R.string.today);
        String[] texts = {"Second note", "First note"};
        for (int i = 0; i < 2; i++) {
            // Rows are built through getView at positions offset by the header count; index 0 must
            // be the newer note, and each time label must start with the localized today string.
            View row = list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
            assertTrue(UcSession.shows(row, texts[i]));
            String time = ((android.widget.TextView) row.findViewById(R.id.time_tv)).getText().toString();
            // The rendered time text is the assertion message, so a failure shows what was
            // actually drawn.
            assertTrue(time, time.startsWith(today));
        }
    }

    /** 群发一条文字给 peer 和 third，返回编辑页发完后回到群发列表的 Intent */
    private Intent send(GroupMsgListActivity activity, String text) throws Exception {
        // Repeats the pick-and-send path of the first test for peer and third without asserting
        // the picker class, and leaves the list untouched; the caller decides whether to deliver
        // the returned intent.
        activity.findViewById(R.id.uc_group_send_btn).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(Activity.class).create().get();
        ArrayList<Contacter> chosen = new ArrayList<>();
        for (int id : new int[]{peer, third}) {
            Contacter c = new Contacter();
            c.userID = id;
            chosen.add(c);
        }
        ((SelectFromWhere) pick.getSerializableExtra("extra_select_from")).doneSelect(picker, chosen);
        GroupMsgEditActivity editor = Robolectric.buildActivity(GroupMsgEditActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        editor.onTextSend(new TextContent((byte) 1, text), null);
        Intent[] back = new Intent[1];
        UcSession.waitFor(() -> {
            Intent next = shadowOf(editor).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && GroupMsgListActivity.class.getName().equals(next.getComponent().getClassName())) {
                back[0] = next;
            }
            return back[0] != null;
        });
        return back[0];
    }

    @Test
    public void aVoiceRowCarriesItsPlayerView() {
        GroupMsgListActivity activity = Robolectric.buildActivity(GroupMsgListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupMsgListActivity.class)).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
        // The adapter is built on its own and filled through setData; the list only serves as the
        // parent passed to getView.
        GroupMsgListAdapter adapter = new GroupMsgListAdapter(activity);
        MediaContent voice = new MediaContent(9, ChatMediaType.MediaTypeAudio, "http://127.0.0.1/voice.amr");
        voice.setMedia_duration(3);
        Message msg = new Message();
        // The message carries the broadcast-assistant app id, an empty JID sender, the current
        // time as seq, and audio content with media duration 3.
        msg.appid = (short) AppId.AppBroadcastAssist.getValue();
        msg.from = new JID();
        msg.seq = System.currentTimeMillis();
        msg.content = voice;
        adapter.setData(new ArrayList<>(Collections.singletonList(msg)));

        // 语音行里放着播放视图，点这一行时播放器把进度画在它上面
        View row = adapter.getView(0, null, list);
        // The player must be the first child of the voice container and the very same instance
        // that chat_record_msg_view finds.
        View player = ((ViewGroup) row.findViewById(R.id.group_send_msg_voice)).getChildAt(0);
        assertTrue(player instanceof ChatRecordMsgView);
        assertTrue(row.findViewById(R.id.chat_record_msg_view) == player);
    }
}
