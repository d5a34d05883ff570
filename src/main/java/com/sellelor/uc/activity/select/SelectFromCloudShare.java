/*
 * Sets up a contact and group picker that forwards a cloud file. loadExtraData parses the file
 * JSON from the launching intent into content, and both doneSelect overloads send that content.
 * Picking a group asks for confirmation and then runs ForwardDocumentTask. Picking contacts sends
 * the content to each one through MessageSender, shows one success or failure toast and closes the
 * activity. loadExtraData must run before doneSelect; otherwise content is still null and the
 * contact path only shows the empty-parameter prompt.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.ForwardDocumentTask;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.biz.yunku.CloudFileUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class SelectFromCloudShare extends SelectFromWhere implements Serializable {
    private static final String TAG = "SelectFromCloudShare";

    /**
     * Parsed cloud-file payload; null until loadExtraData has read "extra_file_data" from the
     * intent.
     */
    private Serializable content;

    public SelectFromCloudShare() {
        super(10, new SelectScope(false, true, true, true, false, true));
    }

    @Override
    public boolean isShowGroup() {
        return true;
    }

    @Override
    public boolean isSetResult() {
        return true;
    }

    @Override
    public boolean isGroupToContacter() {
        return false;
    }

    @Override
    public int getSelectableMaximumMemberCount() {
        // At most 9 targets; getOverMaximumMemberMsg supplies the warning text that goes with this
        // limit.
        return 9;
    }

    @Override
    public String getOverMaximumMemberMsg() {
        return MyApplication.getInstance().getResources().getString(R.string.msg_forward_max_count);
    }

    @Override
    public void loadExtraData(Intent data) {
        String fileJson = data.getStringExtra("extra_file_data");
        LogUtil.i(TAG, "loadExtraData->fileJson: %s", fileJson);
        // The parsed content is what both doneSelect overloads later forward.
        content = CloudFileUtil.getCloudFileContentByFileJson(fileJson);
        LogUtil.i(TAG, "loadExtraData->content: %s", content);
        super.loadExtraData(data);
    }

    @Override
    public void doneSelect(final Context context, final Discussion targetGrp) {
        String message = String.format(context.getString(R.string.chat_forward_group_msg), targetGrp.name);
        // The forward runs only from the confirm listener; the cancel listener just logs, so
        // nothing is sent unless the user confirms.
        PromptUtil.showAlertMessage(null, message, context, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.i("SelectFromMsgForward", "sendForwardMsgToGroup->msg = %s", content);
                new ForwardDocumentTask(context, content, targetGrp, 0).execute();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.d("SelectFromMsgForward", "onClick->user canceled dialog");
            }
        }, false);
    }

    @Override
    public <T> void doneSelect(final Context context, final ArrayList<T> selectedList) {
        // Checks run in order: missing content shows a prompt, an empty selection returns
        // silently, and an over-limit selection returns before anything is sent.
        if (null == content) {
            LogUtil.w(TAG, "doneSelect->invalid param of msg null");
            PromptUtil.showProgressResult(context, context.getString(R.string.chat_forward_paramempty_msg), -1, null);
            return;
        }
        if (VerifyUtil.isNullOrEmpty(selectedList)) {
            LogUtil.w(TAG, "doneSelect->Invalid param of selectedList null or empty");
            return;
        }
        if (isOverMaximumMemberCount(context, selectedList)) {
            return;
        }
        boolean forwardFlag = true;
        for (T selectedObj : selectedList) {
            // sendMessage is on the left of && so every recipient is still sent to after an
            // earlier failure. For example, results true, false, true leave forwardFlag false, all
            // three sends happen, and the failure toast is shown.
            forwardFlag = MessageSender.sendMessage(selectedObj, content) && forwardFlag;
        }
        String msg = context.getString(R.string.msg_forward_success);
        if (!forwardFlag) {
            msg = context.getString(R.string.msg_forward_failed);
        }
        PromptUtil.showToastMessage(msg, context, false);
        // The picker closes only when the context is an Activity; otherwise it stays open after
        // the toast.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
