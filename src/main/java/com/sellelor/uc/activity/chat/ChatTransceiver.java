/*
 * Relays chat messages between one chat room's list view and the messaging layer, for both
 * outgoing and incoming traffic. The constructor registers a MessageJobHandler in
 * JobHandlerManager under the session ID, and clear() removes it again, so the two calls bracket
 * the session. Outgoing messages are built, saved on a pool thread, then added to the adapter on
 * the UI thread, and then either uploaded or queued for delivery. Incoming messages and acks
 * update the Message objects held by the adapter, and the handler gets coded notices keyed by each
 * message's local key.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.adapter.ChatRoomAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.DefaultFSUploadCallBack;
import com.sellelor.uc.base.file.FTInfo;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UCTask;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.msgmgr.JobHandlerManager;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageJobHandler;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.mq.msgsender.EmojiMessageBuilder;
import com.sellelor.uc.mq.msgsender.MediaMessageBuilder;
import com.sellelor.uc.mq.msgsender.MessageBuilder;
import com.sellelor.uc.mq.msgsender.MessageDeliver;
import com.sellelor.uc.mq.msgsender.TextMessageBuilder;
import com.sellelor.uc.thrift.APITextContent;
import com.sellelor.uc.thrift.AckMessageID;
import com.sellelor.uc.thrift.EmojiContent;
import com.sellelor.uc.thrift.FileTransmissionMessageId;
import com.sellelor.uc.thrift.FileTransmissionReceiveContent;
import com.sellelor.uc.thrift.FileTransmissionRejectContent;
import com.sellelor.uc.thrift.FileTransmissionStopContent;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.TextContent;

import java.io.Serializable;
import java.util.List;

/**
 * 聊天消息接收器
 * <ul>
 * <li>聊天消息发送处理</li>
 * <li>聊天消息接收处理</li>
 * <li>聊天消息确认消息接收处理</li>
 * <li>聊天传输状态消息接收处理</li>
 * </ul>
 */
public class ChatTransceiver implements OnMessageSendListener
{
    private static final String TAG = "ChatTransceiver";

    /**
     * The session's chatSessionID is the handler's registration key, and its conversation may be
     * filled in by the first sent-ack that carries one.
     */
    private ChatRoomSession chatSession;
    private ListView chatMsgLV;
    /**
     * Taken from the list view, so it is only as long-lived as that view's context.
     */
    private Context context;
    private ChatRoomAdapter adapter;
    /**
     * Receives coded android.os.Message notices, each carrying a message key or key string, for
     * the messages this transceiver sends or tracks.
     */
    private MessageJobHandler sendHandler;
    private OnMsgSendListener onMsgSendListener;
    /**
     * -1 means no count was supplied; only values of 0 or more are copied onto outgoing messages
     * in sendMsg.
     */
    private int unReadMembers = -1;

    public ChatTransceiver(final ChatRoomSession session, final ListView chatLV, final ChatRoomAdapter adapter)
    {
        this.chatSession = session;
        this.chatMsgLV = chatLV;
        this.context = chatLV.getContext();
        this.adapter = adapter;
        this.sendHandler = new MessageJobHandler(adapter);

        // Publishes the handler under the session ID so code outside this class can reach it
        // through JobHandlerManager until clear() runs.
        JobHandlerManager.instance().putJobHandler(session.chatSessionID, sendHandler);
    }

    public void setUnReadMembers(final int unReadMembers)
    {
        this.unReadMembers = unReadMembers;
    }

    public void sendTextMsg(TextContent content, List<JID> groupAtUsers)
    {
        // build the message entity
        Message msg = TextMessageBuilder.getInstance().build(chatSession, content, groupAtUsers);
        // Text, emoji and media sends all end in sendMsg, so saving, display and delivery follow a
        // single path.
        sendMsg(msg);
    }

    public void sendEmojiMsg(EmojiContent content)
    {
        // build the message entity
        Message msg = EmojiMessageBuilder.getInstance().build(chatSession, content);
        sendMsg(msg);
    }

    public void sendMediaMsg(MediaContent content)
    {
        // build the message entity
        Message msg = MediaMessageBuilder.getInstance().build(chatSession, content);
        sendMsg(msg);
    }

