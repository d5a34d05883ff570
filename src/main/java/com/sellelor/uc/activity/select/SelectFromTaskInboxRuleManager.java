/*
 * Picks exactly one contact as manager of a task inbox rule and returns that user's ID to the
 * calling activity. loadExtraData stores the IDs of existing members from the intent. doneSelect
 * acts only when exactly one contact is selected. If that contact is already among the existing
 * IDs, it shows a notice and returns nothing. Otherwise it returns RESULT_OK with the ID under
 * "extra_userid_list".
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sellelor.tasksdk.ui.view.UserConfirmGetDialog;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.settings.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectFromTaskInboxRuleManager extends SelectFromWhere implements Serializable
{
    private static final String TAG = "SelectFromTaskManager";

    /**
     * Read from the logged-in user's config at construction, so getUserInfo() and its config must
     * be non-null then.
     */
    private final int maximumMemberCount;

    /**
     * doneSelect reads its length with no null check, so "extra_mf_member_ids" must be present
     * before a selection completes.
     */
    private int[] existMemberIds;

    public SelectFromTaskInboxRuleManager()
    {
        super(14, new SelectScope(false, false, true, false, false, false));
        UserInfo user = MyApplication.getInstance().getUserInfo();
        maximumMemberCount = user.getConfig().getSmallMemberLimit();

    }

    public boolean isSetResult()
    {
        return true;
    }

    public boolean isShowGroup()
    {
        return false;
    }

    public boolean isMultiContacterSelectMode()
    {
        return false;
    }

    @Override
    public void loadExtraData(Intent intent)
    {
        existMemberIds = intent.getIntArrayExtra("extra_mf_member_ids");
        super.loadExtraData(intent);
    }

    @Override
    public <T> void doneSelect(final Context context, final ArrayList<T> selectedList)
    {
        if (!isOverMaximumMemberCount(context, selectedList))
        {
            List<Contacter> selectedUserList = (List<Contacter>) selectedList;
            final int len = selectedUserList.size();
            // Any selection size other than 1, including 0, does nothing, so the picker stays
            // open.
            if (len == 1)
            {
                final int[] selectedUserIds = new int[len];
                Contacter item = selectedUserList.get(0);
                selectedUserIds[0] = item.userID;
                final String managerName = item.realName;
                boolean isExist = false;
                // The scan has no early exit. For example, existing IDs {4, 9} and a chosen ID of
                // 9 set isExist.
                for (int i = 0; i < existMemberIds.length; i++)
                {
                    if (item.userID == existMemberIds[i])
                    {
                        isExist = true;
                    }
                }
                // This is the reverse of the executor and attention pickers: an existing member is
                // rejected with a notice whose button does nothing, and no result is set.
                if (isExist)
                {
                    UserConfirmGetDialog dialog = new UserConfirmGetDialog(context, context.getString(R.string.tudou_select_inbox_rule_manager_not, managerName), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                        }
                    });
                    dialog.show();
                }
                else
                {
                    Bundle bundle = new Bundle();
                    bundle.putIntArray("extra_userid_list", selectedUserIds);

                    Intent intent = new Intent();
                    intent.putExtras(bundle);

                    if (context instanceof Activity)
                    {
                        LogUtil.i(TAG, "doneSelect->result %s", StringUtil.parseIntArrayToStr(selectedUserIds));
                        ((Activity) context).setResult(Activity.RESULT_OK, intent);
                        ((Activity) context).finish();
                    }
                    else
                    {
                        LogUtil.i(TAG, "doneSelect->invalid context type: %s", context);
                    }
                }
            }
        }
    }

    @Override
    public int getSelectableMaximumMemberCount()
    {
        int defaultSelectCount = 0;
        if (defaultSelectUserIds != null)
        {
            defaultSelectCount = defaultSelectUserIds.length;
        }
        // The cap is the configured limit minus preselected users; for example, 20 with 1
        // preselected gives 19.
        return maximumMemberCount - defaultSelectCount;
    }

    @Override
    public String getOverMaximumMemberMsg()
    {
        return MyApplication.getInstance().getResources().getString(R.string.mf_member_limit_msg, maximumMemberCount);
    }

}
