/*
 * Sorts conference messages by protocol type and decides which ones survive as chat messages.
 * Invites, updates and forwards are parsed from their iCalendar payload, then saved or removed
 * locally and broadcast. Accept and reject replies update the invite state, cancellations cancel
 * the conference or remove the participant, and state pushes only broadcast. Each handler returns
 * the message to keep it or null to drop it, and several set a conference session id derived from
 * the event id. The invite, accept, reject and cancel handlers drop a message whose shareUserID
 * equals the current user, and treat a positive shareUserID as the user the change applies to.
 */
package com.sellelor.uc.mq.msgprocessor;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.CalendarUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.ConfCalendarMgr;
import com.sellelor.uc.biz.conf.ConfSummary;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.ConfCancelContent;
import com.sellelor.uc.thrift.ConfCancelMessageId;
import com.sellelor.uc.thrift.ConfChatMessageId;
import com.sellelor.uc.thrift.ConfDelDocContent;
import com.sellelor.uc.thrift.ConfInviteMessageId;
import com.sellelor.uc.thrift.ConfMessageType;
import com.sellelor.uc.thrift.ConfStateMessageId;
import com.sellelor.uc.thrift.ConfSummaryContent;
import com.sellelor.uc.thrift.ConfSummaryMessageId;
import com.sellelor.uc.thrift.ConfUploadContent;
import com.sellelor.uc.thrift.IQInviteContent;
import com.sellelor.uc.thrift.IQReceiveContent;
import com.sellelor.uc.thrift.IQRejectContent;
import com.sellelor.uc.thrift.RevocationContent;

import java.io.IOException;
import java.util.List;

import net.fortuna.ical4j.data.ParserException;

public class ConferenceMsgProcessor extends AbsMessageProcessor
{
    /**
     * Holder-class idiom: the singleton is built on first use of getInstance, with JVM class
     * initialization making it happen once.
     */
    private static final class InstanceHolder
    {
        private static final ConferenceMsgProcessor instance = new ConferenceMsgProcessor();
    }
    
    private static final String TAG = ConferenceMsgProcessor.class.getSimpleName();
    
    private ConferenceMsgProcessor()
    {
    }
    
    public static ConferenceMsgProcessor getInstance()
    {
        return InstanceHolder.instance;
    }
    
    @Override
    protected Message processMsg(Message msg)
    {
        // Starts as the message itself, so a report message, which no branch below matches, is
        // returned unchanged.
        Message resultMsg = msg;
        if (msg.protocoltype == ConfMessageType.ConfInviteMsg.getValue()
            || msg.protocoltype == ConfMessageType.ConfUpdateMsg.getValue()
            || msg.protocoltype == ConfMessageType.ConfForwardMsg.getValue())
        {
            resultMsg = processConfIQMsg(msg);
        }
        else if (msg.protocoltype == ConfMessageType.ConfCancelMsg.getValue())
        {
            resultMsg = processConfCancelMsg(msg);
        }
        else if (msg.protocoltype == ConfMessageType.ConfChatMsg.getValue())
        {
            resultMsg = processConfChatMsg(msg);
        }
        else if (msg.protocoltype == ConfMessageType.ConfSummaryMsg.getValue())
        {
            resultMsg = processConfSummaryMsg(msg);
        }
        else if (msg.protocoltype == ConfMessageType.ConfStateMsg.getValue())
        {
            resultMsg = processConfStateMsg(msg);
        }
        else if (msg.protocoltype == ConfMessageType.ConfUploadMsg.getValue())
        {
            resultMsg = processConfUploadMsg(msg);
        }
        else if (msg.protocoltype == ConfMessageType.ConfDelDocMsg.getValue())
        {
            resultMsg = processConfDelDocMsg(msg);
        }
        // 会议报告消息原样返回，其余类型丢弃
        else if (msg.protocoltype != ConfMessageType.ConfReportMsg.getValue())
        {
            // Any type not listed above and not a report is dropped.
            resultMsg = null;
        }
        
        return resultMsg;
    }
    
