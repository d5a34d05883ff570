/*
 * Forwards a peer's text to a third user picked in the contact picker, against a UcServer started
 * per test with three users and a channel login. Two chats arrive and the session list is pulled
 * so the third user is among recent chats. The test opens the peer's chat, long-presses the last
 * row, chooses forward, runs SelectContacterActivity from the chat's started intent, taps Third
 * until confirm is enabled, and confirms. It then decodes the first chat message the server
 * received for Third. pick and tapRow click through the menu dialog and nested lists.
 */
package com.sellelor.uc.biz.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRoomActivity;
import com.sellelor.uc.activity.select.SelectContacterActivity;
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
 * A message forwarded from a chat goes to the recent chat picked in the picker.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardMsgHelperTest {
    private UcServer server;
    /**
     * User ids the server assigned, in the order the users were added.
     */
    private int me;
    private int peer;
    private int third;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        third = server.addUser("third@test", "secret", "Third");
        UcSession.logInWithChannel("me@test");
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void forwardsATextToAPickedColleague() throws Exception {
        // Third's message comes first so Third has a recent chat to pick; the peer's comes second
        // so "pass it on" is the last row of the peer's chat.
        server.sendText(third, me, false, "hi");
        server.sendText(peer, me, false, "pass it on");
        // the session list of the main screen has fetched the recent chats
        assertTrue(SessionMgr.getInstance().pullUpdateSessionList(0).isSuccessFul());
        Application app = RuntimeEnvironment.getApplication();
        // The application is the context, so the chat intent is recorded on the application shadow
        // and built into a ChatRoomActivity below.
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) chat.findViewById(R.id.chat_room_list_view);
        // Rows may arrive after setup, so the test waits for a non-empty adapter before reading
        // the last position.
        UcSession.waitFor(() -> rows.getAdapter().getCount() > 0);
        // getView with a null convertView builds a fresh row for the last message; long-pressing
        // its content view brings up the message menu dialog that pick reads.
        View row = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
        row.findViewById(R.id.chat_msg_content_tv).performLongClick();
        pick(R.string.msg_forward_menu_title);

        // Choosing forward makes the chat start the picker, and that intent is used to build
        // SelectContacterActivity.
        Intent select = shadowOf(chat).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(SelectContacterActivity.class, select).setup().get();
        assertTrue(UcSession.waitShows(picker, "Third"));
        View confirm = picker.findViewById(R.id.confirm_btn);
        // the recent chats may load again while the user looks: tap until Third stays picked
        UcSession.waitFor(() -> confirm.isEnabled() || !tapRow(picker.getWindow().getDecorView(), "Third"));
        confirm.performClick();

        // Sending completes asynchronously, so the test waits until the server holds a chat
        // message addressed to Third.
        UcSession.waitFor(() -> !sentTo(third).isEmpty());
        // The record is deserialized back to its content, which must be a TextContent carrying the
        // peer's text unchanged.
        TextContent text = (TextContent) MessageDeserializer.deserialize(sentTo(third).get(0).record).content;
        assertEquals("pass it on", text.text);
    }

    /**
     * Copies the server's received messages, keeping only chat-app messages addressed to userId,
     * in received order.
     */
    private List<ReceivedMessage> sentTo(int userId) {
        List<ReceivedMessage> list = new ArrayList<>(server.received());
        list.removeIf(m -> m.appId != AppId.AppChat.getValue() || m.toId != userId);
        return list;
    }

    /**
     * The menu adapter's item id equals the entry's title resource id, which is what the loop
     * compares. The entry's button is clicked and the main looper idled so the click's posted work
     * runs. It fails with AssertionError if no entry has that id.
     */
    private static void pick(int titleId) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.msg_menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == titleId) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.menu_item_btn).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + titleId);
    }

    /** Taps the list row that shows the text, as a finger would. */
    private static boolean tapRow(View v, String text) {
        // Only a shown AdapterView is searched by rows, and its own child views are not descended
        // into. When its rows lack the text it returns false, and the caller's loop goes on to the
        // next sibling, so the search is depth first over the whole tree.
        if (v instanceof AdapterView && v.isShown()) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Rows are built fresh through getView, so rows outside the visible area are
                // searched too; a null row is skipped.
                View row = list.getAdapter().getView(i, null, list);
                if (row != null && UcSession.shows(row, text)) {
                    // performItemClick with the adapter's own id reaches the list's item click
                    // listener as a real tap would, and idling then runs what it posted before the
                    // caller checks confirm.
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
            return false;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tapRow(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
