/*
 * Removes members from a group on a background thread. It passes the group id, the member ids and
 * the current app user id to DiscussionMgr.deleteMember. A waiting dialog covers the request. On
 * success the listener is told about each removed id one at a time.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.contact.MemberListActivity;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.contact.DiscussionMgr;

import java.util.List;

public class GroupKickMemberTask extends AsyncTask<Void, Void, ReturnMessage> {

    private static final String TAG = "GroupKickMemberTask";
    private Context instance;
    private MemberListActivity.OnDelMemberCompleteListener listener;
    private int groupId;
    private List<Integer> memberIds;
    private Dialog dialog;

    public GroupKickMemberTask(Context instance, int groupId, List<Integer> memberList,
            MemberListActivity.OnDelMemberCompleteListener listener) {
        this.groupId = groupId;
        this.memberIds = memberList;
        this.instance = instance;
        this.listener = listener;
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        ReturnMessage rm = DiscussionMgr.getInstance().deleteMember(groupId, memberIds,
                MyApplication.getInstance().getAppUserId());
        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage result) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Checked after the dialog is dismissed, so no dialog remains when the task stops early.
        if (instance == null) {
            LogUtil.w(TAG, "onPostExecute->activity has been destroyed");
            return;
        }

        // Success notifies the listener once per id and skips ids of zero or below. For example,
        // ids [5, 0, 7] give onComplete(5) then onComplete(7). A missing listener is only logged,
        // and failures go to ErrorHandler.
        if (result.errorCode == 0) {
            if (listener != null) {
                for (Integer id : memberIds) {
                    if (id > 0) {
                        listener.onComplete(id);
                    }
                }

            } else {
                LogUtil.w(TAG, "onPostExecute->not found listener to callBack");
            }

        } else {
            ErrorHandler.handleErrorCode(instance, result.errorCode, null);
        }

    }

    @Override
    protected void onPreExecute() {
        // Shown before doInBackground starts. onPostExecute dismisses it and clears the field.
        dialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance, null);
    }
}
