/*
 * Checks the view manager named "Empty": its layout holds an EmptyFragment, found by fragment id
 * once the layout is inside a page. The first test detaches that fragment, checks the id is free
 * again, then builds a second view and expects a new EmptyFragment under the same id. The second
 * test destroys the activity after its state was saved while the view is still attached, and
 * checks only that this ends with a destroyed activity and no exception.
 */
package cn.com.pelvoto.oa.cydelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.com.pelvoto.oa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * React Native 页面中的 "Empty" 视图：布局承载空白Fragment，视图移除后Fragment随之移除，可再次创建。
 */
@RunWith(RobolectricTestRunner.class)
public class EmptyFragmentManagerTest {

    @Test
    public void theEmptyViewHoldsTheEmptyFragmentAndCanBeMadeAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A FrameLayout page is the content view, so the Empty layout can be added to it and later
        // removed from it.
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        EmptyFragmentManager manager = new EmptyFragmentManager();
        assertEquals("Empty", manager.getName());

        RelativeLayout view = manager.createViewInstance(AddressBookFragmentManagerTest.themedContext(activity));
        page.addView(view);
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.frg_empty);
        assertEquals(EmptyFragment.class, fragment.getClass());
        assertSame(view, fragment.getView().getParent());

        // 页面关闭：Fragment的视图销毁时把自己移除，下一个 "Empty" 视图不会遇到重复的id
        activity.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        // commitNow runs the detach at once; this call then runs the removal the fragment queues
        // when its view is destroyed, before the lookup below.
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.frg_empty));
        page.removeView(view);
        // This second view is never added to the page; the lookup alone shows that a fresh
        // EmptyFragment was registered under the freed id.
        manager.createViewInstance(AddressBookFragmentManagerTest.themedContext(activity));
        assertEquals(EmptyFragment.class, activity.getFragmentManager().findFragmentById(R.id.frg_empty).getClass());
    }

    @Test
    public void closingTheActivityAfterItsStateWasSavedDoesNotCrash() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        page.addView(new EmptyFragmentManager().createViewInstance(AddressBookFragmentManagerTest.themedContext(activity)));

        // 退到后台（状态已保存）后 Activity 被销毁
        controller.pause().saveInstanceState(new Bundle()).stop().destroy();
        assertTrue(activity.isDestroyed());
    }
}
