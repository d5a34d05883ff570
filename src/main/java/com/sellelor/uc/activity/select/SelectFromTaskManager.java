/*
 * Lets the user pick one contact as manager. The constructor reads the member limit from the
 * current user's config. The base class check caps each selection at that limit minus any
 * preselected users. When doneSelect gets exactly one contact, it asks for confirmation. On
 * confirm it returns that user's id to the calling activity and finishes that activity.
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

public class SelectFromTaskManager extends SelectFromWhere implements Serializable {

    private static final String TAG = "SelectFromTaskManager";
    /**
     * Read once in the constructor, so a config change after this object is built is not seen. The
     * over-limit message also uses this full value, not the value reduced by preselected users.
     */
    private final int maximumMemberCount;
    private int[] existMemberIds;

    public SelectFromTaskManager() {
        super(14, new SelectScope(false, false, true, false, false, false));
        // The application must already hold the user info and its config when this object is
        // built, or the chained calls throw a NullPointerException here.
        UserInfo user = MyApplication.getInstance().getUserInfo();
        maximumMemberCount = user.getConfig().getSmallMemberLimit();
    }

    public boolean isSetResult() {
        return true;
    }

    public boolean isShowGroup() {
        return false;
    }

    public boolean isMultiContacterSelectMode() {
        return false;
    }

    @Override
    public void loadExtraData(Intent data) {
        // Reads this extra first, then lets the base class load the default user and group ids
        // from the same intent.
        existMemberIds = data.getIntArrayExtra("extra_mf_member_ids");
        super.loadExtraData(data);
    }

    @Override
    public <T> void doneSelect(final Context context, ArrayList<T> selected) {
        // Returns early when the selection is larger than the remaining limit; the base check has
        // already shown the toast.
        if (isOverMaximumMemberCount(context, selected)) {
            return;
        }
        List<Contacter> selectedUserList = (List<Contacter>) selected;
        int len = selectedUserList.size();
        // Only a selection of exactly one contact goes on to the confirmation; any other size
        // returns without feedback.
        if (len == 1) {
        	final int[] selectedUserIds = new int[len];
        	int i = 0;
            for (Contacter item : selectedUserList) {
                selectedUserIds[i] = item.userID;
                i++;
            }
        	
        	// The first contact's real name is put into the confirmation text so the user can see
        	// who becomes manager.
        	String managerName = selectedUserList.get(0).realName;
            UserConfirmDialog dialog =  new UserConfirmDialog(context, context.getString(R.string.tudou_select_manager_confirm,
            		managerName), new View.OnClickListener() {
            			public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            // The id is wrapped in an int array under "extra_userid_list", the
                            // same key the base class reads default user ids from. The caller gets
                            // it in that array form.
                            bundle.putIntArray("extra_userid_list", selectedUserIds);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            // A result can only be set on an Activity. With any other context the
                            // click is just logged and nothing is returned.
                            if (context instanceof Activity) {
                            	LogUtil.i(TAG, "doneSelect->result %s", StringUtil.parseIntArrayToStr(selectedUserIds));
                                ((Activity)context).setResult(Activity.RESULT_OK, intent);
                                ((Activity)context).finish();
                            } else {
                                LogUtil.i(TAG, "doneSelect->invalid context type: %s", context);
                            }
            			}
            		}, new View.OnClickListener() {
            			 // The cancel handler does nothing of its own.
            			 public void onClick(View v) {
            			 }
            		});
            dialog.show();
        }
    }

    @Override
    public int getSelectableMaximumMemberCount() {
    	// Preselected users count against the limit. With a limit of 10 and 3 default ids, 7 more
    	// may be chosen and an eighth trips the check. With no defaults the whole limit is free. A
    	// negative difference makes the base check skip the limit, because it tests only values of
    	// zero or more.
    	int defaultSelectCount = 0;
    	if (defaultSelectUserIds != null) {
    		defaultSelectCount = defaultSelectUserIds.length;
    	}
        return maximumMemberCount - defaultSelectCount;
    }

    @Override
    public String getOverMaximumMemberMsg() {
        return MyApplication.getInstance().getResources().getString(R.string.mf_member_limit_msg, maximumMemberCount);
    }
}
