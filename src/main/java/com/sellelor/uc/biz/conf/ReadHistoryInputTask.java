/*
 * Loads saved history inputs for a set of input keys off the UI thread and hands the result to a
 * listener. The DAO query runs in doInBackground, and onPostExecute then calls the listener on the
 * main thread.
 */
package com.sellelor.uc.biz.conf;

import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.HistoryInputDAO;

/**
 * 按输入项读取历史输入，结果按key分组
 */
public class ReadHistoryInputTask extends AsyncTask<Void, Void, ReturnMessage> {

    private String[] keyArray;
    private OnTaskFinishListener<ReturnMessage> listener;

    public ReadHistoryInputTask(String[] keyArray, OnTaskFinishListener<ReturnMessage> listener) {
        this.keyArray = keyArray;
        this.listener = listener;
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        return new HistoryInputDAO(MyApplication.getInstance()).queryByKey(keyArray);
    }

    @Override
    protected void onPostExecute(ReturnMessage result) {
        // A null listener drops the result. A null DAO result is replaced by ReturnMessage(-1), so
        // the listener never receives null.
        if (listener != null) {
            listener.onFinish(result != null ? result : new ReturnMessage(-1));
        }
    }
}
