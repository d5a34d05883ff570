/*
 * Opens three screens that hold only a toolbar, one after another in a single test, and checks for
 * each that the toolbar is shown and that the home item finishes the activity.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactDepartmentAddActivityTest {

    /** 三个空界面只有工具栏，返回键关闭 */
    @Test
    public void emptyScreensOpenWithAToolbarAndCloseByUp() {
        Class<?>[] screens = {ContactDepartmentAddActivity.class, DialogMemberSelectActivity.class,
                PublishAnnouncementActivity.class};
        for (Class<?> screen : screens) {
            // The array is typed Class<?>, so casting back to an Activity class is unchecked;
            // every entry is an Activity subclass.
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen).setup().get();
            // The simple class name is the assertion message, so a failure names the screen that
            // broke.
            assertTrue(screen.getSimpleName(), activity.findViewById(com.velvovik.library.R.id.toolbar).isShown());
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }
}
