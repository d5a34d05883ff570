/*
 * Filters incoming audio-chat messages through one shared processor. processMsg sends default,
 * group and discussion audio messages to processAudioChatMsg, which passes each known protocol id
 * to the audio chat event listener. It returns only invitations meant for the current user and
 * recent-call messages. Unfamiliar-caller call records pass through unchanged, and every other
 * type yields null. Separately, generateCallRecord fills one shared CallRecord.
 * sendRecordRefreshData then runs a background task that copies that record, adds the contact's
 * real name, saves it through the call-record DAO and broadcasts the saved record when the save
 * succeeds.
 */
package com.sellelor.uc.mq.msgprocessor;

import android.content.Intent;
import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.CallRecordDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.NotificationUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageHelper;
import com.sellelor.uc.event.IAudioChatEvent;
import com.sellelor.uc.event.impl.AudioChatImpl;
import com.sellelor.uc.thrift.AudioChatMessageId;
import com.sellelor.uc.thrift.AudioChatMessageType;

public class AudioMsgProcessor extends AbsMessageProcessor
{
    /**
     * Holder-class idiom: both static fields are created the first time getInstance or
     * getCallRecord touches this class, and JVM class initialization makes that creation happen
     * once.
     */
    private static final class InstanceHolder
    {
        private static final AudioMsgProcessor instance = new AudioMsgProcessor();
        /**
         * One CallRecord shared by all callers of getCallRecord; generateCallRecord changes it in
         * place, so fields such as userId and timestamp carry over between calls.
         */
        private static final CallRecord instancerecord = new CallRecord();
    }
    
    private static final String TAG = AudioMsgProcessor.class.getSimpleName();
    
    public static AudioMsgProcessor getInstance()
    {
        return InstanceHolder.instance;
    }
    
    public CallRecord getCallRecord()
    {
        return InstanceHolder.instancerecord;
    }
    
    @Override
    protected Message processMsg(Message msg)
    {
        Message resultMsg = null;
        // Only these three audio chat types go through the per-protocol-id dispatch below.
        if (msg.protocoltype == AudioChatMessageType.DefaultType.getValue()
            || msg.protocoltype == AudioChatMessageType.GroupType.getValue()
            || msg.protocoltype == AudioChatMessageType.DiscussionType.getValue())
        {
            resultMsg = processAudioChatMsg(msg);
        }
        // 陌生人通话记录消息原样返回
        else if (msg.protocoltype == AudioChatMessageType.AudioUnfamiliarCallRecord.getValue())
        {
            resultMsg = msg;
        }
        // Stays null for any type other than the four handled here, so the message is dropped.
        return resultMsg;
    }
    
    /**
     * For a group message the sender's name is put in front with a full-width colon, giving e.g.
     * "Name：" + description. If the name lookup fails, only the plain description is returned; a
     * null message gives an empty string.
     */
    public String getMsgDesc(Message Msg)
    {
        String msgDesc = "";
        if (Msg != null)
        {
            msgDesc = Msg.getMsgDesc(true);
            if (Msg.isGroupMsg())
            {
                String lastMsgUser = MessageHelper.getContacterNameById(Msg.from.userID);
                if (lastMsgUser == null)
                {
                    LogUtil.i(TAG, "getMsgDesc->can't get lastmsg userName of %d", Msg.from.userID);
                }
                else
                {
                    msgDesc = lastMsgUser + "：" + msgDesc;
                }
            }
        }
        return msgDesc;
    }
    
    /**
     * Resets the fixed fields of the shared record (mode 1, contact type 1, empty phone and UUID)
     * and leaves userId and the rest as they are. The timestamp is set only while it is not yet
     * positive, so an earlier value is kept.
     */
    public CallRecord generateCallRecord()
    {
        CallRecord cr = getCallRecord();
        cr.callMode = 1;
        cr.contactType = 1;
        cr.phoneNumber = "";
        cr.callUUID = "";
        
        long ts = MyApplication.getInstance().getServerTimeStamp();
        // A server timestamp of -1 is treated as unavailable, and the device clock is used
        // instead.
        if (ts == -1)
        {
            ts = System.currentTimeMillis();
        }
        
        if (cr.timestamp <= 0)
        {
            cr.timestamp = ts;
        }
        return cr;
    }
    
    /**
     * Runs the save on the common pool and returns at once; the outcome is handled in
     * onPostExecute.
     */
    public void sendRecordRefreshData()
    {
        UpdateCallRecordTask task = new UpdateCallRecordTask();
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }
    
