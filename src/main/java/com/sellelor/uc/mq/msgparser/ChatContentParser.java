/*
 * Converts chat message bodies between the Thrift UcMessageBody form and the Message model for
 * four conversation kinds: one-to-one, discussion, fixed group and cloud-file chats. parseContent
 * uses msg.protocoltype to pick one parser. That parser matches msg.protocolid against the kind's
 * own id enum and copies one body field into msg.content. It also records that field's Thrift id
 * in contentFieldId, the user ids the message concerns in relateUIds and, for many ids, whether it
 * may be stored via canSave. packContent runs the reverse path with the same two-level dispatch,
 * putting msg.content into a fresh UcMessageBody through one typed setter, or returning null when
 * no branch matches. Apart from a constant tag the class has no fields, so everything read or
 * written lives on the Message passed in.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.CloudFileMessageId;
import com.sellelor.uc.thrift.ClusterMessageId;
import com.sellelor.uc.thrift.CodeCreateContent;
import com.sellelor.uc.thrift.CodeDelContent;
import com.sellelor.uc.thrift.CommentCreateContent;
import com.sellelor.uc.thrift.CommentDelContent;
import com.sellelor.uc.thrift.CustomContent;
import com.sellelor.uc.thrift.DiscussionClose;
import com.sellelor.uc.thrift.DocumentContent;
import com.sellelor.uc.thrift.DocumentDelContent;
import com.sellelor.uc.thrift.EmojiContent;
import com.sellelor.uc.thrift.GroupCreateContent;
import com.sellelor.uc.thrift.GroupMemberAddContent;
import com.sellelor.uc.thrift.GroupMemberDelContent;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.GroupNameUpdateContent;
import com.sellelor.uc.thrift.LinkShareContent;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.MemberRoleUpdateContent;
import com.sellelor.uc.thrift.MessageForwardContent;
import com.sellelor.uc.thrift.ReportContent;
import com.sellelor.uc.thrift.SummaryCreateContent;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.UcMessageBody;

import org.apache.commons.lang.ArrayUtils;

/**
 * 聊天内容解析
 * 包括单聊、固定群、讨论组、云空间聊天消息
 */
public class ChatContentParser implements IContentParser {

    /**
     * Log tag; getSimpleName yields the bare class name without the package, and every warning
     * below is tagged with it.
     */
    private static final String TAG = ChatContentParser.class.getSimpleName();

    /**
     * Private, so the only instance is the one built inside InstanceHolder.
     */
    private ChatContentParser() {
    }

    /**
     * Returns the shared parser. The first call loads InstanceHolder, and the JVM's class
     * initialization runs the constructor exactly once, so no locking is needed here; later calls
     * only read the static field.
     */
    public static ChatContentParser getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Holder class idiom: the class is not initialized until getInstance first touches it, which
     * delays building the parser until first use.
     */
    private static class InstanceHolder {
        public static final ChatContentParser instance = new ChatContentParser();
    }

    /**
     * Entry point for decoding. msg.protocoltype must already be set, because it selects which id
     * family (ChatMessageId, GroupMessageId, ClusterMessageId or CloudFileMessageId) is used to
     * read msg.protocolid. oriMsgBody is the decoded Thrift body. rawBinContent is the undecoded
     * bytes, which the sub-parsers keep as content only when they cannot map the id.
     */
    @Override
    public void parseContent(Message msg, UcMessageBody oriMsgBody, byte[] rawBinContent) {
        // The four checks are plain equality tests on distinct enum values, so reordering them
        // does not change which parser runs.
        if (msg.protocoltype == ChatMessageType.NormalChat.getValue()) {
            parseSingleChatContent(msg, oriMsgBody, rawBinContent);
        } else if (msg.protocoltype == ChatMessageType.DiscussionChat.getValue()) {
            parseDiscussionChatContent(msg, oriMsgBody, rawBinContent);
        } else if (msg.protocoltype == ChatMessageType.GroupChat.getValue()) {
            parseGroupChatContent(msg, oriMsgBody, rawBinContent);
        } else if (msg.protocoltype == ChatMessageType.CloudFileChat.getValue()) {
            parseCloudChatContent(msg, oriMsgBody, rawBinContent);
        } else {
            // An unknown conversation kind is logged and marked unsavable, and content, relateUIds
            // and contentFieldId are left as they were. An unknown protocolid inside a known kind
            // is handled differently: it is saved along with the raw bytes.
            LogUtil.w(TAG, "parseContent->Unknown msg protocoltype: %s", msg);
            msg.canSave = false;
        }
    }

    /**
     * Reverse of parseContent: builds the body to send from msg.content. It returns null for an
     * unknown protocoltype or for any protocolid the chosen packer does not list, so callers must
     * check for null before serializing.
     */
    @Override
    public UcMessageBody packContent(Message msg) {
        // Starts as null so the unknown-type branch below falls through and returns null without
        // building anything.
        UcMessageBody msgBody = null;
        if (msg.protocoltype == ChatMessageType.NormalChat.getValue()) {
            msgBody = packSingleChatContent(msg);
        } else if (msg.protocoltype == ChatMessageType.DiscussionChat.getValue()) {
            msgBody = packDiscussionChatContent(msg);
        } else if (msg.protocoltype == ChatMessageType.GroupChat.getValue()) {
            msgBody = packGroupChatContent(msg);
        } else if (msg.protocoltype == ChatMessageType.CloudFileChat.getValue()) {
            msgBody = packCloudChatContent(msg);
        } else {
            LogUtil.w(TAG, "packContent->Unknown msg type %s", msg);
        }
        // Whatever the sub-packer produced is passed on unchanged, null included.
        return msgBody;
    }

