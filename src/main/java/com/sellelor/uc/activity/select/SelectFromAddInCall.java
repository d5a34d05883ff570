/*
 * Selection mode for adding people to a call, capped so the call holds at most 9 people counting
 * those already in it. ids holds the user IDs already present. doneSelect counts each selected
 * Contacter whose ID is not in ids, then either shows a limit toast or returns the list as a
 * parcelable extra and finishes the activity.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: SelectFromAddInCall</p>
 */
public class SelectFromAddInCall extends SelectFromWhere
{
    private static final long serialVersionUID = -6612423277289162837L;

    /**
     * User IDs as strings, matched against String.valueOf(userID); it must be non-null, since
     * doneSelect calls size() on it.
     */
    private  List<String> ids; 
    public SelectFromAddInCall(List<String> ids)
    {
        super(1, new SelectScope(false, false, false, false, false, true));
        this.ids = ids;
    }

    @Override
    public boolean isShowGroup()
    {
        return false;
    }

    @Override
    public boolean isSetResult()
    {
        return true;
    }

    @Override
    public <T> void doneSelect(Context context, ArrayList<T> items)
    {
        // Example: 7 IDs present and 3 new contacts selected gives 10, over 9, so the toast is
        // shown. Reselecting someone already in ids or selecting non-Contacter items adds nothing.
        int curentCount = ids.size(); 
        // A null or empty selection does nothing: no result is set and the activity stays open.
        if (!VerifyUtil.isNullOrEmpty(items)) {
            for(T t : items){
                if(t instanceof Contacter){
                    Contacter contacter = (Contacter) t;
                    if(!ids.contains(String.valueOf(contacter.userID))){
                        curentCount++;
                    }
                }
            }
            // 当前人数 + 新添加人数超过上限时提示，不允许添加
            if (curentCount > 9) {
                String title = context.getString(R.string.call_group_call_limit_person_tip);
                PromptUtil.showToastMessage(title, false);
            } else {
                Bundle b = new Bundle();
                // The whole selection is returned, including people already in ids; the count
                // above only decides whether it is allowed.
                b.putParcelableArrayList("extra_contacter_list", (ArrayList) items);

                Intent intent = new Intent();
                intent.putExtras(b);
                if (context instanceof Activity)
                {
                    ((Activity) context).setResult(Activity.RESULT_OK, intent);
                    ((Activity) context).finish();
                }
            }
        }

    }

}
