/*
 * Replaces the phone contacters stored on the server with a given list on a background thread,
 * optionally showing a progress dialog, and hands the server's reply to a listener on the main
 * thread.
 */
package com.sellelor.uc.activity.contact.task;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.rest.contacter.UCContacterClient;

import java.util.List;

public class PhoneContacterUploadTask extends AsyncTask<List<PhoneContacter>, Void, ReturnMessage> {
    Context context;

    Dialog dialog;

    OnTaskFinishListener<ReturnMessage> listener;

    boolean showDialog;

    public PhoneContacterUploadTask(Context context, OnTaskFinishListener<ReturnMessage> listener, boolean showDialog) {
        this.context = context;
        this.listener = listener;
        this.showDialog = showDialog;
    }

    @Override
    protected void onPreExecute() {
        if (showDialog) {
            dialog = PromptUtil.showProgressMessage(context.getString(R.string.uc_phone_syncing), context, null);
        }
    }

    @Override
    protected ReturnMessage doInBackground(List<PhoneContacter>... params) {
        // The delete runs before the upload and its reply is ignored, so only the upload's
        // ReturnMessage reaches the listener; only the first list argument is sent.
        UCContacterClient.getInstance().deletePhoneContacter();
        return UCContacterClient.getInstance().uploadPhoneContacter(params[0]);
    }

    @Override
    protected void onPostExecute(ReturnMessage result) {
        // dialog is only set when showDialog was true in the constructor, hence the null check.
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (listener != null) {
            listener.onFinish(result);
        }
    }
}