    /**
     * Handles one-to-one chat ids from ChatMessageId. Each matched branch fills the same three
     * fields: content holds the body field object, relateUIds lists the users the message touches,
     * and contentFieldId holds the Thrift id of the field that was read. Branches that do not
     * assign canSave (text, emoji, media, document send and forward) leave whatever value msg
     * already carried. content holds whatever the body field holds, null included.
     */
    private void parseSingleChatContent(Message msg, UcMessageBody oriMsgBody, byte[] rawBinContent) {
        if (msg.protocolid == ChatMessageId.TextContent.getValue()) {
            msg.content = oriMsgBody.text;
            // Conversational ids in one-to-one chat record both ends: sender 5 and receiver 9 give
            // {5, 9}.
            msg.relateUIds = new int[]{msg.from.userID, msg.to.userID};
            // The field id lets code that later finds only content and contentFieldId know it came
            // from the text field.
            msg.contentFieldId = UcMessageBody._Fields.TEXT.getThriftFieldId();
        } else if (msg.protocolid == ChatMessageId.EmojiContent.getValue()) {
            msg.content = oriMsgBody.emoji;
            msg.relateUIds = new int[]{msg.from.userID, msg.to.userID};
            msg.contentFieldId = UcMessageBody._Fields.EMOJI.getThriftFieldId();
        } else if (msg.protocolid == ChatMessageId.MediaContent.getValue()) {
            // Media is read from the media field and also relates both ends.
            msg.content = oriMsgBody.media;
            msg.relateUIds = new int[]{msg.from.userID, msg.to.userID};
            msg.contentFieldId = UcMessageBody._Fields.MEDIA.getThriftFieldId();
        } else if (msg.protocolid == ChatMessageId.DocumentSend.getValue()) {
            // A sent document is read from docSend.
            msg.content = oriMsgBody.docSend;
            msg.relateUIds = new int[]{msg.from.userID, msg.to.userID};
            msg.contentFieldId = UcMessageBody._Fields.DOC_SEND.getThriftFieldId();
        } else if (msg.protocolid == ChatMessageId.DocumentForward.getValue()) {
            // protocolid stays DocumentForward, so packSingleChatContent later writes this content
            // back through setDocSend as well.
            msg.content = oriMsgBody.docSend;
            msg.relateUIds = new int[]{msg.from.userID, msg.to.userID};
            //将DocumentForward转换为DocumentSend处理
            msg.contentFieldId = UcMessageBody._Fields.DOC_SEND.getThriftFieldId();
        } else if (msg.protocolid == ChatMessageId.DocumentDel.getValue()) {
            // Document deletions record both ends and are marked savable.
            msg.content = oriMsgBody.docDel;
            msg.relateUIds = new int[]{msg.from.userID, msg.to.userID};
            msg.contentFieldId = UcMessageBody._Fields.DOC_DEL.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ChatMessageId.CodeCreate.getValue()) {
            // Created code snippets are saved and relate both ends.
            msg.content = oriMsgBody.codeCreate;
            msg.relateUIds = new int[]{msg.from.userID, msg.to.userID};
            msg.contentFieldId = UcMessageBody._Fields.CODE_CREATE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ChatMessageId.CodeForward.getValue()) {
            // Reads codeCreate with protocolid kept as CodeForward; the packer maps that id back
            // to setCodeCreate.
            msg.content = oriMsgBody.codeCreate;
            msg.relateUIds = new int[]{msg.from.userID, msg.to.userID};
            //将CodeForward转换为CodeCreate处理
            msg.contentFieldId = UcMessageBody._Fields.CODE_CREATE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ChatMessageId.CodeDel.getValue()) {
            // Code deletions are marked not to be saved, unlike the document deletions above.
            msg.content = oriMsgBody.codeDel;
            msg.relateUIds = new int[]{msg.from.userID, msg.to.userID};
            msg.contentFieldId = UcMessageBody._Fields.CODE_DEL.getThriftFieldId();
            msg.canSave = false;
        } else if (msg.protocolid == ChatMessageId.CloudFileCreate.getValue()) {
            msg.content = oriMsgBody.cloudFile;
            // From here on only the sender is recorded, although a receiver exists: sender 5 to
            // receiver 9 gives {5}.
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.CLOUD_FILE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ChatMessageId.RevocationMsg.getValue()) {
            // A revocation is parsed and saved, but packSingleChatContent has no RevocationMsg
            // branch, so packing one returns null.
            msg.content = oriMsgBody.revocation;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.REVOCATION.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ChatMessageId.LinkShareContent.getValue()) {
            // Shared links are kept as the linkShare object and saved.
            msg.content = oriMsgBody.linkShare;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.LINK_SHARE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ChatMessageId.ReportContent.getValue()) {
            // Reports are kept as the report object and saved, relating only the sender.
            msg.content = oriMsgBody.report;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.REPORT.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ChatMessageId.MessageForward.getValue()) {
            // Forwarded messages read messageForward; the packer has a matching branch.
            msg.content = oriMsgBody.messageForward;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.MESSAGE_FORWARD.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ChatMessageId.CustomContent.getValue()) {
            // Custom payloads are kept as the customContent object and saved.
            msg.content = oriMsgBody.customContent;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.CUSTOM_CONTENT.getThriftFieldId();
            msg.canSave = true;
        } else {//不可识别的消息内容
            // Fallback for ids this parser does not know. It keeps the undecoded bytes instead of
            // a body field, so content becomes a byte[] while contentFieldId and relateUIds keep
            // their earlier values; anything reading content must check its type before casting.
            LogUtil.w(TAG, "parseSingleChatContent->Unknown msg protocoltype: %s", msg);
            //保存不可识别的消息内容
            msg.canSave = true;
            // Because the id is unknown, packing this message later finds no matching branch and
            // returns null.
            msg.content = rawBinContent;
        }
    }

