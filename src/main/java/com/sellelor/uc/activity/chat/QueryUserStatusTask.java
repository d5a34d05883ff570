/*
 * Sends one combined user-status request (query, subscribe, unsubscribe and unsubscribe-all) off
 * the UI thread. Back on the UI thread it passes the status list to an optional listener,
 * broadcasts it through UserStatusManager and caches the status of each subscribed user found in
 * the reply. Only the second constructor sets a listener; the first runs without one.
 */
package com.sellelor.uc.activity.chat;

import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.rest.UCClient;

import java.util.List;

/**
 * 异步查询/订阅/取消订阅-用户状态
 */
public class QueryUserStatusTask extends AsyncTask<Void, Void, ReturnMessage> {
    private static final String TAG = "QueryUserStatusTask";
    private OnTaskFinishListener listener;

    int[] queryUserId;
    int[] subscribeUserId;
    int[] unsubusersId;
    boolean unsuball = false;

    public QueryUserStatusTask(int[] queryUserId, int[] subscribeUserId, int[] unsubusersId, boolean unsuball) {
        this.queryUserId = queryUserId;
        this.subscribeUserId = subscribeUserId;
        this.unsubusersId = unsubusersId;
        this.unsuball = unsuball;
    }

    public QueryUserStatusTask(int[] queryUserId, OnTaskFinishListener<List<UserStatusManager.UserStatus>> listener) {
        // Passes null for the subscribe and unsubscribe lists and false for unsubscribe-all,
        // leaving only queryUserId set.
        this(queryUserId, null, null, false);
        this.listener = listener;
    }

    @Override
    protected ReturnMessage doInBackground(Void... voids) {
        return UCClient.getInstance().queryUserstatus(queryUserId, subscribeUserId, unsubusersId, unsuball);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(ReturnMessage returnMessage) {
        boolean succ = returnMessage.isSuccessFul();
        if (listener != null) {
            // On failure the listener gets null rather than the ReturnMessage, and it is called
            // once before being released.
            listener.onFinish(succ ? (List) returnMessage.body : null);
        }
        listener = null;
        if (!succ) {
            LogUtil.w(TAG, "onPostExecute -》returnMessage error" + returnMessage);
        } else {
            //notify with new data
            List<UserStatusManager.UserStatus> data = (List<UserStatusManager.UserStatus>) returnMessage.body;
            UserStatusManager.getInstance().notifyAllListener(false, data);

            //cache status of subscribed users
            if (subscribeUserId != null) {
                // Each subscribed id is matched against the reply; ids absent from the reply are
                // not cached, and the first matching entry wins.
                for (int i : subscribeUserId) {
                    for (UserStatusManager.UserStatus us : data) {
                        if (i == us.userID) {
                            UserStatusManager.getInstance().addCachedStatus(us.userID, us.status);
                            break;
                        }
                    }
                }
            }
        }
    }
}
