/*
 * Tracks one chat message's upload. Progress events go to the JobHandler of the message's session.
 * On completion the message content is rewritten to point at the returned download URL, then saved
 * and sent, and the local file is moved to match. callBack drives the flow, handleSucceed does the
 * rewrite, and notifyUI throttles and posts UI messages. removeCallBack unregisters the task from
 * FileTransportManager and clears the held message, after which notifyUI does nothing.
 */
package com.sellelor.uc.base.file;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.uc.activity.chat.MediaHelper;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.log.JobHandler;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.biz.msgmgr.JobHandlerManager;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.thrift.APIFileDetailType;
import com.sellelor.uc.thrift.APIImageContent;
import com.sellelor.uc.thrift.MediaContent;

public class DefaultFSUploadCallBack implements FileTransportFS.FSUploadCallBack {
    private final static String TAG = DefaultFSUploadCallBack.class.getSimpleName();
    private long taskId;
    private long uploadKey;
    /**
     * Last percent actually posted to the UI, not the last one received; notifyUI compares against
     * it to throttle.
     */
    private transient int percent;
    private FileTransportFS.FSUploadCallBack listener;
    private Message msg;
    private AsyncTask task;

    public DefaultFSUploadCallBack(Message msg) {
        this.msg = msg;
        // Copied at construction so getLocalKey still works after clear sets msg to null.
        this.uploadKey = msg.getLocalKey();
    }

    @Override
    public void callBack(long taskId, String serverURL, String localSavePath, int result, int percent, String downURL,
            String cvtDownloadURL) {
        if (result == 0) {
            // 上传进度0-100%
            if (percent >= 100) {
                LogUtil.i(TAG, "callBack->taskId = %d, result = %d, percent = %d, downURL = %s", taskId, result,
                        percent, downURL);
                if (TextUtils.isEmpty(downURL)) {
                    // no download URL returned, report as failure
                    result = 1;
                } else {
                    handleSucceed(downURL);
                }
                notifyUI(result, percent);
                removeCallBack(taskId);
            } else {
                notifyUI(result, percent);
            }
        } else {
            LogUtil.w(TAG, "callBack->taskId = %d, downUrl =%s, localSavePath = %s, result = %d, precent = %d", taskId,
                    downURL, localSavePath, result, percent);
            notifyUI(result, percent);
            removeCallBack(taskId);
        }
    }
    
    /**
     * For MediaContent, the old media_down_url holds the local file path. It is swapped for
     * downURL, the message is saved and delivered, and the target path is derived from the media
     * type and the new URL. For APIImageContent, mediaId is swapped and detailType set to the FS
     * type, but the target stays the local path, so no file is moved. Other content types leave
     * both paths empty and nothing happens.
     */
    private void handleSucceed(String downURL) {
        String targetPath = "";
        // 上传完毕,更新数据库
        String localPath = "";
        Object obj = msg.getChatContent();
        if (obj instanceof MediaContent) {
            MediaContent content = (MediaContent)msg.getChatContent();
            localPath = content.media_down_url;
            content.media_down_url = downURL;
            AppFactory.getMessageDAO().saveOrUpdateTempMsg(msg);

            if (msg != null && msg.getChatContent() instanceof MediaContent) {
                LogUtil.i(TAG, "handleSucceed -> content.media_down_url = %s",
                        ((MediaContent)msg.getChatContent()).getMedia_down_url());
            }
            MessageSender.deliverMessage(msg);
            targetPath = MediaHelper.getLocalPath(content.media_type, content.media_down_url);
        } else if (obj instanceof APIImageContent) {
            APIImageContent content = (APIImageContent)msg.getChatContent();
            localPath = content.mediaId;
            content.mediaId = downURL;

            content.detailType = (byte)APIFileDetailType.FSType.getValue();
            AppFactory.getMessageDAO().saveOrUpdateTempMsg(msg);

            MessageSender.deliverMessage(msg);
            targetPath = localPath;
        }
        // rename the local file name as remote file name
        if (TextUtils.equals(targetPath, localPath)) {
            // already at the target path, nothing to move
        } else if (FileUtil.fileExists(targetPath)) {
            // A file already at the target makes the local copy redundant, so it is deleted
            // instead of moved; a failed move is only logged.
            FileUtil.deleteFile(localPath);
        } else if (!FileUtil.moveFile(localPath, targetPath)) {
            LogUtil.w(TAG, "callBack->move file failed:%s to %s", localPath, targetPath);
        }
    }

    private void removeCallBack(long taskId) {
        FileTransportManager.instance().removeFsUploadTask(taskId);
        clear();
    }
    
    /**
     * Drops the event if the message was cleared or its session has no JobHandler. Progress is
     * posted only at 100% or once it has risen by at least 5 points since the last post. With 10
     * last posted, 13 is skipped and 15 is sent as "<localKey>_15". Failure posts JOB_FAILED with
     * the local key.
     */
    private void notifyUI(int result, int percent) {
        if (msg == null) {
            LogUtil.w(TAG, "notifyUI->invalid state of msg null");
            return;
        }

        JobHandler sendHandler = JobHandlerManager.instance().getJobHandler(msg.getChatSessionID());
        if (sendHandler == null) {
            LogUtil.w(TAG, "notifyUI->not found handler of sessionID = %d", msg.getChatSessionID());
            return;
        }

        LogUtil.d(TAG, "callBack->result = %d, percent = %d", result, percent);
        if (result == 0) {
            if ((percent >= 100) || ((percent - this.percent) >= 5)) {
                this.percent = percent;
                sendHandler.obtainMessage(JobHandler.JOB_PROGRESS, msg.getLocalKey() + "_" + percent).sendToTarget();
            }
        } else {
            sendHandler.obtainMessage(JobHandler.JOB_FAILED, msg.getLocalKey()).sendToTarget();
        }
        return;
    }
    
    public int getPercent() {
        return percent;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public synchronized void setListener(FileTransportFS.FSUploadCallBack listener) {
        this.listener = listener;
    }

    public long getLocalKey() {
        return uploadKey;
    }

    public Message getMsg() {
        return msg;
    }

    public void setMsg(Message msg) {
        this.msg = msg;
    }

    public void setTask(AsyncTask task) {
        this.task = task;
    }

    public AsyncTask getTask() {
        return task;
    }

    /**
     * Releases the message, listener and task; uploadKey and taskId keep their values.
     */
    public void clear() {
        this.listener = null;
        this.msg = null;
        this.task = null;
        LogUtil.d(TAG, "clear->");
    }
}
