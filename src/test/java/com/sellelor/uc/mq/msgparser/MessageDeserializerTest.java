/*
 * Checks that a text message built for a single chat, a group chat or a conference comes back from
 * MessageSerializer and MessageDeserializer with every compared head field and its content
 * unchanged, and that MessageProcessor then stores it as the only message of its conversation.
 * Before each test a logged-in user is installed and that user's database is opened, because
 * processing writes into it. roundTrip builds, packs, serializes, reads back, compares and
 * processes a message, and lastMessageOf reads the conversation back through SessionMgr. The to-do
 * test builds its records straight from a head and body to show that the control flags decide
 * whether a conversation is created.
 */
package com.sellelor.uc.mq.msgparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.biz.settings.SystemInit;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.settings.UserMgr;
import com.sellelor.uc.mq.msgprocessor.MessageProcessor;
import com.sellelor.uc.mq.msgsender.MessageBuilder;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.ConfChatContent;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.PriType;
import com.sellelor.uc.thrift.SessionType;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.UcMessageBody;
import com.sellelor.uc.thrift.UcMessageHead;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A chat message built by the app, serialized as MessageDeliver sends it, reads back equal and is
 * handled by the processor of its app (the conversation shows it as its last message).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDeserializerTest {
    /**
     * User id of the logged-in account; the profile set up before each test uses it as userID.
     */
    private static final int ME = 100;
    private static final int PEER = 200;
    /**
     * Site id shared by the profile and by every JID built here, so sender and targets belong to
     * one site.
     */
    private static final int SITE = 1;

    /**
     * The order matters: setUser comes first so that getUserDBName and getUserPrefName describe
     * this user, then the parameter cache is filled, and only then is that user's database created
     * from the bundled schema resource.
     */
    @Before
    public void loggedIn() {
        // what UserMgr.login does with the profile of a successful login
        UserInfo user = new UserInfo();
        user.userID = ME;
        user.siteID = SITE;
        user.userAccount = "me@test";
        user.realName = "Me";
        MyApplication.getInstance().setUser(user);
        UserMgr.getInstance().initUserParamCache(user.getUserDBName(), user.getUserPrefName(), System.currentTimeMillis());
        SystemInit.initDB(user.getUserDBName(), 59, R.raw.uc);
    }

    /**
     * The content read back must equal the built TextContent, and the same content must be the
     * stored last message of the peer's single-chat conversation.
     */
    @Test
    public void chatTextReadsBackAndReachesTheChatProcessor() {
        TextContent text = new TextContent();
        text.setType((byte) 0);
        text.setText("hello");

        Message back = roundTrip(Constants.SESSION_TYPE_SINGLECHAT, PEER, text);

        assertEquals(text, back.content);
        assertEquals(text, lastMessageOf(back).content);
    }

    @Test
    public void groupTextReadsBackAndReachesTheChatProcessor() {
        TextContent text = new TextContent();
        text.setType((byte) 0);
        text.setText("hello group");

        // Group id 300 gives the group-chat session id, which must match the one derived from the
        // deserialized message, or lastMessageOf would query a different conversation.
        Message back = roundTrip(Constants.SESSION_TYPE_CLUCHAT, 300, text);

        assertEquals(Message.getChatSessionID(Constants.SESSION_TYPE_CLUCHAT, 300), back.getChatSessionID());
        assertEquals(text, lastMessageOf(back).content);
    }

    @Test
    public void conferenceTextReadsBackAndReachesTheConferenceProcessor() {
        TextContent text = new TextContent();
        text.setType((byte) 0);
        text.setText("hello conference");

        Message back = roundTrip(Constants.SESSION_TYPE_CONFERENCE, 400, text);

        // For a conference the content comes back wrapped in ConfChatContent, which holds the
        // original text plus an event id.
        ConfChatContent conf = (ConfChatContent) back.content;
        assertEquals(text, conf.text);
        // The event id equals the target id 400, not the session's confId of 4000 set in
        // roundTrip.
        assertEquals(400, conf.eventId);
        assertEquals(conf, lastMessageOf(back).content);
    }

    @Test
    public void aToDoNoticeIsKeptOnlyWithItsSaveFlag() {
        // counted and pushed, but not to be saved: the to-do service's list 500 gets no conversation
        Message notKept = toDoNotice(1, MessageBuilder.getControlPri(true, false, true, true));
        MessageProcessor.processMessage(notKept);
        assertNull(SessionMgr.getInstance().getSessionInfoFromLocal(notKept.getChatSessionID()));

        // The second notice has its own id and seq (2). lastMessageOf then requires exactly one
        // stored message in list 500's conversation, and that message must be this one.
        Message kept = toDoNotice(2, MessageBuilder.getControlPri(true, true, false, false));
        MessageProcessor.processMessage(kept);
        assertEquals(kept.content, lastMessageOf(kept).content);
    }

    /** A to-do notice of list 500 as the message channel brings it, with these control flags. */
    private static Message toDoNotice(long seq, byte controlPri) {
        // The head is filled as a received notice: sender 16, target list 500, the to-do app id
        // and protocol type, and thrift priority. The seq is also used as the message id, so each
        // new seq gives a distinct message.
        UcMessageHead head = new UcMessageHead();
        head.version = 256;
        head.setId((int) seq);
        head.setSeq(seq);
        head.appid = (short) AppId.AppTodoTask.getValue();
        head.pri = (byte) PriType.thrift_type.getValue();
        head.protocoltype = (byte) SessionType.TodoTaskType.getValue();
        head.from = new JID(16, SITE, 0);
        head.to = new JID(500, SITE, 0);
        head.timestamp = System.currentTimeMillis();
        head.setConversation(0);
        head.controlPri = controlPri;
        UcMessageBody body = new UcMessageBody();
        body.setText(new TextContent((byte) 0, "{\"mf_id\":500,\"task_name\":\"写周报\"}"));
        return MessageDeserializer.deserialize(MessageSerializer.serialize(head, body));
    }

    /**
     * Returns the deserialized copy, not the built message. The copy is processed only after all
     * field comparisons pass, so a mismatch fails before anything is written to the database.
     */
    private static Message roundTrip(int sessionType, int toId, TextContent text) {
        ChatSession session = new ChatSession(Message.getChatSessionID(sessionType, toId), "title", 7,
                new JID(toId, SITE, 0), false);
        // confId is set for every session type; the conference test expects an event id of 400
        // rather than this value.
        session.confId = 4000;
        Message sent = MessageBuilder.buildChatMessage(session, text);

        // as MessageDeliver.sendChatMessage puts it on the channel
        UcMessageHead head = MessageSerializer.parseHeaderFromMsg(sent);
        UcMessageBody body = ContentParserProxy.packContent(sent);
        byte[] record = MessageSerializer.serialize(head, body);

        Message back = MessageDeserializer.deserialize(record);
        assertNotNull(back);
        assertEquals(sent.id, back.id);
        assertEquals(sent.appid, back.appid);
        assertEquals(sent.protocoltype, back.protocoltype);
        assertEquals(sent.protocolid, back.protocolid);
        assertEquals(sent.pri, back.pri);
        assertEquals(sent.from, back.from);
        assertEquals(sent.to, back.to);
        assertEquals(sent.conversation, back.conversation);
        assertEquals(sent.timestamp, back.timestamp);
        assertEquals(sent.contentFieldId, back.contentFieldId);
        assertEquals(sent.content, back.content);

        MessageProcessor.processMessage(back);
        return back;
    }

    /**
     * The ChatSession is rebuilt only to obtain the message-type condition for the session id. The
     * result must be exactly one stored message, and its id must equal the message's id.
     */
    private static Message lastMessageOf(Message msg) {
        ChatSession session = new ChatSession(msg.getChatSessionID(), "title", 0, msg.to, false);
        ReturnMessage rm = SessionMgr.getInstance().getMsgListFromLocal(session.chatSessionID,
                session.getMsgTypeCondition(), 0, 0, 1, 10);
        // Asserting the conversation's existence first gives a failure that names the message when
        // nothing was filed at all, before the size check could fail with a bare count.
        assertNotNull("no conversation for " + msg, SessionMgr.getInstance().getSessionInfoFromLocal(msg.getChatSessionID()));
        @SuppressWarnings("unchecked")
        List<Message> stored = (List<Message>) rm.body;
        assertEquals(1, stored.size());
        assertEquals(msg.id, stored.get(0).id);
        return stored.get(0);
    }
}