    /**
     * Handles discussion ids from GroupMessageId. Unlike one-to-one chat, text and emoji record
     * only the sender, while media still records both from and to. Membership events take
     * relateUIds from the member list in the body, so those branches dereference the nested field
     * and need it to be present. Text, emoji, media, create, add, delete and rename leave canSave
     * untouched.
     */
    private void parseDiscussionChatContent(Message msg, UcMessageBody oriMsgBody, byte[] rawBinContent) {
        if (msg.protocolid == GroupMessageId.TextContent.getValue()) {
            msg.content = oriMsgBody.text;
            // Only the sender is related: sender 7 gives {7}.
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.TEXT.getThriftFieldId();
        } else if (msg.protocolid == GroupMessageId.EmojiContent.getValue()) {
            msg.content = oriMsgBody.emoji;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.EMOJI.getThriftFieldId();
        } else if (msg.protocolid == GroupMessageId.MediaContent.getValue()) {
            msg.content = oriMsgBody.media;
            // Media keeps both ends, as in one-to-one chat.
            msg.relateUIds = new int[]{msg.from.userID, msg.to.userID};
            msg.contentFieldId = UcMessageBody._Fields.MEDIA.getThriftFieldId();
        } else if (msg.protocolid == GroupMessageId.DiscussionCreate.getValue()) {
            msg.content = oriMsgBody.groupCreate;
            // relateUIds come only from the creation's member list, through MessageParserUtil; the
            // sender is not appended, unlike DisMemberAdd below.
            msg.relateUIds = MessageParserUtil.getMemberInfoIds(oriMsgBody.groupCreate.memberList);
            msg.contentFieldId = UcMessageBody._Fields.GROUP_CREATE.getThriftFieldId();
        } else if (msg.protocolid == GroupMessageId.DisMemberAdd.getValue()) {
            msg.content = oriMsgBody.groupAdd;
            // ArrayUtils.add returns a new array with the sender appended last. If the helper
            // yields {101, 102} and the sender is 7, relateUIds is {101, 102, 7}; a null array
            // from the helper becomes {7}.
            msg.relateUIds = ArrayUtils.add(MessageParserUtil.getMemberInfoIds(oriMsgBody.groupAdd.memberList), msg.from.userID);
            msg.contentFieldId = UcMessageBody._Fields.GROUP_ADD.getThriftFieldId();
        } else if (msg.protocolid == GroupMessageId.DisMemberDel.getValue()) {
            // Member removal relates only the sender, not the removed members.
            msg.content = oriMsgBody.groupDel;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.GROUP_DEL.getThriftFieldId();
        } else if (msg.protocolid == GroupMessageId.DisNameUpdate.getValue()) {
            // Name updates read groupUpdate and relate only the sender.
            msg.content = oriMsgBody.groupUpdate;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.GROUP_UPDATE.getThriftFieldId();
        } else if (msg.protocolid == GroupMessageId.DiscussionTop.getValue()) {
            msg.content = oriMsgBody.groupTop;
            msg.relateUIds = new int[]{msg.from.userID};
            // groupTop changes are marked unsavable, and packDiscussionChatContent has no
            // DiscussionTop branch, so they cannot be packed back.
            msg.canSave = false;
            msg.contentFieldId = UcMessageBody._Fields.GROUP_TOP.getThriftFieldId();
        } else if (msg.protocolid == GroupMessageId.SummaryCreate.getValue()) {
            msg.content = oriMsgBody.summaryCreate;
            // Summaries are saved, relating only the sender.
            msg.canSave = true;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.SUMMARY_CREATE.getThriftFieldId();
        } else if (msg.protocolid == GroupMessageId.MsgNotifyUpdate.getValue()) {
            msg.content = oriMsgBody.msgNotify;
            // Notify-setting updates are unsavable and have no pack branch.
            msg.canSave = false;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.MSG_NOTIFY.getThriftFieldId();
        } else if (msg.protocolid == GroupMessageId.AlertRuleUpdate.getValue()) {
            msg.content = oriMsgBody.alertRule;
            // Alert-rule updates are unsavable; this id is handled only in the discussion parser
            // and has no pack branch.
            msg.canSave = false;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.ALERT_RULE.getThriftFieldId();
        } else if (msg.protocolid == GroupMessageId.DiscussionClose.getValue()) {
            msg.content = oriMsgBody.groupClose;
            // Closing a discussion is saved and relates only the sender.
            msg.canSave = true;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.GROUP_CLOSE.getThriftFieldId();
        } else if (msg.protocolid == GroupMessageId.DisMemberKick.getValue()) {
            msg.content = oriMsgBody.groupKick;
            // Kick reads its list through getMemberIds instead of getMemberInfoIds, then appends
            // the sender last as DisMemberAdd does: kicked {3, 4} by sender 7 gives {3, 4, 7}.
            msg.relateUIds = ArrayUtils.add(MessageParserUtil.getMemberIds(oriMsgBody.groupKick.memberList), msg.from.userID);
            msg.contentFieldId = UcMessageBody._Fields.GROUP_KICK.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == GroupMessageId.DocumentForward.getValue()) {
            // Reads summaryCreate, so a forwarded document in a discussion is stored as a summary;
            // packDiscussionChatContent maps DocumentForward back to setSummaryCreate to match.
            msg.content = oriMsgBody.summaryCreate;
            msg.relateUIds = new int[]{msg.from.userID};
            //将DocumentForward转换为SummaryCreate处理
            msg.contentFieldId = UcMessageBody._Fields.SUMMARY_CREATE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == GroupMessageId.DocumentDel.getValue()) {
            // Document deletions are saved here, as in one-to-one chat.
            msg.content = oriMsgBody.docDel;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.DOC_DEL.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == GroupMessageId.CodeCreate.getValue()) {
            // Code creation and code forwarding both read codeCreate and are saved.
            msg.content = oriMsgBody.codeCreate;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.CODE_CREATE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == GroupMessageId.CodeForward.getValue()) {
            msg.content = oriMsgBody.codeCreate;
            msg.relateUIds = new int[]{msg.from.userID};
            //将CodeForward转换为CodeCreate处理
            msg.contentFieldId = UcMessageBody._Fields.CODE_CREATE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == GroupMessageId.CodeDel.getValue()) {
            msg.content = oriMsgBody.codeDel;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.CODE_DEL.getThriftFieldId();
            // Code deletions are unsavable, as in one-to-one chat.
            msg.canSave = false;
        } else if (msg.protocolid == GroupMessageId.CommentCreate.getValue()) {
            // New comments are saved, relating only the sender.
            msg.content = oriMsgBody.commentCreate;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.COMMENT_CREATE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == GroupMessageId.CommentDel.getValue()) {
            msg.content = oriMsgBody.commentDel;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.COMMENT_DEL.getThriftFieldId();
            // Comment deletions are unsavable.
            msg.canSave = false;
        } else if (msg.protocolid == GroupMessageId.DisAvatarUpdate.getValue()) {
            // Avatar updates are saved, but the discussion packer has no branch for them, so
            // packing returns null.
            msg.content = oriMsgBody.groupAvatarUpdate;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.GROUP_AVATAR_UPDATE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == GroupMessageId.CloudFileCreate.getValue()) {
            // Cloud files, revocations, links, reports and forwards follow the one-to-one pattern
            // but relate only the sender.
            msg.content = oriMsgBody.cloudFile;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.CLOUD_FILE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == GroupMessageId.RevocationMsg.getValue()) {
            // Revocations have no pack branch here either.
            msg.content = oriMsgBody.revocation;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.REVOCATION.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == GroupMessageId.LinkShareContent.getValue()) {
            msg.content = oriMsgBody.linkShare;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.LINK_SHARE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == GroupMessageId.ReportContent.getValue()) {
            msg.content = oriMsgBody.report;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.REPORT.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == GroupMessageId.MessageForward.getValue()) {
            msg.content = oriMsgBody.messageForward;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.MESSAGE_FORWARD.getThriftFieldId();
            msg.canSave = true;
        } else {//不可识别的消息内容
            // Same fallback as one-to-one chat: the raw bytes are saved as content and the other
            // fields are left untouched.
            LogUtil.w(TAG, "parseDiscussionChatContent->Unknown msg type %s", msg);
            //保存不可识别的消息内容
            msg.canSave = true;
            msg.content = rawBinContent;
        }
    }