    /**
     * 处理IQ类型的会议邀请、接受、拒绝消息
     * 
     * @param msg
     * @return
     */
    private Message processConfIQMsg(Message msg)
    {
        // Unknown IQ protocol ids leave this null, which drops the message.
        Message resultMsg = null;
        if (msg.protocolid == ConfInviteMessageId.IQInvite.getValue())
        {
            resultMsg = processConfInviteMsg(msg);
        }
        else if (msg.protocolid == ConfInviteMessageId.IQReceive.getValue())
        {
            resultMsg = processConfReceiveMsg(msg);
        }
        else if (msg.protocolid == ConfInviteMessageId.IQReject.getValue())
        {
            resultMsg = processConfRejectMsg(msg);
        }
        
        return resultMsg;
    }
    
    /**
     * Handles invite, update and forward payloads. It parses the iCalendar and takes the first
     * conference from it. If the acting user is a participant, the conference is saved, the
     * message is kept and a typed broadcast is sent; otherwise the local copy for that user is
     * removed and the message is dropped.
     */
    private Message processConfInviteMsg(Message msg)
    {
        int currentUserId = MyApplication.getInstance().getAppUserId();
        Message resultMsg = null;
        IQInviteContent content = (IQInviteContent)msg.content;
        List<Conference> confList = null;
        long eventId = content.eventId;
        int hostId = content.hostId;
        int shareUserId = content.shareUserID;
        // The acting user: the share user when the invite was shared, otherwise the logged-in
        // user. It is used for the participant check, the deletions and the broadcasts.
        int createId = shareUserId > 0 ? shareUserId : currentUserId;
        // An invite shared to the current user themselves is dropped.
        if (shareUserId == currentUserId)
        {
            LogUtil.w(TAG, " shareUserId(%d) == currentUserId(%d) so  return", shareUserId, currentUserId);
            return null;
        }
        // Either parse failure drops the message.
        try
        {
            confList = CalendarUtil.parseICalendar(content.icalendar);
        }
        catch (IOException e)
        {
            LogUtil.e(TAG, "processConfInviteMsg,exception", e);
            return null;
        }
        catch (ParserException e)
        {
            LogUtil.e(TAG, "processConfInviteMsg,exception", e);
            return null;
        }
        LogUtil.i(TAG, "msg.protocoltype: " + (int)msg.protocoltype);
        if (VerifyUtil.isNullOrEmpty(confList))
        {
            LogUtil.i(TAG, "confList is null ");
            return null;
        }
        else
        {
            // Only the first parsed conference is used.
            Conference conf = confList.get(0);
            // Positive ids from the message content override those parsed from the iCalendar; zero
            // or negative keep the parsed values.
            conf.eventID = eventId > 0 ? eventId : conf.eventID;
            conf.hosterID = hostId > 0 ? hostId : conf.hosterID;
            // All invite, update and forward messages that reach this point set the conference
            // state to 1.
            conf.confState = 1;
            //同步群组讨论组信息
            DiscussionMgr.getInstance().getDiscussionFromServer(conf.relateDiscussionID, 0);
            // Participation of the acting user decides between saving and keeping, or deleting and
            // dropping.
            if (conf.containsPart(createId))
            {
                // updFlag is cleared before the save.
                conf.updFlag = 0;
                ConfCalendarMgr.getInstance().saveOrUpdateConference(content.shareUserID, conf, null);
                
                // The kept message gets the conference session id built from the event id, which
                // is narrowed to int.
                resultMsg = msg;
                // 设置msg的sessionId
                resultMsg.setChatSesssionID(Message.getChatSessionID(Constants.SESSION_TYPE_CONFERENCE, (int)content.eventId));
                // 只向自己发送广播通知更新群组头像
                if (conf.containsPart(currentUserId))
                {
                    // The title and avatar refresh is sent only when the logged-in user, not just
                    // the share user, is a participant.
                    Long sesstionId =
                        Message.getChatSessionID(Constants.SESSION_TYPE_CONFERENCE, (int)content.eventId);
                    String avatar = AvatarUtil.buildConfMsgAvatar(conf);
                    LogUtil.i(TAG, "conf  msg avatar" + avatar);
                    String sesstionTitle = conf.confName;
                    BroadcastUtil.sendSTitleUpdateBroadcast(sesstionId, sesstionTitle, avatar);
                }
                
                // 按消息类型发送会议广播
                if (resultMsg.protocoltype == ConfMessageType.ConfInviteMsg.getValue())
                {
                    // 发送广播，通知相应模块（Activity或Service）
                    BroadcastUtil.sendConferenceBroadcast(resultMsg,
                        conf,
                        createId,
                        "com.sellelor.uc.action.confInvite");
                    // 如果是例外修改产生，发送例外广播
                    if (conf.parentEventId > 0 && conf.oriStartTime > 0)
                    {
                        // Sent only when both parentEventId and oriStartTime are positive, i.e.
                        // this conference is a changed occurrence of a parent event.
                        BroadcastUtil.sendRecConfExcludeBroadcast(resultMsg,
                            conf.parentEventId,
                            conf.oriStartTime,
                            conf.eventID,
                            createId,
                            "com.sellelor.uc.action.recConfExclude");
                    }
                }
                else if (resultMsg.protocoltype == ConfMessageType.ConfUpdateMsg.getValue())
                {
                    BroadcastUtil.sendConferenceBroadcast(resultMsg,
                        conf,
                        createId,
                        "com.sellelor.uc.action.confUpdate");
                }
                else if (resultMsg.protocoltype == ConfMessageType.ConfForwardMsg.getValue())
                {
                    BroadcastUtil.sendConferenceBroadcast(resultMsg,
                        conf,
                        createId,
                        "com.sellelor.uc.action.confForward");
                }
            }
            else
            {
                // partList is not me
                LogUtil.i(TAG, "partList has not me");
                // Removes the local conference data for the acting user and the system-calendar
                // event, then drops the message.
                processDelConference(conf, content, createId);
                CalendarUtil.syncDeleteCalendar(conf);
                resultMsg = null;
            }
        }
        return resultMsg;
    }
    
