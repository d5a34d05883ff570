/*
 * Deletes one file on a background thread while a progress dialog is shown, then reports the
 * outcome with a toast. The caller constructs it with a context, file id and document type, then
 * executes it. On success, when the context is an Activity, that Activity is closed.
 */
package com.sellelor.uc.activity.conf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.rest.conf.UCConfClient;

public class DeleteFileTask extends AsyncTask<Void, Void, ReturnMessage> {
    Context context;
    Dialog dialog;
    long summaryId;
    int documentType;

    public DeleteFileTask(Context context, long fileId, int documentType) {
        this.context = context;
        this.summaryId = fileId;
        this.documentType = documentType;
    }

    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog is visible for the whole
        // request.
        this.dialog = PromptUtil.showProgressMessage(context.getString(R.string.common_deleting_msg), context, null);
    };


    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected ReturnMessage doInBackground(Void... params) {
        return UCConfClient.getInstance().deleteFile(summaryId, documentType);
    }

    protected void onPostExecute(ReturnMessage result) {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        if (result.isSuccessFul()) {
            // A successful delete with a non-Activity context shows no toast at all.
            if (context instanceof Activity) {
                PromptUtil.showToastMessage(context.getString(R.string.meeting_record_delete_succes), false);
                ((Activity) context).finish();
            }
        } else {
            PromptUtil.showToastMessage(context.getString(R.string.common_operate_failure_msg), false);
        }
    };

}