    /**
     * Handles fixed-group ids from ClusterMessageId. Its branches mostly mirror the discussion
     * ones and reuse the same body fields and relateUIds rules. It adds OwnerTransfer, saved with
     * only the sender related, and DisStateUpdate, which apart from the fallback is the only
     * branch here that keeps raw bytes.
     */
    private void parseGroupChatContent(Message msg, UcMessageBody oriMsgBody, byte[] rawBinContent) {
        if (msg.protocolid == ClusterMessageId.TextContent.getValue()) {
            msg.content = oriMsgBody.text;
            // As in discussions, text relates only the sender and leaves canSave untouched.
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.TEXT.getThriftFieldId();
        } else if (msg.protocolid == ClusterMessageId.EmojiContent.getValue()) {
            msg.content = oriMsgBody.emoji;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.EMOJI.getThriftFieldId();
        } else if (msg.protocolid == ClusterMessageId.MediaContent.getValue()) {
            msg.content = oriMsgBody.media;
            // Media relates both from and to.
            msg.relateUIds = new int[]{msg.from.userID, msg.to.userID};
            msg.contentFieldId = UcMessageBody._Fields.MEDIA.getThriftFieldId();
        } else if (msg.protocolid == ClusterMessageId.DiscussionCreate.getValue()) {
            msg.content = oriMsgBody.groupCreate;
            // Reads groupCreate and takes ids from its member list without the sender, exactly as
            // the discussion branch does.
            msg.relateUIds = MessageParserUtil.getMemberInfoIds(oriMsgBody.groupCreate.memberList);
            msg.contentFieldId = UcMessageBody._Fields.GROUP_CREATE.getThriftFieldId();
        } else if (msg.protocolid == ClusterMessageId.DisMemberAdd.getValue()) {
            msg.content = oriMsgBody.groupAdd;
            // Members from the add list plus the sender appended last, e.g. {101, 102} and sender
            // 7 give {101, 102, 7}.
            msg.relateUIds = ArrayUtils.add(MessageParserUtil.getMemberInfoIds(oriMsgBody.groupAdd.memberList), msg.from.userID);
            msg.contentFieldId = UcMessageBody._Fields.GROUP_ADD.getThriftFieldId();
        } else if (msg.protocolid == ClusterMessageId.DisMemberDel.getValue()) {
            msg.content = oriMsgBody.groupDel;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.GROUP_DEL.getThriftFieldId();
        } else if (msg.protocolid == ClusterMessageId.DisNameUpdate.getValue()) {
            msg.content = oriMsgBody.groupUpdate;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.GROUP_UPDATE.getThriftFieldId();
        } else if (msg.protocolid == ClusterMessageId.DisAvatarUpdate.getValue()) {
            // Avatar updates here leave canSave untouched, while the discussion branch sets it
            // true.
            msg.content = oriMsgBody.groupAvatarUpdate;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.GROUP_AVATAR_UPDATE.getThriftFieldId();
        } else if (msg.protocolid == ClusterMessageId.DiscussionTop.getValue()) {
            msg.content = oriMsgBody.groupTop;
            msg.relateUIds = new int[]{msg.from.userID};
            // groupTop changes are unsavable and cannot be packed back.
            msg.canSave = false;
            msg.contentFieldId = UcMessageBody._Fields.GROUP_TOP.getThriftFieldId();
        } else if (msg.protocolid == ClusterMessageId.SummaryCreate.getValue()) {
            msg.content = oriMsgBody.summaryCreate;
            // Summaries are saved.
            msg.canSave = true;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.SUMMARY_CREATE.getThriftFieldId();
        } else if (msg.protocolid == ClusterMessageId.MsgNotifyUpdate.getValue()) {
            msg.content = oriMsgBody.msgNotify;
            // Notify-setting updates are unsavable.
            msg.canSave = false;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.MSG_NOTIFY.getThriftFieldId();
        } else if (msg.protocolid == ClusterMessageId.DisMemberKick.getValue()) {
            msg.content = oriMsgBody.groupKick;
            // Kicked members plus the sender, built the same way as in discussions.
            msg.relateUIds = ArrayUtils.add(MessageParserUtil.getMemberIds(oriMsgBody.groupKick.memberList), msg.from.userID);
            msg.contentFieldId = UcMessageBody._Fields.GROUP_KICK.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ClusterMessageId.DocumentForward.getValue()) {
            // A forwarded document is read from summaryCreate and stored as a summary.
            msg.content = oriMsgBody.summaryCreate;
            msg.relateUIds = new int[]{msg.from.userID};
            //将DocumentForward转换为SummaryCreate处理
            msg.contentFieldId = UcMessageBody._Fields.SUMMARY_CREATE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ClusterMessageId.DocumentDel.getValue()) {
            // Document deletions are saved.
            msg.content = oriMsgBody.docDel;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.DOC_DEL.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ClusterMessageId.CodeCreate.getValue()) {
            // Code creation and forwarding both record CODE_CREATE and are saved.
            msg.content = oriMsgBody.codeCreate;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.CODE_CREATE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ClusterMessageId.CodeForward.getValue()) {
            msg.content = oriMsgBody.codeCreate;
            msg.relateUIds = new int[]{msg.from.userID};
            //将CodeForward转换为CodeCreate处理
            msg.contentFieldId = UcMessageBody._Fields.CODE_CREATE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ClusterMessageId.CodeDel.getValue()) {
            msg.content = oriMsgBody.codeDel;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.CODE_DEL.getThriftFieldId();
            // Code deletions are unsavable.
            msg.canSave = false;
        } else if (msg.protocolid == ClusterMessageId.CommentCreate.getValue()) {
            msg.content = oriMsgBody.commentCreate;
            msg.relateUIds = new int[]{msg.from.userID};
            // New comments are saved; deletions below are not.
            msg.contentFieldId = UcMessageBody._Fields.COMMENT_CREATE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ClusterMessageId.CommentDel.getValue()) {
            msg.content = oriMsgBody.commentDel;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.COMMENT_DEL.getThriftFieldId();
            msg.canSave = false;
        } else if (msg.protocolid == ClusterMessageId.CloudFileCreate.getValue()) {
            // Cloud-file creation in a group is saved with only the sender related.
            msg.content = oriMsgBody.cloudFile;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.CLOUD_FILE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ClusterMessageId.RevocationMsg.getValue()) {
            msg.content = oriMsgBody.revocation;
            msg.relateUIds = new int[]{msg.from.userID};
            // Revocations are saved but packGroupChatContent has no branch for them.
            msg.contentFieldId = UcMessageBody._Fields.REVOCATION.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ClusterMessageId.DiscussionClose.getValue()) {
            msg.content = oriMsgBody.groupClose;
            // Closing the group is saved.
            msg.canSave = true;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.GROUP_CLOSE.getThriftFieldId();
        } else if (msg.protocolid == ClusterMessageId.OwnerTransfer.getValue()) {
            // OwnerTransfer is handled only in this parser among the four; it is saved, but
            // packGroupChatContent has no branch for it, so packing returns null.
            msg.content = oriMsgBody.ownerTransfer;
            msg.canSave = true;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.OWNER_TRANSFER.getThriftFieldId();
        } else if (msg.protocolid == ClusterMessageId.LinkShareContent.getValue()) {
            // Links, reports and forwards are saved with only the sender related.
            msg.content = oriMsgBody.linkShare;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.LINK_SHARE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ClusterMessageId.ReportContent.getValue()) {
            msg.content = oriMsgBody.report;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.REPORT.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ClusterMessageId.MessageForward.getValue()) {
            msg.content = oriMsgBody.messageForward;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.MESSAGE_FORWARD.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == ClusterMessageId.DisStateUpdate.getValue()) {
            //固定群状态更新，不进行解析
            msg.canSave = false;
            // The state-update content is kept as raw bytes and canSave is false, and no warning
            // is logged; the unknown-id fallback below also keeps raw bytes, but logs a warning
            // and saves them.
            msg.content = rawBinContent;
        } else {//不可识别的消息内容
            // Unknown group ids are logged, then kept as raw bytes and saved.
            LogUtil.w(TAG, "parseGroupChatContent->Unknown msg type %s", msg);
            //保存不可识别的消息内容
            msg.canSave = true;
            msg.content = rawBinContent;
        }
    }

