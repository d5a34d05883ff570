/*
 * Selection mode for adding members to a group, limited by a member cap read from the signed-in
 * user's config at construction. doneSelect first checks the selection against the cap through
 * isOverMaximumMemberCount, then returns the chosen user IDs as an int array extra.
 * getSelectableMaximumMemberCount subtracts the preselected IDs from the cap, and
 * getOverMaximumMemberMsg puts the cap into the limit message.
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

/**
 * <p>Description: 公有云中群中添加群成员请求模式</p>
 */
public class SelectFromCloudAddMember extends SelectFromWhere implements Serializable
{
    private static final String TAG = "SelectFromCloudAddMember";
    /**
     * Fixed when the object is built, so later config changes don't affect an existing instance.
     */
    private final int maximumMemberCount;

    public SelectFromCloudAddMember()
    {
        super(9, new SelectScope(false, true, true, true, false, true));
        // Needs getUserInfo() to return a user with a config at construction time.
        UserInfo user = MyApplication.getInstance().getUserInfo();
        maximumMemberCount = user.getConfig().getSmallMemberLimit();
    }

    @Override
    public boolean isSetResult()
    {
        return true;
    }

    @Override
    public boolean isShowGroup()
    {
        return true;
    }

    @Override
    public void loadExtraData(Intent intent)
    {
        super.loadExtraData(intent);
    }

    @Override
    public <T> void doneSelect(Context context, ArrayList<T> items)
    {
        // When the selection is over the limit, doneSelect returns without setting a result and
        // the activity stays open.
        if (isOverMaximumMemberCount(context, items))
        {
            return;
        }
        // Items are treated as Contacter. A null entry leaves 0 in its slot, so the array length
        // always equals items.size().
        List<Contacter> selectedItems = (List<Contacter>) items;
        int count = items.size();
        int[] userIds = new int[count];
        for (int i = 0; i < count; i++)
        {
            Contacter contacter = selectedItems.get(i);
            if (contacter != null)
            {
                userIds[i] = contacter.userID;
            }
        }

        Bundle b = new Bundle();
        b.putIntArray("extra_userid_list", userIds);
        Intent intent = new Intent();
        intent.putExtras(b);

        if (context instanceof Activity)
        {
            // Only an Activity context receives the IDs; any other context is logged and ignored.
            LogUtil.i(TAG, "doneSelect->result %s", StringUtil.parseIntArrayToStr(userIds));
            ((Activity) context).setResult(Activity.RESULT_OK, intent);
            ((Activity) context).finish();
        }
        else
        {
            LogUtil.i(TAG, "doneSelect->invalid context type: %s", context);
        }
    }

    @Override
    public int getSelectableMaximumMemberCount()
    {
        // Example: a cap of 50 with 3 preselected IDs leaves 47 selectable; with no preselected
        // IDs the whole cap is returned.
        int defaultSelectUserCount = 0;
        if (defaultSelectUserIds != null)
        {
            defaultSelectUserCount = defaultSelectUserIds.length;
        }
        return maximumMemberCount - defaultSelectUserCount;
    }

    @Override
    public String getOverMaximumMemberMsg()
    {
        // The message uses the full cap, not the remaining count from
        // getSelectableMaximumMemberCount.
        return MyApplication.getInstance().getResources().getString(R.string.yunku_member_limit_msg, maximumMemberCount);
    }
}
