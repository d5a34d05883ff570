/*
 * Picks a single task executor from contacts only, with groups hidden, and returns the chosen user
 * ID to the calling activity. loadExtraData stores the IDs of existing members from the intent
 * before the base class reads its own extras. doneSelect compares each selected Contacter with
 * those members. If any selected user is not yet a member, it asks for confirmation before
 * returning the result; otherwise it returns at once. In both cases it returns RESULT_OK with the
 * IDs under "extra_userid_list". The selectable cap is the configured small-member limit minus the
 * preselected users.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sellelor.tasksdk.ui.view.UserConfirmDialog;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.settings.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectFromTaskExecutor extends SelectFromWhere implements Serializable
{
    private static final String TAG = "SelectFromTaskExecutor";

    /**
     * Taken from the logged-in user's config at construction, so getUserInfo() and its config must
     * be non-null then.
     */
    private final int maximumMemberCount;

    /**
     * doneSelect reads its length with no null check, so loadExtraData must have found
     * "extra_mf_member_ids" before a selection completes.
     */
    private int[] existMemberIds;

    public SelectFromTaskExecutor()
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
            // Unchecked cast: every element of the selection must be a Contacter.
            List<Contacter> selectedUserList = (List<Contacter>) selectedList;
            final int len = selectedList.size();
            // Sized to the whole selection; a null entry is skipped and leaves 0 in its slot.
            final int[] selectedUserIds = new int[len];
            String notMemberNames = "";
            for (int i = 0; i < len; i++)
            {
                Contacter item = selectedUserList.get(i);
                if (item == null)
                {
                    continue;
                }
                selectedUserIds[i] = item.userID;

                boolean notMember = true;
                // Linear scan with no early exit. For example, existing IDs {3, 7} and a selected
                // ID of 7 mark that user as a member.
                for (int j = 0; j < existMemberIds.length; j++)
                {
                    if (item.userID == existMemberIds[j])
                    {
                        notMember = false;
                    }
                }

                if (notMember)
                {

                    if (notMemberNames.isEmpty())
                    {
                        notMemberNames = notMemberNames + item.realName;
                    }
                    else
                    {
                        // Multiple names are joined with "、", for example "A、B".
                        notMemberNames = notMemberNames + "、" + item.realName;
                    }
                }
            }

            // A non-member triggers a confirmation dialog using the executor prompt. Confirming
            // sends the same result as the branch below; cancelling does nothing and keeps the
            // picker open.
            if (!notMemberNames.isEmpty())
            {
                UserConfirmDialog dialog = new UserConfirmDialog(context, context.getString(R.string.tudou_select_executor_confirm, notMemberNames), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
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
                }, new View.OnClickListener()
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

    @Override
    public int getSelectableMaximumMemberCount()
    {
        int defaultSelectCount = 0;
        if (defaultSelectUserIds != null)
        {
            defaultSelectCount = defaultSelectUserIds.length;
        }
        // Preselected users use up slots. For example, a limit of 20 with 3 preselected gives 17.
        return maximumMemberCount - defaultSelectCount;
    }

    @Override
    public String getOverMaximumMemberMsg()
    {
        // Reports the raw configured limit rather than the reduced cap.
        return MyApplication.getInstance().getResources().getString(R.string.mf_member_limit_msg, maximumMemberCount);
    }

}
