/*
 * Holds one chat packet: header fields (app id, protocol type and id, priority bytes, sender and
 * receiver JIDs, seq, state) plus the decoded content object. From these it works out which local
 * session the message belongs to. getChatSessionID branches on appid and protocoltype, packs a
 * conversation type and an identifier into one long, and caches it; getIdentify,
 * getConversationType, getChatJID and getToUserID all read back through that cache. getChatContent
 * unwraps conference content by protocolid, and most of the isXxxMsg tests build on it. Static
 * helpers translate between SessionType and conversation-type constants, and the @-user list is
 * written to and read from a JSON array of userID, siteID and resID objects.
 */
package com.sellelor.uc.biz.msgmgr;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.CalendarUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.mq.msgparser.MessageSerializer;
import com.sellelor.uc.mq.msgsender.MessageBuilder;
import com.sellelor.uc.thrift.APIFileContent;
import com.sellelor.uc.thrift.APIImageContent;
import com.sellelor.uc.thrift.APIMessageType;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.AudioChatMessageType;
import com.sellelor.uc.thrift.ChannelPriType;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.CloudFileMessageId;
import com.sellelor.uc.thrift.CodeCreateContent;
import com.sellelor.uc.thrift.CommentCreateContent;
import com.sellelor.uc.thrift.ConfChatContent;
import com.sellelor.uc.thrift.ConfChatMessageId;
import com.sellelor.uc.thrift.ConfMessageType;
import com.sellelor.uc.thrift.ConfSummaryContent;
import com.sellelor.uc.thrift.ConfUploadContent;
import com.sellelor.uc.thrift.DocumentContent;
import com.sellelor.uc.thrift.EmojiContent;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.IQInviteContent;
import com.sellelor.uc.thrift.IQRejectContent;
import com.sellelor.uc.thrift.InstantConfInviteMessageId;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.LinkShareContent;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.MessageForwardContent;
import com.sellelor.uc.thrift.PriType;
import com.sellelor.uc.thrift.ReportContent;
import com.sellelor.uc.thrift.SessionType;
import com.sellelor.uc.thrift.SummaryCreateContent;
import com.sellelor.uc.thrift.SystemProtoMessageType;
import com.sellelor.uc.thrift.TextContent;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@NBSInstrumented
public class Message implements Serializable, Comparable<Message> {

    /**
     * Java serialization checks this value, so changing it makes previously serialized Message
     * objects fail to deserialize.
     */
    private static final long serialVersionUID = -5211270990225277400L;

    private static final String TAG = "Message";
    /**
     * Local message id; getLocalKey pairs it with from.userID to find in-flight sends and uploads,
     * and equals falls back to it when either side has no positive seq.
     */
    public int id;
    public short version;
    /**
     * Bit flags: isGroupMsg tests group_type and getChatSessionID tests direct_type for API
     * messages. It is also the low byte of getDBPri.
     */
    public byte pri;
    /**
     * getMsgType puts this in the upper 16 bits and protocolid in the lower 16, e.g. protocoltype
     * 3 with protocolid 7 gives 0x00030007.
     */
    public byte protocoltype;
    public short protocolid;
    public short appid;
    public String msgContent;
    /**
     * Decoded payload whose runtime class drives every isXxxMsg test; conference chat arrives as a
     * ConfChatContent wrapper that getChatContent unwraps by protocolid.
     */
    public Object content;
    public long timestamp;
    public int conversation; // 1：单聊 2：群聊
    public JID from;
    public JID to;
    /**
     * Only positive values count: equals and compareTo use seq only when both messages have seq
     * greater than 0.
     */
    public long seq;
    public int contentLen;// 内容的长度
    public short contentFieldId;
    /**
     * 当同步多终端消息时，如果是PC上的消息，需要同步到指定的移动设备上
     */
    public JID toPrivate;
    public boolean canSave = true;
    /**
     * isSending looks at the send queue only when this is 0, isSended requires at least 2, and
     * setMsgReadState writes 3, 4 or 5.
     */
    public byte state;
    public byte msgState;//消息的录音状态用msgState来表示 0消息；1录音中
    public int unReadCount = -1;// 未读计数
    public long dbUpdateTime = -1;// 数据库更新时间，用于加载窗口
    /**
     * Packed into bits 8 to 15 of getDBPri; the default sets all four control flags.
     */
    public byte controlPri = MessageBuilder.getControlPri(true, true, true, true);// 控制位-是否存库,发送到服务器,发送到对端,发送ack
    /**
     * Stored from bit 16 upward in getDBPri and restored by setDBPri.
     */
    public short channelPri = (short) ChannelPriType.channel0.getValue();// 通道优先级
    /**
     * Filled by createGroupAtUserList, written out by getAtUserList, and atMe(true) may remove the
     * current user's entry from it in place.
     */
    public List<JID> groupAtUsers;
    public int[] relateUIds;
    public long serviceId;//消息对应的serviceId（tudou）
    public String keyWord; // 关键字（tudou）
    public String reserve; // 消息处理注释（tudou）
    public int event_id;//消息对应的事件 id（tudou）
    public String topindex;//置顶(tudou)

    /**
     * Cache for getChatSessionID; a value of 0 or less counts as not computed, so branches that
     * leave it at 0 are routed again on every call.
     */
    private long chatSessionID;

    /**
     * Leaves the field initializers in force: canSave true, unReadCount and dbUpdateTime -1, all
     * control flags on, channel 0.
     */
    public Message() {

    }

