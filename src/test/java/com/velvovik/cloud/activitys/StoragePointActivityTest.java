/*
 * Checks the storage-point picker without any server. The activity receives a list of two points
 * and the current selection through intent extras, shows them in a ListView, lets the user change
 * the choice and returns it as its result. The first point has an empty identifier and is read
 * through the remote row views; the second has a non-empty one and is read through the private row
 * views.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.UCConstants;
import com.velvovik.cloud.data.LibStoragePointData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StoragePointActivityTest {

    @Test
    public void chosenStoragePointIsCheckedAndReturned() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<LibStoragePointData> points = new ArrayList<>();
        points.add(new LibStoragePointData(1, "", "云端"));
        points.add(new LibStoragePointData(2, "nas01", "机房存储"));
        Intent intent = new Intent(app, StoragePointActivity.class)
                .putParcelableArrayListExtra(UCConstants.EXTRA_STORAGE_POINT_LIST, points)
                .putExtra(UCConstants.EXTRA_STORAGE_POINT, "nas01");
        StoragePointActivity activity = Robolectric.buildActivity(StoragePointActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // populateItems makes the ListView create and lay out its rows so getChildAt returns real
        // views. It is called again after the click so that rows bound after the selection change
        // are the ones inspected.
        shadowOf(list).populateItems();

        View remote = list.getChildAt(0);
        View local = list.getChildAt(1);
        assertEquals("云端", ((TextView) remote.findViewById(R.id.storage_point_remote_name_tv)).getText().toString());
        assertEquals("nas01", ((TextView) local.findViewById(R.id.storage_point_private_storage_tv)).getText().toString());
        // 含云端时私有存储的分组标题在第二行
        assertEquals(View.VISIBLE, local.findViewById(R.id.storage_point_section_name_tv).getVisibility());
        assertEquals(View.GONE, remote.findViewById(R.id.storage_point_remote_check_iv).getVisibility());
        assertEquals(View.VISIBLE, local.findViewById(R.id.storage_point_private_check_iv).getVisibility());

        // Clicking row 0 moves the check from the private point to the remote one.
        shadowOf(list).performItemClick(0);
        shadowOf(list).populateItems();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.storage_point_remote_check_iv).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.storage_point_private_check_iv).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.btn_menu_ok);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The returned extra is the remote point's empty identifier, which shows that the result
        // carries the clicked choice rather than the preselected one.
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra(UCConstants.EXTRA_STORAGE_POINT));
    }
}
