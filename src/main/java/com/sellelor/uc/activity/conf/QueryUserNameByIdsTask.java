/*
 * Looks up contacts for a list of user ids on a background thread and hands the successful reply's
 * body to a listener. The listener is called at most once and then dropped; a null or failed reply
 * is only logged.
 */
package com.sellelor.uc.activity.conf;

import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.contact.ContacterMgr;

import java.util.List;

public class QueryUserNameByIdsTask extends AsyncTask<Object, Void, ReturnMessage> {
    private static final String TAG = "QueryUserNameByIdsTask";
    private OnTaskFinishListener listener;

    public QueryUserNameByIdsTask(OnTaskFinishListener listener) {
        this.listener = listener;
    }

    @Override
    protected ReturnMessage doInBackground(Object... params) {
        // The first argument must be a List of Integer. Any other type fails this cast with a
        // ClassCastException, and any further arguments are ignored.
        @SuppressWarnings("unchecked")
        List<Integer> idList = (List<Integer>) params[0];
        // The id list is converted to an int array before the lookup, and the reply is returned
        // unchanged to onPostExecute on the UI thread.
        return ContacterMgr.getInstance().getContacterByIds(StringUtil.arrayList2IntArray(idList));
    }

    @Override
    protected void onPostExecute(ReturnMessage rm) {
        if (rm != null && rm.isSuccessFul()) {
            if (listener != null) {
                listener.onFinish(rm.body);
                // Clearing the reference stops the task from holding the caller after delivering
                // the body.
                listener = null;
            }

        } else {
            LogUtil.e(TAG, "QueryManagerIDUserTask return failed");
        }

    }
}
