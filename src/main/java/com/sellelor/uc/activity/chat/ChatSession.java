/*
 * Carries the identity of one chat between screens. Its core is a 64-bit session id whose high 32
 * bits give the conversation type and whose low 32 bits give the person or group id, alongside a
 * title, the target JID, the current user's JID and a no-send flag. A session can be built from
 * intent extras, from explicit values, from a received message, or from a Discussion or Contacter.
 * Each of these builders fills fromJID from the current user. The type predicates and
 * getMsgTypeCondition then steer behaviour by conversationType.
 */
package com.sellelor.uc.activity.chat;

import android.content.Intent;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageHelper;
import com.sellelor.uc.mq.msgparser.MessageParserUtil;
import com.sellelor.uc.thrift.ConfMessageType;
import com.sellelor.uc.thrift.JID;

import java.io.Serializable;

/**
 * 用于在开启会话聊天的Activity之间传递
 */
public class ChatSession implements Serializable {
    private static final String TAG = "ChatSession";
    private static final long serialVersionUID = 6519149408824277598L;
    public int conversation;
    public String sessionTitle;
    public long chatSessionID;
    public JID toJID;
    public JID fromJID;
    public boolean noSendMsg;
    public int conversationType;
    public int confId;//会话窗口如果是会议，保存会议confId

    protected ChatSession() {
    }

    /**
     * Missing extras fall back to 0, null or false. conversationType is not read from the intent
     * but derived from the session id; for example, an id of (3L << 32) | 1234 gives type 3.
     */
    public ChatSession(Intent intent) {
        this.conversation = intent.getIntExtra("extra_conversation", 0);
        this.sessionTitle = intent.getStringExtra("extra_session_title");
        this.chatSessionID = intent.getLongExtra("extra_session_id", 0L);
        this.toJID = (JID) intent.getSerializableExtra("extra_chat_tojid");

        this.noSendMsg = intent.getBooleanExtra("no_send_msg", false);
        this.fromJID = MessageParserUtil.getCurrentUserJID();
        this.conversationType = (int) (this.chatSessionID >> 32);
        this.confId = intent.getIntExtra("extra_conf_id", 0);

        LogUtil.i(TAG, "Constructor->build from param: chsid = %d, stitle = %s, conv = %d, toJid - %s, noSendMsg = %b",
                chatSessionID, sessionTitle, conversation, toJID, noSendMsg);
    }

    public ChatSession(long chatSessionID, String sessionTitle, int conversation, JID toJID, boolean noSendMsg) {
        init(chatSessionID, sessionTitle, conversation, toJID, noSendMsg);
    }

    /**
     * Can re-point an existing session: it recomputes conversationType from the new id but leaves
     * confId unchanged.
     */
    public void init(long chatSessionID, String sessionTitle, int conversation, JID toJID, boolean noSendMsg) {
        this.chatSessionID = chatSessionID;
        this.sessionTitle = sessionTitle;
        this.conversation = conversation;
        this.toJID = toJID;
        this.noSendMsg = noSendMsg;
        this.fromJID = MessageParserUtil.getCurrentUserJID();
        this.conversationType = (int) (chatSessionID >> 32);

        LogUtil.i(TAG, "init->init from param: chsid = %d, stitle = %s, conv = %d, toJid - %s, noSendMsg = %b",
                chatSessionID, sessionTitle, conversation, toJID, noSendMsg);
    }

    /**
     * Takes the type straight from the message rather than shifting the id. sessionTitle stays
     * null when the title lookup returns null or an empty array.
     */
    public ChatSession(Message msg) {
        this.conversation = msg.conversation;
        this.chatSessionID = msg.getChatSessionID();
        this.conversationType = msg.getConversationType();
        this.toJID = msg.getChatJID();
        this.fromJID = MessageParserUtil.getCurrentUserJID();

        String[] result = MessageHelper.getMsgTitle(MyApplication.getInstance(), msg);
        if (result != null && result.length >= 1) {
            this.sessionTitle = result[0];
        }
        LogUtil.i(TAG, "Constructor->build from msg: %s", msg);
    }

