/*
 * Selection mode that returns the picked contacts, along with the phone contacts held in
 * SelectedDataStore, to the calling activity as its result. It passes mode code 8 and a
 * SelectScope to SelectFromWhere, and shows groups. doneSelect puts both lists in Serializable
 * extras, sets RESULT_OK and finishes the activity.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>Title: SelectFromAddConfPart</p>
 */
public class SelectFromAddConfPart extends SelectFromWhere
{
    private static final long serialVersionUID = -6612423277289162837L;

    public SelectFromAddConfPart(Class clz)
    {
        super(8, new SelectScope(false, true, true, true, true, true));
        this.fromClass = clz;
    }

    /**
     * Differs from the first constructor only in taking the fifth SelectScope flag from isFilter
     * instead of true.
     */
    public SelectFromAddConfPart(Class clz, boolean isFilter)
    {
        super(8, new SelectScope(false, true, true, true, isFilter, true));
        this.fromClass = clz;
    }

    @Override
    public boolean isShowGroup()
    {
        return true;
    }

    @Override
    public boolean isSetResult()
    {
        return true;
    }

    @Override
    public <T> void doneSelect(Context context, ArrayList<T> items)
    {
        // 把已选择的联系人填充进去
        Bundle b = new Bundle();
        b.putSerializable("extra_contacter_list", items);

        // 把已选择的手机联系人到intent
        b.putSerializable("extra_phone_contacter_list",
                (Serializable) SelectedDataStore.getIntance().getPhoneContacters());
        Intent intent = new Intent();
        intent.putExtras(b);
        // With a context that is not an Activity, the bundle is built but nothing is returned.
        if (context instanceof Activity)
        {
            ((Activity) context).setResult(Activity.RESULT_OK, intent);
            ((Activity) context).finish();
        }
    }
}
