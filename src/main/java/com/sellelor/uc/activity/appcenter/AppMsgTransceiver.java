/*
 * Sends and receives the messages of one chat screen. Each send method builds a Message from the
 * ChatRoomSession header fields. sendMsg saves it on a pool thread, then adds it to the list
 * adapter and either hands it to MessageSender or starts a file upload. The MessageJobHandler
 * built in the constructor is registered under the session id and gets JOB_START, JOB_FAILED and
 * JOB_SUCCEED keyed by the message's local key. Incoming messages are appended and acknowledged as
 * read, and acks update the matching message's state, seq and timestamp. clear() must run when the
 * screen goes away, and callbacks that arrive later find the adapter null.
 */
package com.sellelor.uc.activity.appcenter;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.Toast;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRoomSession;
import com.sellelor.uc.activity.chat.OnMessageSendListener;
import com.sellelor.uc.adapter.AppMsgListAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.DefaultFSUploadCallBack_Ex;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UCTask;
import com.sellelor.uc.biz.msgmgr.JobHandlerManager;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageJobHandler;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.mq.msgsender.MessageDeliver;
import com.sellelor.uc.mq.msgsender.TextMessageBuilder;
import com.sellelor.uc.thrift.APIFileDetailType;
import com.sellelor.uc.thrift.APIImageContent;
import com.sellelor.uc.thrift.APIMessageId;
import com.sellelor.uc.thrift.APIMessageType;
import com.sellelor.uc.thrift.APITextContent;
import com.sellelor.uc.thrift.AckMessageID;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.ContentType;
import com.sellelor.uc.thrift.EmojiContent;
import com.sellelor.uc.thrift.GroupType;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.PriType;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.UcMessageBody;

import java.util.List;

/**
 * Implements OnMessageSendListener so the chat input can route each kind of content here; video
 * and voice are refused with a toast instead of being sent.
 */
public class AppMsgTransceiver implements OnMessageSendListener {
    private static final String TAG = "AppMsgTransceiver";
    private ChatRoomSession chatSession;
    private ListView chatMsgLV;
    private Context context;
    /**
     * Carries send progress to the list for messages keyed by local key; clear() sets it to null.
     */
    private MessageJobHandler sendHandler;
    private AppMsgListAdapter adapter;

    public AppMsgTransceiver(ChatRoomSession chatSession, ListView chatMsgLV, AppMsgListAdapter adapter) {
        this.chatSession = chatSession;
        this.chatMsgLV = chatMsgLV;
        // The context comes from the list view, so this object holds the view's context until
        // clear() releases it.
        this.context = chatMsgLV.getContext();
        this.adapter = adapter;

        sendHandler = new MessageJobHandler(adapter);
        // Registering under chatSessionID lets other code find this handler by session; clear()
        // removes the same entry.
        JobHandlerManager.instance().putJobHandler(chatSession.chatSessionID, sendHandler);
    }

    public void sendTextMsg(TextContent content) {
        Message msg = new Message();
        msg.id = DateUtil.generateMsgId();
        msg.timestamp = System.currentTimeMillis();
        // The application id is the upper 16 bits of conversationType: for example 0x00030001 >>
        // 16 gives 3, which the short cast keeps.
        msg.appid = (short) (chatSession.conversationType >> 16);
        msg.from = chatSession.fromJID;
        msg.to = chatSession.toJID;
        msg.conversation = chatSession.conversation;
        // These header values match those in sendApiTextMsg and sendApiImageMsg. A new message
        // starts at state 0, and acks later move it to 2 on AckSent or 4 on AckRead.
        msg.version = 256;
        msg.state = 0;

        // Single chat sends a chat text. Other session types are app sessions, whose text goes
        // in the app text form that sendApiTextMsg also builds.
        if (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT) {
            msg.protocoltype = (byte) ChatMessageType.NormalChat.getValue();
            msg.protocolid = (short) ChatMessageId.TextContent.getValue();
            // pri packs flag values into one byte with bitwise OR: the person recipient kind and
            // the thrift content type.
            msg.pri = (byte) (GroupType.to_person.getValue() | ContentType.thrift_type.getValue());
            msg.content = content;
            msg.contentFieldId = UcMessageBody._Fields.TEXT.getThriftFieldId();
        } else {
            msg.protocoltype = (byte) APIMessageType.AppMsg.getValue();
            msg.protocolid = (short) APIMessageId.Text.getValue();
            // For app sessions the priority bits come from the conversation type, ORed with the
            // direct flag.
            msg.pri = (byte) (MessageSender.getMessagePri(chatSession.conversationType) | PriType.direct_type.getValue());
            msg.content = new APITextContent(content.text);
            msg.contentFieldId = UcMessageBody._Fields.API_TEXT.getThriftFieldId();
        }
        sendMsg(msg);
    }

