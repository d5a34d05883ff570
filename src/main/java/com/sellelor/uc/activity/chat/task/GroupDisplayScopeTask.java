/*
 * Sets a group's display scope on the server and, only if that succeeds, writes the same scope
 * into the local discussion table for the current app user, then passes the server reply to an
 * optional listener. The local write happens on the worker thread before onPostExecute, so the
 * listener sees the database already updated.
 */
package com.sellelor.uc.activity.chat.task;

import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.rest.UCClient;

/**
 * <p/>
 * Description 设置群组显示范围task
 */
public class GroupDisplayScopeTask extends AsyncTask<Void, Void, ReturnMessage> {

    private int grpID;
    private int display_scope;
    private OnTaskFinishListener<ReturnMessage> listener;

    public GroupDisplayScopeTask(int grpID, int display_scope, OnTaskFinishListener<ReturnMessage> listener) {
        this.grpID = grpID;
        this.display_scope = display_scope;
        this.listener = listener;
    }

    @Override
    protected ReturnMessage doInBackground(Void... voids) {
        ReturnMessage rm = UCClient.getInstance().setGroupDisplayScope(grpID, display_scope);
        // On failure the local value is left as it was, keeping it in step with the server.
        if (rm.isSuccessFul()) {
            AppFactory.getDiscussionDAO().updateDisplayScope(grpID, MyApplication.getInstance().getAppUserId(), display_scope);
        }

        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage returnMessage) {
        if (listener != null)
            listener.onFinish(returnMessage);
    }
}