    /**
     * Handles cloud-file chat ids from CloudFileMessageId. Here the membership branches set
     * canSave true explicitly, where the discussion and group parsers leave it untouched. Five
     * file events (create, update, rename, move, delete) all read the single cloudFile field and
     * record CLOUD_FILE, so contentFieldId cannot tell them apart and msg.protocolid is what keeps
     * the event kind.
     */
    private void parseCloudChatContent(Message msg, UcMessageBody oriMsgBody, byte[] rawBinContent) {
        if (msg.protocolid == CloudFileMessageId.TextContent.getValue()) {
            msg.content = oriMsgBody.text;
            // Text and emoji relate only the sender and leave canSave untouched.
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.TEXT.getThriftFieldId();
        } else if (msg.protocolid == CloudFileMessageId.EmojiContent.getValue()) {
            msg.content = oriMsgBody.emoji;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.EMOJI.getThriftFieldId();
        } else if (msg.protocolid == CloudFileMessageId.MediaContent.getValue()) {
            msg.content = oriMsgBody.media;
            // Media relates both from and to.
            msg.relateUIds = new int[]{msg.from.userID, msg.to.userID};
            msg.contentFieldId = UcMessageBody._Fields.MEDIA.getThriftFieldId();
        } else if (msg.protocolid == CloudFileMessageId.DiscussionCreate.getValue()) {
            msg.content = oriMsgBody.groupCreate;
            // Members from the creation list, without the sender; creation is saved.
            msg.relateUIds = MessageParserUtil.getMemberInfoIds(oriMsgBody.groupCreate.memberList);
            msg.contentFieldId = UcMessageBody._Fields.GROUP_CREATE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.DisMemberAdd.getValue()) {
            msg.content = oriMsgBody.groupAdd;
            // Added members with the sender appended last; saved.
            msg.relateUIds = ArrayUtils.add(MessageParserUtil.getMemberInfoIds(oriMsgBody.groupAdd.memberList), msg.from.userID);
            msg.contentFieldId = UcMessageBody._Fields.GROUP_ADD.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.DisMemberDel.getValue()) {
            msg.content = oriMsgBody.groupDel;
            // Removal and rename relate only the sender and are saved.
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.GROUP_DEL.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.DisNameUpdate.getValue()) {
            msg.content = oriMsgBody.groupUpdate;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.GROUP_UPDATE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.MsgNotifyUpdate.getValue()) {
            msg.content = oriMsgBody.msgNotify;
            // Notify-setting updates are unsavable.
            msg.canSave = false;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.MSG_NOTIFY.getThriftFieldId();
        } else if (msg.protocolid == CloudFileMessageId.DiscussionClose.getValue()) {
            msg.content = oriMsgBody.groupClose;
            // Closing is saved, relating only the sender.
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.GROUP_CLOSE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.DisMemberKick.getValue()) {
            msg.content = oriMsgBody.groupKick;
            // Kicked members plus the sender, via getMemberIds; saved.
            msg.relateUIds = ArrayUtils.add(MessageParserUtil.getMemberIds(oriMsgBody.groupKick.memberList), msg.from.userID);
            msg.contentFieldId = UcMessageBody._Fields.GROUP_KICK.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.CommentCreate.getValue()) {
            msg.content = oriMsgBody.commentCreate;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.COMMENT_CREATE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.CommentDel.getValue()) {
            msg.content = oriMsgBody.commentDel;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.COMMENT_DEL.getThriftFieldId();
            // Comment deletions are unsavable, as in the other parsers.
            msg.canSave = false;
        } else if (msg.protocolid == CloudFileMessageId.DisAvatarUpdate.getValue()) {
            msg.content = oriMsgBody.groupAvatarUpdate;
            msg.relateUIds = new int[]{msg.from.userID};
            // Avatar updates are saved but the cloud packer has no branch for them.
            msg.contentFieldId = UcMessageBody._Fields.GROUP_AVATAR_UPDATE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.CloudFileCreate.getValue()) {
            // File creation, the first of the five events sharing CLOUD_FILE.
            msg.content = oriMsgBody.cloudFile;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.CLOUD_FILE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.CloudFileUpdate.getValue()) {
            // Update uses the same field and flags as create; only protocolid differs.
            msg.content = oriMsgBody.cloudFile;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.CLOUD_FILE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.CloudFileRename.getValue()) {
            // Rename uses the same field and flags as create.
            msg.content = oriMsgBody.cloudFile;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.CLOUD_FILE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.CloudFileMove.getValue()) {
            // Move uses the same field and flags as create.
            msg.content = oriMsgBody.cloudFile;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.CLOUD_FILE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.CloudFileDel.getValue()) {
            // Even deletion is read from cloudFile and saved, not marked unsavable.
            msg.content = oriMsgBody.cloudFile;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.CLOUD_FILE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.MemberRoleUpdate.getValue()) {
            msg.content = oriMsgBody.memberRole;
            // Related users are the keys of the role map, passed as a set to getMemberIds, and the
            // sender is not added; a role change for members 3 and 4 relates those two ids in
            // whatever order the helper returns. The branch dereferences memberRole and its role
            // map, so both must be set.
            msg.relateUIds = MessageParserUtil.getMemberIds(oriMsgBody.memberRole.getRoleMap().keySet());
            msg.contentFieldId = UcMessageBody._Fields.MEMBER_ROLE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.RevocationMsg.getValue()) {
            // Revocations are saved but have no cloud pack branch.
            msg.content = oriMsgBody.revocation;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.REVOCATION.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.LinkShareContent.getValue()) {
            // Links, reports and forwards are saved with only the sender related.
            msg.content = oriMsgBody.linkShare;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.LINK_SHARE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.ReportContent.getValue()) {
            msg.content = oriMsgBody.report;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.REPORT.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == CloudFileMessageId.MessageForward.getValue()) {
            msg.content = oriMsgBody.messageForward;
            msg.relateUIds = new int[]{msg.from.userID};
            msg.contentFieldId = UcMessageBody._Fields.MESSAGE_FORWARD.getThriftFieldId();
            msg.canSave = true;
        } else {//不可识别的消息内容
            // Fallback for unknown cloud ids: logged, raw bytes kept as content, saved.
            LogUtil.w(TAG, "parseDiscussionChatContent->Unknown msg type %s", msg);
            //保存不可识别的消息内容
            msg.canSave = true;
            msg.content = rawBinContent;
        }
    }

