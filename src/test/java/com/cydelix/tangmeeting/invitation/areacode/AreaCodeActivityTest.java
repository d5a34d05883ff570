/*
 * Walks the area-code pick flow. AreaCodeActivity lists codes, and its search bar starts
 * SearchAreaCodeActivity for a result. Typing "86" filters the list, and tapping the first match
 * finishes the search with the chosen SortModel. Passing that result back makes AreaCodeActivity
 * finish too, returning RESULT_OK and the same code to its own caller.
 */
package com.cydelix.tangmeeting.invitation.areacode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.cydelix.tangmeeting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AreaCodeActivityTest {

    @Test
    public void searchedAreaCodeIsHandedBackToTheCaller() {
        AreaCodeActivity activity = Robolectric.buildActivity(AreaCodeActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.id_area_code_lv);
        // More than one row shows the full list was loaded when the activity was set up.
        assertTrue(list.getAdapter().getCount() > 1);

        activity.findViewById(R.id.id_layout_search_rl).performClick();
        // The search screen is started for a result, so its pick can flow back to this activity.
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchAreaCodeActivity.class.getName(), search.intent.getComponent().getClassName());
        SearchAreaCodeActivity searchActivity = Robolectric.buildActivity(SearchAreaCodeActivity.class, search.intent)
                .setup().get();
        ((EditText) searchActivity.findViewById(R.id.et_search)).setText("86");
        ListView result = (ListView) searchActivity.findViewById(R.id.id_search_area_code_lv);
        assertTrue(result.getAdapter().getCount() > 0);
        // performItemClick with a null view at position 0 picks the first filtered entry.
        result.performItemClick(null, 0, 0);
        assertTrue(searchActivity.isFinishing());
        Intent picked = shadowOf(searchActivity).getResultIntent();
        SortModel model = (SortModel) picked.getSerializableExtra("AREA_CODE_SORT_MODEL");
        // The code itself is the assertion message, so a failure shows which code came back.
        assertTrue(model.getCode(), model.getCode().contains("86"));

        // receiveResult feeds the search screen's result into AreaCodeActivity as its
        // onActivityResult.
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, picked);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(model.getCode(),
                ((SortModel) shadowOf(activity).getResultIntent().getSerializableExtra("AREA_CODE_SORT_MODEL")).getCode());
    }
}
