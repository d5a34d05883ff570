/*
 * Asks the server to revoke a sent message, identified by its recipient, the given type and its
 * sequence number, then closes an optional popup and hands the reply plus the original Message to
 * an optional listener. Recipient and sequence are copied from the message when the task is built,
 * so later changes to those Message fields do not reach the request. Popup and listener come only
 * from setters and must be set before execute to take effect.
 */
package com.sellelor.uc.activity.chat.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.PopupWindow;

import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.rest.message.UCMessageClient;

/**
 * <p/>
 * Description 消息撤回
 */
public class RevocationMsgTask extends AsyncTask<Void, Void, ReturnMessage> {
    private Context context;
    private Message msg;
    private int toUserId;
    private int type;
    private long seq;
    private OnAsyncTaskFinishListener<ReturnMessage> listener;
    private PopupWindow pop;

    public RevocationMsgTask(Context context, Message msg, int type) {
        this.context = context;
        this.toUserId = msg.getToUserId();
        this.type = type;
        this.seq = msg.seq;
        this.msg = msg;
    }

    @Override
    protected void onPreExecute() {
    }
    @Override
    protected ReturnMessage doInBackground(Void... params) {
        ReturnMessage rm = UCMessageClient.getInstance().revocationMsg(toUserId, type, seq);

        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage rm) {
        // The popup is dismissed whether or not the revocation succeeded.
        if (pop != null && pop.isShowing())
            pop.dismiss();
        // The listener gets the original Message so it can update that row from the reply.
        if (listener != null)
            listener.onFinish(rm, msg);
    }

    public PopupWindow getPop() {
        return pop;
    }

    public void setPop(PopupWindow pop) {
        this.pop = pop;
    }

    public OnAsyncTaskFinishListener<ReturnMessage> getListener() {
        return listener;
    }

    public void setListener(OnAsyncTaskFinishListener<ReturnMessage> listener) {
        this.listener = listener;
    }
}
