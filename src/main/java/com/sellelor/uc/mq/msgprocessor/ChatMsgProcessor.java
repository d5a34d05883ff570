/*
 * Routes each incoming chat message first by protocoltype (one-to-one, discussion, group or
 * cloud-file chat) and then by protocolid to a handler for that kind of event. The handlers update
 * local discussion, member, message and session data through AppFactory DAOs and the manager
 * singletons, then announce the change with BroadcastUtil. Every handler returns either the
 * message, which is passed on, or null, which means this processor does not pass it on. Each
 * handler casts msg.content to the thrift content class that matches its id, so the routing must
 * be right before a handler runs. The class keeps no state of its own apart from the shared
 * singleton instance.
 */
package com.sellelor.uc.mq.msgprocessor;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.util.VoiceUtil;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.FileComments;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.event.IAudioChatEvent;
import com.sellelor.uc.event.impl.AudioChatImpl;
import com.sellelor.uc.mq.msgparser.MessageParserUtil;
import com.sellelor.uc.thrift.AlertRuleContent;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.CloudFileMessageId;
import com.sellelor.uc.thrift.ClusterMessageId;
import com.sellelor.uc.thrift.CodeDelContent;
import com.sellelor.uc.thrift.CommentCreateContent;
import com.sellelor.uc.thrift.ConfChatContent;
import com.sellelor.uc.thrift.DocumentDelContent;
import com.sellelor.uc.thrift.GroupAvatarUpdateContent;
import com.sellelor.uc.thrift.GroupCreateContent;
import com.sellelor.uc.thrift.GroupMemberAddContent;
import com.sellelor.uc.thrift.GroupMemberDelContent;
import com.sellelor.uc.thrift.GroupMemberKickContent;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.GroupNameUpdateContent;
import com.sellelor.uc.thrift.GroupOwnerTransferContent;
import com.sellelor.uc.thrift.GroupTopContent;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.MsgNotifyContent;
import com.sellelor.uc.thrift.RevocationContent;
import com.tang.gnettangsdkui.TangSDKInstance;
import com.tang.gnettangsdkui.entity.CallState;
import com.tang.gnettangsdkui.entity.GroupEntity;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class ChatMsgProcessor extends AbsMessageProcessor
{

    private static final String TAG = "ChatMsgProcessor";

    /**
     * Holder idiom: the JVM creates the instance the first time getInstance touches this nested
     * class, so creation is lazy and thread-safe without locking.
     */
    private static class InstanceHolder
    {
        private static final ChatMsgProcessor instance = new ChatMsgProcessor();
    }

    public static ChatMsgProcessor getInstance()
    {
        return InstanceHolder.instance;
    }

    /**
     * Returns the chosen sub-dispatcher's result, or null when protocoltype matches none of the
     * four chat types handled here.
     */
    @Override
    protected Message processMsg(Message msg)
    {
        Message returnMsg = null;
        if (msg.protocoltype == ChatMessageType.NormalChat.getValue())
        {
            returnMsg = processSingleChatMsg(msg);
        }
        else if (msg.protocoltype == ChatMessageType.DiscussionChat.getValue())
        {
            returnMsg = processDiscussionChatMsg(msg);
        }
        else if (msg.protocoltype == ChatMessageType.GroupChat.getValue())
        {
            returnMsg = processMultiChatMsg(msg);
        }
        else if (msg.protocoltype == ChatMessageType.CloudFileChat.getValue())
        {
            returnMsg = processCloudChatMsg(msg);
        }
        else
        {
            LogUtil.w(TAG, "processMsg->Unknown protocolType of msg: %s", msg);
        }
        return returnMsg;
    }

    /**
     * returnMsg starts as msg, so every branch with an empty body passes the message on unchanged.
     * Only media, document delete and revocation ids run a handler here. Any other id returns null
     * unless it is listed below or msg.canSave is set.
     */
    private Message processSingleChatMsg(Message msg)
    {
        Message returnMsg = msg;
        // Plain text and emoji need no local updates and are returned as they are.
        if (msg.protocolid == ChatMessageId.TextContent.getValue() || msg.protocolid == ChatMessageId.EmojiContent.getValue())
        {

        }
        else if (msg.protocolid == ChatMessageId.MediaContent.getValue())
        {
            returnMsg = processMediaContentMsg(msg);
        }
        else if (msg.protocolid == ChatMessageId.DocumentSend.getValue())
        {

        }
        else if (msg.protocolid == ChatMessageId.DocumentDel.getValue())
        {
            returnMsg = processDocumentDelMsg(msg);
        }
        else if (msg.protocolid == ChatMessageId.DocumentForward.getValue()
                || msg.protocolid == ChatMessageId.DocumentDel.getValue()
                || msg.protocolid == ChatMessageId.CodeCreate.getValue()
                || msg.protocolid == ChatMessageId.CodeForward.getValue()
                || msg.protocolid == ChatMessageId.CodeDel.getValue()
                || msg.protocolid == ChatMessageId.CloudFileCreate.getValue())
        {

        }
        else if (msg.protocolid == ChatMessageId.RevocationMsg.getValue())
        {
            returnMsg = processRevocationMsg(msg);
        }
        else if (msg.protocolid == ChatMessageId.LinkShareContent.getValue()
                || msg.protocolid == ChatMessageId.ReportContent.getValue()
                || msg.protocolid == ChatMessageId.MessageForward.getValue()
                || msg.protocolid == ChatMessageId.CustomContent.getValue()
                || msg.canSave)
        {

        }
        else
        {
            LogUtil.w(TAG, "processSingleMsg->Unknown protocolid of msg: %s", msg);
            returnMsg = null;
        }
        return returnMsg;
    }

    /**
     * Discussion messages use GroupMessageId values. Member and name changes go to the shared
     * group handlers that processMultiChatMsg also uses. The top, alert-rule and notify-setting
     * handlers always return null, so those three events change settings locally but are not
     * passed on.
     */
    private Message processDiscussionChatMsg(Message msg)
    {
        Message returnMsg = msg;
        if (msg.protocolid == GroupMessageId.TextContent.getValue()
        		|| msg.protocolid == GroupMessageId.EmojiContent.getValue())
        {

        }
        else if (msg.protocolid == GroupMessageId.MediaContent.getValue())
        {
            returnMsg = processMediaContentMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.SummaryCreate.getValue()
                || msg.protocolid == GroupMessageId.DocumentForward.getValue())
        {

        }
        else if (msg.protocolid == GroupMessageId.DocumentDel.getValue())
        {
            returnMsg = processDocumentDelMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.CodeCreate.getValue()
                || msg.protocolid == GroupMessageId.CodeForward.getValue())
        {

        }
        else if (msg.protocolid == GroupMessageId.CodeDel.getValue())
        {
            returnMsg = processCodeDelMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.CommentCreate.getValue())
        {
            returnMsg = processCommentCreateMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.CommentDel.getValue())
        {
        }
        else if (msg.protocolid == GroupMessageId.DiscussionCreate.getValue())
        {
            returnMsg = processGroupCreateMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.DisMemberAdd.getValue())
        {
            returnMsg = processGroupMemAddMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.DisMemberDel.getValue())
        {
            returnMsg = processGroupMemQuitMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.DisMemberKick.getValue())
        {
            returnMsg = processGroupMemKickMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.DisNameUpdate.getValue())
        {
            returnMsg = processGroupNameUpdateMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.DisAvatarUpdate.getValue())
        {
            returnMsg = processGroupAvatarMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.DiscussionClose.getValue())
        {
            returnMsg = processGroupCloseMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.DiscussionTop.getValue())
        {
            returnMsg = processGroupTopMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.AlertRuleUpdate.getValue())
        {
            returnMsg = processAlertRuleUdpateMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.MsgNotifyUpdate.getValue())
        {
            returnMsg = processNotifyUpdateMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.CloudFileCreate.getValue())
        {

        }
        else if (msg.protocolid == GroupMessageId.RevocationMsg.getValue())
        {
            returnMsg = processRevocationMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.LinkShareContent.getValue()
                || msg.protocolid == GroupMessageId.ReportContent.getValue()
                || msg.protocolid == GroupMessageId.MessageForward.getValue()
                || msg.canSave)
        {

        }
        else
        {
            LogUtil.w(TAG, "processDiscussionMsg->Unknown protocolid of msg: %s", msg);
            returnMsg = null;
        }

        return returnMsg;
    }

    /**
     * Group chat follows the same pattern with ClusterMessageId values. It adds an owner-transfer
     * case and has no alert-rule case. As in the other dispatchers, an unlisted id is kept only
     * when msg.canSave is true.
     */
    private Message processMultiChatMsg(Message msg)
    {
        Message returnMsg = msg;
        if (msg.protocolid == ClusterMessageId.TextContent.getValue()
        		|| msg.protocolid == ClusterMessageId.EmojiContent.getValue())
        {

        }
        else if (msg.protocolid == ClusterMessageId.MediaContent.getValue())
        {
            returnMsg = processMediaContentMsg(msg);
        }
        else if (msg.protocolid == ClusterMessageId.SummaryCreate.getValue()
                || msg.protocolid == ClusterMessageId.DocumentForward.getValue())
        {

        }
        else if (msg.protocolid == ClusterMessageId.DocumentDel.getValue())
        {
            returnMsg = processDocumentDelMsg(msg);
        }
        else if (msg.protocolid == ClusterMessageId.CodeCreate.getValue()
                || msg.protocolid == ClusterMessageId.CodeForward.getValue())
        {

        }
        else if (msg.protocolid == ClusterMessageId.CodeDel.getValue())
        {
            returnMsg = processCodeDelMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.CommentCreate.getValue())
        {
            returnMsg = processCommentCreateMsg(msg);
        }
        else if (msg.protocolid == GroupMessageId.CommentDel.getValue())
        {

        }
        else if (msg.protocolid == ClusterMessageId.DiscussionCreate.getValue())
        {
            returnMsg = processGroupCreateMsg(msg);
        }
        else if (msg.protocolid == ClusterMessageId.DisMemberAdd.getValue())
        {
            returnMsg = processGroupMemAddMsg(msg);
        }
        else if (msg.protocolid == ClusterMessageId.DisMemberDel.getValue())
        {
            returnMsg = processGroupMemQuitMsg(msg);
        }
        else if (msg.protocolid == ClusterMessageId.DisMemberKick.getValue())
        {
            returnMsg = processGroupMemKickMsg(msg);
        }
        else if (msg.protocolid == ClusterMessageId.DisNameUpdate.getValue())
        {
            returnMsg = processGroupNameUpdateMsg(msg);
        }
        else if (msg.protocolid == ClusterMessageId.DisAvatarUpdate.getValue())
        {
            returnMsg = processGroupAvatarMsg(msg);
        }
        else if (msg.protocolid == ClusterMessageId.DiscussionTop.getValue())
        {
            returnMsg = processGroupTopMsg(msg);
        }
        else if (msg.protocolid == ClusterMessageId.MsgNotifyUpdate.getValue())
        {
            returnMsg = processNotifyUpdateMsg(msg);
        }
        else if (msg.protocolid == ClusterMessageId.CloudFileCreate.getValue())
        {

        }
        else if (msg.protocolid == ClusterMessageId.RevocationMsg.getValue())
        {
            returnMsg = processRevocationMsg(msg);
        }
        else if (msg.protocolid == ClusterMessageId.DiscussionClose.getValue())
        {
            returnMsg = processGroupCloseMsg(msg);
        }
        else if (msg.protocolid == ClusterMessageId.OwnerTransfer.getValue())
        {
            returnMsg = processGroupTransferMsg(msg);
        }
        else if (msg.protocolid == ClusterMessageId.LinkShareContent.getValue()
                || msg.protocolid == ClusterMessageId.ReportContent.getValue()
                || msg.protocolid == ClusterMessageId.MessageForward.getValue()
                || msg.canSave)
        {

        }
        else
        {
            LogUtil.w(TAG, "processMultiChatMsg->Unknown protocolid of msg: %s", msg);
            returnMsg = null;
        }
        return returnMsg;
    }

    /**
     * Cloud-file sessions reuse the group handlers. For create, member add, kick, name update and
     * close, the handler runs only for its storage updates and broadcasts, and the notice itself
     * is then dropped by setting null. Member quit, avatar update and notify update return
     * whatever their handler returns.
     */
    private Message processCloudChatMsg(Message msg)
    {
        Message returnMsg = msg;
        if (msg.protocolid == CloudFileMessageId.TextContent.getValue()
        		|| msg.protocolid == CloudFileMessageId.EmojiContent.getValue())
        {

        }
        else if (msg.protocolid == CloudFileMessageId.MediaContent.getValue())
        {
            returnMsg = processMediaContentMsg(msg);
        }
        else if (msg.protocolid == CloudFileMessageId.CommentCreate.getValue())
        {
            returnMsg = processCommentCreateMsg(msg);
        }
        else if (msg.protocolid == CloudFileMessageId.CommentDel.getValue())
        {
        }
        else if (msg.protocolid == CloudFileMessageId.DiscussionCreate.getValue())
        {
            // The handler's return value is ignored here, so returnMsg becomes null even when the
            // discussion fetch succeeds.
            processGroupCreateMsg(msg);
            returnMsg = null;
        }
        else if (msg.protocolid == CloudFileMessageId.DisMemberAdd.getValue())
        {
            processGroupMemAddMsg(msg);
            returnMsg = null;
        }
        else if (msg.protocolid == CloudFileMessageId.DisMemberDel.getValue())
        {
            returnMsg = processGroupMemQuitMsg(msg);
        }
        else if (msg.protocolid == CloudFileMessageId.DisMemberKick.getValue())
        {
            processGroupMemKickMsg(msg);
            returnMsg = null;
        }
        else if (msg.protocolid == CloudFileMessageId.DisNameUpdate.getValue())
        {
            processGroupNameUpdateMsg(msg);
            returnMsg = null;
        }
        else if (msg.protocolid == CloudFileMessageId.DisAvatarUpdate.getValue())
        {
            returnMsg = processGroupAvatarMsg(msg);
        }
        else if (msg.protocolid == CloudFileMessageId.DiscussionClose.getValue())
        {
            processGroupCloseMsg(msg);
            returnMsg = null;
        }
        else if (msg.protocolid == CloudFileMessageId.MsgNotifyUpdate.getValue())
        {
            returnMsg = processNotifyUpdateMsg(msg);
        }
        else if (msg.protocolid == CloudFileMessageId.CloudFileCreate.getValue()
                || msg.protocolid == CloudFileMessageId.CloudFileUpdate.getValue()
                || msg.protocolid == CloudFileMessageId.CloudFileRename.getValue()
                || msg.protocolid == CloudFileMessageId.CloudFileMove.getValue()
                || msg.protocolid == CloudFileMessageId.CloudFileDel.getValue())
        {

        }
        else if (msg.protocolid == CloudFileMessageId.MemberRoleUpdate.getValue())
        {
            returnMsg = processMemRoleUpdateMsg(msg);
        }
        else if (msg.protocolid == CloudFileMessageId.RevocationMsg.getValue())
        {
            returnMsg = processRevocationMsg(msg);
        }
        else if (msg.protocolid == CloudFileMessageId.LinkShareContent.getValue()
                || msg.protocolid == CloudFileMessageId.ReportContent.getValue()
                || msg.protocolid == CloudFileMessageId.MessageForward.getValue()
                || msg.canSave)
        {

        }
        else
        {
            LogUtil.w(TAG, "processDiscussionMsg->Unknown protocolid of msg: %s", msg);
            returnMsg = null;
        }
        return returnMsg;
    }

    /**
     * Copies the comment fields from CommentCreateContent into a FileComments object and
     * broadcasts it together with the chat session id. There is no validity check, so content of
     * any other class raises ClassCastException at the cast.
     */
    private Message processCommentCreateMsg(Message msg)
    {
        CommentCreateContent commentCreateContent = (CommentCreateContent)msg.content;
        FileComments fileComments = new FileComments();
        fileComments.fileId = commentCreateContent.contentId;
        fileComments.commentId = commentCreateContent.commentId;
        fileComments.userId = commentCreateContent.operatorid;
        fileComments.userName = commentCreateContent.operatorName;
        fileComments.content = commentCreateContent.commentDesc;
        fileComments.time = commentCreateContent.createTime;
        BroadcastUtil.sendCommentCreateBroadcast(msg.getChatSessionID(), fileComments);
        return msg;
    }

    /**
     * Casting a null reference is legal in Java, so the cast above the validity check cannot fail
     * on null content. isContentValid then decides whether the message is dropped. A valid message
     * causes a broadcast keyed by the deleted document's contentId.
     */
    private Message processDocumentDelMsg(Message msg)
    {
        DocumentDelContent documentDelContent = (DocumentDelContent)msg.content;
        if(!msg.isContentValid())
        {
            return null;
        }
        BroadcastUtil.sendDocumentDelBroadcast(documentDelContent.contentId, msg);
        return msg;
    }

    /**
     * Code deletion uses the same document-delete broadcast, keyed by the code item's contentId.
     */
    private Message processCodeDelMsg(Message msg)
    {
        CodeDelContent codeDelContent = (CodeDelContent)msg.content;
        if(!msg.isContentValid())
        {
            return null;
        }
        BroadcastUtil.sendDocumentDelBroadcast(codeDelContent.contentId, msg);
        return msg;
    }

    /**
     * Public so that code outside this class can run the same media handling. Audio sent by
     * someone else is downloaded in advance through VoiceUtil, with null as the second argument.
     * Audio the user sent is not downloaded.
     */
    public Message processMediaContentMsg(Message msg)
    {
        MediaContent mediaContent = (MediaContent)msg.getChatContent();
        if (!msg.isFromMe() && ChatMediaType.MediaTypeAudio.equals(mediaContent.media_type))
        {
            VoiceUtil.downloadVoiceFile(mediaContent.media_down_url, null);
        }
        //会议录制消息：广播其event id
        if (ChatMediaType.MediaTypeMeetingRecord.getValue() == mediaContent.media_type.getValue() && msg.content instanceof ConfChatContent)
        {
            ConfChatContent content = (ConfChatContent) msg.content;
            BroadcastUtil.sendConfVideoBroadcast(content.eventId);
        }
        return msg;
    }

    /**
     * Fetches the new discussion from the server with 0 as the second argument, and repeats the
     * call once if the first attempt does not succeed; the second result is not checked. Member
     * sync and the group-update broadcast happen whether or not either fetch succeeded.
     */
    private Message processGroupCreateMsg(Message msg)
    {
        GroupCreateContent groupCreateContent = (GroupCreateContent)msg.content;
        ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionFromServer(groupCreateContent.groupid, 0);
        if (!rm.isSuccessFul())
        {
            DiscussionMgr.getInstance().getDiscussionFromServer(groupCreateContent.groupid, 0);
        }
        DiscussionMgr.getInstance().syncDiscussionMembers(groupCreateContent.groupid);
        BroadcastUtil.sendGroupUpdBroadcast(msg);
        return msg;
    }

    /**
     * With valid content, writes the new name and its pinyin to the discussion table, retitles the
     * chat session and broadcasts the group update. Invalid content is logged and the method
     * returns null.
     */
    private Message processGroupNameUpdateMsg(Message msg)
    {
        if (msg.isContentValid())
        {
            GroupNameUpdateContent groupNameUpdateContent = (GroupNameUpdateContent)msg.content;
            AppFactory.getDiscussionDAO().updateDiscussionName(groupNameUpdateContent.groupid, groupNameUpdateContent.group_name, groupNameUpdateContent.name_pinyin);
            SessionMgr.getInstance().updateSessionTitle(msg.getChatSessionID(), groupNameUpdateContent.group_name);
            BroadcastUtil.sendGroupUpdBroadcast(msg);
        }
        else
        {
            LogUtil.w(TAG, "processGroupNameUpdateMsg->Invalid content null of msg: %s", msg);
            msg = null;
        }
        return msg;
    }

    /**
     * Removes the departed member from local storage. If that member is the current user, the
     * discussion is marked as no longer joined. A failed local contact lookup triggers
     * ContacterMgr.getContacterCard for that member. The group-update broadcast is sent even when
     * the discussion lookup fails.
     */
    private Message processGroupMemQuitMsg(Message msg)
    {
        int current_userId = MyApplication.getInstance().getAppUserId();
        GroupMemberDelContent groupMemberDelContent = (GroupMemberDelContent)msg.content;
        AppFactory.getDiscussionDAO().delMember(groupMemberDelContent.groupid, groupMemberDelContent.memberId);
        if (groupMemberDelContent.memberId == current_userId)
        {
            AppFactory.getDiscussionDAO().updateDiscussionJoinState(groupMemberDelContent.groupid, false);
        }
        ReturnMessage rm = AppFactory.getContacterDAO().queryContacter(groupMemberDelContent.memberId);
        if(!rm.isSuccessFul())
        {
            ContacterMgr.getInstance().getContacterCard(groupMemberDelContent.memberId);
        }
        ReturnMessage tempRm = DiscussionMgr.getInstance().getDiscussionGroup(groupMemberDelContent.groupid);
        if(tempRm.isSuccessFul())
        {
            Discussion group = (Discussion)tempRm.body;
            // Only discussions whose name is still temporary get their name and avatar rebuilt
            // from the event. Every discussion found has its member count recomputed.
            if(group.isTempName())
            {
                // The member list is loaded from DiscussionMgr first when it is empty, before
                // updateGroupNameFromMsg passes the group on to AvatarUtil.getNewLogoFromMembers.
                // rm is reused here for that list lookup.
                if (VerifyUtil.isNullOrEmpty(group.memberList))
                {
                    rm = DiscussionMgr.getInstance().getDiscussionMemberList(group.ID);
                    if (rm.isSuccessFul())
                    {
                        group.memberList = (List)rm.body;
                    }
                }
                updateGroupNameFromMsg(group, groupMemberDelContent.group_name, groupMemberDelContent.avatar, groupMemberDelContent.group_chat_logo, groupMemberDelContent.name_pinyin);
            }
            AppFactory.getDiscussionDAO().updateDiscussionCount(group.ID);
        }
        BroadcastUtil.sendGroupUpdBroadcast(msg);
        return msg;
    }

    /**
     * Saves the added members first, then loads the discussion in one of two ways. If the current
     * user is among the added ids, for example ids [12, 34] with current user 34, it fetches from
     * the server, marks the discussion joined and resets the session's sync flag to false.
     * Otherwise it reads the discussion with getDiscussionGroup. After a successful load, the name
     * is refreshed when it is temporary, and the member count and member sync follow.
     */
    private Message processGroupMemAddMsg(Message msg)
    {
        int cur_userId = MyApplication.getInstance().getAppUserId();
        GroupMemberAddContent content = (GroupMemberAddContent)msg.content;
        int[] memberIds = MessageParserUtil.getMemberInfoIds(content.memberList);
        boolean containMe = ArrayUtils.contains(memberIds, cur_userId);

        AppFactory.getDiscussionDAO().saveOrUpdateMemberList(content.groupid, content.memberList);
        ReturnMessage rm;
        if (containMe)
        {
            rm = DiscussionMgr.getInstance().getDiscussionFromServer(content.groupid, 0);
            AppFactory.getDiscussionDAO().updateDiscussionJoinState(content.groupid, true);
            SessionMgr.getInstance().putSyncFlag(msg.getChatSessionID(), false);
        }
        else
        {
            rm = DiscussionMgr.getInstance().getDiscussionGroup(content.groupid);
        }
        if(rm.isSuccessFul())
        {
            Discussion discussion = (Discussion)rm.body;
            if (discussion.isTempName())
            {
                if (VerifyUtil.isNullOrEmpty(discussion.memberList))
                {
                    rm = DiscussionMgr.getInstance().getDiscussionMemberList(discussion.ID);
                    if (rm.isSuccessFul())
                    {
                        discussion.memberList = (List) rm.body;
                    }
                }
                updateGroupNameFromMsg(discussion, content.group_name, content.avatar, content.group_chat_logo, content.name_pinyin);
            }
            AppFactory.getDiscussionDAO().updateDiscussionCount(discussion.ID);
            DiscussionMgr.getInstance().syncDiscussionMembers(content.groupid);
        }
        BroadcastUtil.sendGroupUpdBroadcast(msg);
        //Tang通话进行中且通话群组为该消息的群时，通知通话监听者同步新增成员
        try {
            final CallState callState = TangSDKInstance.getInstance().getCallState();
            // Only a call that is neither idle nor ended counts as in progress, and a null state
            // is skipped.
            if (callState != null && callState != CallState.CallState_Idle && callState != CallState.CallState_Ended) {
                GroupEntity entity = TangSDKInstance.getInstance().getGroup();

                // Group ids are compared as strings: a target userID of 1001 matches only a call
                // group whose id is "1001".
                if (entity != null && entity.getGroupId().equals(String.valueOf(msg.to.userID))) {
                    IAudioChatEvent mAudioChatEventListener = AudioChatImpl.getInstance().getAudioChatEventListener();
                    mAudioChatEventListener.onAudioGroupAddSync(msg);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "processGroupMemAddMsg TangSDKInstance execption "+e.getMessage());
        }
        return msg;
    }

    /**
     * Removes all kicked members in one DAO call, keyed by msg.to.userID. If the current user is
     * in the kicked list, the discussion is marked as not joined. The rest follows the quit
     * handler: temporary names are rebuilt, then the count is updated and members are synced.
     */
    private Message processGroupMemKickMsg(Message msg)
    {
        int current_userId = MyApplication.getInstance().getAppUserId();
        GroupMemberKickContent groupMemberKickContent = (GroupMemberKickContent)msg.content;
        AppFactory.getDiscussionDAO().delMember(msg.to.userID, groupMemberKickContent.memberList);

        if (groupMemberKickContent.memberList.contains(current_userId))
        {
            AppFactory.getDiscussionDAO().updateDiscussionJoinState(groupMemberKickContent.groupid, false);
        }
        ReturnMessage tempRm = DiscussionMgr.getInstance().getDiscussionGroup(groupMemberKickContent.groupid);
        if(tempRm.isSuccessFul())
        {
        	Discussion group = (Discussion) tempRm.body;
            if (group.isTempName())
            {
                if (VerifyUtil.isNullOrEmpty(group.memberList))
                {
                    ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionMemberList(group.ID);
                    if (rm.isSuccessFul())
                    {
                        group.memberList = (List) rm.body;
                    }
                }
                updateGroupNameFromMsg(group, groupMemberKickContent.group_name, groupMemberKickContent.avatar, groupMemberKickContent.group_chat_logo,
                        groupMemberKickContent.name_pinyin);
            }
            AppFactory.getDiscussionDAO().updateDiscussionCount(group.ID);
            DiscussionMgr.getInstance().syncDiscussionMembers(group.ID);
        }
        BroadcastUtil.sendGroupUpdBroadcast(msg);
        return msg;
    }

    /**
     * Marks the discussion identified by msg.to.userID as ended by storing end state 1, then
     * broadcasts the group update.
     */
    private Message processGroupCloseMsg(Message msg)
    {
        AppFactory.getDiscussionDAO().updateDiscussionEndState(msg.to.userID, 1);
        BroadcastUtil.sendGroupUpdBroadcast(msg);
        return msg;
    }

    /**
     * Stores the transferee as the new owner, then sends a broadcast with the groupOwnerUpdate
     * action. Receivers read the new owner and the group from the "extra_user_id" and
     * "extra_group_id" extras.
     */
    private Message processGroupTransferMsg(Message msg)
    {
        GroupOwnerTransferContent groupOwnerTransferContent = (GroupOwnerTransferContent)msg.content;
        AppFactory.getDiscussionDAO().updateDiscussionOwner(groupOwnerTransferContent.getGroupid(), groupOwnerTransferContent.getTransferee());
        Intent intent = new Intent("com.sellelor.uc.action.groupOwnerUpdate");
        intent.putExtra("extra_user_id", groupOwnerTransferContent.getTransferee());
        intent.putExtra("extra_group_id", groupOwnerTransferContent.getGroupid());
        BroadcastUtil.sendBroadcast(intent);
        return msg;
    }

    /**
     * Stores the new logo and sends a session title update with null as the title and the new
     * avatar. Invalid content is logged and the method returns null.
     */
    private Message processGroupAvatarMsg(Message msg)
    {
        if (msg.isContentValid())
        {
            GroupAvatarUpdateContent groupAvatarUpdateContent = (GroupAvatarUpdateContent)msg.content;
            AppFactory.getDiscussionDAO().updateGroupLOGO(groupAvatarUpdateContent.groupid, groupAvatarUpdateContent.avatar);
            BroadcastUtil.sendSTitleUpdateBroadcast(msg.getChatSessionID(), null, groupAvatarUpdateContent.avatar);
            BroadcastUtil.sendGroupUpdBroadcast(msg);
        }
        else
        {
            LogUtil.w(TAG, "processAvatarUpdateMsg->Invalid content null: %s", msg);
            msg = null;
        }
        return msg;
    }
    
    /**
     * Applies only alert-rule changes that the user made, and only when the content is valid. The
     * method always returns null, so the change message itself is never passed on.
     */
    private Message processAlertRuleUdpateMsg(Message msg)
    {
    	if(!msg.isFromMe() || !msg.isContentValid())
    	{
    		LogUtil.w(TAG, "processAlertRuleUdpateMsg->msg not from me or content invalid: %s", msg);
    		return null;
    	}
    	AlertRuleContent alertRuleContent = (AlertRuleContent)msg.content;
    	int time = alertRuleContent.time;
    	// time is a count of seconds that is split into hours and minutes. For example, 30600
    	// gives hour 8 and min 30600/60 − 480 = 30, which is 8:30.
    	int hour = time / 3600;
    	int min = time / 60 - hour * 60;
    	int nextAlertTime = DateUtil.parseNextAlertTime(hour, min, alertRuleContent.rule);
    	Context context = MyApplication.getInstance();
    	// State 1 registers the reminder timer and saves the rule with time stored as a string.
    	// Any other state cancels the timer for the group. The alert switch is stored in both
    	// cases.
    	if(alertRuleContent.state == 1)
    	{
    		TimerUtil.registRemindTask(context, nextAlertTime, alertRuleContent.rule, alertRuleContent.groupid);
    		AppFactory.getDiscussionDAO().saveOrUpdateGroupRemindInfo(alertRuleContent.groupid, alertRuleContent.rule, String.valueOf(time));
    	}
    	else 
    	{
    		TimerUtil.endRemindTask(context, alertRuleContent.groupid);
		}
    	AppFactory.getDiscussionDAO().updateDiscussionAlertSwitch(alertRuleContent.groupid, alertRuleContent.state);
    	return null;
    }
    
    /**
     * Applies do-not-disturb changes only when they come from the user and the content is valid.
     * The broadcast flag is true only for state 1. The method always returns null.
     */
    private Message processNotifyUpdateMsg(Message msg)
    {
        if(!msg.isFromMe() || !msg.isContentValid())
        {
            LogUtil.w(TAG, "processNotifyUpdate->msg not from me or content invalid: %s", msg);
            return null;
        }
        MsgNotifyContent content = (MsgNotifyContent)msg.content;
        AppFactory.getDiscussionDAO().updateDiscussionNotDisturb(content.groupid, content.state);
        BroadcastUtil.sendGroupChatNoDisturbBroadcast(content.state == 1, content.groupid);
    	return null;
    }
    
    /**
     * Stores the pinned (isTop) flag for changes made by the user. As with the other setting
     * handlers, the method always returns null.
     */
    private Message processGroupTopMsg(Message msg)
    {
        if(!msg.isFromMe() || !msg.isContentValid())
        {
            LogUtil.w(TAG, "processGroupTopMsg->msg not from me or content invalid: %s", msg);
            return null;
        }
        GroupTopContent content = (GroupTopContent)msg.content;
        AppFactory.getDiscussionDAO().updateDiscussionIstop(content.groupid, content.isTop);
    	return null;
    }

    /**
     * The avatar is chosen first: group_chat_logo when it is non-empty, otherwise a logo rebuilt
     * from members when avatar is non-empty, otherwise the current avatarUrl is kept.
     */
    private ReturnMessage updateGroupNameFromMsg(Discussion group, String groupName, String avatar, String group_chat_logo, String namePinyin)
    {
        if (!TextUtils.isEmpty(group_chat_logo))
        {
            group.avatarUrl = group_chat_logo;
        }
        else if (!TextUtils.isEmpty(avatar))
        {
            group.avatarUrl = AvatarUtil.getNewLogoFromMembers(group);
        }

        // The name is set after the avatar because the fallback below builds the name from
        // group.avatarUrl, the value that was just chosen.
        if (!TextUtils.isEmpty(groupName))
        {
            group.name = groupName;
        }
        else
        {
            group.name = DiscussionMgr.getNameStrByIds(group.avatarUrl);
        }
        // The title broadcast goes out before the pinyin fields change. realPinyin is set only on
        // the in-memory group, because the DAO update receives ID, avatarUrl, count, name and
        // namePinyin.
        long sessionID = group.getChatSessionID();
        BroadcastUtil.sendSTitleUpdateBroadcast(sessionID, group.name, group.avatarUrl);
        group.namePinyin = namePinyin;
        group.realPinyin = StringUtil.getPinYinGroup(group.namePinyin);
        return AppFactory.getDiscussionDAO().updateDiscussionFromMsg(group.ID, group.avatarUrl, group.count, group.name, group.namePinyin);
    }
    
    /**
     * With valid content, deletes the revoked message from local storage by its seq within this
     * chat session and broadcasts the revocation. Invalid content is only logged, and msg is
     * returned either way.
     */
    private Message processRevocationMsg(Message msg)
    {
    	if (msg.isContentValid())
    	{
    		RevocationContent revocationContent = (RevocationContent)msg.content;
    		long seq = revocationContent.seq;
    		AppFactory.getMessageDAO().delMsg(msg.getChatSessionID(), seq);
    		BroadcastUtil.sendMsgRevocationBroadcast(msg.getChatSessionID(), seq);
    	}
    	else
    	{
    	    LogUtil.w(TAG, "processRevocationMsg->msg not from me or content invalid: %s", msg);
    	}
    	return msg;
    }
    
    /**
     * The discussion id comes from msg.to.userID. A role change triggers a full member sync for
     * that discussion rather than an update of a single role. A failed lookup logs errorCode, and
     * msg is returned in both cases.
     */
    private Message processMemRoleUpdateMsg(Message msg)
    {
        ReturnMessage tempRm = DiscussionMgr.getInstance().getDiscussionGroup(msg.to.userID);
        if(tempRm.isSuccessFul())
        {
            Discussion group = (Discussion)tempRm.body;
            DiscussionMgr.getInstance().syncDiscussionMembers(group.ID);
        }
        else
        {
            LogUtil.w(TAG, "processMemRoleUpdateMsg->get discussion failed: %d", tempRm.errorCode);
        }
        return msg;
    }
}
