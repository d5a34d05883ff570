/*
 * Transfers ownership of a discussion group to another member on the server and mirrors the result
 * in the local discussion table before the listener is told. A successful transfer records the new
 * owner, and with type 1 the group is also marked as no longer joined locally. Failed transfers
 * leave local data unchanged.
 */
package com.sellelor.uc.activity.chat.task;

import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.rest.UCClient;

/**
 * <p/>
 * Description  转让讨论组
 */
public class TransferGroupTask extends AsyncTask<Void, Void, ReturnMessage> {

    private int group_id;
    private int transfereeId;
    private int type;
    private OnTaskFinishListener<ReturnMessage> listener;

    public TransferGroupTask(int group_id, int transfereeId, int type, OnTaskFinishListener<ReturnMessage> listener) {
        this.group_id = group_id;
        this.transfereeId = transfereeId;
        this.type = type;
        this.listener = listener;
    }

    @Override
    protected ReturnMessage doInBackground(Void... voids) {

        // Runs on the worker thread, so the local database writes below also stay off the UI
        // thread.
        ReturnMessage returnMessage = UCClient.getInstance().transferGroup(group_id, transfereeId, type);
        if (returnMessage.isSuccessFul()) {
            AppFactory.getDiscussionDAO().updateDiscussionOwner(group_id, transfereeId);
            if (type == 1) {//转让并退出
                AppFactory.getDiscussionDAO().updateDiscussionJoinState(group_id, false);
            }
        }
        return returnMessage;
    }

    @Override
    protected void onPostExecute(ReturnMessage returnMessage) {
        // The listener sees the reply after any local updates are already written.
        if (listener != null) {
            listener.onFinish(returnMessage);
        }
    }
}