    /**
     * msgContent, contentLen and chatSessionID are not set here; the session id is computed lazily
     * on first use. The int state is narrowed to a byte, so values outside -128..127 wrap.
     */
    public Message(final int id, final short version, final byte pri, final byte protocoltype, final short protocolid, final short appid, final Object content, final long timestamp, final int conversation, final JID from, final JID to, final long seq, final int state, final short contentFieldId, byte controlPri,
            short channelPri, JID toPrivate) {
        this();
        this.id = id;
        this.version = version;
        this.pri = pri;
        this.protocoltype = protocoltype;
        this.protocolid = protocolid;
        this.appid = appid;
        this.content = content;
        this.timestamp = timestamp;
        this.conversation = conversation;
        this.from = from;
        this.to = to;
        this.seq = seq;
        this.state = (byte) state;
        this.contentFieldId = contentFieldId;
        this.controlPri = controlPri;
        this.channelPri = channelPri;
        this.toPrivate = toPrivate;
    }

    @Override
    public String toString() {
        // Content text is cut to its first 100 characters to keep log lines bounded; msgContent is
        // printed in full.
        int size = 100;
        String tmp = "";
        if (content != null)
            tmp = (content.toString().length() > size) ? content.toString().substring(0, size) : content.toString();
        return "Message [id=" + id + ", version=" + version + ", pri=" + pri + ", protocoltype=" + protocoltype + ", protocolid=" + protocolid + ", appid=" + appid + ", msgContent=" + msgContent + ", timestamp=" + timestamp + ", conversation=" + conversation + ", from=" + from + ", to=" + to
                + ", seq=" + seq + ", chatSessionID=" + chatSessionID + ", state=" + state + ", contentLen= " + contentLen + ", contentFieldId=" + contentFieldId + ", toPrivate=" + toPrivate + ", controlPri=" + controlPri + ", channelPri=" + channelPri + ", groupAtUsers="
                + groupAtUsers + ", serviceId=" + serviceId + ", content=" + tmp + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses only the sender's user id. The local id is left out because copies that
        // are equal by seq may carry different local ids.
        result = prime * result + ((from == null) ? 0 : from.userID);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Message other = (Message) obj;
        // With positive seqs on both sides, seq alone decides, so a stored copy and a resent copy
        // with different local ids and seq 42 are equal.
        if (seq > 0 && other.seq > 0) {
            return seq == other.seq;
        } else {
            // Without seqs, a missing sender on either side makes the messages unequal; identical
            // references were already accepted above.
            if (from == null || other.from == null)
                return false;
            return from.equals(other.from) && id == other.id;
        }
    }

    /**
     * @see Comparable#compareTo(Object)
     */
    @Override
    public int compareTo(final Message another) {
        // Orders by timestamp, then by seq when both are positive. Equal timestamps with a missing
        // seq compare as 0, and a null argument makes this message sort first.
        if (another != null) {
            if (timestamp > another.timestamp)
                return 1;
            else if (timestamp < another.timestamp)
                return -1;
            else if (seq > 0 && another.seq > 0) {
                if (seq > another.seq)
                    return 1;
                else if (seq < another.seq)
                    return -1;
                else
                    return 0;
            } else
                return 0;
        } else
            return -1;
    }

    /**
     * Returns the other party from the current user's viewpoint: with me = 5, from = 5 and to = 9
     * it gives 9; with from = 9 it gives 9 as well. Both JIDs must be non-null.
     */
    private int getOppositeId(int curUserId) {
        return from.userID == curUserId ? to.userID : from.userID;
    }

