/*
 * Adds a list of contacts to an existing group on a background thread through
 * DiscussionMgr.addMember. A waiting dialog is shown in onPreExecute and dismissed in
 * onPostExecute. On success the Discussion from the result body goes to the listener. Known
 * failure codes show specific toasts, and any other code is passed to ErrorHandler.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;

import java.util.List;

public class GroupAddMemberTask extends AsyncTask<Void, Void, ReturnMessage> {

    private static final String TAG = "GroupAddMemberTask";
    private Context instance;
    private OnTaskFinishListener<Object> listener;
    private int groupId;
    private List<Contacter> memberList;
    private Dialog dialog;

    public GroupAddMemberTask(Context instance, int groupId, List<Contacter> memberList,
            OnTaskFinishListener<Object> listener) {
        this.groupId = groupId;
        this.memberList = memberList;
        this.instance = instance;
        this.listener = listener;
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        ReturnMessage rm = DiscussionMgr.getInstance().addMember(groupId, memberList);
        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage result) {
        // The request is done, so the member list reference is dropped before any result handling.
        memberList = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Checked after the dialog is dismissed, so nothing is left on screen when the task stops
        // here.
        if (instance == null) {
            LogUtil.w(TAG, "onPostExecute->activity has been destroyed");
            return;
        }

        // Code 0 with a null body, or with no listener, ends without a callback or message.
        if (result.errorCode == 0) {
            Discussion discussion = (Discussion) result.body;
            if (listener != null && discussion != null) {
                listener.onFinish(discussion);
            }
        } else if (result.errorCode == 10362
                || result.errorCode == 10387) {
            // Codes 10362 and 10387 share this member-limit toast. Code 10410 below gets the
            // admin-only invite toast, and every other non-zero code goes to ErrorHandler.
            PromptUtil.showToastMessage(instance.getString(R.string.project_team_membercount_reach_limit), instance, false);
        } else if (result.errorCode == 10410) {
            PromptUtil.showToastMessage(instance.getString(R.string.uc_group_only_admin_can_invite), instance, false);
        } else {
            ErrorHandler.handleErrorCode(instance, result.errorCode, null);
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        dialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance, null);
        super.onPreExecute();
    }
}
