/*
 * Checks merged forwarding end to end. Three texts arrive for me, the session list is pulled, and
 * the chat with Peer is opened. A long press switches to multi-select, both of Peer's texts are
 * ticked and forwarded, and the picker's selection handler is run with Third. The chat with Third
 * is then opened and the forwarded bundle row is tapped. The record screen must show both texts
 * and exactly two entries. Helpers open a chat, render a row, and find rows by text or by
 * forwarded content.
 */
package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromWhere;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.MessageForwardContent;
import com.sellelor.uc.thrift.TextContent;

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
 * Two messages merged and forwarded to another chat open there as their own record.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMultiMessageActivityTest {
    private UcServer server;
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
    public void opensTheMergedRecordForwardedToAnotherChat() throws Exception {
        server.sendText(third, me, false, "hi");
        server.sendText(peer, me, false, "first point");
        server.sendText(peer, me, false, "second point");
        // The pull runs synchronously and must succeed before any chat is opened.
        assertTrue(SessionMgr.getInstance().pullUpdateSessionList(0).isSuccessFul());

        ChatRoomActivity chat = open(peer, "Peer");
        UcSession.waitFor(() -> find(chat, "second point") >= 0);
        // The long press opens the message menu, and picking its multi-select entry lets item
        // clicks tick messages.
        row(chat, find(chat, "first point")).findViewById(R.id.chat_msg_content_tv).performLongClick();
        ChatOperationTest.pick(R.string.msg_multiselect_title);
        for (String text : new String[] {"first point", "second point"}) {
            int pos = find(chat, text);
            // performItemClick takes a list position, which counts header views, while row() takes
            // an adapter position, so the header count is added.
            chat.chatMsgLV.performItemClick(row(chat, pos), pos + chat.chatMsgLV.getHeaderViewsCount(), 0);
        }
        chat.findViewById(R.id.multi_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The forward action starts the contact picker, whose intent carries the SelectFromWhere
        // handler under "extra_select_from".
        Intent select = shadowOf(chat).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(SelectContacterActivity.class, select).setup().get();
        // the picker's confirm with Third picked
        ArrayList<Contacter> picked = new ArrayList<>();
        picked.add(ContacterMgr.getInstance().getContacter(third));
        ((SelectFromWhere) select.getSerializableExtra("extra_select_from")).doneSelect(picker, picked);

        ChatRoomActivity withThird = open(third, "Third");
        // Both the bundle row and a positive seq are waited for, as the send tests wait for sent
        // texts.
        UcSession.waitFor(() -> bundle(withThird) >= 0 && withThird.adapter.getItem(bundle(withThird)).seq > 0);
        // Tapping the bundle's content area starts the record screen, whose intent is read from
        // the room.
        row(withThird, bundle(withThird)).findViewById(R.id.chat_msg_content_area).performClick();
        ChatMultiMessageActivity record = Robolectric.buildActivity(ChatMultiMessageActivity.class,
                shadowOf(withThird).getNextStartedActivity()).setup().get();

        assertTrue(UcSession.waitShows(record, "first point"));
        assertTrue(UcSession.waitShows(record, "second point"));
        // Exactly two entries, one for each ticked text.
        assertEquals(2, record.adapter.getCount());
    }

    private ChatRoomActivity open(int userId, String name) {
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startSingleChat(app, userId, name, 0, 0, null);
        // startSingleChat may start other activities first, so intents are skipped until one names
        // ChatRoomActivity. If none does, getNextStartedActivity returns null and the loop throws.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (!ChatRoomActivity.class.getName().equals(intent.getComponent().getClassName()));
        ChatRoomActivity activity = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(ChatRoomActivity chat, int pos) {
        // Builds a fresh view for the adapter position without laying it out in the list, so
        // clicks on it reach that row's own listeners.
        return chat.adapter.getView(pos, null, chat.chatMsgLV);
    }

    /**
     * Returns the first adapter position whose content is a TextContent with exactly this text, or
     * -1; other content types are skipped.
     */
    private static int find(ChatRoomActivity chat, String text) {
        for (int i = 0; i < chat.adapter.getCount(); i++) {
            Object c = chat.adapter.getItem(i).getChatContent();
            if (c instanceof TextContent && text.equals(((TextContent) c).text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first position holding forwarded content, or -1 while none has arrived.
     */
    private static int bundle(ChatRoomActivity chat) {
        for (int i = 0; i < chat.adapter.getCount(); i++) {
            if (chat.adapter.getItem(i).getChatContent() instanceof MessageForwardContent) {
                return i;
            }
        }
        return -1;
    }
}
