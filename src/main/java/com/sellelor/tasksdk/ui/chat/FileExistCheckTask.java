/*
 * Checks on a background thread whether a task attachment still exists, with a progress popup
 * shown meanwhile. doInBackground expects a Long and a String uid. The uid is converted to an
 * internal id through the task DAO, and the Long and that id go to the attachment REST API's file
 * info request. Back on the UI thread, the popup is dismissed and a successful result goes to the
 * listener. Code 10906 opens the file-not-exist dialog, and other failures end silently.
 */
package com.sellelor.tasksdk.ui.chat;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.PopupWindow;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.library.im.listener.OnTaskFinishListener;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.conn.AttachRestAPI;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.util.MediaUtil;

public class FileExistCheckTask extends AsyncTask<Object, Void, ReturnData> {
    private static final String TAG = FileExistCheckTask.class.getSimpleName();

    private Activity instance;
    private OnTaskFinishListener<ReturnData> listener;

    private PopupWindow pop;

    public FileExistCheckTask(Activity context, OnTaskFinishListener<ReturnData> listener) {
        this.instance = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Kept so onPostExecute or onCancelled can dismiss it.
        pop = DialogUtil.showProgressMsg(instance, instance.getString(R.string.ts_common_checking_hint));
    }

    @Override
    protected void onPostExecute(ReturnData rs) {
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
        }

        if (rs.isOK()) {
            if(listener != null) {
                listener.onFinish(rs);
            }
        } else if(rs.getCode() == 10906) {
            MediaUtil.showFileNotExistDialog(instance, null);
        }

        // Drops the activity and listener references once the run ends, so the finished task no
        // longer holds them.
        instance = null;
        listener = null;
        super.onPostExecute(rs);
    }

    @Override
    protected void onCancelled() {
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
        }
        instance = null;
        listener = null;
        super.onCancelled();
    }

    @Override
    protected ReturnData doInBackground(Object... params) {
        ReturnData rs;

        // Bad arguments return code 11 without touching the database or network. For example,
        // (42L, "uid") passes, while ("42", "uid") is rejected.
        if (params == null || params.length < 2) {
            LogUtil.w(TAG, "invalid param of prams: %s", params);
            rs = new ReturnData(11);
            return rs;
        }

        if (!(params[0] instanceof Long && params[1] instanceof String)) {
            LogUtil.w(TAG, "invalid param of prams[0]: %s, params[1]: %s", params[0], params[1]);
            rs = new ReturnData(11);
            return rs;
        }

        // A failed uid lookup is returned as is, so its code reaches onPostExecute; only code
        // 10906 shows a dialog there.
        ReturnData convertRs = DBManager.instance().getTaskDAO().queryInternalIdByUid((String) params[1]);
        if (!convertRs.isOK()) {
            LogUtil.w(TAG, "query mf internalId failed, errCode = %d", convertRs.getCode());
            rs = convertRs;
            return rs;
        }
        AttachRestAPI restAPI = AttachRestAPI.instance();
        rs = restAPI.requestFileInfo((Long) params[0], (Long) convertRs.getData());
        return rs;
    }
}
