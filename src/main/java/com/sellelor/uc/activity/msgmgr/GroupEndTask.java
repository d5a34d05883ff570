/*
 * Ends a discussion group in the background through DiscussionMgr. A progress dialog is shown in
 * onPreExecute and dismissed in onPostExecute. On failure it logs the group and code and shows an
 * error prompt. The listener then receives the result's errorCode in every case, success included.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.contact.DiscussionMgr;

/**
 * 结束群组：执行时显示进度框，结束后回调结果码（0为成功）
 */
public class GroupEndTask extends AsyncTask<Void, Void, ReturnMessage> {

    private static final String TAG = "GroupEndTask";
    private Context context;
    private int groupId;
    private OnTaskFinishListener<Integer> listener;
    /**
     * Kept from onPreExecute until onPostExecute so the dialog can be dismissed there and then
     * cleared.
     */
    private Dialog dialog;

    public GroupEndTask(Context context, int groupId, OnTaskFinishListener<Integer> listener) {
        this.context = context;
        this.groupId = groupId;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        dialog = PromptUtil.showProgressMessage(context.getString(R.string.common_ending_msg), context, null);
        super.onPreExecute();
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        return DiscussionMgr.getInstance().endDiscussion(groupId);
    }

    @Override
    protected void onPostExecute(ReturnMessage result) {
        // The progress dialog is dismissed before any failure prompt appears, so the two never
        // show together.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (!result.isSuccessFul()) {
            LogUtil.w(TAG, "onPostExecute->endDiscussion failure, groupId = %d, errorCode = %d", groupId, result.errorCode);
            // Error code 170 selects the network-error text; any other failing code selects the
            // timeout text.
            String msg = context.getString(result.errorCode == 170 ? R.string.common_network_error_msg
                    : R.string.login_network_timeout_msg);
            PromptUtil.showProgressResult(context, msg, -1, null);
        }
        // Called on failure as well, so callers tell the outcomes apart by the code (0 means
        // success).
        if (listener != null) {
            listener.onFinish(result.errorCode);
        }
        super.onPostExecute(result);
    }
}
