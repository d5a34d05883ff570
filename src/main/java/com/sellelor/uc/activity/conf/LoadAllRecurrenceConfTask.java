/*
 * Loads recurring conferences through ConfCalendarMgr in the background, once per share user id,
 * or once with id 0 when there are none. It then passes a ReturnMessage to the listener.
 */
package com.sellelor.uc.activity.conf;

import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.ConfCalendarMgr;

import java.util.ArrayList;
import java.util.List;

public class LoadAllRecurrenceConfTask extends AsyncTask<Void, Void, ReturnMessage> {

    private List<Integer> shareUserIdList = new ArrayList<Integer>();
    private OnTaskFinishListener<ReturnMessage> onTaskFinishListener;

    public LoadAllRecurrenceConfTask(int shareUserId, OnTaskFinishListener<ReturnMessage> onTaskFinishListener) {
        // Non-positive ids are not stored, so the list stays empty and the task loads with id 0.
        if(shareUserId > 0){
            this.shareUserIdList.add(shareUserId);
        }
        this.onTaskFinishListener = onTaskFinishListener;
    }

    public LoadAllRecurrenceConfTask(List<Integer> shareUserIdList, OnTaskFinishListener<ReturnMessage> onTaskFinishListener) {
        // The caller's list is kept by reference; when VerifyUtil reports it null or empty,
        // doInBackground takes the id 0 branch.
        this.shareUserIdList = shareUserIdList;
        this.onTaskFinishListener = onTaskFinishListener;
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        ReturnMessage rm = new ReturnMessage();
        // Only this branch returns the manager's result. With ids, each one is loaded in turn and
        // non-positive ids become 0, so [-1, 7] loads 0 then 7. In that case the listener receives
        // the ReturnMessage created above.
        if(VerifyUtil.isNullOrEmpty(shareUserIdList)){
            rm = ConfCalendarMgr.getInstance().loadAllRecurrenceConf(0);
        }else {
            for (Integer shareUserId : shareUserIdList) {
                if(shareUserId <= 0){
                    ConfCalendarMgr.getInstance().loadAllRecurrenceConf(0);
                }else {
                    ConfCalendarMgr.getInstance().loadAllRecurrenceConf(shareUserId);
                }
            }
        }
        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage returnMessage) {
        super.onPostExecute(returnMessage);
        if(onTaskFinishListener != null){
            onTaskFinishListener.onFinish(returnMessage);
        }
    }
}
