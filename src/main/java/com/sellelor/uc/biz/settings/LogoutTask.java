/*
 * Logs the current user out off the UI thread and passes the resulting error code to a listener.
 * onPreExecute may show a waiting dialog, and doInBackground calls UserMgr's logout.
 * onPostExecute, back on the UI thread, dismisses the dialog before calling the listener.
 */
package com.sellelor.uc.biz.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;

/**
 * 注销登录任务，结果为注销的错误码
 */
public class LogoutTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = LogoutTask.class.getSimpleName();

    private Context context;
    private OnTaskFinishListener<Integer> listener;
    private boolean showProgress;
    private Dialog progressDialog;

    public LogoutTask(Context context, OnTaskFinishListener<Integer> listener, boolean showProgress) {
        this.context = context;
        this.listener = listener;
        this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is shown only when asked for and when the context is an Activity that is not
        // finishing, since a dialog needs a live Activity window.
        if (showProgress && context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog = PromptUtil.showProgressMessage(context.getString(R.string.common_waiting_msg), context, null);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        ReturnMessage rm = UserMgr.getInstance().logout(true);
        // A null reply from logout is reported as -1, so the listener always receives a number.
        int result = rm != null ? rm.errorCode : -1;
        LogUtil.i(TAG, "doInBackground->logout result = %d", result);
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The reference is cleared so the dialog and its Activity are not held after the task
        // ends.
        progressDialog = null;
        if (listener != null) {
            listener.onFinish(result);
        }
    }
}
