/*
 * Picks task "attention" users from contacts and returns their user IDs to the calling activity.
 * loadExtraData first stores the IDs of existing members from the intent. When selection is done,
 * doneSelect collects each selected Contacter's userID and gathers the names of those not among
 * the existing members. If any are found, it asks the user to confirm before returning the IDs;
 * otherwise it returns them at once. In both cases the IDs go back as RESULT_OK under
 * "extra_userid_list". The selectable cap starts from the user's configured small-member limit,
 * adjusted by the existing and preselected counts.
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

public class SelectFromTaskAttentions extends SelectFromWhere implements Serializable
{
    private static final String TAG = "SelectFromTaskAttentions";

    /**
     * Read once at construction from the logged-in user's config, so getUserInfo() and its config
     * must be non-null when this object is built.
     */
    private final int maximumMemberCount;

    /**
     * Null until loadExtraData runs. A null value counts as no members in doneSelect and as zero
     * in the cap.
     */
    private int[] existMemberIds;

    public SelectFromTaskAttentions()
    {
        super(15, new SelectScope(false, true, true, true, false, true));
        UserInfo user = MyApplication.getInstance().getUserInfo();
        maximumMemberCount = user.getConfig().getSmallMemberLimit();

    }

    public boolean isSetResult()
    {
        return true;
    }

    public boolean isShowGroup()
    {
        return true;
    }

    public boolean isMultiContacterSelectMode()
    {
        return true;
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
            // Sized to the whole selection; a null entry is skipped, leaving 0 in its slot.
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
                // The scan does not stop at a match, which gives the same result. For example,
                // with existing IDs {5, 8} and selected 5 and 9, only 9's name is collected.
                for (int j = 0; existMemberIds != null && j < existMemberIds.length; j++)
                {
                    if (item.userID == existMemberIds[j])
                    {
                        notMember = false;
                    }
                }

                if (notMember)
                {

                    // Names are joined with "、", giving for example "A、B" for two non-members.
                    if (notMemberNames.isEmpty())
                    {
                        notMemberNames = notMemberNames + item.realName;
                    }
                    else
                    {
                        notMemberNames = notMemberNames + "、" + item.realName;
                    }
                }
            }

            // Confirming returns exactly what the no-dialog branch returns; cancelling does
            // nothing and leaves the picker open.
            if (!notMemberNames.isEmpty())
            {
                UserConfirmDialog dialog = new UserConfirmDialog(context, context.getString(R.string.tudou_select_attention_confirm, notMemberNames), new View.OnClickListener()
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
        if (existMemberIds != null)
        {
            defaultSelectCount = existMemberIds.length;
        }

        int defaultSelectAttentionCount = 0;
        if (defaultSelectUserIds != null)
        {
            defaultSelectAttentionCount = defaultSelectUserIds.length;
        }

        // Existing members use up slots, while preselected attentions are added back because they
        // are already in the selection. For example, with a limit of 20, 6 existing and 2
        // preselected, the cap is 20 - 6 + 2 = 16.
        return maximumMemberCount - defaultSelectCount + defaultSelectAttentionCount;
    }

    @Override
    public String getOverMaximumMemberMsg()
    {
        // Shows the raw configured limit, not the adjusted value computed above.
        return MyApplication.getInstance().getResources().getString(R.string.uc_task_attentions_limit_msg, maximumMemberCount);
    }

}
