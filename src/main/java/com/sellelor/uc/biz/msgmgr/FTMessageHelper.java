/*
 * Handles the receiving side of peer-to-peer file transfer invites in a chat: accepting,
 * cancelling or rejecting an invite, and opening a received file. onP2pReceiveClick asks
 * FileTransportManager to start a receive and stores an FTInfo record through the FT DAO. It then
 * answers the sender with a receive or stop message and posts job events to the JobHandler. The
 * callback from getDefaultP2PCallBack later reports progress, success or failure to the same
 * handler and removes the download task once it ends. Handler payloads are strings shaped
 * "localKey_value", where value is a percent or a transfer state, and getFTInfoFromFTMsg builds
 * the FTInfo records that the other methods store.
 */
package com.sellelor.uc.biz.msgmgr;

import android.content.ContentValues;
import android.content.Context;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRoomSession;
import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.DefaultP2PCallBack;
import com.sellelor.uc.base.file.FTInfo;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.file.FileTransportP2P;
import com.sellelor.uc.base.log.JobHandler;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.mq.msgsender.MessageDeliver;
import com.sellelor.uc.thrift.FileTransmissionInviteContent;
import com.sellelor.uc.thrift.FileTransmissionReceiveContent;
import com.sellelor.uc.thrift.FileTransmissionRejectContent;
import com.sellelor.uc.thrift.FileTransmissionStopContent;

public class FTMessageHelper {
    private static final String TAG = "FTMessageHelper";