    public long getChatSessionID() {
        if (chatSessionID > 0)
            return chatSessionID;
        // Fetched only on a cache miss; every branch below that uses getOppositeId or from.userID
        // compares against this id.
        int userId = MyApplication.getInstance().getAppUserId();
        if (appid == AppId.AppChat.getValue()) {// 即时消息
            // 单聊
            if (protocoltype == ChatMessageType.NormalChat.getValue()) {
                chatSessionID = getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, getOppositeId(userId));
            } else if (protocoltype == ChatMessageType.DiscussionChat.getValue()) { // 团队
                // Discussion, group and cloud-file chats are keyed by the receiver JID's userID,
                // which here is the group's id, not a person's.
                chatSessionID = getChatSessionID(Constants.SESSION_TYPE_GRPCHAT, to.userID);
            } else if (protocoltype == ChatMessageType.GroupChat.getValue()) { // 群
                chatSessionID = getChatSessionID(Constants.SESSION_TYPE_CLUCHAT, to.userID);
            } else if (protocoltype == ChatMessageType.CloudFileChat.getValue()) {//云文件
                chatSessionID = getChatSessionID(Constants.SESSION_TYPE_CLOUDCHAT, to.userID);
            }
        } else if (appid == AppId.AppOrganization.getValue()) {
            // All organization messages share one session whose identifier is 0.
            chatSessionID = getChatSessionID(Constants.SESSION_TYPE_ORGANIZE, 0);
        } else if (appid == AppId.AppMeeting.getValue()) { // 会议消息
            if (protocoltype == ConfMessageType.NormalInstantConfInviteMsg.getValue()) { // 与好友的单聊消息
                if (protocolid == InstantConfInviteMessageId.IQInvite.getValue()) {
                    // Only invites sent by someone else get a session; one's own invites leave the
                    // cache at 0, so later calls route again and still return 0.
                    if (from.userID != userId) // 只有会议邀请当即通话需要显示单聊界面
                        chatSessionID = getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, getOppositeId(userId));
                }
            } else if (protocoltype == ConfMessageType.DiscussionInstantConfInviteMsg.getValue()) { // 与团队的单聊消息
                if (protocolid == InstantConfInviteMessageId.IQInvite.getValue()) {
                    if (from.userID != userId) // 只有会议邀请当即通话需要显示单聊界面
                        chatSessionID = getChatSessionID(Constants.SESSION_TYPE_GRPCHAT, to.userID);
                }
            } else {
                // The upper 32 bits of the conference key become the identifier, e.g. key
                // 0x0000000700000003 gives identifier 7.
                long confKey = MessageHelper.getConfIdFromMsg(this);
                chatSessionID = getChatSessionID(Constants.SESSION_TYPE_CONFERENCE, (int) (confKey >> 32));
            }
        } else if (appid == AppId.AppNotify.getValue()) {
            // Group reminders join the discussion session of the receiving group; every other
            // notify type gets its own system session keyed by protocoltype.
            if (protocoltype == SystemProtoMessageType.GroupRemind.getValue()) {
                chatSessionID = getChatSessionID(Constants.SESSION_TYPE_GRPCHAT, to.userID);
            } else {
                chatSessionID = getChatSessionID(Constants.SESSION_TYPE_SYSTEM, protocoltype);
            }
        } else if (appid == AppId.AppFiletransfer.getValue()) {
            chatSessionID = getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, getOppositeId(userId));
        } else if (appid == AppId.AppAudio.getValue()) { //音频消息
            if (protocoltype == AudioChatMessageType.DefaultType.getValue()) { //单人消息
                chatSessionID = getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, getOppositeId(userId));
            } else if (protocoltype == AudioChatMessageType.AudioCallRecord.getValue()) { //我和我的设备通信的消息
                // A call record whose sender and receiver are the same user is keyed by the
                // dialled phone number instead of a person.
                if (from.userID == to.userID) {
                    String phoneNum = MessageHelper.getPhoneNumberFromAudioMsg(this);
                    long phoneLong = StringUtil.parsePhoneToLong(phoneNum);
                    // The mask keeps the low 31 bits so the identifier is a non-negative int; e.g.
                    // 5000000000 becomes 705032704. Distinct numbers can therefore share a
                    // session.
                    int phoneInt = (int) (phoneLong & 0x7fffffffL);
                    chatSessionID = getChatSessionID(Constants.SESSION_TYPE_AUDIOCHAT, phoneInt);
                } else { //和好友单聊
                    chatSessionID = getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, getOppositeId(userId));
                }
            } else if (protocoltype == AudioChatMessageType.AudioUnfamiliarCallRecord.getValue()) { //和固话电话单聊
                String phoneNum = MessageHelper.getPhoneNumberFromAudioMsg(this);
                long phoneLong = StringUtil.parsePhoneToLong(phoneNum);
                int phoneInt = (int) (phoneLong & 0x7fffffffL);
                chatSessionID = getChatSessionID(Constants.SESSION_TYPE_AUDIOCHAT, phoneInt);
            } else if (protocoltype == AudioChatMessageType.DiscussionType.getValue()) {//和好友群聊
                chatSessionID = getChatSessionID(Constants.SESSION_TYPE_GRPCHAT, to.userID);
            } else if (protocoltype == AudioChatMessageType.GroupType.getValue()) { //和固话群聊
                chatSessionID = getChatSessionID(Constants.SESSION_TYPE_CLUCHAT, to.userID);
            }
        } else if (appid == AppId.AppCalendar.getValue()) {// 日历
            chatSessionID = getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, getOppositeId(userId));
        } else if (appid == AppId.AppAPI.getValue()) {// 三方应用
            if (protocoltype == APIMessageType.AppMsg.getValue()) {
                //群组审批需要认为是单聊消息,需要显示在申请界面，不需要显示在对应的群组界面；
                // 消息中有个标志位，direct_type = 1,群组审批标志位；群组转让也是这个标志位
                if ((pri & PriType.direct_type.getValue()) == PriType.direct_type.getValue()) {
                    chatSessionID = getChatSessionID(Constants.SESSION_TYPE_APPLY, to.userID);
                } else {
                    chatSessionID = getChatSessionID(Constants.SESSION_TYPE_APPLY, from.userID);
                }
            }
        } else if (appid == AppId.AppTodoTask.getValue()) { // 土豆消息
            chatSessionID = getChatSessionID(Constants.SESSION_TYPE_TODO_TASK, to.userID);
        } else if (appid == AppId.AppThirdparty.getValue()) { // 第三方协议
            if (serviceId == TudouManager.getInstance().getTodoServiceId()) {
                chatSessionID = getChatSessionID(Constants.SESSION_TYPE_TODO_TASK, to.userID);
            }
        } else if (appid == AppId.AppRoomManagement.getValue()) { // 雅座消息
            chatSessionID = getChatSessionID(Constants.SESSION_TYPE_ROOM_MANAGER, to.userID);
        } else {
            // Unknown apps have no session; because 0 is not cached, the next call routes again.
            chatSessionID = 0;
        }
        return chatSessionID;
    }

    public int getToUserID() {
        // Conference messages return the raw receiver id; all others return the session
        // identifier, i.e. the other party or the group id. Compare getToUserId, which prefers
        // toPrivate.
        return isConfMsg() ? to.userID : getIdentify();
    }

    public static long getChatSessionID(int conversationType, int identify) {
        // Conversation type goes into the high 32 bits and the identifier into the low 32, e.g.
        // type 2 with identifier 9 gives 0x0000000200000009.
        return ((long) conversationType << 32) | identify;
    }

    public void setChatSesssionID(long chatSessionID) {
        // Bypasses routing; any positive value set here is returned unchanged by later
        // getChatSessionID calls.
        this.chatSessionID = chatSessionID;
    }

    public int getIdentify() {
        // The int cast keeps the low 32 bits of the session id, i.e. the identifier packed by
        // getChatSessionID(int, int).
        return (int) getChatSessionID();
    }

    public int getConversationType() {
        // The shift keeps the high 32 bits, the conversation type.
        return (int) (getChatSessionID() >> 32);
    }

    public long getLocalKey() {
        // Sender id in the high 32 bits and local id in the low, e.g. userID 5 with id 12 gives
        // 0x000000050000000C; isSending uses this key to look up queued sends and uploads.
        return (long) from.userID << 32 | (long) id;
    }

    public boolean isFromMe() {
        return from.userID == MyApplication.getInstance().getAppUserId();
    }

    public String getMsgDesc(Object... args) {
        // A null description becomes an empty string, so callers can use the result directly.
        String desc = MessageHelper.getContentDesc(MyApplication.getInstance(), this, args);
        return desc != null ? desc : "";
    }

    public boolean isSended() {
        // isSending is true only for state 0, so for any state of 2 or more the result equals
        // state >= 2; the call mainly adds a log line.
        return !isSending() && state >= 2;
    }

    /**
     * 当前消息是否正在发送中
     *
     * @return
     */
    public boolean isSending() {
        LogUtil.d(TAG, " isSending state start-> state = %s", state);
        // Only state 0 is checked against the sender queue; any other state reports not sending at
        // once.
        if (state == 0) {
            boolean isSending = MessageSender.isMsgSending(getLocalKey());
            LogUtil.d(TAG, " isSending state -> isSending = %s", isSending);
            if (!isSending) {
                // A message not in the send queue still counts as sending while a file upload
                // callback is registered under its local key, which covers media uploading before
                // the packet goes out.
                FileTransportFS.FSUploadCallBack callback = FileTransportManager.instance().getFsUploadCallByLocalKey(getLocalKey());
                if (callback != null) {
                    LogUtil.d(TAG, " isSending state -> FSUploadCallBack is not null ");
                    return true;
                } else {
                    LogUtil.d(TAG, " isSending state -> FSUploadCallBack is  null ");
                }
            }
            return isSending;
        }
        return false;
    }

    /**
     * 媒体消息是否需要上传文件
     *
     * @return true=需要，false=不需要
     */
    public boolean needUpload() {
        // API images and plain media ask MessageSender, API files always need upload, and
        // conference content needs it only for the media protocolid.
        if (content instanceof APIImageContent) {
            return MessageSender.needMediaUpload((APIImageContent) content);
        } else if (content instanceof APIFileContent) {
            return true;
        } else if (content instanceof MediaContent) {
            return MessageSender.needMediaUpload((MediaContent) content);
        } else if (content instanceof ConfChatContent && protocolid == ConfChatMessageId.MediaType.getValue()) {
            return MessageSender.needMediaUpload(((ConfChatContent) content).media);
        }
        return false;
    }

    /**
     * 获取文本消息内容
     *
     * @return
     */
    public Object getChatContent() {
        // For conference content, the field named by protocolid is returned, or null for an
        // unlisted protocolid; any other content, null included, is returned as is.
        if (content instanceof ConfChatContent) {
            if (protocolid == ConfChatMessageId.TextType.getValue()) {
                return ((ConfChatContent) content).text;
            } else if (protocolid == ConfChatMessageId.MediaType.getValue()) {
                return ((ConfChatContent) content).media;
            } else if (protocolid == ConfChatMessageId.RevocationMsg.getValue()) {
                return ((ConfChatContent) content).revocation;
            } else if (protocolid == ConfChatMessageId.EmojiMsg.getValue()) {
                return ((ConfChatContent) content).emoji;
            } else if (protocolid == ConfChatMessageId.CloudFileCreate.getValue()) {
                return ((ConfChatContent) content).cloudFileContent;
            } else if (protocolid == ConfChatMessageId.LinkShareMsg.getValue()) {
                return ((ConfChatContent) content).linkShare;
            } else if (protocolid == ConfChatMessageId.SystemNotify.getValue()) {
                return ((ConfChatContent) content).systemNotify;
            } else if (protocolid == ConfChatMessageId.MessageForward.getValue()) {
                return ((ConfChatContent) content).messageForward;
            } else if (protocolid == ConfChatMessageId.RoomApproval.getValue()) {
                return ((ConfChatContent) content).roomApproval;
            }
        } else {
            return content;
        }

        return null;
    }

    public void setChatContent(Object content) {
        // Conference content is written into its wrapper only for text, media and emoji ids; for
        // other protocolids the call changes nothing. The argument must match the protocolid's
        // type, or the cast throws ClassCastException.
        if (this.content instanceof ConfChatContent) {
            ConfChatContent confContent = (ConfChatContent) this.content;
            if (protocolid == ConfChatMessageId.TextType.getValue()) {
                confContent.setText((TextContent) content);
            } else if (protocolid == ConfChatMessageId.MediaType.getValue()) {
                confContent.setMedia((MediaContent) content);
                confContent.setMediaIsSet(true);
            } else if (protocolid == ConfChatMessageId.EmojiMsg.getValue()) {
                confContent.setEmoji((EmojiContent) content);
                confContent.setEmojiIsSet(true);
            }
        } else {
            this.content = content;
        }
    }

    public boolean isGroupMsg() {
        // True when the group_type bit is set in pri.
        return (pri & PriType.group_type.getValue()) != 0;
    }

    public boolean isAutoReply() {
        // True only when the unwrapped content is TextContent with auto_resp exactly 1; all other
        // content gives false.
        boolean isAuto = true;
        Object content = getChatContent();
        if (content instanceof TextContent) {
            if (((TextContent) content).auto_resp != 1) {
                isAuto = false;
            }
        } else {
            isAuto = false;
        }
        return isAuto;
    }

    public int getMsgType() {
        return (protocoltype << 16) | protocolid;
    }

    public int getSiteId() {
        // Missing JIDs are logged and give site 0 instead of throwing.
        if (from == null || to == null) {
            LogUtil.w(TAG, "getSiteId->Invalid JID from = %s, to = %s", from, to);
            return 0;
        }
        int curUserId = MyApplication.getInstance().getAppUserId();
        // One-to-one messages take the other party's site; group messages take the site of the
        // receiving group.
        if (!isGroupMsg()) {
            return from.userID == curUserId ? to.siteID : from.siteID;
        } else
            return to.siteID;
    }

    public JID getChatJID() {
        JID chatJID;
        // Comes from the cached session id, so this follows the same routing as getChatSessionID.
        int convType = getConversationType();
        if (convType == Constants.SESSION_TYPE_SINGLECHAT) {// 点对点聊天
            // For single chat the identifier is the other party's id, so whichever JID carries it
            // is returned.
            chatJID = (getIdentify() == from.userID) ? from : to;
        } else if (convType == Constants.SESSION_TYPE_GRPCHAT) {// 讨论组聊天
            chatJID = to;
        } else if (convType == Constants.SESSION_TYPE_CLUCHAT) {// 群聊天
            chatJID = to;
        } else if (convType == Constants.SESSION_TYPE_CLOUDCHAT) {//云文件聊天
            chatJID = to;
        } else if (convType == Constants.SESSION_TYPE_CONFERENCE) {// 会议聊天
            // With that bit of pri clear, the JID is rebuilt for the related discussion group: an
            // invite gives groupID directly, otherwise the iCalendar text is parsed for
            // relateDiscussionID, falling back to the receiver with a warning.
            if ((pri & 0x00000010) == 0) {// 讨论组聊天
                if (content instanceof IQInviteContent) {
                    chatJID = new JID(((IQInviteContent) content).groupID, from.siteID, 0);
                } else {
                    String icalendar = MessageHelper.getIcalendarFromMsg(this);
                    Conference conf = CalendarUtil.parseIcalendar(icalendar);
                    if (conf != null) {
                        chatJID = new JID(conf.relateDiscussionID, from.siteID, 0);
                    } else {
                        chatJID = to;
                        LogUtil.w(TAG, "getChatJID->can't get groupId from msg: %s", this);
                    }
                }
            } else {
                chatJID = to;
            }
        } else {
            // Unknown types fall back to the other party, chosen as in getOppositeId.
            int curUserId = MyApplication.getInstance().getAppUserId();
            chatJID = from.userID == curUserId ? to : from;
            LogUtil.w(TAG, "getChatJID->Unknown convType %d, will use %s as chatJID", convType, chatJID);
        }
        return chatJID;
    }

    public boolean isChatMsg() {
        Object content = getChatContent();
        // Covers text, media, document, summary, code, conference summary, comment and cloud-file
        // content; emoji, link share and forward content do not count.
        return content instanceof TextContent || content instanceof MediaContent || content instanceof DocumentContent || content instanceof SummaryCreateContent || content instanceof CodeCreateContent || content instanceof ConfSummaryContent || content instanceof CommentCreateContent
                || content instanceof CloudFileContent;
    }

    public boolean isCommentMsg() {
        Object content = getChatContent();
        return content instanceof CommentCreateContent;
    }

    public boolean isDocumentMsg() {
        Object content = getChatContent();
        return content instanceof DocumentContent || content instanceof SummaryCreateContent || content instanceof ConfUploadContent;
    }

    public boolean isCloudFileMsg() {
        Object content = getChatContent();
        // Cloud-file move, delete and rename ids are excluded even though their content is
        // CloudFileContent.
        return content instanceof CloudFileContent && protocolid != CloudFileMessageId.CloudFileMove.getValue() && protocolid != CloudFileMessageId.CloudFileDel.getValue() && protocolid != CloudFileMessageId.CloudFileRename.getValue();
    }

    public boolean isCodeMsg() {
        Object content = getChatContent();
        return content instanceof CodeCreateContent;
    }

    public boolean isTextMsg() {
        Object content = getChatContent();
        return content instanceof TextContent;
    }

    public boolean isEmojiMsg() {
        Object content = getChatContent();
        return content instanceof EmojiContent;
    }

    public boolean isMediaMsg() {
        Object content = getChatContent();
        return content instanceof MediaContent;
    }

    public boolean isVoiceMsg() {
        Object content = getChatContent();
        // Voice, image and video differ only in media_type on MediaContent.
        return content instanceof MediaContent && ((MediaContent) content).media_type == ChatMediaType.MediaTypeAudio;
    }

    public boolean isLinkShareMsg() {
        Object content = getChatContent();
        return content instanceof LinkShareContent;
    }

    public boolean isReportMsg() {
        Object content = getChatContent();
        return content instanceof ReportContent;
    }

    public boolean isImageMsg() {
        Object content = getChatContent();
        return content instanceof MediaContent && ((MediaContent) content).media_type == ChatMediaType.MediaTypeImage;
    }

    public boolean isVideoMsg() {
        Object content = getChatContent();
        return content instanceof MediaContent && ((MediaContent) content).media_type == ChatMediaType.MediaTypeVideo;
    }

    public boolean isMessageForwardMsg() {
        return getChatContent() instanceof MessageForwardContent;
    }

    /**
     * 设置媒体录音的已读和已听状态
     */
    public void setMsgReadState() {
        Object content = getChatContent();
        // Audio keeps state 5 unchanged and otherwise sets 3; any non-audio message gets 4. The
        // previous state, 0 included, is overwritten.
        if (content instanceof MediaContent && ((MediaContent) content).media_type == ChatMediaType.MediaTypeAudio) {
            // 已听状态保持不变
            if (state != 5) {
                state = 3;
            } else {
                state = 5;
            }
        } else {
            state = 4;
        }
    }

    /**
     * 是否是会议转发消息
     *
     * @return
     */
    public boolean isConfForwardMsg() {
        return appid == AppId.AppMeeting.getValue() && protocoltype == ConfMessageType.ConfForwardMsg.getValue();
    }

    public boolean isConfMsg() {
        return appid == AppId.AppMeeting.getValue();
    }

    public boolean isConfChatMsg() {
        // Upload messages within a meeting count as conference chat too.
        return isConfMsg() && (protocoltype == ConfMessageType.ConfChatMsg.getValue() || protocoltype == ConfMessageType.ConfUploadMsg.getValue());
    }

    public boolean isConfUpdateMsg() {
        return appid == AppId.AppMeeting.getValue() && protocoltype == ConfMessageType.ConfUpdateMsg.getValue();
    }

    public boolean isConfCancelMsg() {
        return appid == AppId.AppMeeting.getValue() && protocoltype == ConfMessageType.ConfCancelMsg.getValue();
    }

    public boolean isSingleChatMsg() {
        // The audio app is matched against ChatMessageType values as well, so audio messages with
        // the NormalChat type also count as single chat.
        return (appid == AppId.AppChat.getValue() || appid == AppId.AppAudio.getValue()) && protocoltype == ChatMessageType.NormalChat.getValue();
    }

    public boolean isMultiChatMsg() {
        return (appid == AppId.AppChat.getValue() || appid == AppId.AppAudio.getValue()) && protocoltype == ChatMessageType.GroupChat.getValue();
    }

    public boolean isProjectTeamMsg() {
        return appid == AppId.AppChat.getValue() && protocoltype == ChatMessageType.DiscussionChat.getValue();
    }

    public boolean isCloudChatMsg() {
        return appid == AppId.AppChat.getValue() && protocoltype == ChatMessageType.CloudFileChat.getValue();
    }

    public boolean isOrgMsg() {
        return appid == AppId.AppOrganization.getValue();
    }

    public boolean isAPIMsg() {
        return appid == AppId.AppAPI.getValue();
    }

    public boolean isTodoMsg() {
        // Classification is left to TudouManager.
        return TudouManager.isTudouMessage(this);
    }

    public boolean isRoomManageMsg() {
        return appid == AppId.AppRoomManagement.getValue();
    }

    /**
     * 是否是撤回消息
     *
     * @return
     */
    public boolean isRevocationMsg() {
        // Chat-app messages are matched on protocolid alone; meeting messages must also be of the
        // conference chat type.
        return (appid == AppId.AppChat.getValue() && protocolid == GroupMessageId.RevocationMsg.getValue()) || (appid == AppId.AppMeeting.getValue() && (protocoltype == ConfMessageType.ConfChatMsg.getValue()) && (protocolid == ConfChatMessageId.RevocationMsg.getValue()));
    }

    /**
     * 是否是会议的拒绝消息
     *
     * @return
     */
    public boolean isConfRejectMsg() {
        return appid == AppId.AppMeeting.getValue() && content instanceof IQRejectContent;
    }

    /**
     * 解析ICalendar获取Conference对象
     *
     * @param icalendar ICalendar字符串
     * @return Conference对象
     */
    public Conference getConfFromIcanlendar(String icalendar) {
        // Uses no message state; same result as calling CalendarUtil.parseIcalendar directly.
        return CalendarUtil.parseIcalendar(icalendar);
    }

    /**
     * 获取消息内容二进制
     *
     * @return 序列化后的Msg Content
     */
    public byte[] getContentBytes() {
        // Serializes the raw content, not the unwrapped value from getChatContent.
        return MessageSerializer.serialize(content);
    }

    /**
     * 判断收到的消息包content是否有效
     *
     * @return true表示有效，false表示无效
     */
    public boolean isContentValid() {
        // Only checks for null; the content's fields are not inspected.
        return content != null;
    }

    public long getDBPri() {
        // Packs pri into bits 0 to 7, controlPri into 8 to 15 and channelPri from bit 16, e.g. pri
        // 0x11, controlPri 0x0F, channel 2 gives 0x20F11.
        return (((long) channelPri) << 16l) | (((long) controlPri) << 8l) | (long) pri;
    }

    public void setDBPri(long dbPri) {
        // Each narrowing cast keeps only the low bits of the shifted value, so 0x20F11 restores
        // pri 0x11, controlPri 0x0F and channelPri 2.
        pri = (byte) dbPri;
        controlPri = (byte) (dbPri >> 8);
        channelPri = (short) (dbPri >> 16);
    }

    public int getToUserId() {
        // Prefers the private target used for multi-device sync, otherwise the receiver; to must
        // be set when toPrivate is null.
        return toPrivate != null ? toPrivate.userID : to.userID;
    }

    /**
     * 判断当前消息是否是由本机发给消息，主要用于多端同步（pc + mobile）场景或本机消息
     *
     * @return true，表示消息是由本机发出的；false表示为由其他设备发出的
     */
    public boolean isFromCurrentDevice() {
        UserInfo user = MyApplication.getInstance().getUserInfo();
        // User, resource and site must all match; missing user info gives false.
        return user != null && from.userID == user.userID && from.resID == user.resourceId && from.siteID == user.siteID;
    }

    /**
     * 是否开启录音消息
     *
     * @return
     */
    public boolean isRecording() {
        return msgState == 1;
    }

    public boolean isSameSessionType(SessionType type) {
        boolean same = false;
        if (type != null) {
            switch (type) {
                case SingleChat:
                    same = isSingleChatMsg();
                    break;
                case DiscussionChat:
                    same = isProjectTeamMsg();
                    break;
                case GroupChat:
                    same = isMultiChatMsg();
                    break;
                case CloudFileChat:
                    same = isCloudChatMsg();
                    break;
                case ConferenceType:
                    same = isConfMsg();
                    break;
                case OrganizationType:
                    same = isOrgMsg();
                    break;
                case APIType:
                    same = isAPIMsg();
                    break;
                case TodoTaskType:
                    same = isTodoMsg();
                    break;
                case ThirdpartyType:
                    same = isTodoMsg();
                    break;
                case RoomManagementType:
                    same = isRoomManageMsg();
                    break;
                default:
                    break;
            }
        }
        return same;
    }

    public static int getTypeBySessionType(SessionType sessionType) {
        int type = -1;
        if (sessionType != null) {
            switch (sessionType) {
                case SingleChat:
                    type = 0;
                    break;
                case DiscussionChat:
                case GroupChat:
                case CloudFileChat:
                case ConferenceType:
                    type = 1;
                    break;
                case OrganizationType:
                    type = 2;
                    break;
                case APIType:
                    type = 3;
                    break;
                case TodoTaskType:
                    type = SessionType.TodoTaskType.getValue();
                    break;
                case ThirdpartyType:
                    type = SessionType.ThirdpartyType.getValue();
                default:
                    break;
            }
        }
        return type;
    }

    public static int getConversationTypeBySessionType(SessionType sessionType) {
        return getConversationTypeBySessionType(sessionType, 0);
    }

    public static int getConversationTypeBySessionType(SessionType sessionType, long serviceId) {
        int type = -1;
        if (sessionType != null) {
            switch (sessionType) {
                case SingleChat:
                    type = Constants.SESSION_TYPE_SINGLECHAT;
                    break;
                case DiscussionChat:
                    type = Constants.SESSION_TYPE_GRPCHAT;
                    break;
                case GroupChat:
                    type = Constants.SESSION_TYPE_CLUCHAT;
                    break;
                case CloudFileChat:
                    type = Constants.SESSION_TYPE_CLOUDCHAT;
                    break;
                case ConferenceType:
                    type = Constants.SESSION_TYPE_CONFERENCE;
                    break;
                case OrganizationType:
                    type = Constants.SESSION_TYPE_ORGANIZE;
                    break;
                case SystemType:
                    type = Constants.SESSION_TYPE_SYSTEM;
                    break;
                case APIType:
                    type = Constants.SESSION_TYPE_APPLY;
                    break;
                case TodoTaskType:
                    type = Constants.SESSION_TYPE_TODO_TASK;
                    break;
                case ThirdpartyType:
                    if (serviceId == TudouManager.getInstance().getTodoServiceId()) {
                        type = Constants.SESSION_TYPE_TODO_TASK;
                    }
                    break;
                default:
                    break;
            }
        }
        return type;
    }

    /**
     * Not every conversation type has a SessionType; room-manager and remind types, for example,
     * give null after a warning.
     */
    public static SessionType getSessionTypeByConversationType(int conversationtype) {
        SessionType type = null;
        if (conversationtype == Constants.SESSION_TYPE_SINGLECHAT) {
            type = SessionType.SingleChat;
        } else if (conversationtype == Constants.SESSION_TYPE_GRPCHAT) {
            type = SessionType.DiscussionChat;
        } else if (conversationtype == Constants.SESSION_TYPE_CLUCHAT) {
            type = SessionType.GroupChat;
        } else if (conversationtype == Constants.SESSION_TYPE_CLOUDCHAT) {
            type = SessionType.CloudFileChat;
        } else if (conversationtype == Constants.SESSION_TYPE_CONFERENCE) {
            type = SessionType.ConferenceType;
        } else if (conversationtype == Constants.SESSION_TYPE_ORGANIZE) {
            type = SessionType.OrganizationType;
        } else if (conversationtype == Constants.SESSION_TYPE_SYSTEM) {
            type = SessionType.SystemType;
        } else if (conversationtype == Constants.SESSION_TYPE_APPLY) {
            type = SessionType.APIType;
        } else if (conversationtype == Constants.SESSION_TYPE_TODO_TASK) {
            type = SessionType.TodoTaskType;
        } else {
            LogUtil.w(TAG, "unknown conversationtype :" + conversationtype);
        }
        return type;
    }

    public static int getSessionTypeByConvType(int conversationType) {
        int type = -1;
        if (conversationType == Constants.SESSION_TYPE_SINGLECHAT) {
            type = 0;
        } else if (conversationType == Constants.SESSION_TYPE_GRPCHAT || conversationType == Constants.SESSION_TYPE_CLUCHAT || conversationType == Constants.SESSION_TYPE_REMIND || conversationType == Constants.SESSION_TYPE_CONFERENCE || conversationType == Constants.SESSION_TYPE_CONF_SHARE
                || conversationType == Constants.SESSION_TYPE_CLOUDCHAT) {
            type = 1;
        } else if (conversationType == Constants.SESSION_TYPE_ORGANIZE) {
            type = 2;
        } else if (conversationType == Constants.SESSION_TYPE_APPLY) {
            type = 3;
        } else if (conversationType == Constants.SESSION_TYPE_ROOM_MANAGER) {
            type = SessionType.RoomManagementType.getValue();
        } else if (conversationType == Constants.SESSION_TYPE_TODO_TASK) {
            type = SessionType.ThirdpartyType.getValue();
        }
        return type;
    }

    public static int getAckReadSessionTypeByConvType(int conversationType) {
        // Reminders acknowledge as group chat and conference sharing as conference; system,
        // room-manager and unknown types give -1.
        return conversationType == Constants.SESSION_TYPE_SINGLECHAT ? SessionType.SingleChat.getValue() : conversationType == Constants.SESSION_TYPE_GRPCHAT ? SessionType.DiscussionChat.getValue()
                : (conversationType == Constants.SESSION_TYPE_CLUCHAT || conversationType == Constants.SESSION_TYPE_REMIND) ? SessionType.GroupChat.getValue()
                : conversationType == Constants.SESSION_TYPE_CLOUDCHAT ? SessionType.CloudFileChat.getValue()
                        : (conversationType == Constants.SESSION_TYPE_CONFERENCE || conversationType == Constants.SESSION_TYPE_CONF_SHARE) ? SessionType.ConferenceType.getValue()
                                : conversationType == Constants.SESSION_TYPE_ORGANIZE ? SessionType.OrganizationType.getValue()
                                        : conversationType == Constants.SESSION_TYPE_APPLY ? SessionType.APIType.getValue()
                                                : conversationType == Constants.SESSION_TYPE_TODO_TASK ? SessionType.ThirdpartyType.getValue() : -1;
    }

    /**
     * 获取@群成员列表的Json字符串
     *
     * @return
     */
    public String getAtUserList() {
        // Null or empty lists give an empty string, which createGroupAtUserList(JSONArray) turns
        // back into null.
        if (VerifyUtil.isNullOrEmpty(groupAtUsers)) {
            return "";
        }

        String usersJson = "";
        // Any JSON error leaves the result as the empty string; on success each user becomes an
        // object with userID, siteID and resID keys.
        try {
            JSONArray jsonArray = new JSONArray();
            for (JID atUser : groupAtUsers) {
                JSONObject atJsonObj = new JSONObject();
                atJsonObj.put("userID", atUser.userID);
                atJsonObj.put("siteID", atUser.siteID);
                atJsonObj.put("resID", atUser.resID);
                jsonArray.put(atJsonObj);
            }
            usersJson = NBSJSONArrayInstrumentation.toString(jsonArray);
        } catch (Exception e) {
        }
        return usersJson;
    }

    /**
     * 创建JID的@群成员列表
     *
     * @param atUserList @群成员列表的Json字符串
     */
    public List<JID> createGroupAtUserList(String atUserList) {
        List<JID> atUsers = null;
        try {
            // Text that fails to parse gives null, and groupAtUsers keeps its old value.
            JSONArray jsonArray = NBSJSONArrayInstrumentation.init(atUserList);
            atUsers = createGroupAtUserList(jsonArray);
        } catch (Exception e) {
            atUsers = null;
        }
        return atUsers;
    }

    /**
     * 创建JID的@群成员列表
     *
     * @param atUserList @群成员列表的Json格式
     */
    public List<JID> createGroupAtUserList(JSONArray atUserList) {
        List<JID> atUsers = null;

        // An empty array returns null without touching groupAtUsers.
        if (VerifyUtil.isNullOrEmpty(atUserList)) {
            return null;
        }

        try {
            int num = atUserList.length();
            atUsers = new ArrayList<JID>(num);
            for (int i = 0; i < num; ++i) {
                JSONObject atJsonObj = atUserList.getJSONObject(i);
                // Entries without userID are skipped; an entry with userID but no siteID or resID
                // throws, making the whole result null.
                if (atJsonObj.has("userID")) {
                    JID atUser = new JID();
                    atUser.userID = atJsonObj.getInt("userID");
                    atUser.siteID = atJsonObj.getInt("siteID");
                    atUser.resID = atJsonObj.getInt("resID");
                    atUsers.add(atUser);
                }
            }
            // Assigned only after every entry was read, so a failure partway leaves the previous
            // list in place.
            groupAtUsers = atUsers;
        } catch (Exception e) {
            atUsers = null;
        }
        return atUsers;
    }

    /**
     * 判断是否@了@群成员有我
     *
     * @return true表示有@我，false没有@我
     */
    public boolean atMe() {
        // Checks without changing groupAtUsers.
        return atMe(false);
    }

    /**
     * 判断是否@了@群成员有我
     *
     * @param removeFromGroupAtUsers 当含有@我的情况下是否从@列表中去除@我的entry
     * @return true表示有@我，false没有@我
     */
    public boolean atMe(boolean removeFromGroupAtUsers) {
        if (VerifyUtil.isNullOrEmpty(groupAtUsers)) {
            return false;
        }

        int userId = MyApplication.getInstance().getAppUserId();
        // Stops at the first entry with the current user's id, so with removal only that one entry
        // is taken out; duplicates stay. Removal changes groupAtUsers in place and needs a
        // modifiable list.
        Iterator<JID> iterator = groupAtUsers.iterator();
        while (iterator.hasNext()) {
            JID jid = iterator.next();
            if (jid.userID == userId) { // 只需一个判断条件
                if (removeFromGroupAtUsers)
                    iterator.remove();
                return true;
            }
        }
        return false;
    }
}
