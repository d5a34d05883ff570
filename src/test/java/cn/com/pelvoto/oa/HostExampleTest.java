package cn.com.pelvoto.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.com.pelvoto.oa.download.ProgressBarManager;
import cn.com.pelvoto.oa.jpush.JPushModule;
import cn.com.pelvoto.oa.jpush.JPushReactPackage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.sellelor.uc.activity.contact.AddressBookFragment;
import com.sellelor.uc.activity.msgmgr.SessionListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import sun.misc.Unsafe;

/**
 * The host's part, as its React Native JavaScript would use it (which cannot run here): the React
 * packages, the JPush module's two methods, each native view, and FragmentContainer with each tag.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExampleTest {

    @Test
    public void theHostsReactPackagesGiveTheJPushModuleAndTheThreeViews() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        reactContext.onHostResume(activity);

        List<NativeModule> modules = new JPushReactPackage().createNativeModules(reactContext);
        JPushModule jpush = (JPushModule) modules.get(0);
        assertEquals("Jpush", jpush.getName());
        jpush.setBadgeNumber(3);
        jpush.setBadgeNumber(0);
        final List<Object> resolved = new ArrayList<>();
        jpush.getRegistrationID(new PromiseImpl(args -> resolved.add(args[0]), args -> resolved.add(null)));
        assertTrue(resolved.get(0) instanceof String);

        ThemedReactContext themed = themedContext(reactContext, activity);
        List<String> names = new ArrayList<>();
        for (ViewManager manager : new OAReactPackage().createViewManagers(reactContext)) {
            View view = manager.createView(themed, null);
            names.add(manager.getName());
            if (manager instanceof ProgressBarManager) {
                ((ProgressBarManager) manager).setProgress((ProgressBar) view, 40);
                assertEquals(40, ((ProgressBar) view).getProgress());
            } else {
                assertTrue(view instanceof RelativeLayout);
            }
        }
        assertEquals("[AddressBook, Empty, ProgressBar]", names.toString());
    }

    @Test
    public void fragmentContainerShowsTheFragmentItsTagNames() {
        assertTrue(contentOf(FragmentContainer.SESSION_LIST) instanceof SessionListFragment);
        assertTrue(contentOf(FragmentContainer.ADDRESS_BOOK) instanceof AddressBookFragment);
    }

    /**
     * A ThemedReactContext without the JavaScript bridge (its constructor needs a running one, and
     * no JavaScript runs here): the activity as its base, the React context for the current activity.
     */
    private static ThemedReactContext themedContext(ReactApplicationContext reactContext, Activity activity) throws Exception {
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        ThemedReactContext themed = (ThemedReactContext) ((Unsafe) unsafeField.get(null)).allocateInstance(ThemedReactContext.class);
        ReflectionHelpers.setField(ContextWrapper.class, themed, "mBase", activity);
        ReflectionHelpers.setField(ThemedReactContext.class, themed, "mReactApplicationContext", reactContext);
        return themed;
    }

    private static android.app.Fragment contentOf(String tag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentContainer.class)
                .putExtra(FragmentContainer.FRAGMENT_TAG, tag);
        FragmentContainer container = Robolectric.buildActivity(FragmentContainer.class, intent).setup().get();
        android.app.Fragment fragment = container.getFragmentManager().findFragmentById(R.id.content);
        assertNotNull(fragment);
        return fragment;
    }
}
