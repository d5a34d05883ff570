/*
 * Builds the short display strings and titles that stand for a decoded message, for chat,
 * conference, organisation, system, conference-share, call, reminder, app-center, to-do and
 * room-manager conversations. It also pulls conference keys, iCalendar text and phone numbers out
 * of message content. getContentDesc dispatches on the conversation type to one builder per
 * category. Most builders then branch on the runtime class of the content or on msg.protocolid,
 * and fill localized string resources with names resolved through getContacterNameById. Some
 * builders fall back to a generic "new message type" string, while others return null or an empty
 * string. The public static counter level is shared between calls of getConfIdFromMsg and limits
 * it to one nested parse.
 */
package com.sellelor.uc.biz.msgmgr;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.CalendarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.ExpressionUtil;
import com.sellelor.uc.base.util.MimeMsgUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.emojis.DynamicEmojiManager;
import com.sellelor.uc.mq.msgparser.ContentParserProxy;
import com.sellelor.uc.mq.msgparser.MessageDeserializer;
import com.sellelor.uc.mq.msgparser.MessageParserUtil;
import com.sellelor.uc.thrift.APICustomizedContent;
import com.sellelor.uc.thrift.APIFileContent;
import com.sellelor.uc.thrift.APIImageContent;
import com.sellelor.uc.thrift.APIOAContent;
import com.sellelor.uc.thrift.APITextContent;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.AudioBlockCallContent;
import com.sellelor.uc.thrift.AudioCallMessageId;
import com.sellelor.uc.thrift.AudioChatMessageType;
import com.sellelor.uc.thrift.AudioInviteContent;
import com.sellelor.uc.thrift.AudioRecentCallContent;
import com.sellelor.uc.thrift.AudioRejectCallContent;
import com.sellelor.uc.thrift.CalendarMessageType;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.ClientGuideMessageId;
import com.sellelor.uc.thrift.ClientUpdateContent;
import com.sellelor.uc.thrift.ClientUpdateProtoMessageId;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.CodeCreateContent;
import com.sellelor.uc.thrift.CommentCreateContent;
import com.sellelor.uc.thrift.CompanyJoinContent;
import com.sellelor.uc.thrift.CompleteInfoContent;
import com.sellelor.uc.thrift.ConfAlertContent;
import com.sellelor.uc.thrift.ConfAlertMessageId;
import com.sellelor.uc.thrift.ConfCancelContent;
import com.sellelor.uc.thrift.ConfChatContent;
import com.sellelor.uc.thrift.ConfChatMessageId;
import com.sellelor.uc.thrift.ConfDelDocContent;
import com.sellelor.uc.thrift.ConfMessageType;
import com.sellelor.uc.thrift.ConfShareMessageId;
import com.sellelor.uc.thrift.ConfSummaryContent;
import com.sellelor.uc.thrift.ConfSummaryMessageId;
import com.sellelor.uc.thrift.ConfSystemNotifyContent;
import com.sellelor.uc.thrift.ConfUploadContent;
import com.sellelor.uc.thrift.CustomContent;
import com.sellelor.uc.thrift.DeptDeleteContent;
import com.sellelor.uc.thrift.DeptParentChangeContent;
import com.sellelor.uc.thrift.DeptTransferConfirmContent;
import com.sellelor.uc.thrift.DeptTransferContent;
import com.sellelor.uc.thrift.DeptUpdateContent;
import com.sellelor.uc.thrift.DiscussionClose;
import com.sellelor.uc.thrift.DocumentContent;
import com.sellelor.uc.thrift.DocumentDelContent;
import com.sellelor.uc.thrift.EmojiContent;
import com.sellelor.uc.thrift.EmployeeEntryConfirmContent;
import com.sellelor.uc.thrift.EmployeeEntryContent;
import com.sellelor.uc.thrift.EmployeeLeaveConfirmContent;
import com.sellelor.uc.thrift.EmployeeLeaveContent;
import com.sellelor.uc.thrift.EmployeeRightsChangeContent;
import com.sellelor.uc.thrift.FileTransmissionInviteContent;
import com.sellelor.uc.thrift.GroupAvatarUpdateContent;
import com.sellelor.uc.thrift.GroupCreateContent;
import com.sellelor.uc.thrift.GroupMemberAddContent;
import com.sellelor.uc.thrift.GroupMemberDelContent;
import com.sellelor.uc.thrift.GroupMemberInfo;
import com.sellelor.uc.thrift.GroupMemberKickContent;
import com.sellelor.uc.thrift.GroupNameUpdateContent;
import com.sellelor.uc.thrift.GroupOwnerTransferContent;
import com.sellelor.uc.thrift.GroupRemindContent;
import com.sellelor.uc.thrift.IQInviteContent;
import com.sellelor.uc.thrift.IQReceiveContent;
import com.sellelor.uc.thrift.IQRejectContent;
import com.sellelor.uc.thrift.InstantIQInviteContent;
import com.sellelor.uc.thrift.LinkShareContent;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.MemberRoleUpdateContent;
import com.sellelor.uc.thrift.MessageForwardContent;
import com.sellelor.uc.thrift.OrganizeProtoMessageId;
import com.sellelor.uc.thrift.PCClientGuide;
import com.sellelor.uc.thrift.PositionUpdateContent;
import com.sellelor.uc.thrift.PwdExpireContent;
import com.sellelor.uc.thrift.PwdRuleUpdateMessageId;
import com.sellelor.uc.thrift.ReportContent;
import com.sellelor.uc.thrift.RevocationContent;
import com.sellelor.uc.thrift.RoomAdminContent;
import com.sellelor.uc.thrift.RoomAdminMessageId;
import com.sellelor.uc.thrift.RoomApplyContent;
import com.sellelor.uc.thrift.RoomApprovalContent;
import com.sellelor.uc.thrift.RoomApprovalType;
import com.sellelor.uc.thrift.RoomInfo;
import com.sellelor.uc.thrift.SummaryCreateContent;
import com.sellelor.uc.thrift.SystemProtoMessageType;
import com.sellelor.uc.thrift.SystemWelcomeContent;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;
import com.sellelor.uc.thrift.UcMessageBody;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息辅助功能类
 */
@NBSInstrumented
public class MessageHelper {

    private static final String TAG = "MessageHelper";
    /**
     * Recursion guard for getConfIdFromMsg. A byte[] content is only deserialized while this is 0.
     * The method increments it before recursing on the parsed copy and sets it back to 0 before
     * returning. It is public and static, so it must be 0 on entry for a raw payload to be parsed.
     */
    public static int level = 0;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private MessageHelper() {

    }

    /**
     * 从消息对象中获取消息正文的描述内容
     *
     * @param msg 消息对象
     * @param params 参数对象列表，via: 转发来源
     * @return 消息正文的描述内容
     */
    public static String getContentDesc(Context context, Message msg, Object... params) {
        // Stays null for any conversation type not listed below, so such messages get a null
        // description from this entry point.
        String desc = null;
        int conversionType = msg.getConversationType();
        // All four chat conversation kinds share one builder. getChatMsgDesc returns a
        // CharSequence, which is converted to String here.
        if (conversionType == Constants.SESSION_TYPE_SINGLECHAT
                || conversionType == Constants.SESSION_TYPE_GRPCHAT
                || conversionType == Constants.SESSION_TYPE_CLUCHAT
                || conversionType == Constants.SESSION_TYPE_CLOUDCHAT) { // 单聊&&群聊
            CharSequence cs = getChatMsgDesc(context, msg, params);
            desc = cs != null ? cs.toString() : null;
        } else if (conversionType == Constants.SESSION_TYPE_SYSTEM) { // 系统信息
            desc = getSystemMsgDesc(context, msg);
        } else if (conversionType == Constants.SESSION_TYPE_ORGANIZE) { // 组织架构变动信息
            desc = getOrganizeMsgDesc(context, msg);
        } else if (conversionType == Constants.SESSION_TYPE_CONFERENCE) { // 会议信息
            desc = getConfMsgDesc(context, msg);
        } else if (conversionType == Constants.SESSION_TYPE_CONF_SHARE) { // 邀请共享会议
            desc = getConfShareMsgDesc(context, msg);
        } else if (conversionType == Constants.SESSION_TYPE_AUDIOCHAT) { // 电话信息
            desc = getAudioChatMsgDesc(context, msg);
        } else if (conversionType == Constants.SESSION_TYPE_REMIND) { // 通知信息
            desc = getRemindMsgDesc(context, msg);
        } else if(conversionType == Constants.SESSION_TYPE_APPLY){
            desc = getAppMsgDesc(context, msg);
        }else if(conversionType == Constants.SESSION_TYPE_TODO_TASK) {
            // To-do task sessions hand off entirely to TudouManager: the notification JSON is
            // first extracted from the message, then formatted into the text.
            desc = TudouManager.getInstance().getNotifyContent(TudouManager.getNotifyJson(msg));
        } else if (conversionType == Constants.SESSION_TYPE_ROOM_MANAGER) { // 会议室
            desc = getRoomManagerMsgDesc(context, msg);
        }
        // Apart from the chat branch, each branch returns whatever its builder produced. Some of
        // those builders can yield null (organize, system, conf share, audio, room manager) or an
        // empty string (app messages).
        return desc;
    }

