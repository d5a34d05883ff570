/*
 * Sets up a contact-only picker that returns its selection to the calling screen instead of acting
 * on it. doneSelect puts the list into the result bundle as parcelables under
 * "extra_contacter_list", sets RESULT_OK and finishes. The team name and the caller-supplied class
 * are kept from construction.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

public class SelectFromCreateProjectTeam extends SelectFromWhere {
    private static final String TAG = "SelectFromCreateProject";

    private static final long serialVersionUID = -6612423277289162837L;

    private String teamName;

    public SelectFromCreateProjectTeam(Class clas, String teamName) {
        super(2, new SelectScope(false, true, true, true, false, true));
        this.teamName = teamName;
        this.fromClass = clas;

    }

    @Override
    public boolean isShowGroup() {
        return false;
    }

    @Override
    public boolean isSetResult() {
        return true;
    }

    @Override
    public <T> void doneSelect(Context context, ArrayList<T> selectedList) {
        Bundle bundle = new Bundle();
        // Items must be Parcelable for the bundle to be written; the cast itself is unchecked, and
        // a null or empty list is passed through as it is.
        bundle.putParcelableArrayList("extra_contacter_list", (ArrayList<? extends Parcelable>) selectedList);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // With a non-Activity context no result is set and the picker is not closed.
        if (context instanceof Activity) {
            ((Activity) context).setResult(Activity.RESULT_OK, intent);
            ((Activity) context).finish();
        }
    }
}