    /**
     * Builds a one-to-one body by casting msg.content to the type each setter expects, so a
     * ClassCastException is thrown if content holds a different type than the id implies. Ids
     * parsed above but not listed here, such as RevocationMsg, fall to the else branch and yield
     * null.
     */
    private UcMessageBody packSingleChatContent(Message msg) {
        // A fresh body on each call; exactly one field, the one matching protocolid, is set before
        // it is returned.
        UcMessageBody msgBody = new UcMessageBody();
        if (msg.protocolid == ChatMessageId.TextContent.getValue()) {
            msgBody.setText((TextContent) msg.content);
        } else if (msg.protocolid == ChatMessageId.EmojiContent.getValue()) {
            msgBody.setEmoji((EmojiContent) msg.content);
        } else if (msg.protocolid == ChatMessageId.MediaContent.getValue()) {
            msgBody.setMedia((MediaContent) msg.content);
        } else if (msg.protocolid == ChatMessageId.DocumentSend.getValue()) {
            msgBody.setDocSend((DocumentContent) msg.content);
        } else if (msg.protocolid == ChatMessageId.DocumentForward.getValue()) {
            // Forwarded documents go out in docSend, matching how parseSingleChatContent read
            // them.
            msgBody.setDocSend((DocumentContent) msg.content);
        } else if (msg.protocolid == ChatMessageId.DocumentDel.getValue()) {
            msgBody.setDocDel((DocumentDelContent) msg.content);
        } else if (msg.protocolid == ChatMessageId.CodeCreate.getValue()) {
            msgBody.setCodeCreate((CodeCreateContent) msg.content);
        } else if (msg.protocolid == ChatMessageId.CodeForward.getValue()) {
            // Forwarded code goes out in codeCreate, the same field CodeCreate uses.
            msgBody.setCodeCreate((CodeCreateContent) msg.content);
        } else if (msg.protocolid == ChatMessageId.CodeDel.getValue()) {
            msgBody.setCodeDel((CodeDelContent) msg.content);
        } else if (msg.protocolid == ChatMessageId.CloudFileCreate.getValue()) {
            // Cloud files, links, reports, forwards and custom payloads each map to their own
            // setter.
            msgBody.setCloudFile((CloudFileContent) msg.content);
        } else if (msg.protocolid == ChatMessageId.LinkShareContent.getValue()) {
            msgBody.setLinkShare((LinkShareContent) msg.content);
        } else if (msg.protocolid == ChatMessageId.ReportContent.getValue()) {
            msgBody.setReport((ReportContent) msg.content);
        } else if (msg.protocolid == ChatMessageId.MessageForward.getValue()) {
            msgBody.setMessageForward((MessageForwardContent) msg.content);
        } else if (msg.protocolid == ChatMessageId.CustomContent.getValue()) {
            msgBody.setCustomContent((CustomContent) msg.content);
        } else {
            LogUtil.w(TAG, "packSingleChatContent->unknown protocolid %s", msg);
            // Drops the empty body so callers get null rather than a body with no field set.
            msgBody = null;
        }

        return msgBody;
    }

