package com.sellelor.uc.base.log;

/**
 * 任务进度回调handler：0开始，1出错，2成功，3进度，4失败
 */
public class JobHandler extends com.sellelor.base.local.JobHandler {

    /**
     * 进度回调，data为进度值
     */
    protected void progress(Object data) {

    }

    @Override
    protected void progress(Object data, int total) {
        progress(data);
    }

    public void sendProgressMsg(Object data) {
        android.os.Message m = obtainMessage(JOB_PROGRESS);
        m.obj = data;
        sendMessage(m);
    }
}