    /**
     * 处理语音聊天相关消息，只返回邀请和最近通话消息
     * 
     * @param msg
     * @return
     */
    private Message processAudioChatMsg(Message msg)
    {
        IAudioChatEvent mAudioChatEventListener = AudioChatImpl.getInstance().getAudioChatEventListener();
        Message resultMsg = null;
        // An invitation is kept only when another user sent it and it is either not private or
        // private to the current user. The listener still hears about an invitation sent to
        // someone else, as long as the current user did not send it.
        if (msg.protocolid == AudioChatMessageId.AudioInvite.getValue())
        {
            resultMsg = msg;
            if (resultMsg.from.userID == MyApplication.getInstance().getAppUserId())
            {
                resultMsg = null;
            }
            else
            {
                mAudioChatEventListener.OnAudioChatInvitationReceived(resultMsg);
                if (resultMsg.toPrivate != null
                    && resultMsg.toPrivate.userID != MyApplication.getInstance().getAppUserId())
                {
                    resultMsg = null;
                }
            }
        }
        else if (msg.protocolid == AudioChatMessageId.AudioReceive.getValue())
        {
            mAudioChatEventListener.OnAudioChatAccepted(msg);
        }
        else if (msg.protocolid == AudioChatMessageId.AudioReject.getValue())
        {
            mAudioChatEventListener.OnAudioChatRejected(msg);
        }
        else if (msg.protocolid == AudioChatMessageId.AudioStop.getValue())
        {
            mAudioChatEventListener.OnAudioChatStopped(msg);
        }
        else if (msg.protocolid == AudioChatMessageId.AudioBlockCall.getValue())
        {
            mAudioChatEventListener.OnAudioChatBlockCall(msg);
        }
        else if (msg.protocolid == AudioChatMessageId.AudioCancelCall.getValue())
        {
            // A cancel sent by the current user is ignored; otherwise notification id 1 is cleared
            // before the listener is told.
            if (msg.from.userID != MyApplication.getInstance().getAppUserId())
            {
                NotificationUtil.cancelNotify(1);
                mAudioChatEventListener.OnAudioChatCancelCall(msg);
            }
        }
        else if (msg.protocolid == AudioChatMessageId.AudioRecentCall.getValue())
        {
            resultMsg = msg;
            mAudioChatEventListener.OnAudioChatRecentCall(resultMsg);
        }
        // Accept, reject, stop, block and cancel messages return null: they act only through the
        // listener.
        return resultMsg;
    }
    
    /**
     * doInBackground runs on a pool thread, and onPostExecute runs on the main thread with its
     * result.
     */
    private class UpdateCallRecordTask extends AsyncTask<Void, Integer, ReturnMessage>
    {
        @Override
        protected ReturnMessage doInBackground(Void... params)
        {
            ReturnMessage rm = null;
            CallRecord cr = generateCallRecord();
            // Works on a clone, so setting userName and saving do not change the shared record.
            CallRecord crRecord = (CallRecord)cr.clone();
            LogUtil.i(TAG, "crRecord: " + crRecord.toString());
            
            // A userId of 0 means no peer is set. Returning null leads onPostExecute into its
            // failure log.
            if (crRecord.userId == 0)
            {
                LogUtil.w(TAG, "save record userid is 0");
                return null;
            }
            
            // userName is left unchanged when the contact is unknown.
            Contacter user = ContacterMgr.getInstance().getContacter(crRecord.userId);
            if (user != null)
            {
                crRecord.userName = user.realName;
            }
            
            LogUtil.i(TAG, "save callRecord to db");
            rm = AppFactory.getDBDao(CallRecordDAO.class).saveCallRecord(crRecord);
            
            return rm;
        }
        
        @Override
        protected void onPostExecute(ReturnMessage rm)
        {
            super.onPostExecute(rm);
            // Broadcasts only when the DAO reports success with a body; that body is cast to
            // CallRecord for the extra.
            if (rm != null && rm.body != null && rm.isSuccessFul())
            {
                Intent intent = new Intent("com.sellelor.uc.action.newCallRecord");
                intent.putExtra("extra_data", (CallRecord)rm.body);
                BroadcastUtil.sendBroadcast(intent);
            }
            else
            {
                LogUtil.e(TAG, "save callrecord failed");
            }
        }
    }
    
}
