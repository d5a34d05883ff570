/*
 * Selection mode for picking the target of an @ mention: mode code 0, an all-false SelectScope, no
 * groups and single-select for both contacts and groups. doneSelect returns the chosen items to
 * the calling activity as a parcelable extra.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: 选择@目标请求模式</p>
 */
public class SelectFromAtUser extends SelectFromWhere{

    private Discussion discussion;
    private List<Contacter> memberList;
    /**
     * The group and its member list are stored as given; this class never reads or changes them.
     */
    public SelectFromAtUser(Discussion group, List<Contacter> list) {
        super(0, new SelectScope(false, false, false, false, false, false));
        discussion = group;
        memberList = list;
    }

    @Override
    public boolean isShowGroup() {
        return false;
    }

    @Override
    public boolean isMultiContacterSelectMode() {
        return false;
    }

    @Override
    public boolean isMultiGroupSelectMode() {
        return false;
    }

    @Override
    public <T> void doneSelect(Context context, ArrayList<T> items) {
        Bundle b = new Bundle();
        b.putParcelableArrayList("extra_contacter_list", (ArrayList) items);

        Intent intent = new Intent();
        intent.putExtras(b);

        // The result is set and the activity finished only for an Activity context; otherwise
        // nothing is returned.
        if (context instanceof Activity) {
            ((Activity) context).setResult(Activity.RESULT_OK, intent);
            ((Activity) context).finish();
        }
    }
}
