/*
 * Sets up a picker that returns the selected users' ids to the caller. The limit is read from the
 * current user's config at construction, and users already preselected count against it.
 * doneSelect checks the limit, turns the selected Contacters into an int array under
 * "extra_userid_list", sets RESULT_OK and finishes.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.settings.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectFromMFAddMember extends SelectFromWhere implements Serializable {
    private static final String TAG = "SelectFromMFAddMember";

    /**
     * Read once in the constructor, so later config changes do not affect an existing instance.
     */
    private final int maximumMemberCount;

    public SelectFromMFAddMember() {
        super(12, new SelectScope(false, true, true, true, false, true));

        UserInfo user = MyApplication.getInstance().getUserInfo();
        maximumMemberCount = user.getConfig().getSmallMemberLimit();
    }

    @Override
    public boolean isSetResult() {
        return true;
    }

    @Override
    public boolean isShowGroup() {
        return true;
    }

    @Override
    public void loadExtraData(Intent data) {
        // Only delegates; no extra intent data is read for this picker.
        super.loadExtraData(data);
    }

    @Override
    public <T> void doneSelect(Context context, final ArrayList<T> selectedList) {
        if (isOverMaximumMemberCount(context, selectedList)) {
            return;
        }
        // Unchecked cast: every selected item is taken to be a Contacter.
        List<Contacter> selectedUserList = (List<Contacter>) selectedList;
        int len = selectedList.size();
        int[] selectedUserIds = new int[len];
        for (int i = 0; i < len; i++) {
            Contacter item = selectedUserList.get(i);
            // A null entry leaves 0 at its position, so the array length always equals the
            // selection size.
            if (null != item) {
                selectedUserIds[i] = item.userID;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putIntArray("extra_userid_list", selectedUserIds);
        Intent intent = new Intent();
        intent.putExtras(bundle);

        // With a non-Activity context only a log line is written; no result is returned and
        // nothing is finished.
        if (context instanceof Activity) {
            LogUtil.i(TAG, "doneSelect->result %s", StringUtil.parseIntArrayToStr(selectedUserIds));
            ((Activity) context).setResult(Activity.RESULT_OK, intent);
            ((Activity) context).finish();
        } else {
            LogUtil.i(TAG, "doneSelect->invalid context type: %s", context);
        }
    }

    @Override
    public int getSelectableMaximumMemberCount() {
        // Example: a limit of 25 with 3 preselected ids leaves 22 selectable. With
        // defaultSelectUserIds null the full limit is selectable.
        int defaultSelectCount = 0;
        if (null != defaultSelectUserIds) {
            defaultSelectCount = defaultSelectUserIds.length;
        }
        return maximumMemberCount - defaultSelectCount;
    }

    @Override
    public String getOverMaximumMemberMsg() {
        // The message shows the full configured limit, not the remaining count that
        // getSelectableMaximumMemberCount returns.
        return MyApplication.getInstance().getResources().getString(R.string.mf_member_limit_msg, maximumMemberCount);
    }
}