    /**
     * Accepts an invite whose content must be a FileTransmissionInviteContent, or the cast throws
     * ClassCastException. It starts the receive, then branches on the error code that p2pReceive
     * returns; each branch stores FTInfo with its own state and tells the handler differently.
     */
    public static void onP2pReceiveClick(final Message msg, final JobHandler sendHandler, final ChatSession chatSession) {
        final FileTransmissionInviteContent content = (FileTransmissionInviteContent)msg.content;
        // The save path is the download directory plus a random UUID, so two invites with the same
        // file name get separate files; only the original extension is carried over below.
        String localSavePath = Configuration.getDownloadDirectoryPath() + UniqueKeyUtil.generateRandomUUID();
        // Only the text from the last dot onward is kept, e.g. "report.v2.pdf" gives ".pdf"; a
        // null name or one without a dot gets no extension, only a warning.
        if (content.fileName != null && content.fileName.contains(".")) {
            localSavePath += content.fileName.substring(content.fileName.lastIndexOf("."));
        } else {
            LogUtil.w(TAG, "unknown file name suffix: %s", content.fileName);
        }

        long p2pLocalKey = msg.getLocalKey();
        // The callback is created before p2pReceive so the transport can report against
        // p2pLocalKey from the start; the same object is wrapped in DefaultP2PCallBack in the
        // branches that register one.
        final FileTransportP2P.P2PTransportCallBack p2pCallBack = getDefaultP2PCallBack(chatSession, sendHandler, p2pLocalKey);
        String localIP = NetworkUtil.getLocalIP();
        String forwardServerUrls = Constants.getP2PForwardServerUrls(MyApplication.getInstance());
        ReturnMessage p2pRm = FileTransportManager.instance().p2pReceive(msg.from.userID,
                content.taskId,
                localSavePath,
                content.fileMD5,
                content.fileSize,
                content.blockSize,
                content.nZip,
                localIP,
                (short) 3001,
                forwardServerUrls,
                p2pLocalKey,
                p2pCallBack);
        // p2pReceive returns its details in a ContentValues body; task_id, trans_point,
        // server_port and transport_type are read here, and hist_file is read only in case 1.
        ContentValues values = (ContentValues)p2pRm.body;
        Long receiveTaskId = values.getAsLong("task_id");
        Long transPoint = values.getAsLong("trans_point");
        Short serverPort = values.getAsShort("server_port");
        Byte transType = values.getAsByte("transport_type");
        final int receiveUserId = MyApplication.getInstance().getAppUserId();
        LogUtil.i(TAG, "onP2pReceiveClick->errorCode = %d, rTaskId = %d, transPoint = %d, serverPort = %d, transType = %d", p2pRm.errorCode, receiveTaskId, transPoint, serverPort, transType);
        FileTransmissionReceiveContent receiveContent;
        switch (p2pRm.errorCode) {
        // Codes 0 and 3 share a path: state 1 is stored, and a DefaultP2PCallBack is registered
        // under the receive task id so later transport events reach p2pCallBack. The receive
        // message goes to the sender at once, and JOB_START carries the local key as a Long.
        case 0:
        case 3:
            FTInfo ftInfo = getFTInfoFromFTMsg(msg, receiveTaskId, receiveUserId, 1);
            AppFactory.getFTDAO().saveOrUpdateFTInfo(ftInfo);
            DefaultP2PCallBack defaultP2pCallBack = new DefaultP2PCallBack(receiveTaskId, p2pLocalKey, p2pCallBack);
            FileTransportManager.instance().put(receiveTaskId, defaultP2pCallBack);
            receiveContent = new FileTransmissionReceiveContent(content.taskId, receiveTaskId, localIP, serverPort, forwardServerUrls, transType, transPoint);
            MessageSender.sendP2PReceiveMsg(chatSession, receiveContent);
            android.os.Message.obtain(sendHandler, JobHandler.JOB_START, Long.valueOf(p2pLocalKey)).sendToTarget();
            break;
        // Code 1, logged as already transmitted: the record is stored with state 2 and the
        // hist_file path instead of localSavePath. The sender is still sent the receive message,
        // and JOB_SUCCEED is posted at once with no callback registered.
        case 1:
            ftInfo = getFTInfoFromFTMsg(msg, receiveTaskId, receiveUserId, 2);
            ftInfo.localSavePath = values.getAsString("hist_file");
            LogUtil.i(TAG, "onP2pReceiveClick->already transmited, path = %s", ftInfo.localSavePath);
            AppFactory.getFTDAO().saveOrUpdateFTInfo(ftInfo);
            receiveContent = new FileTransmissionReceiveContent(content.taskId, receiveTaskId, localIP, serverPort, forwardServerUrls, transType, transPoint);
            MessageSender.sendP2PReceiveMsg(chatSession, receiveContent);
            // With local key 42 the payload is "42_2".
            sendHandler.obtainMessage(JobHandler.JOB_SUCCEED, p2pLocalKey + "_" + ftInfo.transState).sendToTarget();
            break;
        // Code 2 stores state 1 like codes 0 and 3, but the receive message is only built here;
        // sending it is wrapped in a Runnable handed to the DefaultP2PCallBack through
        // setFirstCallTask instead of being sent now.
        case 2:
            ftInfo = getFTInfoFromFTMsg(msg, receiveTaskId, receiveUserId, 1);
            AppFactory.getFTDAO().saveOrUpdateFTInfo(ftInfo);
            receiveContent = new FileTransmissionReceiveContent(content.taskId, receiveTaskId, localIP, serverPort, forwardServerUrls, transType, transPoint);
            final Message p2pReceiveMsg = MessageSender.buildP2PReceiveMsg(chatSession, receiveContent);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    MessageDeliver.sendChatMessage(p2pReceiveMsg);
                }
            };
            DefaultP2PCallBack defaultCallBack = new DefaultP2PCallBack(receiveTaskId, p2pLocalKey, p2pCallBack);
            defaultCallBack.setFirstCallTask(task);
            FileTransportManager.instance().put(receiveTaskId, defaultCallBack);
            android.os.Message.obtain(sendHandler, JobHandler.JOB_START, Long.valueOf(p2pLocalKey)).sendToTarget();
            break;
        // Any other code is handled as a failure: state 5 is stored with zero receive task and
        // user ids, a stop message is sent, and JOB_FAILED is posted, e.g. "42_5".
        default:
            ftInfo = getFTInfoFromFTMsg(msg, 0, 0, 5);
            AppFactory.getFTDAO().saveOrUpdateFTInfo(ftInfo);
            // ftInfo.receiveTaskId is 0 here, since getFTInfoFromFTMsg was given 0 just above.
            FileTransmissionStopContent stopContent = new FileTransmissionStopContent(content.taskId, ftInfo.receiveTaskId, content.fileName, content.fileSize, (byte) 1);
            MessageSender.sendP2PStopMsg(chatSession, stopContent);
            sendHandler.obtainMessage(JobHandler.JOB_FAILED, p2pLocalKey + "_" + ftInfo.transState).sendToTarget();
            break;
        }
    }

    /**
     * Builds the transport callback for one download. Status 1 below 100 percent posts
     * JOB_PROGRESS; status 1 at 100 or more posts JOB_SUCCEED with state 2 and removes the task.
     * Any other status posts JOB_FAILED with state 5, removes the task and, if a record is found,
     * sends a stop message; a null sendHandler skips only the handler messages.
     */
    public static FileTransportP2P.P2PTransportCallBack getDefaultP2PCallBack(final ChatSession chatSession, final JobHandler sendHandler, final long p2pLocalKey) {
        FileTransportP2P.P2PTransportCallBack p2pCallBack = new FileTransportP2P.P2PTransportCallBack() {
            @Override
            public void callBack(long rTaskId, short status, int percent, int speed, String localSavePath) {
                LogUtil.i(TAG, "p2pCallBack->taskid = %d, status = %d, percent = %d, localSavePath = %s", rTaskId, status, percent, localSavePath);

                if (status == 1) {
                    if (percent < 100) {
                        if (sendHandler != null) {
                            // With local key 42 and 37 percent the payload is "42_37".
                            sendHandler.obtainMessage(JobHandler.JOB_PROGRESS, p2pLocalKey + "_" + percent).sendToTarget();
                        } else
                            LogUtil.w(TAG, "p2pCallBack->succeed: sendHandler is null");
                    } else {
                        if (sendHandler != null) {
                            sendHandler.obtainMessage(JobHandler.JOB_SUCCEED, p2pLocalKey + "_2").sendToTarget();
                        } else
                            LogUtil.w(TAG, "p2pCallBack->succeed: sendHandler is null");

                        // Removal happens only on completion or failure, so the download stays
                        // registered through progress events.
                        FileTransportManager.instance().removeP2pDownloadTask(p2pLocalKey);
                    }
                } else {
                    LogUtil.w(TAG, "p2pCallBack->failed: taskid = %d, status = %d, p2pLocalKey = %d, localSavePath = %s", rTaskId, status, p2pLocalKey, localSavePath);
                    if (sendHandler != null)
                        sendHandler.obtainMessage(JobHandler.JOB_FAILED, p2pLocalKey + "_5").sendToTarget();
                    else
                        LogUtil.w(TAG, "p2pCallBack->failed: sendHandler is null");

                    int rUserId = MyApplication.getInstance().getAppUserId();
                    FileTransportManager.instance().removeP2pDownloadTask(p2pLocalKey);
                    // The lookup uses the receive task id and the current app user, the pair
                    // stored as receiveTaskId and receiveUserId when the receive started; a miss
                    // only logs.
                    ReturnMessage rm = AppFactory.getFTDAO().queryFTInfoByReceive(rTaskId, rUserId);
                    if (rm.isSuccessFul()) {
                        FTInfo ftInfo = (FTInfo)rm.body;
                        // The stop content takes sendTaskId from the stored record, so it names
                        // the sender's original invite task.
                        FileTransmissionStopContent sendContent = new FileTransmissionStopContent(ftInfo.sendTaskId, ftInfo.receiveTaskId, ftInfo.fileName, ftInfo.fileSize, (byte) 1);
                        MessageSender.sendP2PStopMsg(chatSession, sendContent);
                    } else
                        LogUtil.w(TAG, "p2pCallBack->not found ftInfo by rTaskId = %d, rUserId = %d", rTaskId, rUserId);
                }

            }
        };
        return p2pCallBack;
    }

    /**
     * Cancels a receive by local key, sets state 3 on the stored record if there is one, then
     * sends a stop message and posts JOB_FAILED with state 3 in every case; without a record,
     * receive task id 0 goes into the stop message.
     */
    public static void onP2PCancelClick(final Message msg, final JobHandler sendHandler, final ChatSession chatSession) {
        FileTransportManager.instance().cancelP2PReceive(msg.getLocalKey());
        FileTransmissionInviteContent content = (FileTransmissionInviteContent)msg.content;
        long receiveTaskId = 0;
        int ftState = 3;
        // This lookup uses the sender's task id and user id, unlike the callback, which searches
        // by receive ids.
        ReturnMessage rm = AppFactory.getFTDAO().queryFTInfo(content.taskId, msg.from.userID);
        if (rm.isSuccessFul()) {
            FTInfo ftInfo = (FTInfo)rm.body;
            ftInfo.transState = ftState;
            receiveTaskId = ftInfo.receiveTaskId;
            // Only the state column is updated, keyed by the sender's task and user ids.
            AppFactory.getFTDAO().updateFTState(ftInfo.sendTaskId, ftInfo.sendUserId, ftInfo.transState);
        } else
            LogUtil.w(TAG, "onP2PCancelClick->not found ftInfo by sTaskId = %d, sUserId = %d", content.taskId, msg.from.userID);

        FileTransmissionStopContent sendContent = new FileTransmissionStopContent(content.taskId, receiveTaskId, content.fileName, content.fileSize, (byte) 1);
        MessageSender.sendP2PStopMsg(chatSession, sendContent);
        sendHandler.obtainMessage(JobHandler.JOB_FAILED, msg.getLocalKey() + "_" + ftState).sendToTarget();
    }

    /**
     * Rejects an invite without starting any transfer: the record is saved with state 3 and zero
     * receive ids, a reject message goes to the sender, and JOB_FAILED is posted.
     */
    public static void onP2PRejectClick(Message msg, JobHandler sendHandler, ChatRoomSession chatSession) {
        FileTransmissionInviteContent content = (FileTransmissionInviteContent)msg.content;
        FTInfo ftInfo = getFTInfoFromFTMsg(msg);
        ftInfo.transState = 3;
        AppFactory.getFTDAO().saveOrUpdateFTInfo(ftInfo);
        FileTransmissionRejectContent sendContent = new FileTransmissionRejectContent(content.taskId, content.fileName, content.fileSize);
        MessageSender.sendP2PRejectMsg(chatSession, sendContent);
        sendHandler.obtainMessage(JobHandler.JOB_FAILED, msg.getLocalKey() + "_" + ftInfo.transState).sendToTarget();
    }

    /**
     * Opens a file only when its record has state 2 and the file still exists, choosing the MIME
     * type from the file's extension. A missing file shows a toast, other states only log, and no
     * record does nothing.
     */
    public static void onP2PMsgClick(Context context, Message msg) {
        FileTransmissionInviteContent content = (FileTransmissionInviteContent)msg.content;
        ReturnMessage rm = AppFactory.getFTDAO().queryFTInfo(content.taskId, msg.from.userID);
        if (rm.isSuccessFul()) {
            FTInfo ftInfo = (FTInfo)rm.body;
            if (ftInfo.transState == 2) {
                if (FileUtil.fileExists(ftInfo.localSavePath)) {
                    String suffix = FileUtil.getFileFormat(ftInfo.localSavePath);
                    String mimeType = FileUtil.getMimeType(suffix);
                    FileUtil.showFileViewIntent(context, ftInfo.localSavePath, mimeType);
                } else
                    PromptUtil.showToastMessage(context.getString(R.string.chat_file_notexist_msg), context, true);
            } else
                LogUtil.w(TAG, "onFTInviteMsg->file not download, fcontent = %s", content);
        }
    }

    /**
     * Same as the four-argument form with zero receive ids and state 0; returns null after a
     * warning when the message is not an invite.
     */
    public static FTInfo getFTInfoFromFTMsg(Message msg) {
        FTInfo ret;
        if (msg != null && msg.content != null && msg.content instanceof FileTransmissionInviteContent) {
            ret = getFTInfoFromFTMsg(msg, 0, 0, 0);
        } else {
            ret = null;
            LogUtil.w(TAG, "getFTInfo->invalid msg: %s", msg);
        }
        return ret;
    }

    /**
     * Copies the invite's task id, sender, file name, MD5 and size, plus the given receive ids and
     * state, into a new FTInfo. isZip is true only when nZip equals 1, and a null message, null
     * content or non-invite content gives null.
     */
    public static FTInfo getFTInfoFromFTMsg(Message msg, long receiveTaskId, int receiveUserId, int transState) {
        FTInfo ret;
        if (msg != null && msg.content != null && msg.content instanceof FileTransmissionInviteContent) {
            FileTransmissionInviteContent content = (FileTransmissionInviteContent)msg.content;
            ret = new FTInfo();
            ret.msgLocalKey = msg.getLocalKey();
            ret.sendTaskId = content.taskId;
            ret.sendUserId = msg.from.userID;
            ret.receiveUserId = receiveUserId;
            ret.receiveTaskId = receiveTaskId;
            ret.fileName = content.fileName;
            ret.fileMD5 = content.fileMD5;
            ret.fileSize = content.fileSize;
            ret.isZip = (content.nZip == 1);
            ret.transState = transState;
        } else {
            ret = null;
            LogUtil.w(TAG, "getFTInfo->invalid msg: %s", msg);
        }
        return ret;
    }
}
