/*
 * Sends a delete request through AtMessageMgr.requestDelAtMsg off the main thread. doInBackground
 * takes a list of message sequence numbers as its first argument and pairs it with the session id,
 * target id and type given to the constructor. onPostExecute then passes the result to the
 * optional finish listener on the main thread.
 */
package com.sellelor.uc.activity.chat;

import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.msgmgr.AtMessageMgr;

import java.util.List;

public class DelAtMessageTask extends AsyncTask<Object, Void, ReturnMessage>
{
    private int toId;
    private long chatSessionID;
    private int type;
    private OnTaskFinishListener<ReturnMessage> finishListener;

    public DelAtMessageTask(int id, long sessionId, int type, OnTaskFinishListener<ReturnMessage> finishListener)
    {
        this.toId = id;
        this.type = type;
        this.finishListener = finishListener;
        this.chatSessionID = sessionId;
    }

    protected ReturnMessage doInBackground(Object[] parms){
        List<Long> msgSeqList = (List<Long>)parms[0];
        ReturnMessage rm;
        // A null or empty list sends no request and reports a new, empty ReturnMessage instead.
        if (VerifyUtil.isNullOrEmpty(msgSeqList))
        {
            rm = new ReturnMessage();
        }
        else
        {
            rm = AtMessageMgr.getInstance().requestDelAtMsg(chatSessionID, toId, type, msgSeqList);
        }
        return rm;
    }

    protected void onPostExecute(ReturnMessage returnMessage){
        if (this.finishListener != null){
            this.finishListener.onFinish(returnMessage);
        }
    }
}
