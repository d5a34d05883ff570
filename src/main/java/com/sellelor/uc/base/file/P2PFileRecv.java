/*
 * Receives a file sent peer-to-peer in a chat, tied to one invitation Message. startRecv and
 * stopRecv hand the message, a JobHandler and a ChatSession to FTMessageHelper. The handler turns
 * job events into publishProgress calls and forwards any other messages to the chat session's
 * handler. Completion is read from the stored transfer record, and the in-progress state comes
 * from the transport manager's registry keyed by the message's local key.
 */
package com.sellelor.uc.base.file;

import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.JobHandler;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.biz.msgmgr.FTMessageHelper;
import com.sellelor.uc.biz.msgmgr.JobHandlerManager;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.FileTransmissionInviteContent;

public class P2PFileRecv extends FileRecv {
    private static final String TAG = "P2PFileRecv";
    private Message msg;
    private JobHandler sendHandler;
    private ChatSession chatSession;

    /**
     * Rejects a null message up front, because the ChatSession and every later query depend on it.
     */
    public P2PFileRecv(Message msg) {
        if (msg == null) {
            throw new NullPointerException("Invalid param of msg is null");
        }
        this.msg = msg;
        this.chatSession = new ChatSession(msg);
        sendHandler = createJobHandler();
    }

    @Override
    public void startRecv() {
        super.init();
        FTMessageHelper.onP2pReceiveClick(msg, sendHandler, chatSession);
    }

    @Override
    public void stopRecv() {
        super.unInit();
        FTMessageHelper.onP2PCancelClick(msg, sendHandler, chatSession);
    }

    @Override
    public boolean isAlreadyReceived() {
        // True only when the stored record is finished and its file still exists on disk.
        return getFileLocalPath() != null;
    }

    @Override
    public boolean isReceiving() {
        // Counts as receiving while a P2P callback is registered under this message's local key.
        DefaultP2PCallBack callBack = FileTransportManager.instance().getP2PReceiveByLocalKey(msg.getLocalKey());
        return (callBack != null);
    }

    @Override
    public String getFileLocalPath() {
        // Assumes the content is a transfer invitation; the record is looked up by its taskId
        // together with the sender's user ID.
        FileTransmissionInviteContent content = (FileTransmissionInviteContent) msg.content;
        ReturnMessage rm = AppFactory.getFTDAO().queryFTInfo(content.taskId, msg.from.userID);
        if (rm.isSuccessFul()) {
            FTInfo ftInfo = (FTInfo) rm.body;
            // transState 2: transfer finished
            if (ftInfo.transState == 2) {
                // A finished record whose file has been deleted falls through to null, so it reads
                // as not received.
                if (FileUtil.fileExists(ftInfo.localSavePath)) {
                    return ftInfo.localSavePath;
                }
            } else {
                LogUtil.i(TAG, "onFTInviteMsg->file not download, fcontent = %s", content);
            }
        }
        return null;
    }

    /**
     * Start reports (0, 0), success reports (0, 100) and failure reports (1, 0); each override
     * then defers to the base handler.
     */
    private JobHandler createJobHandler() {
        JobHandler jobHandler = new JobHandler() {

            @Override
            protected void start(Object object) {
                P2PFileRecv.this.publishProgress(0, 0);
                super.start(object);
            }

            @Override
            protected void succeed(Object object) {
                P2PFileRecv.this.publishProgress(0, 100);
                super.succeed(object);
            }

            @Override
            protected void failed(Object jObject) {
                P2PFileRecv.this.publishProgress(1, 0);
                super.failed(jObject);
            }

            @Override
            protected void progress(Object jObject) {
                // The payload is text such as "x_45": everything after the first '_' is parsed,
                // giving 45. A missing or leading '_' only logs, while a non-numeric tail throws
                // NumberFormatException.
                String obj = (String) jObject;
                int index = obj.indexOf('_');
                if (index > 0) {
                    int progress = Integer.parseInt(obj.substring(index + 1));
                    P2PFileRecv.this.publishProgress(0, progress);
                } else {
                    LogUtil.w(TAG, "jobHandler-progress->invalid param object %s", obj);
                }
                super.progress(jObject);
            }

            @Override
            protected void otherHandleMessage(android.os.Message message) {
                if (chatSession == null) {
                    LogUtil.d(TAG, "otherHandlerMessage->invalid p2p recv state, chatsession is null");
                } else {
                    JobHandler chatHandler = JobHandlerManager.instance().getJobHandler(chatSession.chatSessionID);
                    if (chatHandler != null) {
                        android.os.Message p2pMsg = chatHandler.obtainMessage();
                        // A new message is obtained from the chat handler and filled by copying,
                        // because the incoming message is still being dispatched and cannot be
                        // sent again.
                        p2pMsg.copyFrom(message);
                        chatHandler.sendMessage(p2pMsg);
                    }
                    super.otherHandleMessage(message);
                }
            }
        };
        return jobHandler;
    }
}
