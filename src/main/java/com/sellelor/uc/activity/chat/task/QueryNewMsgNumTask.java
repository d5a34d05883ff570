/*
 * Computes the total message count on a worker thread and broadcasts it from the UI thread.
 */
package com.sellelor.uc.activity.chat.task;

import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.biz.msgmgr.SessionMgr;

/**
 * <p/>
 * Description 查询新消息数量
 */
public class QueryNewMsgNumTask extends AsyncTask<Void, Void, Integer>{

    @Override
    protected Integer doInBackground(Void... voids) {
        int newMsgNum = 0;
        // With no logged-in UserInfo the count is not computed and 0 is broadcast instead.
        if (MyApplication.getInstance().getUserInfo() != null) {
            newMsgNum = SessionMgr.getInstance().calculateTotalMsgNum();
        }

        return newMsgNum;
    }

    @Override
    protected void onPostExecute(Integer newMsgNum) {
        if (newMsgNum != null) {
            BroadcastUtil.sendNewTotalMsg(newMsgNum);
        }
    }
}