    /**
     * 获取聊天消息的描述内容
     *
     * @param msg 消息对象
     * @param params 参数对象列表，via: 转发来源
     * @return 聊天消息的描述内容
     */
    public static CharSequence getChatMsgDesc(Context context, Message msg, Object... params) {
        // Works on getChatContent() rather than the raw content field. userId is used later to
        // decide when the current user should appear as "you" or be left out of member lists.
        Object content = msg.getChatContent();
        int userId = MyApplication.getInstance().getAppUserId();

        CharSequence desc = null;
        // Text content is split by its type code. Plain text has HTML markup rendered away, hybrid
        // text is a JSON array of parts, and OA text is a JSON object whose title is shown. Every
        // other type code, including unknown ones, is treated as MIME.
        if (content instanceof TextContent) {
            TextContent txtContent = (TextContent) content;
            if (txtContent.type == TextContentType.PlainText.getValue()) {
                desc = filterHtmlTags(txtContent.text);
            } else if (txtContent.type == TextContentType.HybridText.getValue()) {
                desc = getDescFromHybirdContent(txtContent.text);
            } else if (txtContent.type == TextContentType.OAText.getValue()) {
                desc = getDescFromOAContent(txtContent.text);
            } else {
                desc = getDescFromMimeContent(txtContent.text);
            }
        } else if (content instanceof CustomContent){
            // Returns null when the custom payload is missing, unparsable or of an unhandled
            // msgType. The generic fallback at the end of this method then applies.
            desc = MessageHelper.getDescFromCustomContent(context, msg, (CustomContent) content);
        }else if (content instanceof LinkShareContent){
            // The link-share label is concatenated directly with the link title, with no separator
            // added here.
            desc = context.getResources().getString(R.string.uc_chat_linkshare_msg) +
                    ((LinkShareContent)content).getLinkTitle();
        } else if (content instanceof MediaContent) {
            // Reads the chat content again rather than reusing content. getDescFromMediaContent
            // returns null for media types it does not know, which leads to the generic fallback
            // below.
            desc = getDescFromMediaContent((MediaContent) msg.getChatContent());
        }else if(content instanceof EmojiContent){
            EmojiContent ct = (EmojiContent) content;
            // Animated emoji are described by looking up their package id and index in the dynamic
            // emoji manager.
            desc = DynamicEmojiManager.getInstance().getDynamicEmojiDes(context,ct.getPackageId(),ct.getEmIndex());
        } else if (content instanceof DocumentContent) {
            desc = context.getString(R.string.common_file_iv_hint);
        } else if (content instanceof DocumentDelContent) {
            DocumentDelContent documentDelContent = (DocumentDelContent) content;
            // The deleting operator appears as the "you" string when it is the current user,
            // otherwise as their contact name.
            desc = MessageHelper.getDocumentFileDesc(context, documentDelContent.operatorid, documentDelContent.doc_name);
        } else if (content instanceof GroupMemberAddContent) {
            int operatorId = ((GroupMemberAddContent) content).operatorid;
            List<GroupMemberInfo> memberList = ((GroupMemberAddContent) content).memberList;
            // Lists at most three invited names; further members are summarized by a "more than"
            // marker carrying the count. The operator is excluded from the list, and the current
            // user appears as "you".
            String memberNameStr = getMemberInviteStr(context, memberList, userId, operatorId, 3);
            Object[] args;
            // The argument count matches the resource MessageStringUtil picks. From me: only the
            // member list. From someone else: the operator name first, then the member list.
            if (msg.isFromMe()) {
                args = new Object[]{memberNameStr};
            } else {
                args = new Object[]{MessageHelper.getContacterNameById(operatorId), memberNameStr};
            }
            // Passes 0 as the owner id when deriving the role, while the group-create branch below
            // passes the sender id.
            byte role = MessageParserUtil.parseMemberRoleFromMemberList(0, memberList);
            desc = MessageStringUtil.getGroupMemberAddDesc(context, msg.getConversationType(), msg.isFromMe(), role, args);
        } else if (content instanceof GroupMemberDelContent) {
            int memberId = ((GroupMemberDelContent) content).memberId;
            desc = MessageStringUtil.getGroupMemberQuitDesc(context, msg.getConversationType(), msg.isFromMe(), MessageHelper.getContacterNameById(memberId));
        } else if (content instanceof GroupNameUpdateContent) {
            String groupName = ((GroupNameUpdateContent) content).group_name;
            // The renamer is taken from the message sender, not from a field of the content.
            String operatorName = MessageHelper.getContacterNameById(msg.from.userID);
            Object[] args;
            if (msg.isFromMe()) {
                args = new Object[]{groupName};
            } else {
                args = new Object[]{operatorName, groupName};
            }
            desc = MessageStringUtil.getGroupNameUpdateDesc(context, msg.getConversationType(), msg.isFromMe(), args);
        } else if (content instanceof GroupCreateContent) {
            int operatorId = ((GroupCreateContent) content).operatorid;
            String operatorName = MessageHelper.getContacterNameById(operatorId);
            List<GroupMemberInfo> memberList = ((GroupCreateContent) content).memberList;
            // Same name list as the member-add case, with the operator left out and at most three
            // names shown.
            String memberNameStr = getMemberInviteStr(context, memberList, userId, operatorId, 3);
            Object[] args;
            if (msg.isFromMe()) {
                args = new Object[]{memberNameStr};
            } else {
                args = new Object[]{operatorName, memberNameStr};
            }
            // The sender is treated as the group owner when deriving the role from the member
            // list.
            int ownerID = msg.from.userID;
            byte role = MessageParserUtil.parseMemberRoleFromMemberList(ownerID, memberList);
            // A creation whose only member is the sender uses the tag-creation wording with the
            // group name. Example: memberList=[{memberId:42}] and from.userID=42 take this branch;
            // with a second member the generic group-create text is used.
            if (memberList != null && memberList.size() == 1 && memberList.get(0).memberId == ownerID) {
                desc = context.getString(R.string.uc_group_tag_create_msg, ((GroupCreateContent) content).getGroup_name());
            } else {
                desc = MessageStringUtil.getGroupCreateDesc(context, msg.getConversationType(), msg.isFromMe(), role, args);
            }
        } else if (content instanceof SummaryCreateContent) {
            desc = context.getString(R.string.common_file_iv_hint);
        } else if (content instanceof InstantIQInviteContent) {
            desc = context.getString(R.string.chat_conf_other_invite_msg, MessageHelper.getContacterNameById(msg.from.userID));
        } else if (content instanceof AudioInviteContent) {
            desc = context.getString(R.string.call_someone_invite_msg, MessageHelper.getContacterNameById(msg.from.userID));
        } else if (content instanceof AudioRecentCallContent) {
            // Only single chats show the call length. DateUtil.parseTime formats the duration
            // field, and every other conversation type gets the fixed "group call ended" text.
            if (msg.getConversationType() == Constants.SESSION_TYPE_SINGLECHAT) {
                int duration = ((AudioRecentCallContent) content).duration;
                desc = context.getString(R.string.chat_audio_record_msg, DateUtil.parseTime(duration));
            } else {
                desc = context.getString(R.string.call_group_call_ended);
            }
        } else if (msg.appid == AppId.AppAudio.getValue() && msg.protocoltype == AudioChatMessageType.AudioCallRecord.getValue()) {
            // 通话记录消息不单独生成描述
        } else if (content instanceof FileTransmissionInviteContent) {
            // Reached only when the call-record check just above did not match. That branch leaves
            // desc null, so call records fall through to the generic text at the end.
            desc = context.getString(R.string.common_file_iv_hint);
        } else if (content instanceof DiscussionClose) { //View显示（不区分单聊或群聊）
            DiscussionClose close = (DiscussionClose) content;
            String operatorName = MessageHelper.getContacterNameById(close.operatorId);
            Object[] args;
            // Compares the closing operator with the current user instead of using isFromMe. When
            // they are equal, no name argument is passed.
            if (close.operatorId == userId) {
                args = null;
            } else {
                args = new Object[]{operatorName};
            }
            desc = MessageStringUtil.getGroupEndDesc(context, msg.getConversationType(), close.operatorId == userId, args);
        } else if (msg.appid == AppId.AppCalendar.getValue()
                && msg.protocoltype == CalendarMessageType.CalendarShareType.getValue()) { // 共享会议的日历消息
            // Calendar share messages that arrive in a chat session reuse the conference-share
            // wording.
            desc = getConfShareMsgDesc(context, msg);
        } else if (content instanceof ConfSummaryContent) {
            desc = getConfSummaryDesc(context, msg);
        } else if (content instanceof GroupRemindContent) { // 会话@相关消息处理
            desc = getRemindMsgDesc(context, msg);
        } else if (content instanceof GroupMemberKickContent) {
            GroupMemberKickContent kick = (GroupMemberKickContent) content;
            // Unlike the invite lists, containsOperator is true here, so an operator who is among
            // the removed members is still listed.
            String memberStr = getMembersStr(context, kick.memberList, userId, kick.operatorid, 3, true);
            String operatorName = "";
            // The operator name is filled only when the operator is not among the removed members.
            // When they are, it stays empty.
            if (!kick.memberList.contains(kick.operatorid)) {
                operatorName = MessageHelper.getContacterNameById(kick.operatorid);
            }
            Object[] args;
            // Argument order is reversed compared with member-add: member names first, then the
            // operator.
            if (msg.isFromMe()) {
                args = new Object[]{memberStr};
            } else {
                args = new Object[]{memberStr, operatorName};
            }
            desc = MessageStringUtil.getGroupMemberKickDesc(context, msg.getConversationType(), msg.isFromMe(), args);
        } else if (content instanceof CommentCreateContent) {
            // 文件评论
            boolean isFromSessionList = false;
            // A leading Boolean true in params marks a call from the session list. That form names
            // both the commenter and the file; otherwise only the quoted file name is used.
            if (params != null && params.length > 0 && params[0] instanceof Boolean) {
                isFromSessionList = (boolean) params[0];
            }
            CommentCreateContent commentContent = (CommentCreateContent) content;
            if (isFromSessionList) {
                String fileName = "\"" + commentContent.contentName + "\"";
                // The commenter is the "you" string for messages sent from this account.
                String operatorName = msg.isFromMe() ? context.getString(R.string.you) : MessageHelper.getContacterNameById(commentContent.operatorid);
                desc = context.getString(R.string.session_group_create_comments_notice, operatorName, fileName);
            } else {
                desc = context.getString(R.string.chat_group_create_comments_notice, "\"" + commentContent.contentName + "\"");
            }
        } else if (content instanceof GroupAvatarUpdateContent) {
            GroupAvatarUpdateContent avatarContent = (GroupAvatarUpdateContent) content;
            String operatorName = MessageHelper.getContacterNameById(avatarContent.operatorid);
            // No name argument is passed when the change came from the current user.
            Object[] os = msg.isFromMe() ? null : new Object[]{operatorName};
            desc = MessageStringUtil.getGroupAvatarUpdateDesc(context, msg.getConversationType(), msg.isFromMe(), os);
        } else if (content instanceof CodeCreateContent) {
            desc = context.getString(R.string.common_code_iv_hint);
        } else if (content instanceof CloudFileContent) {
            // Extra params are passed straight through to the cloud-file wording builder.
            desc = MessageStringUtil.getCloudFileDesc(context, msg, params);
        } else if (content instanceof MemberRoleUpdateContent) {
            MemberRoleUpdateContent roleContent = (MemberRoleUpdateContent) content;
            Map<Integer, Byte> roleMap = roleContent.roleMap;
            // An empty or null role map leaves desc null and is logged, so the generic fallback
            // text is shown.
            if (roleMap != null && roleMap.size() > 0) {
                // Operator id 0 and containsOperator false mean only a member whose id is 0 would
                // be skipped. The current user appears as "you", and at most three names are
                // listed.
                String memberStr = getMembersStr(context, roleMap.keySet(), userId, 0, 3, false);
                byte memberRole = MessageParserUtil.parseMemberRoleFromRoleMap(roleMap);
                desc = MessageStringUtil.getGroupMemberRoleUpdateDesc(context, memberRole, memberStr);
            } else {
                LogUtil.w(TAG, "getChatMsgDesc->invalid roleMap empty in MemberRoleUpdateContent: %s", roleMap);
            }
        } else if (content instanceof RevocationContent) {
            if (msg.isFromMe()) {
                desc = context.getString(R.string.msg_revocation_me_desc);
            } else {
                // Names the sender through ContacterMgr directly. This path is reached only when
                // the message is not from the current user, and a missing name becomes an empty
                // string.
                String name = ContacterMgr.getInstance().getName(msg.from.getUserID(), true);
                desc = String.format(context.getString(R.string.msg_revocation_desc), name == null ? "" : name);
            }
        } else if (content instanceof GroupOwnerTransferContent){
            GroupOwnerTransferContent con = (GroupOwnerTransferContent)content;
            int operId = con.getOperatorid();
            int transferId = con.getTransferee();
            // Both operator and transferee go through getContacterNameById, so either can show as
            // the "you" string.
            desc = String.format(context.getString(R.string.uc_chat_transfer_group_notify_msg),
                    MessageHelper.getContacterNameById(operId),MessageHelper.getContacterNameById(transferId));
        }else if (content instanceof ReportContent){
            // The report label is concatenated with the report title, with no separator.
            desc = context.getString(R.string.uc_chat_report_msg) +
                    ((ReportContent)content).getReportTitle();
        }else if (content instanceof MessageForwardContent){
            desc = context.getString(R.string.chat_msg_history);
        }
        // Every branch that set nothing ends here, so this method never returns null.
        if (desc == null) {
            desc = context.getString(R.string.uc_common_new_msg_type);
        }

        return desc;
    }