    /**
     * Returns at once and does its work in two stages: the database save runs on
     * COMMON_THREAD_POOL, and the display and delivery steps run in onProgressUpdate on the UI
     * thread. A null message is logged and dropped, so builders that return null fail quietly.
     */
    public void sendMsg(Message msg)
    {
        if (msg == null)
        {
            LogUtil.w(TAG, "sendMsg->Invalid msg null");
            return;
        }

        // 提前设定需发送消息的未读数
        if (unReadMembers >= 0)
        {
            msg.unReadCount = unReadMembers;
        }

        // save the msg into DB if possible
        new AsyncTask<Message, ReturnMessage, Void>()
        {
            // The ReturnMessage progress value carries one of these stage codes in its errorCode
            // field and the payload in body: an Integer DB error code for 1, the Message for 2.
            final static int MSG_SAVE_CODE = 1;
            final static int MSG_ADDUI_CODE = 2;
            final static int MSG_UPLOAD_CODE = 3;

            @Override
            protected void onProgressUpdate(ReturnMessage... values)
            {

                switch (values[0].errorCode)
                {
                    // The save failed, so the message is never shown or delivered; only the DB
                    // error is reported.
                    case MSG_SAVE_CODE:
                    {
                        Integer errorCode = (Integer) values[0].body;
                        ErrorHandler.handleDBErrorCode(context, errorCode);
                    }
                        break;
                    case MSG_ADDUI_CODE:
                    {
                        // This local msg shadows the outer parameter, but doInBackground publishes
                        // that same Message.
                        Message msg = (Message) values[0].body;
                        // add the send msg to the listView
                        if (adapter != null)
                        {
                            adapter.add(msg);
                            // Selecting one past the last index scrolls the list to its end, so
                            // the new message is visible.
                            chatMsgLV.setSelection(chatMsgLV.getCount());
                        }

                        if (msg != null)
                        {
                            // message is on sending...
                            sendHandler.sendMessage(android.os.Message.obtain(sendHandler, 0, Long.valueOf(msg.getLocalKey())));

                            // update the session list
                            SessionMgr.getInstance().addSessionInfo(msg);

                            // Media that still needs its file uploaded goes through uploadMedia.
                            // Everything else goes straight to MessageSender's queue.
                            if (msg.needUpload())
                            {
                                uploadMedia(msg);
                            }
                            else
                            {
                                // add the msg to the waiting queue
                                MessageSender.deliverMessage(msg);
                                LogUtil.d(TAG, "sendMsg->put sending msg to msg queue");
                            }
                        }
                    }
                        break;
                    default:
                    {
                        LogUtil.i(TAG, "onProgressUpdate->invalid code : %d", values[0].errorCode);
                    }
                        break;
                }
                super.onProgressUpdate(values);
            }

            @Override
            protected Void doInBackground(Message... params)
            {
                Message msg = params[0];
                // save or update the chat if possible
                ReturnMessage rm = AppFactory.getMessageDAO().saveOrUpdateTempMsg(msg);
                if (!rm.isSuccessFul())
                {
                    publishProgress(new ReturnMessage(MSG_SAVE_CODE, null, rm.errorCode));
                }
                else
                {
                    publishProgress(new ReturnMessage(MSG_ADDUI_CODE, null, msg));
                }
                return null;
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, msg);

        // 通知发送监听
        if (onMsgSendListener != null)
        {
            onMsgSendListener.onSend(msg);
        }
    }

    /**
     * Starts the file upload for a media message whose content must be a MediaContent. Each
     * failure path sends code 4 with the Long local key to the handler, and the code comments name
     * that code the failure state.
     */
    public void uploadMedia(Message msg)
    {
        MediaContent media = (MediaContent) msg.getChatContent();
        long msgKey = msg.getLocalKey();
        if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance()))
        {
            PromptUtil.showToastMessage(context.getString(R.string.common_nonetwork_msg2), MyApplication.getInstance(), false);
            // send msg feedback with failure state
            sendHandler.obtainMessage(4, msgKey).sendToTarget();
        }
        else
        {
            // The file is treated as missing when media_down_url is empty, or when it begins with
            // "/" and no such file exists. For example, a path "/a/b.jpg" that was deleted fails
            // here, while a value not starting with "/" skips the existence check and is handed to
            // fsUpload.
            if (StringUtil.isEmpty(media.media_down_url) || (media.media_down_url.startsWith("/") && !FileUtil.fileExists(media.media_down_url)))
            {
                // send msg feedback with failure state
                sendHandler.obtainMessage(4, msgKey).sendToTarget();
                return;
            }

            // The callback is created before the task ID exists and only receives it through
            // setTaskId after fsUpload succeeds.
            DefaultFSUploadCallBack fsUploadCallBack = new DefaultFSUploadCallBack(msg);

            ReturnMessage uploadResult = FileTransportManager.instance().fsUpload(media.media_down_url, msgKey, 8,
                fsUploadCallBack);
            if (uploadResult.isSuccessFul())
            {
                // On success the body of the result is the upload task ID as a Long.
                fsUploadCallBack.setTaskId((Long) uploadResult.body);
            }
            else
            {
                // send msg feedback with failure state
                sendHandler.obtainMessage(4, msgKey).sendToTarget();
            }
        }

    }

    @Override
    public void onVideoSend(MediaContent content)
    {
        sendMediaMsg(content);
    }

    @Override
    public void onImageSend(MediaContent content)
    {
        sendMediaMsg(content);
    }

    @Override
    public void onVoiceSend(MediaContent content)
    {
        sendMediaMsg(content);
    }

    @Override
    public void onMimeSend(TextContent content)
    {
        // Mime content is sent as a plain text message with no @-mentioned users.
        sendTextMsg(content, null);
    }

    @Override
    public void onTextSend(TextContent content, List<JID> groupAtUsers)
    {
        sendTextMsg(content, groupAtUsers);
    }

    @Override
    public void onEmojiSend(EmojiContent content)
    {
        sendEmojiMsg(content);
    }

    @Override
    public void onApiTextSend(APITextContent content)
    {
    }

    /**
     * 处理新消息接收
     *
     * @param msg
     */
    public void onNewMsgReceive(final Message msg)
    {
        if (msg == null)
        {
            LogUtil.e(TAG, "onNewMsgReceive->msg is null", msg);
            return;
        }

        addNewMsg(msg);
    }

    /**
     * 处理消息的确认消息接收
     *
     * @param ack
     */
    public void onAckMsgReceive(Message ack)
    {

        LogUtil.d(TAG, "onAckMsgReceive->ack: %s", ack);
        Message msg = null;

        if (ack.protocolid == AckMessageID.AckSent.getValue())
        {
            // The session adopts the ack's conversation only if it has none yet, so a later ack
            // never overwrites it.
            if (ack.conversation > 0 && (chatSession.conversation <= 0))
            {
                chatSession.conversation = ack.conversation;
            }
            int appUserId = MyApplication.getInstance().getAppUserId();
            // Builds the 64-bit key with the user ID in the high 32 bits and the ack ID in the low
            // 32 bits. For example, user 7 and ack ID 5 give 7 × 4294967296 + 5 = 30064771077. The
            // log line below casts it back to int, which prints only the low half, 5.
            long tempMsgId = ((long) appUserId << 32) | ack.id;

            msg = adapter.getMsg(ack.id, appUserId);
            if (msg != null)
            {
                // 收到Ack时 TextView图标进度消失并显示成功（按顺序，排除跳变）
                msg.state = 2;
                if (msg.conversation <= 0)
                {
                    msg.conversation = ack.conversation;
                }
                msg.seq = ack.seq;
                msg.timestamp = ack.timestamp;
            }
            else
            {
                LogUtil.w(TAG, "onAckMsgReceive->msg not found, msgId = %d", (int) tempMsgId);
            }

            // Code 2 with the combined key is sent even when the adapter no longer holds the
            // message, and the list is redrawn so the changed state shows.
            sendHandler.obtainMessage(2, tempMsgId).sendToTarget();
            adapter.notifyDataSetChanged();
        }
        // 消息送达
        else if (ack.protocolid == AckMessageID.AckReceived.getValue())
        {

        }
        // 消息已读
        else if (ack.protocolid == AckMessageID.AckRead.getValue())
        {
            // Read and played acks locate the message by sequence number, which the sent-ack
            // branch copied onto the message earlier.
            msg = adapter.getMsgBySeq(ack.seq);
            if (msg == null)
            {
                LogUtil.i(TAG, "onAckMsgReceive->not found msg by msgId = %d", ack.id);
            }
            else
            {
                if (msg.isVoiceMsg())
                {
                    msg.state = 5;
                    // The view holder is looked up by the message sender's ID combined with the
                    // ack ID. The state icon is hidden only when that holder is a VoiceMsgHolder.
                    long msgKey = ((long) msg.from.userID << 32) | ack.id;
                    MsgHolder.ChatViewHolder holder = adapter.getViewHolder(msgKey);
                    if (holder instanceof VoiceMsgHolder)
                    {
                        VoiceMsgHolder voiceHolder = (VoiceMsgHolder) holder;
                        voiceHolder.msgStateIV.setVisibility(View.GONE);
                        LogUtil.i(TAG, "onAckReadReceive->update voice state to read, seq = %d", msg.seq);
                    }
                    else
                    {
                        LogUtil.w(TAG, "onAckReadReceive->unknown viewHolder type:%s", holder);
                    }
                }
                else
                {
                    // Non-voice messages read by the peer get state 4, the same value
                    // updateMsgState writes to the database for received messages.
                    msg.state = 4;
                }
            }
        }
        // 语音消息已播放
        else if (ack.protocolid == AckMessageID.AckPlay.getValue())
        {
            msg = adapter.getMsgBySeq(ack.seq);
            if (msg == null)
            {
                LogUtil.i(TAG, "onAckMsgReceive->not found msg by msgId = %d", ack.id);
            }
            else
            {
                // A played ack only affects voice messages. Any other message found by seq is left
                // unchanged.
                if (msg.isVoiceMsg())
                {
                    msg.state = 5;
                    long msgKey = ((long) msg.from.userID << 32) | ack.id;
                    MsgHolder.ChatViewHolder holder = adapter.getViewHolder(msgKey);
                    if (holder instanceof VoiceMsgHolder)
                    {
                        VoiceMsgHolder voiceHolder = (VoiceMsgHolder) holder;
                        voiceHolder.msgStateIV.setVisibility(View.GONE);
                        LogUtil.i(TAG, "onAckReadReceive->update voice state to read, seq = %d", msg.seq);
                    }
                    else
                    {
                        LogUtil.w(TAG, "onAckReadReceive->unknown viewHolder type:%s", holder);
                    }
                }
            }
        }
    }

    /**
     * 处理文件传输状态消息接收（图片、音频、文件等)
     */
    public void onFTStateMsgReceive(Message msg)
    {
        LogUtil.d(TAG, "onFTStateMsgReceive->ft:%s", msg);
        long sendTaskId = 0;
        int sendUserId = 0;
        if (msg.protocolid == FileTransmissionMessageId.TransReceive.getValue())
        {
            FileTransmissionReceiveContent frm = (FileTransmissionReceiveContent) msg.content;
            // For receive and reject notices, the sending side is the user this message is
            // addressed to.
            sendUserId = msg.to.userID;
            sendTaskId = frm.sendTaskId;
        }
        else if (msg.protocolid == FileTransmissionMessageId.TransReject.getValue())
        {
            FileTransmissionRejectContent frm = (FileTransmissionRejectContent) msg.content;
            sendUserId = msg.to.userID;
            sendTaskId = frm.taskId;
        }
        else if (msg.protocolid == FileTransmissionMessageId.TransStop.getValue())
        {
            FileTransmissionStopContent fts = (FileTransmissionStopContent) msg.content;
            // A stop notice with flag 1 names the sending user in the to field. Any other flag
            // names the sender in the from field.
            if (fts.flag == 1)
            {
                sendUserId = msg.to.userID;
            }
            else
            {
                sendUserId = msg.from.userID;
            }
            sendTaskId = fts.sendTaskId;
        }
        // If the protocol ID matches none of the three cases, the query runs with task ID 0 and
        // user ID 0.
        ReturnMessage rm = AppFactory.getFTDAO().queryFTInfo(sendTaskId, sendUserId);
        if (rm.isSuccessFul())
        {
            FTInfo ftInfo = (FTInfo) rm.body;
            // This code 4 carries a String "localKey_transState", for example "12_3" for local key
            // 12 and state 3, not the Long that uploadMedia sends with the same code.
            sendHandler.obtainMessage(4, ftInfo.msgLocalKey + "_" + ftInfo.transState).sendToTarget();
        }
        else
        {
            LogUtil.w(TAG, "onFTStateMsgReceive->query ftinfo by sTaskId = %d and sUserId = %d failure", sendTaskId, sendUserId);
        }

        return;
    }

    private void onNewInstantConfMsgReceive(Message msg)
    {
        addNewMsg(msg);
    }

    /**
     * Appends to the adapter on the caller's thread, then does the ack and database work in the
     * background.
     */
    private void addNewMsg(final Message msg)
    {
        adapter.add(msg);
        updateMsgState(msg);
    }

    /**
     * 更新以读状态
     *
     * @param msg
     */
    private void updateMsgState(final Message msg)
    {
        ThreadPool.executeAsyncTask(new UCTask<Message>(msg)
        {
            @Override
            public void run(Message... params)
            {
                // Messages sent by this user are skipped, so only the peer's messages produce a
                // read ack.
                if (params != null && params.length > 0)
                {
                    Message msg = params[0];
                    if (!msg.isFromMe())
                    {
                        // sync state of read
                        MessageDeliver.sendAckMessage(msg, AckMessageID.AckRead);
                        // update state locally
                        AppFactory.getMessageDAO().updateState(chatSession.chatSessionID, chatSession.getMsgTypeCondition(), 4);
                    }
                }
            }
        });
    }

    /**
     * 返回消息的发送消息处理
     *
     * @return
     */
    public MessageJobHandler getSendHandler()
    {
        return this.sendHandler;
    }

    /**
     * 跟Session生命周期绑定
     */
    public void clear()
    {
        LogUtil.d(TAG, "clear");
        if (sendHandler != null)
        {
            JobHandlerManager.instance().removeJobHandler(chatSession.chatSessionID);
            sendHandler.clear();
        }
    }

    public OnMsgSendListener getOnMsgSendListener()
    {
        return onMsgSendListener;
    }

    public void setOnMsgSendListener(OnMsgSendListener onMsgSendListener)
    {
        this.onMsgSendListener = onMsgSendListener;
    }

    public interface OnMsgSendListener
    {
        void onSend(Message msg);
    }

    /**
     * Handles only the first of the four extras found, checked in order: message content, media,
     * media list, message list. Each handled extra is removed, so handling the same Intent again
     * does not send the message twice.
     */
    public void handleMessageToSend(Intent intent)
    {
        if (intent.hasExtra("extra_msg_content"))
        {
            Serializable msgContent = intent.getSerializableExtra("extra_msg_content");
            // The generic builder may return null, and that case is logged instead of passed on.
            Message msgToSend = MessageBuilder.buildChatMessage(chatSession, msgContent);
            if (msgToSend != null)
            {
                sendMsg(msgToSend);
            }
            else
            {
                LogUtil.i(TAG, "handleMessageToSend->build failure");
            }

            intent.removeExtra("extra_msg_content");
        }
        else if (intent.hasExtra("extra_media_content"))
        {
            MediaContent media = (MediaContent) intent.getSerializableExtra("extra_media_content");
            // send media message
            sendMediaMsg(media);
            intent.removeExtra("extra_media_content");
        }
        else if (intent.hasExtra("extra_media_content_list"))
        {
            // Each item in the list becomes its own media message, sent in list order.
            List<MediaContent> mediaList = (List<MediaContent>) intent.getSerializableExtra("extra_media_content_list");
            for (MediaContent media : mediaList)
            {
                // send media message
                sendMediaMsg(media);
                LogUtil.d(TAG, "onNewIntent->media = %s", media.toString());
            }
            intent.removeExtra("extra_media_content_list");
        }
        else if (intent.hasExtra("extra_msg_content_list"))
        {
            List<Parcelable> msgList = intent.getParcelableArrayListExtra("extra_msg_content_list");
            // A missing or empty list sends nothing, but the extra is still removed. Items that
            // fail to build become null and are dropped by sendMsg.
            if (!VerifyUtil.isNullOrEmpty(msgList))
            {
                for (Parcelable msgPar : msgList)
                {
                    Message msgToSend = MediaMessageBuilder.getInstance().build(chatSession, msgPar);
                    sendMsg(msgToSend);
                }
            }
            intent.removeExtra("extra_msg_content_list");
        }
    }
}