    public boolean isConfChat() {
        return conversationType == Constants.SESSION_TYPE_CONFERENCE;
    }

    /**
     * 是否是云共享的会话聊天
     */
    public boolean isCloudChat() {
        return conversationType == Constants.SESSION_TYPE_CLOUDCHAT;
    }

    public boolean isSingleChat() {
        return conversationType == Constants.SESSION_TYPE_SINGLECHAT;
    }

    public boolean isAppChat() {
        return conversationType == Constants.SESSION_TYPE_APPLY;
    }

    /**
     * Cluster and cloud chats count as group chats too, so checks built on this cover all three
     * types.
     */
    public boolean isGroupChat() {
        return conversationType == Constants.SESSION_TYPE_GRPCHAT
                || conversationType == Constants.SESSION_TYPE_CLUCHAT
                || conversationType == Constants.SESSION_TYPE_CLOUDCHAT;
    }

    /**
     * 获取个人或者群组的ID
     */
    public int getIdentifyFromChatSessionID() {
        // The cast keeps only the low 32 bits: for (3L << 32) | 1234 this returns 1234.
        return (int) chatSessionID;
    }

    /**
     * Only Discussion and Contacter are handled; any other object, including a Conference or null,
     * gives null.
     */
    public static ChatSession fromChatToObj(Object chatToObj) {
        if (chatToObj instanceof Discussion) {
            return fromDiscussion((Discussion) chatToObj);
        } else if (chatToObj instanceof Contacter) {
            return fromContacter((Contacter) chatToObj);
        }

        return null;
    }

    public static ChatSession fromDiscussion(Discussion discussion) {
        ChatSession chatSession = new ChatSession();
        chatSession.chatSessionID = discussion.getChatSessionID();
        // The type comes from the discussion's own session id, unlike fromContacter, which fixes
        // it to single chat.
        chatSession.conversationType = (int) (chatSession.chatSessionID >> 32);
        chatSession.fromJID = MessageParserUtil.getCurrentUserJID();
        chatSession.conversation = 0;
        chatSession.toJID = new JID(discussion.ID, discussion.siteID, 0);
        chatSession.noSendMsg = false;
        chatSession.sessionTitle = discussion.name;

        return chatSession;
    }

    public static ChatSession fromContacter(Contacter contacter) {
        ChatSession chatSession = new ChatSession();
        chatSession.conversationType = Constants.SESSION_TYPE_SINGLECHAT;
        // The session id is built by Message.getChatSessionID from the single-chat type and the
        // contact's user id.
        chatSession.chatSessionID = Message.getChatSessionID(chatSession.conversationType, contacter.userID);
        chatSession.fromJID = MessageParserUtil.getCurrentUserJID();
        chatSession.conversation = 0;
        chatSession.toJID = new JID(contacter.userID, contacter.siteID, 0);
        chatSession.noSendMsg = false;
        chatSession.sessionTitle = contacter.realName;

        return chatSession;
    }

    /**
     * Throws a NullPointerException when toJID is null, for example after ChatRoomSession.clear.
     */
    public int getToId() {
        return this.toJID.userID;
    }

    /**
     * Conference sessions get five conference message types to filter on; every other session gets
     * null, which callers must handle.
     */
    public int[] getMsgTypeCondition() {

        if (isConfChat()) {
            int[] tmpConfTypes = new int[]{
                    ConfMessageType.ConfChatMsg.getValue(),
                    ConfMessageType.ConfSummaryMsg.getValue(),
                    ConfMessageType.ConfUploadMsg.getValue(),
                    ConfMessageType.ConfDelDocMsg.getValue(),
                    ConfMessageType.ConfReportMsg.getValue()
            };
            return tmpConfTypes;
        } else {
            return null;
        }
    }
}
