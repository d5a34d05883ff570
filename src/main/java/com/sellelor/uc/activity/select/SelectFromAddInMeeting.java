/*
 * Selection mode for adding meeting participants: mode code 1, no group view, and doneSelect hands
 * the selected items back as a parcelable extra with RESULT_OK, then finishes the activity.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * <p>Title: SelectFromAddInMeeting</p>
 */
public class SelectFromAddInMeeting extends SelectFromWhere
{
    private static final long serialVersionUID = -6612423277289162837L;

    public SelectFromAddInMeeting()
    {
        super(1, new SelectScope(false, true, true, true, false, true));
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
        Bundle b = new Bundle();
        // Items go in as a parcelable list, so each selected item must implement Parcelable.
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