    /**
     * Parses the JSON in con.msg and reads board_name and title; optString yields an empty string
     * for a missing key. msgType 1 selects the task-progress wording and 2 the task-data wording.
     * Any other msgType, a JSON error or a null payload leaves the result null.
     */
    private static CharSequence getDescFromCustomContent(Context context, Message msg, CustomContent content) {
        String desc = null;
        // Plain alias of the parameter; the null check below covers both the object and its msg
        // field.
        CustomContent con = content;
        if (con != null && con.msg != null) {
            try {
                JSONObject jsonObj = NBSJSONObjectInstrumentation.init(con.msg);
                String boardName = jsonObj.optString("board_name");
                String title = jsonObj.optString("title");

                if (con.msgType == 1) {
                    desc = context.getString(R.string.bbs_share_task_progress, boardName, title);
                } else if (con.msgType == 2) {
                    desc = context.getString(R.string.bbs_share_task_data, boardName, title);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e(TAG, "getChatMsgDesc-> parse content.msg error, " + con.msg);
            }
        } else {
            LogUtil.e(TAG, "getChatMsgDesc-> customContent is null, " + msg);
        }

        return desc;
    }

    /**
     * Chooses the operator label: the "you" string when the operator is the current user,
     * otherwise the contact name. It then fills the deleted-document resource with that label and
     * the document name.
     */
    private static String getDocumentFileDesc(Context context, int operatorId, String docName) {
        String operatorName;
        int userId = MyApplication.getInstance().getAppUserId();
        if (userId == operatorId) {
            operatorName = context.getString(R.string.you);
        } else {
            operatorName = MessageHelper.getContacterNameById(operatorId);
        }
        return context.getString(R.string.chat_doc_del_desc, operatorName, docName);
    }

    /**
     * Converts the member info list into ids, then formats them with containsOperator false so the
     * inviting operator is left out.
     */
    private static String getMemberInviteStr(Context context, List<GroupMemberInfo> memberList, int userId, int operatorId, int maxCount) {
        List<Integer> memberIdList = MessageParserUtil.getMemberInfoIdList(memberList);
        return getMembersStr(context, memberIdList, userId, operatorId, maxCount, false);
    }

    /**
     * Joins display names with the localized separator. The current user is shown first as "you",
     * unless they are the operator. Example with members [1,2,3,4,5], userId 1, operator 9,
     * maxCount 3: "you", then 2 and 3 are named, and on reaching 4 the "more than" marker with
     * count 5 is appended and the loop stops.
     */
    private static String getMembersStr(Context context, Collection<Integer> memberList, int userId, int operatorId, int maxCount, boolean containsOperator) {
        StringBuilder builder = new StringBuilder();
        String comma = context.getString(R.string.common_separatrix_mark);
        int num = 0;
        // realMemberCount is the number shown in the overflow marker. It starts at the full size
        // and drops by one for each excluded id (self when self is the operator, the operator when
        // excluded).
        int realMemberCount = memberList.size();
        // Self is placed first, with num counting it toward maxCount. When self is the operator,
        // self is never named, and the count is reduced instead.
        if (memberList.contains(userId)) {
            if (userId != operatorId) {// 与被邀请者一样，不是邀请者
                builder.append(context.getString(R.string.you));
                num++;
            } else {
                realMemberCount--;
            }
        }
        // Drops the operator from the total only when the operator is excluded from display and is
        // someone other than the current user.
        if (!containsOperator && operatorId != userId && memberList.contains(operatorId)) {
            realMemberCount--;
        }
        for (Integer memberId : memberList) {
            // With containsOperator false, the operator id is skipped before the limit check, so
            // it never consumes a slot or triggers the marker.
            if (memberId == operatorId && !containsOperator) {//排除成员id==操作者id的情况
                continue;
            }
            // The limit is checked before the self-skip. A further entry after the limit, even
            // self, adds the marker. A list that ends exactly at maxCount names gets no marker,
            // and maxCount of 0 or less disables the limit.
            if (maxCount > 0 && num >= maxCount) {
                builder.append(context.getString(R.string.common_morethan_maxcount_mark, realMemberCount));
                break;
            }
            // Self was already added as "you" before the loop, so its id is not appended again
            // here.
            if (memberId == userId) {
                continue;// 与自己一样的不拼接
            }
            // Separators go only between names, so the first entry and the overflow marker get
            // none.
            if (builder.length() > 0) {
                builder.append(comma);
            }

            String realName = ContacterMgr.getInstance().getName(memberId, true);
            if (!TextUtils.isEmpty(realName)) {
                builder.append(realName);
            } else {
                // An unknown contact still occupies a slot and is shown as a single space, so
                // separators stay balanced; the gap is logged.
                builder.append(' ');
                LogUtil.w(TAG, "getContentDesc->realName of memberId = %d is null", memberId);
            }
            num++;
        }

        return builder.toString();
    }

    /**
     * 获取语音通话消息显示摘要信息
     *
     * @param msg 消息对象
     * @return 语音通话消息显示摘要信息
     */
    public static String getAudioChatMsgDesc(Context context, Message msg) {
        // Chooses wording by protocolid. A blocked call reads as "not connected" when the current
        // user placed it and as "missed" otherwise. A rejected call, or any other id, leaves the
        // result null.
        int userId = MyApplication.getInstance().getAppUserId();

        String desc = null;
        if (msg.protocolid == AudioCallMessageId.AudioBlockCall.getValue()) {
            if (msg.from.userID == userId) {
                desc = context.getString(R.string.chat_audio_notconnect_msg);
            } else {
                desc = context.getString(R.string.chat_audio_miss_msg);
            }
        } else if (msg.protocolid == AudioCallMessageId.AudioRejectCall.getValue()) {
        } else if (msg.protocolid == AudioCallMessageId.AudioRecentCall.getValue()) {
            int duration = 0;
            if (msg.content != null) {
                // Assumes a recent-call protocolid always comes with AudioRecentCallContent. A
                // null content is logged, and the duration of 0 is still formatted into the text.
                duration = ((AudioRecentCallContent) msg.content).duration;
            } else {
                LogUtil.w(TAG, "getAudioChatMsgDesc->content is null, msg:%s", msg);
            }
            desc = context.getString(R.string.chat_audio_record_msg, DateUtil.parseTime(duration));
        }

        return desc;
    }

    /**
     * Returns the same fixed mention text for every message; msg is not read.
     */
    public static String getRemindMsgDesc(Context context, Message msg) {
        return context.getString(R.string.chat_group_remind_msg);
    }

    /**
     * 获取应用中心消息显示摘要信息
     *
     * @param msg 消息对象
     * @return 应用中心消息显示摘要信息
     */
    public static String getAppMsgDesc(Context context, Message msg) {
        // Starts as an empty string rather than null, so unmatched or empty app messages produce
        // "" and never null.
        String desc = "";
        Object object = msg.content;
        if (object != null) {
            if (object instanceof APITextContent) {
                APITextContent apiText = (APITextContent) object;
                // For plain API text, the title wins. The body is used only when the title is
                // empty, and when both are empty the result stays "".
                if (!TextUtils.isEmpty(apiText.title)) {
                    desc = apiText.title;
                } else if (!TextUtils.isEmpty(apiText.content)) {
                    desc = apiText.content;
                }
            } else if (object instanceof APIOAContent) {
                APIOAContent oa = (APIOAContent) object;
                // Forum messages prefix the board name to the title with a full-width colon, e.g.
                // board "B" and title "T" give "B：T". With a board name but no title the result
                // stays "". When the custom data cannot be parsed, the bare title is used.
                if (BBSUtil.isBBSMsg(msg)) {
                    try {
                        JSONObject obj = NBSJSONObjectInstrumentation.init(oa.customizedData);
                        String name = obj.optString("board_name");
                        if (!TextUtils.isEmpty(name)) {
                            if (!TextUtils.isEmpty(oa.title)) {
                                desc = name + "：" + oa.title;
                            }
                        } else {
                            if (!TextUtils.isEmpty(oa.title)) {
                                desc = oa.title;
                            }
                        }
                    } catch (Exception e) {
                        if (!TextUtils.isEmpty(oa.title)) {
                            desc = oa.title;
                        }
                    }
                } else {
                    // Non-forum OA messages wrap the title in the app-session title resource; an
                    // empty title leaves "".
                    if (!TextUtils.isEmpty(oa.title)) {
                        desc = context.getString(R.string.msg_apply_session_title, oa.title);
                    }
                }

            } else if (object instanceof APICustomizedContent) {
                APICustomizedContent content = (APICustomizedContent) object;
                String title = "";
                try {
                    // data3 holds a JSON object whose customizedData field is itself a JSON
                    // string, so two parses are needed. getString throws when that field is
                    // missing, and the catch below handles it.
                    JSONObject object1 = NBSJSONObjectInstrumentation.init(content.data3);
                    String customData = object1.getString("customizedData");
                    JSONObject obj = NBSJSONObjectInstrumentation.init(customData);
                    String name = obj.optString("board_name");
                    title = obj.optString("title");
                    // Same forum rule as the OA branch, but board name and title come from the
                    // nested JSON.
                    if (BBSUtil.isBBSMsg(msg)) {
                        if (!TextUtils.isEmpty(name)) {
                            if (!TextUtils.isEmpty(title)) {
                                desc = name + "：" + title;
                            }
                        } else {
                            if (!TextUtils.isEmpty(title)) {
                                desc = title;
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(title)) {
                            desc = context.getString(R.string.msg_apply_session_title, title);
                        }
                    }

                } catch (Exception e) {
                    // title is set only after both parses succeed. A failure during parsing leaves
                    // it "", while a failure after it was read still shows the bare title.
                    if (!TextUtils.isEmpty(title)) {
                        desc = title;
                    }
                }

            } else if (object instanceof APIImageContent) {
                // Image and file placeholders are read from the application instance, not from the
                // passed context.
                desc = MyApplication.getInstance().getString(R.string.common_image_iv_hint);
            } else if (object instanceof APIFileContent) {
                desc = MyApplication.getInstance().getString(R.string.common_file_iv_hint);
            }
        } else {
            LogUtil.w(TAG, "getAppMsgDesc->invalid content null of msg: %s", msg);
        }
        return desc;
    }

    /**
     * 获取单点会议消息显示描述信息
     *
     * @param msg 消息对象
     * @return 会议消息显示描述信息
     */
    public static String getConfMsgDesc(Context context, Message msg) {
        // Reads msg.content directly. The branches cover invitations, accept and reject replies,
        // cancellations, alerts, in-meeting chat, summaries and documents; any case that sets
        // nothing gets the generic fallback at the end.
        Object content = msg.content;
        int userId = MyApplication.getInstance().getAppUserId();

        String desc = null;
        // Invitations are split three ways: first by whether the current user is the host, then by
        // protocoltype (invite, update or forward), then by isRecurrent == 1, which selects the
        // periodic wording. Other protocoltypes set nothing.
        if (content instanceof IQInviteContent) {
            IQInviteContent confInvite = (IQInviteContent) content;
            if (confInvite.hostId == userId) { // 我自己为主持人
                if (msg.protocoltype == ConfMessageType.ConfInviteMsg.getValue()) { //主持人召开
                    if (confInvite.isRecurrent == 1) {
                        desc = context.getString(R.string.msg_conf_host_arrange_period_msg);
                    } else {
                        desc = context.getString(R.string.msg_conf_host_arrange_msg);
                    }
                } else if (msg.protocoltype == ConfMessageType.ConfUpdateMsg.getValue()) { //主持人更新
                    desc = context.getString(R.string.msg_conf_host_update_msg);
                } else if (msg.protocoltype == ConfMessageType.ConfForwardMsg.getValue()) {
                    // A sender id of 0 is treated the same as the current user, giving the host's
                    // own-forward wording.
                    if (msg.from.userID == userId || msg.from.userID == 0) { //我自己转发
                        if (confInvite.isRecurrent == 1) {
                            desc = context.getString(R.string.msg_conf_host_me_forward_invite_peroid_msg);
                        } else {
                            desc = context.getString(R.string.msg_conf_host_me_forward_invite_msg);
                        }
                    } else {
                        if (confInvite.isRecurrent == 1) {
                            desc = context.getString(R.string.msg_conf_host_forward_invite_peroid_msg, MessageHelper.getContacterNameById(msg.from.userID));
                        } else {
                            desc = context.getString(R.string.msg_conf_host_forward_invite_msg, MessageHelper.getContacterNameById(msg.from.userID));
                        }
                    }
                }
            } else {
                // Non-host invite and update messages name the sender.
                if (msg.protocoltype == ConfMessageType.ConfInviteMsg.getValue()) {
                    if (confInvite.isRecurrent == 1) {
                        desc = context.getString(R.string.msg_conf_part_invite_period_msg, MessageHelper.getContacterNameById(msg.from.userID));
                    } else {
                        desc = context.getString(R.string.msg_conf_part_invite_msg, MessageHelper.getContacterNameById(msg.from.userID));
                    }
                } else if (msg.protocoltype == ConfMessageType.ConfUpdateMsg.getValue()) {
                    desc = context.getString(R.string.msg_conf_part_update_msg, MessageHelper.getContacterNameById(msg.from.userID));
                } else if (msg.protocoltype == ConfMessageType.ConfForwardMsg.getValue()) {
                    // Forward cases for non-hosts: if the current user forwarded, the host is
                    // named. If the host forwarded, the host is named. If a third party forwarded,
                    // both the sender and the host are named.
                    if (msg.from.userID == userId) {
                        if (confInvite.isRecurrent == 1) {
                            desc = context.getString(R.string.msg_conf_me_forward_invite_peroidmsg, MessageHelper.getContacterNameById(confInvite.hostId));
                        } else {
                            desc = context.getString(R.string.msg_conf_me_forward_invite_msg, MessageHelper.getContacterNameById(confInvite.hostId));
                        }
                    } else if (msg.from.userID == confInvite.hostId) { // 主持人转发给我
                        if (userId == confInvite.hostId) {// 我给自己转发
                            if (confInvite.isRecurrent == 1) {
                                desc = context.getString(R.string.msg_conf_host_me_forward_invite_peroid_msg);
                            } else {
                                desc = context.getString(R.string.msg_conf_host_me_forward_invite_msg);
                            }
                        } else {
                            if (confInvite.isRecurrent == 1) {
                                desc = context.getString(R.string.msg_conf_host_part_forward_invite_peroid_msg, MessageHelper.getContacterNameById(confInvite.hostId));
                            } else {
                                desc = context.getString(R.string.msg_conf_host_part_forward_invite_msg, MessageHelper.getContacterNameById(confInvite.hostId));
                            }
                        }
                    } else {
                        if (confInvite.isRecurrent == 1) {
                            desc = context.getString(R.string.msg_conf_other_forward_invite_peroid_msg, MessageHelper.getContacterNameById(msg.from.userID),
                                    MessageHelper.getContacterNameById(confInvite.hostId));
                        } else {
                            desc = context.getString(R.string.msg_conf_other_forward_invite_msg, MessageHelper.getContacterNameById(msg.from.userID),
                                    MessageHelper.getContacterNameById(confInvite.hostId));
                        }
                    }
                }
            }
        } else if (content instanceof IQReceiveContent) {
            // Accept replies: if the current user sent the reply, the forwarder (for forwards) or
            // the recipient is named. If someone else replied to a forward, both names are shown
            // when the current user hosts, otherwise only the sender. A plain invite names the
            // sender.
            IQReceiveContent iqReceive = (IQReceiveContent) msg.content;
            if (msg.from.userID == userId) {
                if (msg.protocoltype == ConfMessageType.ConfForwardMsg.getValue()) {
                    desc = context.getString(R.string.msg_conf_part_forward_accept_msg, MessageHelper.getContacterNameById(iqReceive.forwardUserID));
                } else {
                    desc = context.getString(R.string.msg_conf_part_accept_msg, MessageHelper.getContacterNameById(msg.to.userID));
                }
            } else if (msg.protocoltype == ConfMessageType.ConfForwardMsg.getValue()) {
                // Reads the user id again instead of using userId; both come from the same
                // application call.
                if (iqReceive.hostId == MyApplication.getInstance().getAppUserId()) {
                    desc = context.getString(R.string.msg_conf_host_forward_accept_msg, MessageHelper.getContacterNameById(msg.from.userID), MessageHelper.getContacterNameById(iqReceive.forwardUserID));
                } else {
                    desc = context.getString(R.string.msg_conf_me_forward_accept_msg, MessageHelper.getContacterNameById(msg.from.userID));
                }
            } else {
                desc = context.getString(R.string.msg_conf_host_accept_msg, MessageHelper.getContacterNameById(msg.from.userID));
            }
        } else if (content instanceof IQRejectContent) {
            // Reject replies follow the same decision tree as accept replies, with reject wording.
            IQRejectContent reject = (IQRejectContent) msg.content;
            if (msg.from.userID == userId) {
                if (msg.protocoltype == ConfMessageType.ConfForwardMsg.getValue()) {
                    desc = context.getString(R.string.msg_conf_part_forward_reject_msg, MessageHelper.getContacterNameById(reject.forwardUserID));
                } else {
                    desc = context.getString(R.string.msg_conf_part_reject_msg, MessageHelper.getContacterNameById(msg.to.userID));
                }
            } else if (msg.protocoltype == ConfMessageType.ConfForwardMsg.getValue()) {
                if (reject.hostId == MyApplication.getInstance().getAppUserId()) {
                    desc = context.getString(R.string.msg_conf_host_forward_reject_msg, MessageHelper.getContacterNameById(msg.from.userID), MessageHelper.getContacterNameById(reject.forwardUserID));
                } else {
                    desc = context.getString(R.string.msg_conf_me_forward_reject_msg, MessageHelper.getContacterNameById(msg.from.userID));
                }
            } else {
                desc = context.getString(R.string.msg_conf_host_reject_msg, MessageHelper.getContacterNameById(msg.from.userID));
            }
        } else if (content instanceof ConfCancelContent) {
            ConfCancelContent content1 = (ConfCancelContent) msg.content;
            // A cancellation sent by the current user uses the host wording without a name.
            // Otherwise the canceller is named.
            if (msg.from.userID == userId) {
                desc = context.getString(R.string.msg_conf_host_cancel_msg);
            } else {
                desc = context.getString(R.string.msg_conf_part_cancel_msg, MessageHelper.getContacterNameById(msg.from.userID));
            }
        } else if (content instanceof ConfAlertContent) {
            ConfAlertContent alertContent = (ConfAlertContent) content;
            if (msg.protocolid == ConfAlertMessageId.FifteenMinutesAlert.getValue()) {
                int minutes;
                // startTime and the clock are both in seconds, and the whole minutes left are
                // rounded down. Example: start 900 s ahead gives 15, 899 s gives 14. A start time
                // already in the past shows 15.
                if (alertContent.startTime >= DateUtil.getCurrentTimeSeconds()) {
                    minutes = (alertContent.startTime - DateUtil.getCurrentTimeSeconds()) / 60;
                } else {
                    minutes = 15;
                }
                desc = String.format(context.getString(R.string.msg_conf_willstart_prompt_msg), minutes);
            } else if (msg.protocolid == ConfAlertMessageId.ZeroMinutesAlert.getValue()) {
                desc = context.getString(R.string.conf_3min_start_alert_msg);
            } else if (msg.protocolid == ConfAlertMessageId.ConfStartAlert.getValue()) {
                desc = context.getString(R.string.msg_conf_meeting_prompt_msg);
            } else if (msg.protocolid == ConfAlertMessageId.ConfEndAlert.getValue()) {
                desc = context.getString(R.string.msg_conf_stop_prompt_msg);
            }
        } else if (content instanceof ConfChatContent) {
            // In-meeting chat is dispatched on protocolid, not on the content class. Its text
            // handling has no OA branch, so OA text is treated as MIME here.
            if (msg.protocolid == ConfChatMessageId.TextType.getValue()) {
                TextContent txtContent = ((ConfChatContent) content).text;
                // A missing text body leaves desc null, which leads to the generic fallback.
                if (txtContent != null) {
                    if (txtContent.type == TextContentType.PlainText.getValue()) {
                        desc = filterHtmlTags(txtContent.text);
                    } else if (txtContent.type == TextContentType.HybridText.getValue()) {
                        desc = getDescFromHybirdContent(txtContent.text);
                    } else {
                        desc = getDescFromMimeContent(txtContent.text);
                    }
                }
            } else if (msg.protocolid == ConfChatMessageId.MediaType.getValue()) {
                MediaContent mediaContent = ((ConfChatContent) content).media;
                desc = MessageHelper.getDescFromMediaContent(mediaContent);
            } else if (msg.protocolid == ConfChatMessageId.RevocationMsg.getValue()) {
                if (msg.isFromMe()) {
                    desc = context.getString(R.string.msg_revocation_me_desc);
                } else {
                    desc = String.format(context.getString(R.string.msg_revocation_desc), MessageHelper.getContacterNameById(msg.from.getUserID()));
                }
            } else if(msg.protocolid==ConfChatMessageId.EmojiMsg.getValue()){
                // Same emoji lookup as the chat path, reading the emoji from inside the meeting
                // chat content.
                EmojiContent ct = ((ConfChatContent)content).emoji;
                desc = DynamicEmojiManager.getInstance().getDynamicEmojiDes(context,ct.getPackageId(),ct.getEmIndex());
            } else if (msg.protocolid == ConfChatMessageId.CloudFileCreate.getValue()) {
                // Same cloud-file builder as the chat path, passing false as its only extra param.
                desc = MessageStringUtil.getCloudFileDesc(context, msg, false);
            } else if (msg.protocolid == ConfChatMessageId.LinkShareMsg.getValue()) {
                desc = context.getResources().getString(R.string.uc_chat_linkshare_msg) +
                        ((ConfChatContent)content).linkShare.getLinkTitle();
            } else if (msg.protocolid == ConfChatMessageId.SystemNotify.getValue()) {
                // The first non-empty notice field wins, checked in order: deleted room, disabled
                // room, deleted equipment, disabled equipment. Room changes by the current user
                // get self wording; by others, both deletion and disabling use the "canceled" text
                // with the sender name. Equipment notices use fixed text.
                ConfSystemNotifyContent obj = (ConfSystemNotifyContent) msg.getChatContent();
                String name = MessageHelper.getContacterNameById(msg.from.userID);
                int myId = MyApplication.getInstance().getAppUserId();
                if (!VerifyUtil.isNullOrEmpty(obj.deletedRoom)) {
                    if (myId == msg.from.userID) {
                        desc = context.getString(R.string.uc_conf_system_notify_room_delete_me_desc);
                    } else {
                        desc = String.format(context.getString(R.string.uc_conf_system_notify_room_canceled), name);
                    }
                } else if (!VerifyUtil.isNullOrEmpty(obj.disabledRoom)) {
                    if (myId == msg.from.userID) {
                        desc = context.getString(R.string.uc_conf_system_notify_room_disable_me_desc);
                    } else {
                        desc = String.format(context.getString(R.string.uc_conf_system_notify_room_canceled), name);
                    }
                } else if (!VerifyUtil.isNullOrEmpty(obj.deletedEquip)) {
                    desc = context.getString(R.string.uc_conf_system_notify_equip_delete_msg_desc);
                } else if (!VerifyUtil.isNullOrEmpty(obj.disabledEquip)) {
                    desc = context.getString(R.string.uc_conf_system_notify_equip_disable_msg_desc);
                }
            } else if (msg.protocolid== ConfChatMessageId.MessageForward.getValue()){
                desc = context.getString(R.string.chat_msg_history);
            } else if(msg.protocolid == ConfChatMessageId.RoomApproval.getValue()) {
                // Joins room names with the ideographic comma and notes whether any room's
                // applicant is someone other than the current user. If every applicant is the
                // current user, or the list is empty, the short self wording is used. Otherwise
                // the joined names appear in the text.
                RoomApprovalContent con = (RoomApprovalContent) msg.getChatContent();
                StringBuilder sb = new StringBuilder();
                boolean hasOther = false;
                if (con.roomInfoList != null && !con.roomInfoList.isEmpty()) {
                    for (int i = 0; i < con.roomInfoList.size(); i++) {
                        RoomInfo info = con.roomInfoList.get(i);
                        boolean isMe;
                        if (info.applicantId == userId) {
                            isMe = true;
                        } else {
                            isMe = false;
                        }
                        // Once hasOther becomes true it is never reset. Example: applicants [me,
                        // other, me] end with hasOther true.
                        if(!hasOther) {
                            if(!isMe) {
                                hasOther = true;
                            } else {
                                hasOther = false;
                            }
                        }
                        // The separator is appended after every name except the last, so n rooms
                        // produce n-1 separators.
                        if (i < con.roomInfoList.size() - 1) {
                            sb.append(info.getRoomName()).append("、");
                        } else {
                            sb.append(info.getRoomName() == null ? "" : info.getRoomName());
                        }
                    }
                }
                // Approve, reject and cancel each have a self and an other form; any other
                // approval type leaves desc null.
                if(con.type == RoomApprovalType.Approve) {
                    if(!hasOther) {
                        desc = context.getString(R.string.uc_room_apply_approval_me);
                    } else {
                        desc = context.getString(R.string.uc_room_apply_approval,sb.toString());
                    }
                } else if(con.type == RoomApprovalType.Reject) {
                    if(!hasOther) {
                        desc = context.getString(R.string.uc_room_apply_reject_me);
                    } else {
                        desc = context.getString(R.string.uc_room_apply_reject,sb.toString());
                    }
                } else if(con.type == RoomApprovalType.Cancel) {
                    if(!hasOther) {
                        desc = context.getString(R.string.uc_room_apply_cancle_me);
                    } else {
                        desc = context.getString(R.string.uc_room_apply_cancle,sb.toString());
                    }
                }
            }
        } else if (content instanceof ConfSummaryContent) {
            desc = getConfSummaryDesc(context, msg);
        } else if (content instanceof ConfUploadContent) {
            desc = context.getString(R.string.common_file_iv_hint);
        } else if (content instanceof ConfDelDocContent) {
            ConfDelDocContent confDelDocContent = (ConfDelDocContent) content;
            // The operator id is narrowed to int to match getDocumentFileDesc.
            desc = MessageHelper.getDocumentFileDesc(context, (int)confDelDocContent.operatorid, confDelDocContent.doc_name);
        } else if(content instanceof ReportContent){
            desc = context.getString(R.string.uc_chat_report_msg) +
                    ((ReportContent)content).getReportTitle();
        }
        if (desc == null) {
            desc = context.getString(R.string.uc_common_new_msg_type);
        }

        return desc;
    }

    /**
     * Reads msg.content and casts it to ConfSummaryContent, so only such messages may be passed.
     * Create and update each choose own or named wording by comparing the operator with the
     * current user. Other protocolids give the generic text.
     */
    public static String getConfSummaryDesc(Context context, Message msg) {
        int userId = MyApplication.getInstance().getAppUserId();
        ConfSummaryContent sContent = (ConfSummaryContent) msg.content;
        int operatorId = sContent.operatorid;

        String msgDesc;
        if (msg.protocolid == ConfSummaryMessageId.SummaryCreate.getValue()) {
            if (operatorId == userId) {
                msgDesc = context.getString(R.string.conf_summary_own_create_notice);
            } else {
                msgDesc = context.getString(R.string.conf_summary_create_notice, MessageHelper.getContacterNameById(operatorId));
            }
        } else if (msg.protocolid == ConfSummaryMessageId.SummaryUpdate.getValue()) {
            if (operatorId == userId) {
                msgDesc = context.getString(R.string.conf_summary_own_update_notice);
            } else {
                msgDesc = context.getString(R.string.conf_summary_update_notice, MessageHelper.getContacterNameById(operatorId));
            }
        } else {
            msgDesc = context.getString(R.string.uc_common_new_msg_type);
        }

        return msgDesc;
    }

    /**
     * 获取组织架构变动消息显示描述信息
     *
     * @param msg 消息对象
     * @return 组织架构变动消息显示描述信息
     */
    public static String getOrganizeMsgDesc(Context context, Message msg) {
        // Formats one resource per organisation content class, and returns null when no class
        // matches; there is no generic fallback here.
        Object content = msg.content;

        String desc = null;
        if (content instanceof DeptUpdateContent) {
            desc = String.format(context.getString(R.string.msg_org_dept_update_msg), ((DeptUpdateContent) content).new_dept_name);
        } else if (content instanceof DeptTransferContent) {
            desc = String.format(context.getString(R.string.msg_org_dept_transfer_msg), ((DeptTransferContent) content).dept_name);
        } else if (content instanceof PositionUpdateContent) {
            desc = String.format(context.getString(R.string.msg_org_position_update_msg), ((PositionUpdateContent) content).dept_name, ((PositionUpdateContent) content).new_position);
        } else if (content instanceof EmployeeEntryContent) {
            desc = String.format(context.getString(R.string.msg_org_employee_entry_msg), ((EmployeeEntryContent) content).user_name, ((EmployeeEntryContent) content).position);
        } else if (content instanceof EmployeeLeaveContent) {
            desc = String.format(context.getString(R.string.msg_org_employee_leave), ((EmployeeLeaveContent) content).user_name, ((EmployeeLeaveContent) content).dept_name);
        } else if (content instanceof EmployeeRightsChangeContent) {
            // Leadership changes affecting the current user name the department. Changes affecting
            // others name the user.
            if (((EmployeeRightsChangeContent) content).user_id == MyApplication.getInstance().getAppUserId()) {
                desc = String.format(context.getString(R.string.msg_org_dept_leader_msg), ((EmployeeRightsChangeContent) content).dept_name);
            } else {
                desc = String.format(context.getString(R.string.msg_org_dept_leader_change), ((EmployeeRightsChangeContent) content).user_name);
            }
        } else if (content instanceof DeptDeleteContent) {
            desc = String.format(context.getString(R.string.msg_org_dept_delete_msg), ((DeptDeleteContent) content).dept_name);
        } else if (content instanceof DeptParentChangeContent) {
            desc = context.getString(R.string.msg_org_dept_parent_changed, ((DeptParentChangeContent) content).dept_name, ((DeptParentChangeContent) content).old_dept_name, ((DeptParentChangeContent) content).new_dept_name);
        } else if (content instanceof DeptTransferConfirmContent && msg.protocolid == OrganizeProtoMessageId.DeptTransferConfirm.getValue()) {
            desc = String.format(context.getString(R.string.msg_org_employee_transfer_confirm), ((DeptTransferConfirmContent) content).user_name);
        } else if (content instanceof DeptTransferConfirmContent) {
            desc = String.format(context.getString(R.string.msg_org_employee_transfer_reject), ((DeptTransferConfirmContent) content).user_name);
        } else if (content instanceof EmployeeEntryConfirmContent && msg.protocolid == OrganizeProtoMessageId.EmployeeEntryConfirm.getValue()) {
            desc = String.format(context.getString(R.string.msg_org_employee_entry_confirm), ((EmployeeEntryConfirmContent) content).user_name);
        } else if (content instanceof EmployeeEntryConfirmContent) {
            desc = String.format(context.getString(R.string.msg_org_employee_entry_reject), ((EmployeeEntryConfirmContent) content).user_name);
        } else if (content instanceof EmployeeLeaveConfirmContent && msg.protocolid == OrganizeProtoMessageId.EmployeeLeaveConfirm.getValue()) {
            desc = String.format(context.getString(R.string.msg_org_employee_leave_confirm), ((EmployeeLeaveConfirmContent) content).user_name);

        } else if (content instanceof EmployeeLeaveConfirmContent) {
            desc = String.format(context.getString(R.string.msg_org_employee_leave_reject), ((EmployeeLeaveConfirmContent) content).user_name);
        } else if (content instanceof CompanyJoinContent) {
            desc = String.format(context.getString(R.string.msg_org_employee_added_ecosystem), ((CompanyJoinContent) content).user_name);
        }

        return desc;
    }

    /**
     * 获取系统更新消息显示描述信息
     *
     * @param msg 消息对象
     * @return 系统更新消息显示描述信息
     */
    public static String getSystemMsgDesc(Context context, Message msg) {
        // Returns null for unknown system contents. Client updates show the desc text carried in
        // the message.
        Object content = msg.content;

        String desc = null;
        if (content instanceof SystemWelcomeContent) {
            desc = context.getString(R.string.msg_system_welcome_desc);
        } else if (content instanceof ClientUpdateContent) {
            desc = ((ClientUpdateContent) content).desc;
        } else if (content instanceof CompleteInfoContent) {
            // Complete-info notices yield an empty description rather than null.
            desc = "";
        } else if (content instanceof PwdExpireContent) {
            desc = context.getString(R.string.msg_system_pwd_expire_msg);
        } else if (content instanceof PCClientGuide) {
            desc = context.getString(R.string.msg_system_pcclient_guide_msg);
        }
        return desc;
    }

    /**
     * 获取邀请共享会议展现描述信息
     *
     * @param msg 消息对象
     * @return 共享共享会议展现描述信息
     */
    public static String getConfShareMsgDesc(Context context, Message msg) {
        // The counterpart named in the text is the recipient when the current user sent the
        // message, and the sender otherwise. Example: user 7 sending to 12 with ConfShareCreate
        // uses the grantor create wording with 12's name.
        int userId = MyApplication.getInstance().getAppUserId();
        String desc = null;

        boolean sentByMe = (userId == msg.from.userID);
        int contacterID = sentByMe ? msg.to.userID : msg.from.userID;
        String name = MessageHelper.getContacterNameById(contacterID);
        if (msg.protocolid == ConfShareMessageId.ConfShareCreate.getValue()) {
            int resId = sentByMe ? R.string.msg_confshare_grantor_create_msg : R.string.msg_confshare_grantee_create_msg;
            desc = String.format(context.getString(resId), name);
        } else if (msg.protocolid == ConfShareMessageId.ConfShareCancel.getValue()) {
            // Create and cancel vary their wording with direction. The disable, leave and transfer
            // cases use one fixed resource each, filled with the counterpart name. Unknown
            // protocolids give null.
            desc = String.format(context.getString(sentByMe ? R.string.msg_confshare_grantor_cancel_msg : R.string.msg_confshare_grantee_cancel_msg), name);
        } else if (msg.protocolid == ConfShareMessageId.ConfShareGrantorDisable.getValue()) {
            desc = String.format(context.getString(R.string.msg_confshare_grantor_disable_msg), name);
        } else if (msg.protocolid == ConfShareMessageId.ConfShareGranteeDisable.getValue()) {
            desc = String.format(context.getString(R.string.msg_confshare_grantee_disable_msg), name);
        } else if (msg.protocolid == ConfShareMessageId.ConfShareGrantorLeave.getValue()) {
            desc = String.format(context.getString(R.string.msg_confshare_grantor_leave_msg), name);
        } else if (msg.protocolid == ConfShareMessageId.ConfShareGranteeLeave.getValue()) {
            desc = String.format(context.getString(R.string.msg_confshare_grantee_leave_msg), name);
        } else if (msg.protocolid == ConfShareMessageId.ConfShareGranteeTransfer.getValue()) {
            desc = String.format(context.getString(R.string.msg_confshare_grantee_transfer_msg), name);
        }
        return desc;
    }

    /**
     * 从消息对象中获取消息显示标题
     *
     * @param msg     消息对象
     * @return 消息显示标题
     */
    public static String[] getMsgTitle(Context context, Message msg) {
        // Returns a two-slot array: slot 0 is the title and slot 1 the avatar. The built-in system
        // kinds store a drawable resource id as a decimal string in slot 1. Any conversation type
        // not listed returns two nulls.
        String[] result = new String[2];

        if (msg.getConversationType() == Constants.SESSION_TYPE_SINGLECHAT) {
            // Chat sessions take whatever the session DAO returns, which replaces the fresh array
            // entirely.
            result = AppFactory.getSessionInfoDAO().querySessionTitle(msg.getChatSessionID());
        } else if (msg.getConversationType() == Constants.SESSION_TYPE_GRPCHAT) {
            result = AppFactory.getSessionInfoDAO().querySessionTitle(msg.getChatSessionID());
        } else if (msg.getConversationType() == Constants.SESSION_TYPE_CLUCHAT) {
            result = AppFactory.getSessionInfoDAO().querySessionTitle(msg.getChatSessionID());
        } else if (msg.getConversationType() == Constants.SESSION_TYPE_CLOUDCHAT) {
            result = AppFactory.getSessionInfoDAO().querySessionTitle(msg.getChatSessionID());
        } else if (msg.getConversationType() == Constants.SESSION_TYPE_CONFERENCE) {
            String[] temp = AppFactory.getSessionInfoDAO().querySessionTitle(msg.getChatSessionID());
            // With no stored session, the title is taken from the conference name in the message's
            // iCalendar. If that cannot be parsed, the generic conference title is used, and the
            // avatar slot stays null.
            if (temp == null) {
                // 如果会话未创建，取ical消息中的会议名称
                Conference conf = CalendarUtil.parseIcalendar(getIcalendarFromMsg(msg));
                if (conf != null)
                    result[0] = conf.confName;
                else {
                    result[0] = context.getString(R.string.msg_conferencetype_title);
                }
            } else {
                result = temp;
            }
        } else if (msg.getConversationType() == Constants.SESSION_TYPE_SYSTEM) {
            // System titles depend on the content class. Password expiry shows a countdown for a
            // positive dueDays and an "expired" title when dueDays is 0 or less.
            if (msg.content instanceof SystemWelcomeContent) {
                result[0] = context.getString(R.string.msg_system_welcome_title);
            } else if (msg.content instanceof ClientUpdateContent) {
                result[0] = context.getString(R.string.msg_system_client_update_title);
            } else if (msg.content instanceof PCClientGuide) {
                result[0] = context.getString(R.string.msg_system_pcclient_guide_title);
            } else if (msg.content instanceof PwdExpireContent) {
                PwdExpireContent content = (PwdExpireContent) msg.content;
                if (content.dueDays <= 0) {
                    result[0] = context.getString(R.string.msg_system_pwd_expired);
                } else {
                    result[0] = context.getString(R.string.msg_system_pwd_expire_title, content.dueDays);
                }
            } else {
                result[0] = context.getString(R.string.msg_systemtype_title);
            }
            // The avatar slot holds the drawable id formatted as a String, so readers must parse
            // it back to an int.
            result[1] = String.valueOf(R.drawable.msg_system);
        } else if (msg.getConversationType() == Constants.SESSION_TYPE_ORGANIZE) {
            result[0] = context.getString(R.string.msg_organizetype_title);
            result[1] = String.valueOf(R.drawable.msg_organize);
        } else if (msg.getConversationType() == Constants.SESSION_TYPE_CONF_SHARE) {
            result[0] = context.getString(R.string.msg_confsharetype_title);
            result[1] = String.valueOf(R.drawable.msg_conference);
        } else if (msg.getConversationType() == Constants.SESSION_TYPE_AUDIOCHAT) {
            // Call sessions are titled with the phone number from the call content, which may be
            // null.
            result[0] = getPhoneNumberFromAudioMsg(msg);
            result[1] = String.valueOf(R.drawable.msg_system);
        } else if (msg.getConversationType() == Constants.SESSION_TYPE_REMIND) {
            result[0] = context.getString(R.string.msg_remindtype_title);
            result[1] = String.valueOf(R.drawable.msg_alert);
        } else if (msg.getConversationType() == Constants.SESSION_TYPE_APPLY) {
            result = AppFactory.getSessionInfoDAO().querySessionTitle(msg.getChatSessionID());
        }else if(msg.getConversationType() == Constants.SESSION_TYPE_TODO_TASK) {
            // To-do sessions take their title array from TudouManager, built from the same
            // notification JSON as their description.
            result = TudouManager.getInstance().getNotifyTitle(TudouManager.getNotifyJson(msg));
        }

        // Logging is guarded because the DAO or TudouManager may return null or a shorter array.
        if (result != null && result.length >= 2) {
            LogUtil.d(TAG, "getMsgTitle->title = %s, avatarUrl = %s", result[0], result[1]);
        }

        return result;
    }

    /**
     * 通过userId获取显示姓名
     *
     * @param userID userId
     * @return 通过userId获取用户显示姓名
     */
    public static String getContacterNameById(int userID) {
        String name;
        // The current user maps to the "you" string. An unknown contact becomes an empty string,
        // so callers can format the result without null checks.
        if (userID == MyApplication.getInstance().getAppUserId()) {
            name = MyApplication.getInstance().getString(R.string.you);
        } else {
            name = ContacterMgr.getInstance().getName(userID, true);
            if (name == null)
                name = "";
        }
        return name;
    }

    /**
     * 通过userId获取显示姓名
     *
     * @param userID UserID
     * @return userName
     */
    public static String getConfOwnerNameById(int userID) {
        // Differs from getContacterNameById: the current user maps to the "mine" string, and the
        // single-argument getName overload is used. Unknown contacts also give "".
        String name;
        if (userID == MyApplication.getInstance().getAppUserId()) {
            name = MyApplication.getInstance().getString(R.string.mine);
        } else {
            name = ContacterMgr.getInstance().getName(userID);
            if (name == null) {
                name = "";
            }
        }
        return name;
    }

    /**
     * 通过媒体消息组装显示描述信息
     *
     * @param content 媒体消息内容对象
     * @return 媒体消息显示描述信息
     */
    public static String getDescFromMediaContent(MediaContent content) {
        String desc = null;
        // content must be non-null because its media type is read at once. Audio, image, video and
        // meeting-record types map to placeholders; any other type yields null.
        if (content.getMedia_type().getValue() == ChatMediaType.MediaTypeAudio.getValue()) {
            desc = MyApplication.getInstance().getString(R.string.common_voice_iv_hint);
        } else if (content.getMedia_type().getValue() == ChatMediaType.MediaTypeImage.getValue()) {
            desc = MyApplication.getInstance().getString(R.string.common_image_iv_hint);
        } else if (content.getMedia_type().getValue() == ChatMediaType.MediaTypeVideo.getValue()) {
            desc = MyApplication.getInstance().getString(R.string.common_video_iv_hint);
        } else if (content.getMedia_type().getValue() == ChatMediaType.MediaTypeMeetingRecord.getValue()) {
            desc = MyApplication.getInstance().getString(R.string.common_meeting_record_iv_hint);
        }

        return desc;
    }

    public static String getDescFromMimeContent(String mimeContent) {

        try {
            // Parts are concatenated with no separator: text parts as their raw text, media parts
            // as their placeholder, and other part types ignored. Example: [text "hi", image]
            // gives "hi" followed by the image placeholder. Any parse failure returns "" and is
            // logged.
            List<Object> bodyList = MimeMsgUtil.parseMimeContent(mimeContent);

            StringBuilder desc = new StringBuilder();
            for (Object body : bodyList) {
                if (body instanceof TextContent) {
                    desc.append(((TextContent) body).text);
                } else if (body instanceof MediaContent) {
                    desc.append(getDescFromMediaContent((MediaContent) body));
                }
            }

            return desc.toString();
        } catch (Exception e) {
            LogUtil.e(TAG, "getDescFromMimeContent->exception:", e);
            return "";
        }

    }

    public static String getDescFromHybirdContent(String text) {

        try {
            StringBuilder desc = new StringBuilder();
            // The input is a JSON array of {type, value} objects. Type 0 carries Base64 text,
            // decoded with the platform default charset; type 1 is a screenshot, shown as the
            // image placeholder; other types are skipped. Any error, such as a missing key or bad
            // Base64, discards the whole result and returns "".
            JSONArray array = NBSJSONArrayInstrumentation.init(text);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    int type = obj.getInt("type");
                    if (type == 0) {// 文本
                        byte[] bs = Base64.decode(obj.getString("value"), Base64.DEFAULT);
                        desc.append(new String(bs));
                    } else if (type == 1) {//截图
                        desc.append(MyApplication.getInstance().getString(R.string.common_image_iv_hint));
                    }
                }
            }

            return desc.toString();

        } catch (Exception e) {

            LogUtil.e(TAG, "getDescFromHybirdContent->exception:", e);
            return "";
        }

    }

