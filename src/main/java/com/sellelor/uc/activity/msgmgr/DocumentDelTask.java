/*
 * Deletes one document from a discussion's document list on a background thread. A progress dialog
 * is shown in onPreExecute and dismissed in onPostExecute. doInBackground asks DiscussionMgr to
 * remove the entry by group id and document id, and passes the ReturnMessage to onPostExecute,
 * which turns its error code into a result prompt. The caller's listener is called only after a
 * successful deletion, once the success prompt is dismissed. A private helper handles removing the
 * stored file itself, and only for the user who uploaded it.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;

public class DocumentDelTask extends AsyncTask<Void, Void, ReturnMessage> {

    private final String      TAG = "DocumentDelTask";
    private Context           context;
    /**
     * Receives the ReturnMessage after the success prompt closes. It is cleared afterwards, so it
     * fires at most once.
     */
    private OnTaskFinishListener<ReturnMessage> listener;
    private DocumentInfo       doc;
    private Dialog            dialog;

    public DocumentDelTask(Context context, DocumentInfo doc,
            OnTaskFinishListener<ReturnMessage> listener) {
        super();
        this.context = context;
        this.doc = doc;
        this.listener = listener;
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        // Only the list entry is removed here. For cloud files a successful result is just logged,
        // and a failed result is logged with its error code and still returned.
        ReturnMessage rm = DiscussionMgr.getInstance().delDocument(doc.groupId, doc.id);
        if (rm.isSuccessFul()) {
            if (doc.isCloudFileType()) {
                LogUtil.i(TAG, "doInBackground->cloud file del task has not completed!");
            }
        } else {
            LogUtil.w(TAG, "doInBackground->del from document list failure %d", rm.errorCode);
        }

        return rm;
    }

    @Override
    protected void onPostExecute(final ReturnMessage result) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Checked after the dialog is dismissed, so no dialog stays on screen when the task stops
        // here.
        if (context == null) {
            LogUtil.w(TAG, "onPostExecute->activity has been destroyed");
            return;
        }

        // Code 0 shows the delete-ok prompt. Code 170 shows the network-error text with code 170.
        // Any other code falls back to the timeout text with code -1.
        switch (result.errorCode) {
            case 0:
                PromptUtil.showProgressResult(context, context.getString(R.string.common_delok_msg), 0, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onFinish(result);
                        }
                        // Cleared after the call, so a second dismiss cannot notify the listener
                        // again.
                        listener = null;
                    }
                });
                break;

            case 170:
                PromptUtil.showProgressResult(context, context.getString(R.string.common_network_error_msg), 170, null);
                break;

            default:
                PromptUtil.showProgressResult(context, context.getString(R.string.login_network_timeout_msg), -1, null);
                break;
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        dialog = PromptUtil.showProgressMessage(context.getString(R.string.common_deleting_msg), context, null);
        super.onPreExecute();
    }

    private void delDocFileFromFS(DocumentInfo doc) {
        if (TextUtils.isEmpty(doc.url)) {
            LogUtil.i(TAG, "delDocFileFromFS->invalid param of doc.url null");
            return;
        }

        // 只有上传人和当前用户相同的情况下才删除
        Uri uri = Uri.parse(doc.url);
        // For a url ending in ?fid=abc&u=42 this takes fid abc and uploader 42. The file service
        // delete runs only if the app user id is also 42.
        String fid = uri.getQueryParameter("fid");
        int uploadUserId = StringUtil.parseStringToInt(uri.getQueryParameter("u"));
        int curUserId = MyApplication.getInstance().getAppUserId();
        if (uploadUserId == curUserId) {
            ReturnMessage fsRm = FileTransportManager.instance().delFSFile(fid);
            if (!fsRm.isSuccessFul()) {
                LogUtil.w(TAG, "doInBackground->del from document list failure %d",
                        fsRm.errorCode);
                // 文件在FS中不存在，不影响删数据库的操作
                if (fsRm.errorCode == 21) {
                    fsRm.errorCode = 0;
                }
            }
        } else {
            LogUtil.i(TAG, "doInBackground->current user [%d] not the upload user [%d]",
                    curUserId, uploadUserId);
        }
    }
}
