/*
 * Opens the option menu page with a source flag of 2 in its intent. It checks that the
 * add-conference entry is hidden, and that choosing create-project starts
 * CreateProjectTeamActivity with the same flag passed along.
 */
package com.sellelor.uc.activity.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.contact.CreateProjectTeamActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 选项菜单页（树内无入口）：从通讯录进入时隐藏预约会议，创建项目组带上来源标记。
 */
@RunWith(RobolectricTestRunner.class)
public class CommonOptionActivityTest {

    @Test
    public void fromTheAddressBookItHidesConferencesAndCreatesAProject() {
        // The flag value 2 is what makes the page hide the conference entry and what the next
        // screen is expected to receive.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonOptionActivity.class)
                .putExtra("extra_from_activity_flag", 2);
        CommonOptionActivity activity = Robolectric.buildActivity(CommonOptionActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.msg_menu_addconf).getVisibility());

        activity.findViewById(R.id.msg_menu_createproject).performClick();
        // The click is not followed. Robolectric only records the started intent, which is read
        // here.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateProjectTeamActivity.class.getName(), next.getComponent().getClassName());
        // The default 0 makes a missing extra fail the check rather than throw.
        assertEquals(2, next.getIntExtra("extra_from_activity_flag", 0));
    }
}
