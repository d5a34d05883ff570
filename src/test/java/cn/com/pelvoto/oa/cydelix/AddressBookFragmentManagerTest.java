/*
 * Checks that the view manager named "AddressBook" builds a RelativeLayout holding an
 * AddressBookFragment, found by its fragment id once the layout is the activity's content view. It
 * also provides themedContext, which the Empty view test reuses to get a ThemedReactContext for a
 * Robolectric activity without starting a JavaScript bridge.
 */
package cn.com.pelvoto.oa.cydelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContextWrapper;
import android.widget.RelativeLayout;

import cn.com.pelvoto.oa.R;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.sellelor.uc.activity.contact.AddressBookFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * React Native 页面中的 "AddressBook" 视图：布局里承载聊天模块的通讯录。
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookFragmentManagerTest {

    @Test
    public void theAddressBookViewHoldsTheAddressBook() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AddressBookFragmentManager manager = new AddressBookFragmentManager();
        assertEquals("AddressBook", manager.getName());

        // The returned layout becomes the whole content view, and the fragment is looked up only
        // after that.
        RelativeLayout view = manager.createViewInstance(themedContext(activity));
        activity.setContentView(view);

        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.frg_address_book);
        assertEquals(AddressBookFragment.class, fragment.getClass());
        // The fragment's own view must sit directly inside the returned layout, not somewhere else
        // in the activity.
        assertSame(view, fragment.getView().getParent());
    }

    /** A ThemedReactContext over the activity, without the JavaScript bridge (no JavaScript runs here). */
    static ThemedReactContext themedContext(Activity activity) throws Exception {
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // onHostResume gives the application context this activity as its current activity before
        // the themed context is built around it.
        reactContext.onHostResume(activity);
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        // allocateInstance creates the object without running any constructor, so every field
        // starts unset and only the two filled in below have values.
        ThemedReactContext themed = (ThemedReactContext) ((Unsafe) unsafeField.get(null)).allocateInstance(ThemedReactContext.class);
        // mBase is the ContextWrapper delegate, so resources, theme and system services come from
        // the activity.
        ReflectionHelpers.setField(ContextWrapper.class, themed, "mBase", activity);
        ReflectionHelpers.setField(ThemedReactContext.class, themed, "mReactApplicationContext", reactContext);
        return themed;
    }
}
