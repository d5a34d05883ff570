/*
 * Sends one piece of content to each selected target on a background thread through
 * MessageSender.sendMessage, then passes the result to the listener on the UI thread. errorCode is
 * -1 when the list is null or empty or the content is null; otherwise it is 0 once the loop has
 * gone through every target.
 */
package com.sellelor.uc.activity.select;

import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.msgmgr.MessageSender;

import java.io.Serializable;
import java.util.ArrayList;

public class SendSystemLinkShareMsgTask extends AsyncTask<Void, Void, ReturnMessage> {
    private Context context;
    private ArrayList selectedList;
    private Serializable content;
    private OnTaskFinishListener<ReturnMessage> onTaskFinishListener;

    /**
     * Generic, so it takes a list of any element type; the list is stored raw and each element is
     * passed on as an Object.
     */
    public <T> SendSystemLinkShareMsgTask(Context context, ArrayList<T> selectedList, Serializable content,
            OnTaskFinishListener<ReturnMessage> onTaskFinishListener) {
        this.context = context;
        this.selectedList = selectedList;
        this.content = content;
        this.onTaskFinishListener = onTaskFinishListener;
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        ReturnMessage rm = new ReturnMessage();
        if (VerifyUtil.isNullOrEmpty(selectedList) || content == null) {
            rm.errorCode = -1;
        }
        else {
            for (Object selectedObj : selectedList) {
                MessageSender.sendMessage(selectedObj, content);
            }
            rm.errorCode = 0;
        }

        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage returnMessage) {
        // The listener is optional; with null the result is dropped.
        if (this.onTaskFinishListener != null) {
            this.onTaskFinishListener.onFinish(returnMessage);
        }
    }

}
