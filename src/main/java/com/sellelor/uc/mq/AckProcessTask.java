/*
 * Handles the server's send acknowledgements for one batch of outgoing messages and runs as a
 * task. Each ack is matched to a pending send by a key built from the current user id and the
 * ack's message id. A success marks the send as done and feeds a locally built AckSent message to
 * the message processor. A failure marks the send as failed, but some server codes first trigger a
 * re-login, a resend under a corrected conversation, or a local group-state update. Both lists are
 * emptied and dropped at the end.
 */
package com.sellelor.uc.mq;

import android.content.Context;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.biz.settings.UserMgr;
import com.sellelor.uc.mq.msgparser.MessageDeserializer;
import com.sellelor.uc.mq.msgparser.MessageParserUtil;
import com.sellelor.uc.mq.msgprocessor.MessageProcessor;
import com.sellelor.uc.mq.msgsender.MessageBuilder;
import com.sellelor.uc.mq.msgsender.MessageDeliver;
import com.sellelor.uc.thrift.AckMessageID;
import com.sellelor.uc.thrift.UcMessageBody;
import com.sellelor.uc.thrift.UcMessageHead;

import java.util.List;

public class AckProcessTask implements Runnable
{
    private static final String TAG = "AckProcessTask";
    /**
     * These are the caller's own list objects, and clear() empties them at the end of run(), so
     * the caller also sees them empty afterwards.
     */
    private List<MessageAck> sucessList;
    private List<MessageAck> failList;
    
    public AckProcessTask(List<MessageAck> sucessList, List<MessageAck> failList)
    {
        this.sucessList = sucessList;
        this.failList = failList;
    }
    
    @Override
    public void run()
    {
        // Read once per run, so every ack in the batch is keyed against the same user.
        int userId = MyApplication.getInstance().getAppUserId();
        int maxMsgId = 0;
        for (MessageAck ack : sucessList)
        {
            if (MessageParserUtil.needProcessAck(ack))
            {
                // The key puts the user id in the high 32 bits and the message id in the low bits.
                // For user 5 and message 7 it is 5 * 2^32 + 7 = 21474836487. A send is found only
                // if it was registered under this same key.
                long localKey = (long)userId << 32 | (long)ack.msgId;
                boolean isSending = MessageSender.isMsgSending(localKey);
                if (isSending)
                {
                    //发送成功
                    MessageSender.notifySuccessTask(localKey);
                    MessageSender.removeSendTask(localKey);
                    maxMsgId = Math.max(maxMsgId, ack.msgId);
                }

                // The AckSent message is built and processed for every ack that passes
                // needProcessAck, whether or not a send was pending.
                UcMessageBody body = MessageBuilder.buildAckBody(ack, AckMessageID.AckSent);
                UcMessageHead head = MessageBuilder.buildAckHead(ack, AckMessageID.AckSent);
                Message sendSucessMsg = MessageDeserializer.parseMessage(head, body);
                MessageProcessor.processMessage(sendSucessMsg);
            }
        }

        // A failure ack is acted on only when its message is still sending. Null entries and acks
        // for messages that are not sending are ignored.
        for (MessageAck ack : failList)
        {
            if (ack != null)
            {
                //判断发送失败消息列表中是否有正在发送中的消息，有则改为发送失败
                long localKey = (long)userId << 32 | (long)ack.msgId;
                boolean isSending = MessageSender.isMsgSending(localKey);
                if (isSending)
                {
                    // Code 10101 starts a login task but does not skip ahead, so the send is still
                    // reported as failed at the end of the block.
                    if (ack.code == 10101)
                    {
                        UserMgr.getInstance().executeLoginTask(); //重新登录一次
                    }

                    // Code 10240 resends the message under the conversation id carried in the ack.
                    // The continue keeps it from being reported as failed.
                    if (ack.code == 10240)
                    {
                        correctConversation(ack.msgId, ack.conversation);
                        continue;
                    }

                    // Codes 10450 and 10243 update local group state and show a prompt before
                    // reporting the failure. Each one continues, so the generic notifyFailTask
                    // below is not called a second time.
                    if (ack.code == 10450)
                    {
                        LogUtil.w(TAG, "processSendAck->group already quit, send ack: %s", ack);
                        processGroupQuitCode(ack);
                        MessageSender.notifyFailTask(localKey);
                        continue;
                    }

                    if (ack.code == 10243)
                    {
                        LogUtil.w(TAG, "processSendAck->group already end, send ack: %s", ack);
                        processGroupEndCode(ack);
                        MessageSender.notifyFailTask(localKey);
                        continue;
                    }

                    MessageSender.notifyFailTask(localKey);
                }
            }
        }
        clear();
    }

