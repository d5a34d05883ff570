/*
 * Sends one cloud file's details to a conference event and reports failure to the user.
 * onPreExecute shows a progress dialog on the UI thread. doInBackground turns the CloudFileContent
 * into a DocumentInfo, packs its fields into a JSON object and passes it to
 * UCConfClient.uploadFile with the event id and document type. onPostExecute closes the dialog and
 * shows a toast only when the upload did not succeed.
 */
package com.sellelor.uc.activity.conf;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.JSONUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.sellelor.uc.thrift.CloudFileContent;

import org.json.JSONObject;

public class UploadFileTask extends AsyncTask<Void, Void, ReturnMessage> {
    Dialog dialog;
    Context context;
    long eventId;
    int documentType;
    CloudFileContent content;

    public UploadFileTask(Context context, long eventId, int documentType, CloudFileContent content) {
        this.context = context;
        this.eventId = eventId;
        this.documentType = documentType;
        this.content = content;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is kept in a field so onPostExecute can dismiss it.
        dialog = PromptUtil.showProgressMessage(context.getString(R.string.common_sending_msg), context, null);
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        ReturnMessage rm = null;
        DocumentInfo doc = DocumentInfo.fromMsgContent(content);
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", doc.uploadUserId);
            obj.put("user_name", doc.uploadUserName);
            obj.put("file_url", doc.url);
            obj.put("title", doc.title);
            obj.put("format", doc.format);
            obj.put("total_lines", doc.lines);
            obj.put("thumbnail", doc.contentThumb);
            obj.put("description", doc.desciption);
            obj.put("size", doc.size);

            obj.put("cloud_type", doc.cloudType);
            // The hash and mount_id are read by key out of the detail JSON and sent as top-level
            // fields, while the whole detail is also sent as detail_content.
            obj.put("hash_code", JSONUtil.getValueByKey(doc.detailContent, "hash"));
            obj.put("mount_id", JSONUtil.getValueByKey(doc.detailContent, "mount_id"));
            obj.put("detail_type", doc.contentType);
            obj.put("detail_content", doc.detailContent);
            obj.put("is_dir", doc.isDir);

            rm = UCConfClient.getInstance().uploadFile(eventId, obj, documentType);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage returnMessage) {
        // The dialog is dismissed before the result is checked, so it closes whether the upload
        // succeeded or failed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // A null result (no reply) or a reply that reports failure shows the failure toast.
        if (returnMessage == null || !returnMessage.isSuccessFul()) {
            PromptUtil.showToastMessage(context.getString(R.string.common_operate_failure_msg), false);
        }
    }
}
