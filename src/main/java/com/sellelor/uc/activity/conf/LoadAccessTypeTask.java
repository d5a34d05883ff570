/*
 * Reads the boolean access-type setting off the UI thread and hands it to the listener, wrapped in
 * a ReturnMessage with errorCode 0 and the value as body.
 */
package com.sellelor.uc.activity.conf;

import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;

public class LoadAccessTypeTask extends AsyncTask<Void, Void, ReturnMessage> {
    private String TAG = LoadAccessTypeTask.class.getSimpleName();
    private OnTaskFinishListener<ReturnMessage> onTaskFinishListener;

    public LoadAccessTypeTask(OnTaskFinishListener<ReturnMessage> onTaskFinishListener) {
        this.onTaskFinishListener = onTaskFinishListener;
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        // The value is autoboxed into body below, so listeners must cast body to Boolean.
        boolean callType = AppFactory.getSettingDAO().getAccessTypeValue("access_type");
        LogUtil.v(TAG, "callType is " + callType);
        ReturnMessage rm = new ReturnMessage();
        rm.errorCode = 0;
        rm.body = callType;
        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage result) {
        // With no listener the result is simply discarded.
        if(onTaskFinishListener != null){
            onTaskFinishListener.onFinish(result);
        }
    }
}
