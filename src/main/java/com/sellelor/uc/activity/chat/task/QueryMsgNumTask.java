/*
 * Counts the total messages across sessions on a worker thread and broadcasts that count from the
 * UI thread.
 */
package com.sellelor.uc.activity.chat.task;

import android.os.AsyncTask;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.biz.msgmgr.SessionMgr;

/**
 * <p/>
 * Description 查询消息数量
 */
public class QueryMsgNumTask extends AsyncTask<Object, Void, ReturnMessage>{

    @Override
    protected ReturnMessage doInBackground(Object... objects) {
        int newMsgNum = 0;
        newMsgNum = SessionMgr.getInstance().calculateTotalMsgNum();
        // The count travels as the Integer body of a ReturnMessage built with code 0, which
        // onPostExecute unboxes.
        return new ReturnMessage(0, null, newMsgNum);
    }

    @Override
    protected void onPostExecute(ReturnMessage rm) {
        if (rm.isSuccessFul()) {
            int newMsgNum = (Integer)rm.body;
            BroadcastUtil.sendNewTotalMsg(newMsgNum);
        }
    }
}
