/*
 * Sets up a contact-only picker that starts a new chat with the chosen people. doneSelect copies
 * the selection into a Contacter list and passes it to ChatSessionHelper.startNewChat with the
 * fixed arguments 2 and true. A null or empty selection only logs a warning.
 */
package com.sellelor.uc.activity.select;

import android.content.Context;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;

import java.util.ArrayList;
import java.util.Collection;

public class SelectFromCreateBigGroup extends SelectFromWhere {
    private static final String TAG = "SelectFromCreateBigGroup";

    private static final long serialVersionUID = 1270301484971855110L;

    public SelectFromCreateBigGroup() {
        super(11, new SelectScope(false, true, true, true, false, true));
    }

    @Override
    public boolean isShowGroup() {
        return false;
    }

    @Override
    public <T> void doneSelect(Context context, ArrayList<T> selectedList) {
        if (selectedList != null && selectedList.size() > 0) {
            ArrayList<Contacter> groupMemberlist = new ArrayList<Contacter>();
            // Assumes every selected item is a Contacter. The cast is unchecked, so a wrong
            // element type fails only later, where the element is read.
            groupMemberlist.addAll((Collection<? extends Contacter>) selectedList);
            ChatSessionHelper.startNewChat(context, groupMemberlist, null, 2, true);
        } else {
            LogUtil.w(TAG, "selected contact is null or size is 0");
        }
    }
}
