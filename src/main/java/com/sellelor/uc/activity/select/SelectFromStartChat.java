/*
 * Starts a new chat with the selected contacts, passing no message content and the tag JSON held
 * by the SelectedDataStore singleton; an empty or null selection only logs a warning.
 */
package com.sellelor.uc.activity.select;

import android.content.Context;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;

import java.util.ArrayList;
import java.util.Collection;

public class SelectFromStartChat extends SelectFromWhere {

    private static final String TAG = "SelectFromStartChat";
    private static final long serialVersionUID = 8414487787841813680L;

    public SelectFromStartChat() {

        super(1,new SelectScope(false, true, true, true, false, true));
    }

    @Override
    public boolean isShowGroup() {
        return false;
    }


    @Override
    public <T> void doneSelect(Context context, ArrayList<T> selectedItems) {

        if(selectedItems != null && selectedItems.size() > 0) {
            ArrayList<Contacter> groupMemberlist = new ArrayList<Contacter>();
            // Unchecked cast; the selected items are expected to be Contacter instances.
            groupMemberlist.addAll((Collection<? extends Contacter>) selectedItems);
            // The null content argument means the chat opens without a message being sent.
            ChatSessionHelper.startNewChat(context,groupMemberlist, null, 2, false,
                SelectedDataStore.getIntance().getTagJsonParam());
        }else {
            LogUtil.w(TAG,"selected contact is null or size is 0");
        }
    }
}