    /**
     * Handles an accept reply. It runs only when the current user is the host, the message is
     * shared, or the current user sent it. Invite state 1 is recorded for the sender and a
     * broadcast is sent. Example: host 5, logged-in user 5, sender 7, no share user gives
     * currentUserId 5, equal to the host, so the message is kept. With share user 8 the loop
     * breaks and null is returned.
     */
    private Message processConfReceiveMsg(Message msg)
    {
        Message resultMsg = null;
        // 处理参与人、创建者、主持人和分享人的协议消息:
        int currentUserId = MyApplication.getInstance().getAppUserId();
        IQReceiveContent content = (IQReceiveContent)msg.content;
        // A message without content is dropped.
        if (content == null)
        {
            LogUtil.w(TAG, "processConfRecevieMsg->Invalid msg content null: %s", msg);
            return null;
        }
        else
        {
            if (content.shareUserID == currentUserId)
            {
                return null;
            }
            if (content.hostId == currentUserId || content.shareUserID > 0
                || msg.from.userID == currentUserId)
            {
                // A do/while(false) block, so that break can skip the assignment to resultMsg and
                // fall through to the return.
                do
                {
                    int startTime = content.startTime;
                    long eventId = content.eventId;
                    int acceptUserId = msg.from.userID;
                    // From here on currentUserId means the acting user: the share user when one is
                    // set.
                    currentUserId = content.shareUserID == 0 ? currentUserId : content.shareUserID;
                    int hostId = content.hostId;
                    // 接受会议邀请,更新数据库数据
                    AppFactory.getConferenceDAO().updateConfInviteState(eventId,
                        acceptUserId,
                        1);
                    Conference conference = CalendarUtil.parseIcalendar(content.icalendar);
                    
                    // 更新会议列表
                    BroadcastUtil.sendConfAcceptBroadcast(eventId, content.startTime, conference, acceptUserId);
                    
                    // The message is dropped when it was shared, or when the acting user is
                    // neither the host nor the acceptor.
                    if (content.shareUserID > 0
                        || currentUserId != hostId && currentUserId != acceptUserId)
                    {
                        break;
                    }
                    
                    resultMsg = msg;
                }
                while (false);
            }
        }
        return resultMsg;
    }
    