    /**
     * Discussion counterpart of the packer above. Each cast assumes content was set by the
     * matching discussion parse branch or was built with the same type. DiscussionTop,
     * MsgNotifyUpdate, AlertRuleUpdate, DisAvatarUpdate and RevocationMsg have no branch and yield
     * null.
     */
    private UcMessageBody packDiscussionChatContent(Message msg) {
        UcMessageBody msgBody = new UcMessageBody();
        if (msg.protocolid == GroupMessageId.TextContent.getValue()) {
            msgBody.setText((TextContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.EmojiContent.getValue()) {
            msgBody.setEmoji((EmojiContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.MediaContent.getValue()) {
            msgBody.setMedia((MediaContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.DiscussionCreate.getValue()) {
            // Create, add, delete and rename each restore their own group field.
            msgBody.setGroupCreate((GroupCreateContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.DisMemberAdd.getValue()) {
            msgBody.setGroupAdd((GroupMemberAddContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.DisMemberDel.getValue()) {
            msgBody.setGroupDel((GroupMemberDelContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.DisNameUpdate.getValue()) {
            msgBody.setGroupUpdate((GroupNameUpdateContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.SummaryCreate.getValue()) {
            msgBody.setSummaryCreate((SummaryCreateContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.DiscussionClose.getValue()) {
            msgBody.setGroupClose((DiscussionClose) msg.content);
        } else if (msg.protocolid == GroupMessageId.DisMemberKick.getValue()) {
            // Kick uses the generic setFieldValue keyed by GROUP_KICK instead of a typed setter,
            // so no cast appears here.
            msgBody.setFieldValue(UcMessageBody._Fields.GROUP_KICK, msg.content);
        } else if (msg.protocolid == GroupMessageId.DocumentForward.getValue()) {
            // DocumentForward is written into summaryCreate, mirroring the parse side, so the
            // receiver sees a summary field.
            msgBody.setSummaryCreate((SummaryCreateContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.DocumentDel.getValue()) {
            msgBody.setDocDel((DocumentDelContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.CodeCreate.getValue()) {
            msgBody.setCodeCreate((CodeCreateContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.CodeForward.getValue()) {
            // CodeForward goes out in codeCreate.
            msgBody.setCodeCreate((CodeCreateContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.CodeDel.getValue()) {
            msgBody.setCodeDel((CodeDelContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.CommentCreate.getValue()) {
            // Comment creation and deletion map to their own setters.
            msgBody.setCommentCreate((CommentCreateContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.CommentDel.getValue()) {
            msgBody.setCommentDel((CommentDelContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.CloudFileCreate.getValue()) {
            msgBody.setCloudFile((CloudFileContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.LinkShareContent.getValue()) {
            msgBody.setLinkShare((LinkShareContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.ReportContent.getValue()) {
            msgBody.setReport((ReportContent) msg.content);
        } else if (msg.protocolid == GroupMessageId.MessageForward.getValue()) {
            msgBody.setMessageForward((MessageForwardContent) msg.content);
        } else {
            LogUtil.w(TAG, "packDisContent->Unknown protocolId = %s", msg);
            // Unmatched id: the prepared body is dropped and null returned.
            msgBody = null;
        }

        return msgBody;
    }

    /**
     * Fixed-group counterpart, with the same list of ids as the discussion packer. Ids that only
     * the group parser handles, such as OwnerTransfer, DisAvatarUpdate and DisStateUpdate, as well
     * as DiscussionTop, MsgNotifyUpdate and RevocationMsg, return null.
     */
    private UcMessageBody packGroupChatContent(Message msg) {
        UcMessageBody msgBody = new UcMessageBody();
        if (msg.protocolid == ClusterMessageId.TextContent.getValue()) {
            msgBody.setText((TextContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.EmojiContent.getValue()) {
            msgBody.setEmoji((EmojiContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.MediaContent.getValue()) {
            msgBody.setMedia((MediaContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.DiscussionCreate.getValue()) {
            // Membership and name events restore their group fields, the same as for discussions.
            msgBody.setGroupCreate((GroupCreateContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.DisMemberAdd.getValue()) {
            msgBody.setGroupAdd((GroupMemberAddContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.DisMemberDel.getValue()) {
            msgBody.setGroupDel((GroupMemberDelContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.DisNameUpdate.getValue()) {
            msgBody.setGroupUpdate((GroupNameUpdateContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.SummaryCreate.getValue()) {
            msgBody.setSummaryCreate((SummaryCreateContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.DiscussionClose.getValue()) {
            msgBody.setGroupClose((DiscussionClose) msg.content);
        } else if (msg.protocolid == ClusterMessageId.DisMemberKick.getValue()) {
            // Kick again goes through setFieldValue with the uncast content.
            msgBody.setFieldValue(UcMessageBody._Fields.GROUP_KICK, msg.content);
        } else if (msg.protocolid == ClusterMessageId.DocumentForward.getValue()) {
            // A forwarded document goes out as summaryCreate.
            msgBody.setSummaryCreate((SummaryCreateContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.DocumentDel.getValue()) {
            msgBody.setDocDel((DocumentDelContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.CodeCreate.getValue()) {
            msgBody.setCodeCreate((CodeCreateContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.CodeForward.getValue()) {
            // CodeForward goes out in codeCreate.
            msgBody.setCodeCreate((CodeCreateContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.CodeDel.getValue()) {
            msgBody.setCodeDel((CodeDelContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.CommentCreate.getValue()) {
            msgBody.setCommentCreate((CommentCreateContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.CommentDel.getValue()) {
            msgBody.setCommentDel((CommentDelContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.CloudFileCreate.getValue()) {
            msgBody.setCloudFile((CloudFileContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.LinkShareContent.getValue()) {
            msgBody.setLinkShare((LinkShareContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.ReportContent.getValue()) {
            msgBody.setReport((ReportContent) msg.content);
        } else if (msg.protocolid == ClusterMessageId.MessageForward.getValue()) {
            msgBody.setMessageForward((MessageForwardContent) msg.content);
        } else {
            LogUtil.w(TAG, "packDisContent->Unknown protocolId = %s", msg);
            // Unmatched id: null is returned instead of an empty body.
            msgBody = null;
        }

        return msgBody;
    }

    /**
     * Cloud-file counterpart. All five file events set the same cloudFile field, so the packed
     * body alone does not show which event it is. DisAvatarUpdate, MsgNotifyUpdate and
     * RevocationMsg have no branch and return null.
     */
    private UcMessageBody packCloudChatContent(Message msg) {
        UcMessageBody msgBody = new UcMessageBody();
        if (msg.protocolid == CloudFileMessageId.TextContent.getValue()) {
            msgBody.setText((TextContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.EmojiContent.getValue()) {
            msgBody.setEmoji((EmojiContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.MediaContent.getValue()) {
            msgBody.setMedia((MediaContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.DiscussionCreate.getValue()) {
            // Membership and name events restore their group fields, as in the other packers.
            msgBody.setGroupCreate((GroupCreateContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.DisMemberAdd.getValue()) {
            msgBody.setGroupAdd((GroupMemberAddContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.DisMemberDel.getValue()) {
            msgBody.setGroupDel((GroupMemberDelContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.DisNameUpdate.getValue()) {
            msgBody.setGroupUpdate((GroupNameUpdateContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.DiscussionClose.getValue()) {
            msgBody.setGroupClose((DiscussionClose) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.DisMemberKick.getValue()) {
            // Kick goes through setFieldValue without a cast, as in the other packers.
            msgBody.setFieldValue(UcMessageBody._Fields.GROUP_KICK, msg.content);
        } else if (msg.protocolid == CloudFileMessageId.CommentCreate.getValue()) {
            msgBody.setCommentCreate((CommentCreateContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.CommentDel.getValue()) {
            msgBody.setCommentDel((CommentDelContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.CloudFileCreate.getValue()) {
            // Create, update, rename, move and delete all write cloudFile.
            msgBody.setCloudFile((CloudFileContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.CloudFileUpdate.getValue()) {
            msgBody.setCloudFile((CloudFileContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.CloudFileRename.getValue()) {
            msgBody.setCloudFile((CloudFileContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.CloudFileMove.getValue()) {
            msgBody.setCloudFile((CloudFileContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.CloudFileDel.getValue()) {
            msgBody.setCloudFile((CloudFileContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.MemberRoleUpdate.getValue()) {
            // Role changes use setMemberRole; among the packers only this one handles
            // MemberRoleUpdate.
            msgBody.setMemberRole((MemberRoleUpdateContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.LinkShareContent.getValue()) {
            // Links, reports and forwards map to their own setters.
            msgBody.setLinkShare((LinkShareContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.ReportContent.getValue()) {
            msgBody.setReport((ReportContent) msg.content);
        } else if (msg.protocolid == CloudFileMessageId.MessageForward.getValue()) {
            msgBody.setMessageForward((MessageForwardContent) msg.content);
        } else {
            LogUtil.w(TAG, "packCloudChatContent->Unknown protocolId = %s", msg);
            // Unmatched id: null is returned instead of an empty body.
            msgBody = null;
        }

        return msgBody;
    }
}
