/*
 * Sends a discussion's tag and member list through the contacter client off the main thread while
 * a progress dialog shows, then reports the outcome. onPreExecute opens the dialog, doInBackground
 * makes the call, and onPostExecute closes the dialog and either passes the returned Discussion to
 * the listener or shows an error. The context given in the constructor supplies strings, the
 * dialog and error handling.
 */
package com.sellelor.uc.activity.select;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.rest.contacter.UCContacterClient;

import java.util.List;

/**
 * 功能描述：更新讨论组标签
 */
public class GroupTagUpdateTask extends AsyncTask<Void, Void, ReturnMessage> {
    private static final String TAG = "GroupTagUpdateTask";
    private Dialog dialog;
    private Context instance;
    private List<Contacter> memberList;
    private int groupId;
    private OnTaskFinishListener<Discussion> listener;
    private String tagData;

    /**
     * projectId is stored as the group id sent in the update.
     */
    public GroupTagUpdateTask(Context context, int projectId, String tagData, List<Contacter> memberList, OnTaskFinishListener<Discussion> listener) {
        this.groupId = projectId;
        this.memberList = memberList;
        this.instance = context;
        this.listener = listener;
        this.tagData = tagData;

    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        return UCContacterClient.getInstance().updateDiscussionTag(groupId, tagData, memberList);
    }

    @Override
    protected void onPostExecute(ReturnMessage result) {
        // The dialog is closed first on every result, so it never stays open after an error.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Success hands the body, cast to Discussion, to the listener only when both are non-null.
        // Codes 10362 and 10387 show a dedicated toast, and every other code goes to ErrorHandler.
        if (result.errorCode == 0) {
            Discussion discussion = (Discussion) result.body;
            if (listener != null && discussion != null) {
                listener.onFinish(discussion);
            }
        } else if (result.errorCode == 10362 || result.errorCode == 10387) {
            PromptUtil.showToastMessage(instance.getString(R.string.project_team_membercount_reach_limit), instance, false);
        } else {
            ErrorHandler.handleErrorCode(instance, result.errorCode, null);
        }
    }

    @Override
    protected void onPreExecute() {
        // 显示加载窗体
        dialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance, null);
    }
}
