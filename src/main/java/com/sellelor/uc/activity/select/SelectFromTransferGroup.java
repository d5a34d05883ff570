/*
 * Confirms and carries out handing a discussion over to one chosen contact. doneSelect takes the
 * first selected item as the new owner and shows a confirm/cancel prompt. On confirm it runs a
 * TransferGroupTask on the common thread pool with the discussion id, that user's id and the type
 * given at construction. The task's listener either shows a failure notice or returns the new
 * owner's id to the calling activity and finishes it. Single selection is forced for both contacts
 * and groups.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.task.TransferGroupTask;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;

import java.util.ArrayList;
import java.util.List;

public class SelectFromTransferGroup extends SelectFromWhere {
    /**
     * Its ID is read only when the user confirms, inside the click handler.
     */
    private Discussion discussion;
    
    private List<Contacter> memberList;
    
    /**
     * Stays 0 when the two-argument constructor is used, and is passed unchanged to
     * TransferGroupTask.
     */
    private int type = 0;

    public SelectFromTransferGroup(Discussion discussion, int type, List<Contacter> memberList) {
        super(0, new SelectScope(false, false, false, false, false, false));
        this.discussion = discussion;
        this.memberList = memberList;
        this.type = type;
    }
    /**
     * Leaves type at its default of 0.
     */
    public SelectFromTransferGroup(Discussion discussion, List<Contacter> memberList) {
        super(0, new SelectScope(false, false, false, false, false, false));
        this.discussion = discussion;
        this.memberList = memberList;
    }

    @Override
    public boolean isShowGroup() {
        return false;
    }

    @Override
    public boolean isMultiContacterSelectMode() {
        return false;
    }

    @Override
    public boolean isMultiGroupSelectMode() {
        return false;
    }

    @Override
    public <T> void doneSelect(final Context context, ArrayList<T> selected) {
        // A null or empty selection is ignored, so the get(0) below cannot fail.
        if (selected == null || selected.isEmpty()) {
            return;
        }

        // Only the first element is used. The cast assumes a list of Contacter items; any other
        // type throws ClassCastException here.
        final Contacter c = (Contacter) selected.get(0);

        PromptUtil.showCustomAlertMessage(null, String.format(context.getString(R.string.uc_chat_transfer_group_msg), c.realName),
                context.getString(R.string.common_confirm_btn_title), context.getString(R.string.common_cancel_btn_title), context,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The prompt is dismissed before the task starts, so it does not stay on
                        // screen while the transfer runs.
                        dialog.dismiss();
                        // c, context and the discussion are captured, so the listener can use them
                        // after doneSelect has returned.
                        TransferGroupTask task = new TransferGroupTask(discussion.ID, c.userID, type, new OnTaskFinishListener<ReturnMessage>() {
                            @Override
                            public void onFinish(ReturnMessage result) {
                                // A failed result only shows a notice with a single acknowledge
                                // button. The current screen stays open and no result is set.
                                if (!result.isSuccessFul()) {
                                    PromptUtil.showCustomAlertMessage(null, context.getString(R.string.uc_chat_transfer_group_fail_msg),
                                            context.getString(R.string.meeting_record_known), null, context,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }, null, false);
                                } else {
                                    // On success the activity gets RESULT_OK with "extra_user_id"
                                    // set to the new owner and finishes. A context that is not an
                                    // Activity gets no result.
                                    if(context instanceof Activity) {
                                        Intent intent = new Intent();
                                        intent.putExtra("extra_user_id", c.userID);
                                        ((Activity) context).setResult(Activity.RESULT_OK, intent);
                                        ((Activity) context).finish();
                                    }
                                }
                            }
                        });
                        // Runs the task on the application's common thread pool with an empty
                        // argument array.
                        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[]{});
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, true);
    }
}
