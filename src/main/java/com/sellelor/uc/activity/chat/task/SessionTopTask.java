/*
 * Pins a conversation on the server for the given peer id and session type, then reports the reply
 * and the same SessionInfo to an optional listener. The request also carries the service id of the
 * session's last message, taken from info when present. The listener comes from the longer
 * constructor or from setListener, called before execute.
 */
package com.sellelor.uc.activity.chat.task;

import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.rest.message.UCMessageClient;

public class SessionTopTask extends AsyncTask<Void, Void, ReturnMessage> {
    private Context context;
    private int toUserId;
    private int type;
    private SessionInfo info;
    private OnAsyncTaskFinishListener<ReturnMessage> listener;
    public SessionTopTask(Context context, int toUserId, int type, SessionInfo info) {
        this.context = context;
        this.toUserId = toUserId;
        this.type = type;
        this.info = info;
    }

    public SessionTopTask(Context context, int toUserId, int type, SessionInfo info, OnAsyncTaskFinishListener<ReturnMessage> listener) {
        this.context = context;
        this.toUserId = toUserId;
        this.type = type;
        this.info = info;
        setListener(listener);
    }

    @Override
    protected void onPreExecute() {
    }
    @Override
    protected ReturnMessage doInBackground(Void... params) {
        // Falls back to 0 when there is no session info or it has no last message, e.g. a session
        // with no messages yet sends clientId 0.
        long clientId = 0;
        if(info != null && info.lastMsg != null) {
            clientId = info.lastMsg.serviceId;
        }
        ReturnMessage rm = UCMessageClient.getInstance().topSession(toUserId, type,clientId);

        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage rm) {
        // The listener receives info unchanged, which may be null if the caller passed none.
        if(listener != null)
            listener.onFinish(rm, info);
    }

    public OnAsyncTaskFinishListener<ReturnMessage> getListener() {
        return listener;
    }

    public void setListener(OnAsyncTaskFinishListener<ReturnMessage> listener) {
        this.listener = listener;
    }
}
