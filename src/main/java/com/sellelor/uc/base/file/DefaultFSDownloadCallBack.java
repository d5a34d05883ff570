/*
 * Wraps a caller's download listener. It records the last reported progress, removes its entry
 * from FileTransportManager once a download finishes or fails, and then forwards every event
 * unchanged to the wrapped listener, if one is set.
 */
package com.sellelor.uc.base.file;

import android.os.AsyncTask;

import com.sellelor.uc.base.log.LogUtil;

public class DefaultFSDownloadCallBack implements FileTransportFS.FSDownloadCallBack {
    private static final String TAG = "DefaultFSDownloadCallBack";
    private long taskId;
    /**
     * Key under which FileTransportManager tracks this download; removal uses this key, not the
     * task id.
     */
    private long localKey;
    private transient int percent;
    private FileTransportFS.FSDownloadCallBack listener;
    private AsyncTask task;

    public DefaultFSDownloadCallBack(long taskId, long downloadKey, FileTransportFS.FSDownloadCallBack listener) {
        this.taskId = taskId;
        this.localKey = downloadKey;
        this.listener = listener;
    }

    @Override
    public void callBack(long taskId, String downURL, String localSavePath, int result, int percent) {
        if (result == 0) {
            this.percent = percent;
            // 下载进度0-100%
            if (percent >= 100) {

                FileTransportManager.instance().removeFsDownloadTask(localKey);
            }
        } else {
            LogUtil.w(TAG, "callBack->taskId = %d, downUrl =%s, localSavePath = %s, result = %d, precent = %d", taskId,
                    downURL, localSavePath, result, percent);
            FileTransportManager.instance().removeFsDownloadTask(localKey);
        }

        if (listener != null) {
            listener.callBack(taskId, downURL, localSavePath, result, percent);
        }
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getLocalKey() {
        return localKey;
    }

    public int getPercent() {
        return percent;
    }

    public FileTransportFS.FSDownloadCallBack getListener() {
        return listener;
    }

    public void setListener(FileTransportFS.FSDownloadCallBack listener) {
        this.listener = listener;
    }

    public void setTask(AsyncTask task) {
        this.task = task;
    }

    public AsyncTask getTask() {
        return task;
    }
}
