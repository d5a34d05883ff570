/*
 * Wraps a P2P transfer listener so that each progress report also updates the stored transfer
 * record. For each report, callBack saves the percent and runs the optional first-call task once
 * through TimerUtil. It then writes a state through the FT DAO, keyed by the reported task id and
 * the current app user. Last, it forwards the same arguments to the inner listener, if there is
 * one.
 */
package com.sellelor.uc.base.file;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.util.TimerUtil;

public class DefaultP2PCallBack implements FileTransportP2P.P2PTransportCallBack {
    private long taskId;

    private long localKey;

    /**
     * Latest percent from callBack, read back through getPercent.
     */
    private transient int percent;

    private Runnable firstCallTask;

    /**
     * Cleared only when a first-call task is actually run, so a task set after some reports still
     * runs once, on the next report.
     */
    private boolean firstCallBack = true;

    private FileTransportP2P.P2PTransportCallBack listener;

    public DefaultP2PCallBack(long taskId, long localKey, FileTransportP2P.P2PTransportCallBack listener) {
        this.taskId = taskId;
        this.localKey = localKey;
        this.listener = listener;
    }

    @Override
    public void callBack(long taskId, short result, int percent, int cvtStatus, String savePath) {
        this.percent = percent;

        if (firstCallBack && firstCallTask != null) {
            TimerUtil.execute(firstCallTask);
            firstCallBack = false;
        }

        // save result status
        if (result == 1) {
            // Result 1 writes state 2 only at 100 percent or more, and writes nothing below that.
            // Any other result writes state 5 at any percent: result 1 at 100 gives state 2,
            // result 0 at 40 gives state 5.
            if (percent >= 100) {
                AppFactory.getFTDAO().updateFTStateByReceiveTaskId(taskId, MyApplication.getInstance().getAppUserId(),
                    2, savePath);
            }
        } else {
            AppFactory.getFTDAO().updateFTStateByReceiveTaskId(taskId, MyApplication.getInstance().getAppUserId(),
                5, savePath);
        }

        // Forwarded after the store update, with the reported task id rather than the taskId
        // field.
        if (listener != null) {
            listener.callBack(taskId, result, percent, cvtStatus, savePath);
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

    public void setFirstCallTask(Runnable firstCallTask) {
        this.firstCallTask = firstCallTask;
    }

    public FileTransportP2P.P2PTransportCallBack getListener() {
        return listener;
    }

    public void setListener(FileTransportP2P.P2PTransportCallBack listener) {
        this.listener = listener;
    }
}