    public static String getDescFromOAContent(String text) {

        try {
            JSONObject object = NBSJSONObjectInstrumentation.init(text);
            // Only the title key is used; if it is missing, getString throws and the method
            // returns "".
            return object.getString("title");
        } catch (Exception e) {
            LogUtil.e(TAG, "getDescFromHybirdContent->exception:", e);
            return "";
        }

    }

    /**
     * Room applications name the operator and the room. Admin notices are split by protocolid into
     * appoint and cancel. Everything else returns null.
     */
    public static String getRoomManagerMsgDesc(Context context,Message msg) {
        String desc = null;
        if(msg.content instanceof RoomApplyContent) {
            RoomApplyContent content =(RoomApplyContent)msg.content;
            desc = context.getString(R.string.uc_room_aply_dedc,content.getOperatorName(),content.getRoomName());
        } else if (msg.content instanceof RoomAdminContent) {
            if (msg.protocolid == RoomAdminMessageId.AdminAppoint.getValue()) {
                desc = context.getString(R.string.uc_room_admin_point,((RoomAdminContent) msg.content).adminName);
            } else if (msg.protocolid == RoomAdminMessageId.AdminCancel.getValue()) {
                desc = context.getString(R.string.uc_room_admin_cancle,((RoomAdminContent) msg.content).adminName);
            }
        }
        return desc;
    }