    /**
     * Mirrors the accept handler, with invite state 2 for the rejecter. In addition, the
     * system-calendar event is deleted when the current user is the rejecter, and a kept message
     * gets the conference session id.
     */
    private Message processConfRejectMsg(Message msg)
    {
        Message resultMsg = null;
        // 处理参与人、创建者、主持人和分享人的协议消息:
        int currentUserId = MyApplication.getInstance().getAppUserId();
        IQRejectContent content = (IQRejectContent)msg.content;
        if (content.shareUserID == currentUserId)
        {
            return null;
        }
        
        if (content.hostId == currentUserId || content.shareUserID > 0
            || msg.from.userID == currentUserId)
        {
            do
            {
                Conference conference = CalendarUtil.parseIcalendar(content.icalendar);
                // Only the rejecter's own client deletes the calendar event, and only when the
                // iCalendar parsed.
                if (msg.from.userID == currentUserId && conference != null)
                {
                    CalendarUtil.syncDeleteCalendar(conference);
                }
                int startTime = content.startTime;
                long eventId = content.eventId;
                int userid =
                    content.shareUserID == 0 ? MyApplication.getInstance().getAppUserId()
                        : content.shareUserID;
                int rejectUserId = msg.from.userID;
                int hostId = content.hostId;
                // 拒绝会议邀请,更新数据库数据
                AppFactory.getConferenceDAO()
                    .updateConfInviteState(eventId, rejectUserId, 2);
                // 发送广播，更新邀请列表
                BroadcastUtil.sendConfRejectedBroadcast(content.eventId, startTime, conference, rejectUserId);
                
                // The message is kept only when it was not shared and either the acting user is
                // the host or the current user rejected. Example: host 5, logged-in user 5,
                // rejecter 7 gives userid 5, equal to the host, so it is kept.
                if (content.shareUserID > 0
                    || userid != hostId && rejectUserId != currentUserId)
                {
                    break;
                }
                
                resultMsg = msg;
                // 设置msg的sessionId
                resultMsg.setChatSesssionID(Message.getChatSessionID(Constants.SESSION_TYPE_CONFERENCE, (int)content.eventId));
            }
            while (false);
        }
        return resultMsg;
    }
    
    /**
     * Returns without action on null arguments. For recurring content whose parsed conference has
     * no recurrence property, it deletes the whole conference by event id. In every other case it
     * only removes the participant row for the given user.
     */
    private void processDelConference(Conference conf, IQInviteContent content, int currentUserId)
    {
        if (conf == null || content == null)
        {
            return;
        }
        if (content.isRecurrent == 1 && conf.recurrentprop == null)
        {
            // 删除该EventId的 conference 事件，当前分发过来的是最新
            AppFactory.getConferenceDAO().delConference(conf.eventID);
        }
        if (content.isRecurrent == 1)
        {
            int startTime = content.startTime;
        }
        AppFactory.getConferenceDAO().delConfPart(conf.eventID, currentUserId, null);
    }
    