    public void sendMediaMsg(MediaContent content) {
        // The builder makes the whole message from the session and content, and the result goes
        // through the same save-then-send path as the other send methods.
        Message msg = TextMessageBuilder.getInstance().build(chatSession, content);
        sendMsg(msg);
    }

    /**
     * The database save runs on COMMON_THREAD_POOL, while onProgressUpdate runs on the main
     * thread, so the list, adapter and send handler are touched only on the main thread.
     */
    public void sendMsg(Message msg) {
        //存储消息
        new AsyncTask<Message, ReturnMessage, Void>() {

            // These codes travel in ReturnMessage.errorCode to pick the branch in
            // onProgressUpdate; the body holds either the DB error code or the saved message.
            static final int MSG_SAVE_CODE = 1;
            static final int MSG_ADDUI_CODE = 2;
            static final int MSG_UPLOAD_CODE = 3;

            @Override
            protected Void doInBackground(Message... params) {
                Message msg = params[0];

                // The message is saved before it is shown or sent, so a failed save only reports
                // the DB error and never reaches the list or the sender.
                ReturnMessage rm = AppFactory.getMessageDAO().saveOrUpdateTempMsg(msg);

                if (!rm.isSuccessFul()) {
                    publishProgress(new ReturnMessage(MSG_SAVE_CODE, null, rm.errorCode));
                } else {
                    publishProgress(new ReturnMessage(MSG_ADDUI_CODE, null, msg));
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(ReturnMessage... values) {
                switch (values[0].errorCode) {
                    case MSG_SAVE_CODE:
                        ErrorHandler.handleDBErrorCode(context, (Integer) values[0].body);
                        break;
                    case MSG_ADDUI_CODE:
                        Message msg = (Message) values[0].body;
                        if (adapter == null) {
                            // clear() ran before the save finished: there is no list or send
                            // handler any more, but a message that needs no upload is still sent.
                            if (!msg.needUpload()) {
                                SessionMgr.getInstance().addSessionInfo(msg);
                                MessageSender.deliverMessage(msg);
                            }
                            break;
                        }
                        // contains() keeps a message already in the list from getting a second row
                        // and a second session update; the job start and the send below still
                        // happen either way.
                        if (!adapter.contains(msg)) {
                            adapter.add(msg);
                            // Selecting position getCount() scrolls the list to its newest row.
                            chatMsgLV.setSelection(chatMsgLV.getCount());

                            SessionMgr.getInstance().addSessionInfo(msg);
                        }

                        //提醒发送消息
                        sendHandler.sendMessage(sendHandler.obtainMessage(MessageJobHandler.JOB_START, Long.valueOf(msg.getLocalKey())));

                        //判断是否需要上传媒体文件
                        if (msg.needUpload()) {
                            // JOB_START is queued on the same handler before this call, so the
                            // handler sees the start before any JOB_FAILED that uploadMedia posts
                            // for the same key.
                            uploadMedia(msg);
                        } else {
                            MessageSender.deliverMessage(msg);
                            LogUtil.d(TAG, "sendMsg->put sending msg to msg queue");
                        }
                        break;
                    default:
                        LogUtil.i(TAG, "onProgressUpdate->invalid code : %d", values[0].errorCode);
                        break;
                }
                super.onProgressUpdate(values);
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, msg);
    }

    /**
     * Uploads the file of an image message. The content is cast to APIImageContent without a
     * check, so only messages holding that type may come here. The local key names both the upload
     * and the handler job.
     */
    public void uploadMedia(Message msg) {
        APIImageContent content = (APIImageContent) msg.getChatContent();

        long uploadKey = msg.getLocalKey();

        if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance())) {
            PromptUtil.showToastMessage(MyApplication.getInstance().getString(R.string.common_nonetwork_msg2),
                    MyApplication.getInstance(), false);
            // JOB_FAILED is sent on every path where the upload cannot start: no network, missing
            // file, or fsUpload_Ex failing.
            sendHandler.obtainMessage(MessageJobHandler.JOB_FAILED, uploadKey).sendToTarget();
        } else {
            // An empty mediaId fails at once. A value starting with '/' is treated as a local path
            // and must exist. Any other value, such as the download URL set by onImageSend, is
            // passed on to the upload.
            if (StringUtil.isEmpty(content.mediaId) || (content.mediaId.startsWith("/") && !FileUtil.fileExists(content.mediaId))) {
                sendHandler.obtainMessage(MessageJobHandler.JOB_FAILED, uploadKey).sendToTarget();
                return;
            }

            DefaultFSUploadCallBack_Ex callBack = new DefaultFSUploadCallBack_Ex(msg);
            // On success rm.body holds the upload task id as a Long, which is given to the
            // callback after the call returns.
            ReturnMessage rm = FileTransportManager.instance().fsUpload_Ex(content.mediaId, uploadKey, 8, callBack);
            if (rm.isSuccessFul()) {
                callBack.setTaskId((Long) rm.body);
            } else {
                sendHandler.obtainMessage(MessageJobHandler.JOB_FAILED, uploadKey).sendToTarget();
            }
        }
    }

    @Override
    public void onVideoSend(MediaContent content) {
        // Video is refused with an illegal-parameter toast and nothing is sent.
        Toast.makeText(context, context.getText(R.string.error_conf_param_illegall), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onImageSend(MediaContent content) {
        // A null content is ignored. The download URL becomes mediaId, so in uploadMedia it skips
        // the local-file check, and the detail type is set to FSType.
        if (content != null) {
            APIImageContent apiContent = new APIImageContent();
            apiContent.mediaId = content.getMedia_down_url();
            apiContent.detailType = (byte) APIFileDetailType.FSType.getValue();
            apiContent.mediaThumb = content.getMedia_thumb();

            sendApiImageMsg(apiContent);
        }
    }

    @Override
    public void onVoiceSend(MediaContent content) {
        Toast.makeText(context, context.getText(R.string.error_conf_param_illegall), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMimeSend(TextContent content) {
        sendTextMsg(content);
    }

    @Override
    public void onTextSend(TextContent content, List<JID> atUserList) {
        // The @ user list is not used; only the text is sent.
        sendTextMsg(content);
    }

    @Override
    public void onEmojiSend(EmojiContent em) {

    }

    /**
     * 处理接收消息
     *
     * @param msg
     */
    public void onNewMsgReceive(Message msg) {
        if (msg == null) {
            LogUtil.e(TAG, "onNewMsgReceive->msg is null", msg);
            return;
        }

        addNewMsg(msg);
    }

    public void onAckMsgReceive(Message ack) {
        LogUtil.d(TAG, "onAckMsgReceive->ack: %s", ack);
        if (ack.protocolid == AckMessageID.AckSent.getValue()) {
            // The session takes its conversation id from the first sent ack when it has none yet;
            // an id it already has is kept.
            if (ack.conversation > 0 && chatSession.conversation <= 0) {
                chatSession.conversation = ack.conversation;
            }

            int userId = MyApplication.getInstance().getAppUserId();
            // The user id fills the high 32 bits and the message id the low 32: user 5 and id 7
            // give 5 << 32 | 7 = 21474836487. The warning below logs (int) localKey, which keeps
            // only the low 32 bits, that is the message id.
            long localKey = (long) userId << 32 | ack.id;
            //根据msgID得到消息，重置seq,并设置状态成功
            Message msg = adapter.getMsg(ack.id, userId);

            if (msg != null) {
                msg.state = 2;
                if (msg.conversation <= 0) msg.conversation = ack.conversation;
                msg.seq = ack.seq;
                msg.timestamp = ack.timestamp;
            } else {
                LogUtil.w(TAG, "onAckMsgReceive->msg not found, msgId = %d", (int) localKey);
            }
            // JOB_SUCCEED is sent even when the message is not in the adapter, so the handler can
            // still end the job by key.
            sendHandler.obtainMessage(MessageJobHandler.JOB_SUCCEED, localKey).sendToTarget();
        } else if (ack.protocolid == AckMessageID.AckReceived.getValue()) {
            // received acks need no handling here
        } else if (ack.protocolid == AckMessageID.AckRead.getValue()) {
            //根据seq得到对象消息，并设置已读状态
            Message msg = adapter.getMsgBySeq(ack.seq);
            // Read acks are matched by seq, which the AckSent branch above fills in, so a message
            // whose seq is not yet set in the adapter is not found; the log then prints ack.id.
            if (msg == null) {
                LogUtil.i(TAG, "onAckMsgReceive->not found msg by msgId = %d", ack.id);
            } else {
                msg.state = 4;
            }
        }
    }

    /**
     * 将接收的聊天消息显示在消息列表中并将其标记为已读
     *
     * @param msg
     */
    private void addNewMsg(Message msg) {
        // Received messages are appended without the contains() check used when sending.
        adapter.add(msg);
        updateMsgState(msg);
    }

    private void updateMsgState(final Message msg) {
        ThreadPool.executeAsyncTask(new UCTask<Message>(msg) {
            @Override
            public void run(Message... params) {
                // Returns early if the task was started with no message.
                if (params == null || params.length <= 0) {
                    return;
                }

                Message msg = params[0];

                // Only messages from others are acknowledged as read. The DB update then sets
                // state 4 on every stored message of this session that matches the type condition,
                // not only on this one.
                if (!msg.isFromMe()) {
                    MessageDeliver.sendAckMessage(msg, AckMessageID.AckRead);
                    AppFactory.getMessageDAO().updateState(chatSession.chatSessionID, chatSession.getMsgTypeCondition(),
                            4);
                }
            }
        });
    }

    public MessageJobHandler getSendHandler() {
        return sendHandler;
    }

    public void clear() {
        LogUtil.d(TAG, "clear");
        // The guard makes a second clear() skip the handler work, so chatSession is read only
        // while it is still set.
        if (sendHandler != null) {
            JobHandlerManager.instance().removeJobHandler(chatSession.chatSessionID);

            sendHandler.clear();
            sendHandler = null;
        }

        // After this, sendMsg callbacks still pending take their adapter == null branch.
        chatSession = null;
        adapter = null;
        chatMsgLV = null;
        context = null;
    }

    @Override
    public void onApiTextSend(APITextContent content) {
        sendApiTextMsg(content);
    }

    /**
     * 应用文本消息发送
     *
     * @param content
     */
    public void sendApiTextMsg(APITextContent content) {
        // Builds the same app text message as the non-single-chat branch of sendTextMsg, but sends
        // the APITextContent as given.
        Message msg = new Message();
        msg.id = DateUtil.generateMsgId();
        msg.timestamp = System.currentTimeMillis();
        msg.appid = (short) (chatSession.conversationType >> 16);
        msg.from = chatSession.fromJID;
        msg.to = chatSession.toJID;
        msg.conversation = chatSession.conversation;
        msg.version = 256;
        msg.state = 0;

        msg.protocoltype = (byte) APIMessageType.AppMsg.getValue();
        msg.protocolid = (short) APIMessageId.Text.getValue();
        msg.pri = (byte) (MessageSender.getMessagePri(chatSession.conversationType) | PriType.direct_type.getValue());
        msg.content = content;
        msg.contentFieldId = UcMessageBody._Fields.API_TEXT.getThriftFieldId();

        sendMsg(msg);
    }

    /**
     * 应用图片消息发送
     *
     * @param content
     */
    public void sendApiImageMsg(APIImageContent content) {
        // Builds an app image message whose content is the APIImageContent that uploadMedia reads
        // when the message needs an upload.
        Message msg = new Message();
        msg.id = DateUtil.generateMsgId();
        msg.timestamp = System.currentTimeMillis();
        msg.appid = (short) (chatSession.conversationType >> 16);
        msg.from = chatSession.fromJID;
        msg.to = chatSession.toJID;
        msg.conversation = chatSession.conversation;
        msg.version = 256;
        msg.state = 0;

        msg.protocoltype = (byte) APIMessageType.AppMsg.getValue();
        msg.protocolid = (short) APIMessageId.Image.getValue();
        msg.pri = (byte) (MessageSender.getMessagePri(chatSession.conversationType) | PriType.direct_type.getValue());
        msg.content = content;
        msg.contentFieldId = UcMessageBody._Fields.API_IMAGE.getThriftFieldId();

        sendMsg(msg);
    }
}