    public static String getIcalendarFromMsg(Message msg) {
        String icalendar = null;
        // Returns null for a null message or content, and for any content class other than the
        // five conference kinds below.
        if (msg == null || msg.content == null)
            return icalendar;

        if (msg.content instanceof IQInviteContent) {
            icalendar = ((IQInviteContent) msg.content).icalendar;
        } else if (msg.content instanceof IQReceiveContent) {
            icalendar = ((IQReceiveContent) msg.content).icalendar;
        } else if (msg.content instanceof IQRejectContent) {
            icalendar = ((IQRejectContent) msg.content).icalendar;
        } else if (msg.content instanceof ConfAlertContent) {
            icalendar = ((ConfAlertContent) msg.content).icalendar;
        } else if (msg.content instanceof ConfCancelContent) {
            icalendar = ((ConfCancelContent) msg.content).icalendar;
        }

        return icalendar;
    }

    /**
     * Builds a 64-bit key with the event id in the high 32 bits and the start time in the low
     * bits. Example: eventId 5 and startTime 100 give (5<<32)|100 = 21474836580. A null message or
     * content returns 0.
     */
    public static long getConfIdFromMsg(Message msg) {
        if (msg == null || msg.content == null)
            return 0;

        long eventID = 0;
        int startTime = 0;
        String iCalendar = "";

        if (msg.content instanceof IQInviteContent) {
            IQInviteContent content = (IQInviteContent) msg.content;
            eventID = content.eventId;
            startTime = content.startTime;
            iCalendar = content.icalendar;
        } else if (msg.content instanceof IQReceiveContent) {
            IQReceiveContent content = (IQReceiveContent) msg.content;
            eventID = content.eventId;
            startTime = content.startTime;
            iCalendar = content.icalendar;
        } else if (msg.content instanceof IQRejectContent) {
            IQRejectContent content = (IQRejectContent) msg.content;
            eventID = content.eventId;
            startTime = content.startTime;
            iCalendar = content.icalendar;
        } else if (msg.content instanceof ConfAlertContent) {
            ConfAlertContent content = (ConfAlertContent) msg.content;
            eventID = content.eventId;
            startTime = content.startTime;
            iCalendar = content.icalendar;
        } else if (msg.content instanceof ConfCancelContent) {
            ConfCancelContent content = (ConfCancelContent) msg.content;
            eventID = content.eventId;
            startTime = content.startTime;
            iCalendar = content.icalendar;
        } else if (msg.content instanceof ConfChatContent) {
            ConfChatContent content = (ConfChatContent) msg.content;
            eventID = content.eventId;
        } else if (msg.content instanceof ConfSummaryContent) {
            ConfSummaryContent content = (ConfSummaryContent) msg.content;
            eventID = content.eventId;
            startTime = content.startTime;
        } else if (msg.content instanceof ConfUploadContent) {
            ConfUploadContent content = (ConfUploadContent) msg.content;
            eventID = content.eventId;
        } else if (msg.content instanceof ConfDelDocContent) {
            ConfDelDocContent content = (ConfDelDocContent) msg.content;
            eventID = content.eventId;
        }else if (msg.content instanceof ReportContent){
            ReportContent content = (ReportContent)msg.content;
            eventID = content.eventId;
        }else if(msg.content instanceof  byte[] && level == 0){
            byte[] content = (byte[])msg.content;
            level++;
            Message temp = new Message();
            temp.appid = msg.appid;
            temp.protocoltype = msg.protocoltype;
            temp.protocolid = msg.protocolid;
            temp.from = msg.from;
            temp.to = msg.to;
            UcMessageBody body = new UcMessageBody();
            // If deserialization fails, eventID stays 0; the iCalendar text is still empty, so the
            // fallback below does not run and the failure is logged.
            if(MessageDeserializer.deserialize(body,content)){
                // 会议聊天消息直接从消息体中取eventId
                if (msg.appid == AppId.AppMeeting.getValue() &&
                        msg.protocoltype== ConfMessageType.ConfChatMsg.getValue()) {
                    // Meeting chat payloads read the event id directly from the decoded body and
                    // then continue below with startTime still 0.
                    if (body.confChat !=null) {
                        eventID = body.confChat.eventId;
                    }
                } else {
                    // 其他的会议消息交给拆分器解析，以得到ContentType
                    ContentParserProxy.parseContent(temp, body,content);
                    // Recurses on the parsed copy, then resets level to 0 itself, since the inner
                    // call may return before reaching its own reset.
                    long confId = getConfIdFromMsg(temp);
                    level = 0;
                    return confId;
                }
            }
        }
        // Resets the guard on every path that reaches here, including paths that never incremented
        // it.
        level = 0;
        // When no event id was carried directly, the conference parsed from the iCalendar text
        // supplies it.
        if (eventID == 0 && !TextUtils.isEmpty(iCalendar)){
            Conference conf = CalendarUtil.parseIcalendar(iCalendar);
            if(conf != null){
                eventID = conf.eventID;
            }
        }
        if (eventID == 0) {
            LogUtil.e(TAG, "getConfIdFromMsg->exception: %s", msg.toString());
        }
        // A startTime of 0 or less contributes 0 to the low bits. A positive int fits in 31 bits,
        // so it never overlaps the shifted event id.
        return (eventID << 32) | (startTime > 0 ? startTime : 0);
    }

