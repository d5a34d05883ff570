/*
 * Shares system-link content with the selected recipients. Selection uses the same nine-member
 * limit and over-limit text as message forwarding. Once the empty and over-limit checks pass,
 * doneSelect runs SendSystemLinkShareMsgTask on the common thread pool and closes the Activity
 * when the task reports it has finished.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 选择人分享系统链接
 */

public class SelectFromSystemLinkShare extends SelectFromWhere {

    private final String TAG = "SelectFromSystemLinkShare";
    protected Serializable toSendContent;

    /**
     * The content is stored as given, with no null check.
     */
    public SelectFromSystemLinkShare(Serializable toSendContent) {
        super(6, new SelectScope(false, true, true, true, false, true));
        this.toSendContent = toSendContent;
    }

    @Override
    public boolean isShowGroup() {
        return true;
    }

    @Override
    public boolean isGroupToContacter() {
        return false;
    }

    @Override
    public int getSelectableMaximumMemberCount() {
        // At most nine recipients can be chosen for a link share.
        return 9;
    }

    @Override
    public String getOverMaximumMemberMsg() {
        Resources res = MyApplication.getInstance().getResources();
        return res.getString(R.string.msg_forward_max_count);
    }

    @Override
    public boolean isSetResult() {
        return true;
    }

    @Override
    public <T> void doneSelect(final Context context, ArrayList<T> selectedItems) {

        // An empty or null selection returns without any prompt.
        if (VerifyUtil.isNullOrEmpty(selectedItems)) {
            LogUtil.w(TAG, "doneSelect->Invalid param of selectedList null or empty");
            return;
        }
        //超出最大人数
        if (isOverMaximumMemberCount(context, selectedItems)) {
            // Selections over the limit are not shared.
            return;
        }
        if (VerifyUtil.isNullOrEmpty(selectedItems)) {
            LogUtil.w(TAG, "onForward->Invalid param of selectedList null or empty");
            return;
        }
        // The callback ignores the ReturnMessage, so the screen closes whatever result the task
        // reports, and only when the context is an Activity.
        new SendSystemLinkShareMsgTask(context, selectedItems, toSendContent, new OnTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage result) {
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }
}
