/*
 * Sets up a contact-only picker for group sending. A non-empty selection is handed to
 * GroupMsgEditActivity under "extra_contacter", and then the picker finishes. A null or empty
 * selection only logs a warning.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sellelor.uc.activity.groupsend.GroupMsgEditActivity;
import com.sellelor.uc.base.log.LogUtil;

import java.util.ArrayList;

public class SelectFromGroupSendMsg extends SelectFromWhere {
    private final static String TAG = "SelectFromStartChat";

    private static final long serialVersionUID = 8414487787841813680L;

    public SelectFromGroupSendMsg() {
        super(13, new SelectScope(false, true, true, true, false, true));
    }

    @Override
    public boolean isShowGroup() {
        return false;
    }

    @Override
    public <T> void doneSelect(Context context, ArrayList<T> selectedList) {
        if (selectedList != null && selectedList.size() > 0) {
            Intent intent = new Intent(context, GroupMsgEditActivity.class);
            // An ArrayList resolves to the Serializable overload of putExtra, so the selected
            // elements must be serializable for the intent to carry them.
            intent.putExtra("extra_contacter", selectedList);
            context.startActivity(intent);
            // The editor is started before the picker finishes, so going back from the editor
            // skips the picker.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        } else {
            LogUtil.w(TAG, "selected contact is null or size is 0");
        }
    }
}