    /**
     * 修改会话id
     * @param msgId
     * @param conv
     */
    public void correctConversation(int msgId, int conv)
    {
        // Looks up the message by id in the temp message table. When it is found, the message is
        // resent with the new conversation id, and the id is written to the temp table. If the
        // message belongs to a chat session (id above 0), the id is also written to the session
        // table and broadcast. A failed lookup only logs the error code, and nothing is resent.
        ReturnMessage rm = AppFactory.getMessageDAO().queryTempMsg(msgId);
        if (rm.isSuccessFul())
        {
            Message msg = (Message)rm.body;
            msg.conversation = conv;
            MessageDeliver.sendChatMessage(msg);

            //更新临时消息表的会话id
            AppFactory.getMessageDAO().setTempMsgConversation(msgId, conv);

            //更新会话表的会话id
            long sessionId = msg.getChatSessionID();
            if (sessionId > 0)
            {
                AppFactory.getSessionInfoDAO().setSessionConversation(sessionId, conv);
                BroadcastUtil.refreshConversationBroadcast(sessionId, conv);
            }
        }
        else
        {
            LogUtil.w(TAG, "correctConversation->query msg failure, errcode = %d, msgId = %d, conv = %d",
                rm.errorCode, msgId, conv);
        }
    }
    
    /**
     * The failed message's recipient id is used as the group id. The current user is deleted from
     * that group's member list and marked as not joined, and a member-deleted message is broadcast
     * so listeners can refresh.
     */
    private void processGroupQuitCode(MessageAck ack)
    {
        ReturnMessage rm = AppFactory.getMessageDAO().queryTempMsg(ack.msgId);
        if (rm.isSuccessFul())
        {
            Message msg = (Message)rm.body;
            AppFactory.getDiscussionDAO().delMember(msg.to.userID, MyApplication.getInstance().getAppUserId());
            AppFactory.getDiscussionDAO().updateDiscussionJoinState(msg.to.userID, false);
            
            Message quitMsg =
                MessageSender.buildGroupMemberDelMessage(msg.from.userID, msg.to.userID, msg.getConversationType());
            BroadcastUtil.sendGroupUpdBroadcast(quitMsg);
            LogUtil.w(TAG, "processSendAck->send failure msg: %s", msg);
        }
        
        //弹出提示
        TimerUtil.execute(new Runnable()
        {
            
            @Override
            public void run()
            {
                Context context = MyApplication.getInstance();
                PromptUtil.showToastMessage(context.getString(R.string.chat_group_me_quit_notice), context, true);
            }
        });
    }

    /**
     * Follows the same flow as processGroupQuitCode, but it marks the group as ended (state 1) and
     * broadcasts a group-end message instead of removing membership. The prompt is again shown
     * whatever the lookup result.
     */
    private void processGroupEndCode(MessageAck ack)
    {
        ReturnMessage rm = AppFactory.getMessageDAO().queryTempMsg(ack.msgId);
        if (rm.isSuccessFul())
        {
            Message msg = (Message)rm.body;
            AppFactory.getDiscussionDAO().updateDiscussionEndState(msg.to.userID, 1);

            Message endMsg =
                    MessageSender.buildGroupEndMessage(msg.from.userID, msg.to.userID, msg.getConversationType());
            BroadcastUtil.sendGroupUpdBroadcast(endMsg);
            LogUtil.w(TAG, "processSendAck->send failure msg: %s", msg);
        }

        //弹出提示
        TimerUtil.execute(new Runnable()
        {

            @Override
            public void run()
            {
                Context context = MyApplication.getInstance();
                PromptUtil.showToastMessage(context.getString(R.string.chatoption_group_already_end), context, true);
            }
        });
    }
    
    /**
     * Empties both lists and drops the references. The null checks make a second call harmless.
     */
    private void clear()
    {
        if(sucessList != null)
        {
            sucessList.clear();
            sucessList = null;
        }
        
        if(failList != null)
        {
            failList.clear();
            failList = null;
        }
    }
}