    /**
     * Handles cancellations; a message is dropped when it was shared to the current user
     * themselves, when it is addressed elsewhere, or when the iCalendar fails to parse. Shared
     * cancels update local data and broadcasts but are not returned as messages.
     */
    private Message processConfCancelMsg(Message msg)
    {
    	Message resultMsg = null;
        int currentUserId = MyApplication.getInstance().getAppUserId();
        ConfCancelContent content = (ConfCancelContent)msg.content;
        if (content.shareUserID == currentUserId)
        {
            return null;
        }
        // When priority bit 0x10 is clear, the message must be addressed to the current user. For
        // example, pri 0x11 has the bit set, so this check is skipped.
        if ((msg.pri & 0x10) == 0 && msg.to.userID != currentUserId)
        {
            LogUtil.w(TAG, "processConfCancelMsg->msg is send to %d", msg.to.userID);
            return null;
        }
        // A private recipient other than the current user also drops the message.
        if (msg.toPrivate != null && msg.toPrivate.userID != currentUserId)
        {
            LogUtil.w(TAG,
                "processConfCancelMsg-> msg is send to msg.toPrivate =%d,currentUserId=%d ",
                msg.toPrivate.userID,
                currentUserId);
            return null;
        }
        // From here on currentUserId is the acting user: the share user when one is set.
        currentUserId = content.shareUserID == 0 ? currentUserId : content.shareUserID;
        Conference conference = CalendarUtil.parseIcalendar(content.icalendar);
        long oriStartTime = 0;
        if (conference == null)
        {
            return null;
        }
        else
        {
            // For the default id, a recurring conference in state 5 is one cancelled occurrence.
            // Its original start time is copied from the content, so the cancel and the broadcast
            // target that occurrence; in every other case oriStartTime stays 0.
            if (msg.protocolid == ConfCancelMessageId.DefaultId.getValue())
            {
                if (conference.isRecurrent)
                {
                    if (conference.confState == 5)
                    {
                        //单个取消取消的是当前开始时间修改后的这一次
                        oriStartTime = content.oriStartTime;
                        conference.oriStartTime = oriStartTime;
                    }
                }
            }
            
            // State 5 cancels the conference through the calendar manager; any other state only
            // removes the acting user's participant row.
            if (conference.confState == 5)
            {
                ConfCalendarMgr.getInstance().cancelConf(content.shareUserID, conference);
            }
            else
            {
                AppFactory.getConferenceDAO().delConfPart(content.eventId, currentUserId, null);
            }
            // 发送广播更新界面
            BroadcastUtil.sendConfCancelBroadcast(content.eventId, oriStartTime, conference, currentUserId);
            
            // 发送广播更新群组头像
            if (!msg.canSave)
            {
                // The title and avatar refresh is sent only for messages that are not saved.
                Long sessionId =
                    Message.getChatSessionID(Constants.SESSION_TYPE_CONFERENCE, (int)content.eventId);
                String avatar = AvatarUtil.buildConfMsgAvatar(conference);
                LogUtil.i(TAG, "processConfCancelMsg -> conf msg avatar :" + avatar);
                BroadcastUtil.sendSTitleUpdateBroadcast(sessionId, conference.confName, avatar);
            }
            
            // 同步删除对应系统日历里面的会议事件
            if (content.shareUserID <= 0 && conference != null)
            {
                // delete the corresponding event in the calendar provider
                CalendarUtil.syncDeleteCalendar(conference);
            }
            
            // Only unshared cancels are kept, with the conference session id set.
            if (content.shareUserID <= 0)
            {
            	resultMsg = msg;
                // 设置msg的sessionId
            	resultMsg.setChatSesssionID(Message.getChatSessionID(Constants.SESSION_TYPE_CONFERENCE, (int)content.eventId));
            }
        }
        return resultMsg;
    }
    
    /**
     * Every state message is dropped; only the callState id causes an outgoing-call state
     * broadcast.
     */
    private Message processConfStateMsg(Message msg)
    {
        // 会议状态推送不作为消息返回，外呼状态只发送广播
        int protocolid = msg.protocolid;
        if (protocolid == ConfStateMessageId.callState.getValue())
        {
            BroadcastUtil.sendConfCallOutState(msg);
            LogUtil.i(TAG, "processConfStateMsg-->" + msg);
        }
        return null;
    }
    
