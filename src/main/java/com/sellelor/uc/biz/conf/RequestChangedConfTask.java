/*
 * Background task that asks ConfCalendarMgr for changed conference info and hands the
 * ReturnMessage, possibly null, to the listener on the main thread. With the two-argument
 * constructor, startTime stays 0.
 */
package com.sellelor.uc.biz.conf;

import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;

/**
 * 拉取有变更的会议信息
 */
public class RequestChangedConfTask extends AsyncTask<Void, Void,ReturnMessage> {

    private OnTaskFinishListener<ReturnMessage> listener;
    private String TAG = RequestChangedConfTask.class.getSimpleName();
    private int shareUserId;
    private long endTime,startTime;


    public RequestChangedConfTask(OnTaskFinishListener<ReturnMessage> listener,int shareUserId){
        this.listener=listener;
        this.shareUserId=shareUserId;
    }
    public RequestChangedConfTask(OnTaskFinishListener<ReturnMessage> listener,int shareUserId,long startTime,long endTime){
        this.listener=listener;
        this.shareUserId=shareUserId;
        this.startTime = startTime;
        this.endTime=endTime;
    }


    /**
     * A positive shareUserId names the user whose update flag is reset; zero or a negative value
     * falls back to the app's own user id.
     */
    private int getRealUserId()
    {
        return shareUserId > 0 ? shareUserId : MyApplication.getInstance().getAppUserId();
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        LogUtil.i(TAG, " doInBackground-> start task ");
        //重置会议更新标记
        ConfCalendarMgr.getInstance().putConfUpdateKey(getRealUserId(), false);
        ReturnMessage rm = ConfCalendarMgr.getInstance().getChangedConfInfoList(shareUserId,startTime);

        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage result) {
        if (listener != null)
        {
            listener.onFinish(result);
        }
        super.onPostExecute(result);
    }
}