    /**
     * Returns the phone number from recent, rejected or blocked call content; it is null for a
     * null message, null content or any other class.
     */
    public static String getPhoneNumberFromAudioMsg(Message msg) {
        String phoneNumber = null;
        if (msg == null || msg.content == null)
            return phoneNumber;

        if (msg.content instanceof AudioRecentCallContent) {
            phoneNumber = ((AudioRecentCallContent) msg.content).phoneNum;
        } else if (msg.content instanceof AudioRejectCallContent) {
            phoneNumber = ((AudioRejectCallContent) msg.content).phoneNum;
        } else if (msg.content instanceof AudioBlockCallContent) {
            phoneNumber = ((AudioBlockCallContent) msg.content).phoneNum;
        }

        return phoneNumber;
    }

    /**
     * 判断即时通知消息是否保存
     *
     * @param msg 通知消息
     * @return 是否保存
     */
    public static boolean canNotifyMsgSave(Message msg) {
        // Only four cases return true: any welcome message, a client update with the Android id,
        // an install guide with the PC-guide id, and a password-rule update with the out-of-date
        // id. Every other combination returns false, including the complete-info and
        // password-modify types listed below.
        boolean isSaved = false;
        if (msg.protocoltype == SystemProtoMessageType.SystemWelcome.getValue()) {
            // 欢迎消息保存
            isSaved = true;
        } else if (msg.protocoltype == SystemProtoMessageType.ClientUpdate.getValue()) {
            if (msg.protocolid == ClientUpdateProtoMessageId.AndroidType.getValue()) {
                // 存储到数据库
                isSaved = true;
            }
        } else if (msg.protocoltype == SystemProtoMessageType.clientInstallGuide.getValue()) {
            if (msg.protocolid == ClientGuideMessageId.PCClientGuide.getValue()) {
                isSaved = true;
            }
        } else if (msg.protocoltype == SystemProtoMessageType.PwdRuleUpdate.getValue()) {
            if (msg.protocolid == PwdRuleUpdateMessageId.OutOfDateType.getValue()) {
                isSaved = true;
            }
        } else if (msg.protocoltype == SystemProtoMessageType.CompleteInfoType.getValue()) {
            // 完善资料，不保存显示
        } else if (msg.protocoltype == SystemProtoMessageType.PasswordModify.getValue()) {
            // 修改密码，不保存显示
        }

        return isSaved;
    }

    /**
     * 过滤特殊html标记并将其转成普通文本
     */
    public static String filterHtmlTags(String str) {
        String result = str;
        // 将htmlStr部分转换成htmlText
        if (StringUtil.isHtmlFormat(result)) {
            String htmlText = Html.fromHtml(result).toString();
            result = htmlText.replaceAll("<br/>", "\n");
        }

        // Special-letter restoration runs on every input, whether or not it was HTML.
        return ExpressionUtil.restoreSpecialLetter(result);
    }
}