    private Message processConfChatMsg(Message msg)
    {
        // Text and the listed ids pass unchanged, media goes to the chat processor, and
        // revocations delete the revoked message. Unknown ids are kept only when the message can
        // be saved.
        Message resultMsg = msg;
        if (msg.protocolid == ConfChatMessageId.TextType.getValue())
        {
            resultMsg = msg;
        }
        else if (msg.protocolid == ConfChatMessageId.MediaType.getValue())
        {
            resultMsg = ChatMsgProcessor.getInstance().processMediaContentMsg(msg);
        }
        else if (msg.protocolid == ConfChatMessageId.RevocationMsg.getValue())
        {
            resultMsg = processRevocationMsg(msg);
        }
        else if (msg.protocolid == ConfChatMessageId.EmojiMsg.getValue() ||
            msg.protocolid == ConfChatMessageId.CloudFileCreate.getValue() ||
            msg.protocolid == ConfChatMessageId.LinkShareMsg.getValue() ||
            msg.protocolid == ConfChatMessageId.SystemNotify.getValue() ||
            msg.protocolid == ConfChatMessageId.MessageForward.getValue() ||
            msg.protocolid == ConfChatMessageId.RoomApproval.getValue())
        {

        }
        else
        {
            if (!msg.canSave)
            {
                LogUtil.i(TAG, "processConfChatMsg->Unknown protocolId of msg: %s", msg);
                resultMsg = null;
            }
        }
        return resultMsg;
    }
    
    /**
     * 撤回消息
     * 
     * @param msg
     * @return
     */
    private Message processRevocationMsg(Message msg)
    {
        // With valid content, the message with the revoked sequence number is deleted from this
        // session and a broadcast is sent. The revocation message is returned in both branches.
        if (msg.isContentValid())
        {
            RevocationContent content = (RevocationContent)msg.getChatContent();
            long msgSeq = content.seq;
            // 删除数据库中的消息
            AppFactory.getMessageDAO().delMsg(msg.getChatSessionID(), msgSeq);
            
            // 通知界面更新会话列表和聊天界面
            BroadcastUtil.sendMsgRevocationBroadcast(msg.getChatSessionID(), msgSeq);
        }
        else
        {
            LogUtil.w(TAG, "processRevocationMsg->msg not from me or content invalid: %s", msg);
            return msg;
        }
        
        return msg;
    }
    
    private Message processConfSummaryMsg(Message msg)
    {
        // Summary messages are always kept.
        Message resultMsg = msg;
        ConfSummaryContent content = (ConfSummaryContent)msg.content;
        ConfSummary summary = ConfSummary.fromMsg(content);
        if (msg.protocolid == ConfSummaryMessageId.SummaryCreate.getValue())
        {
            // Milliseconds are converted to seconds by integer division, e.g. 12345678 ms gives
            // 12345.
            summary.createTime = msg.timestamp / 1000;
            
            BroadcastUtil.sendNewConfSummaryBroadcast(summary);
        }
        else if (msg.protocolid == ConfSummaryMessageId.SummaryUpdate.getValue())
        {
            BroadcastUtil.sendUpdateConfSummaryBroadcast(summary);
        }
        return resultMsg;
    }
    
    private Message processConfUploadMsg(Message msg)
    {
        Message resultMsg = msg;
        ConfUploadContent confUploadContent = (ConfUploadContent)msg.content;
        // Without upload content no broadcast is sent, but the message is still returned.
        if (confUploadContent != null)
        {
            ConfSummary confSummary = ConfSummary.fromMsg(confUploadContent);
            confSummary.createTime = msg.timestamp / 1000;
            BroadcastUtil.sendNewConfSummaryBroadcast(confSummary);
        }
        return resultMsg;
    }
    
    private Message processConfDelDocMsg(Message msg)
    {
        // The deleted-document message is kept after its summary broadcast.
        Message resultMsg = msg;
        ConfDelDocContent confDelDocContent = (ConfDelDocContent)msg.content;
        ConfSummary confSummary = ConfSummary.fromMsg(confDelDocContent);
        BroadcastUtil.sendConfDelCocBroadcast(confSummary);
        return resultMsg;
    }
}
