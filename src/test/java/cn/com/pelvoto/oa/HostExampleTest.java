/*
 * Robolectric tests that drive the host's React Native native side directly, without a JavaScript
 * engine. The first test calls the push module's two methods, then creates each view manager's
 * view. For AddressBook and Empty views, it checks that the view hosts its fragment on each of two
 * passes; for the progress bar, it checks the stored value. The second test takes
 * FragmentContainerModule from OAReactPackage and checks that each open call starts a
 * FragmentContainer holding the expected fragment. Both tests need a React context resumed with a
 * live activity, and the helpers fake the themed context and build each started container.
 */
package cn.com.pelvoto.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.pelvoto.oa.cydelix.EmptyFragment;
import cn.com.pelvoto.oa.cydelix.EmptyFragmentManager;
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
 * packages, the JPush module's two methods, each native view (AddressBook and Empty shown twice in one
 * activity), and the FragmentContainer module opening each native screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExampleTest {

    @Test
    public void theHostsReactPackagesGiveTheJPushModuleAndTheThreeViews() throws Exception {
        // The setup call runs the activity through create, start and resume, so fragments can be
        // attached to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Registers the activity as the React context's current activity, as a running React host
        // would.
        reactContext.onHostResume(activity);

        List<NativeModule> modules = new JPushReactPackage().createNativeModules(reactContext);
        // Relies on the push module being the first module the package returns.
        JPushModule jpush = (JPushModule) modules.get(0);
        assertEquals("Jpush", jpush.getName());
        jpush.setBadgeNumber(3);
        // Setting and then clearing the badge only checks that neither call throws.
        jpush.setBadgeNumber(0);
        final List<Object> resolved = new ArrayList<>();
        // Resolve stores its first argument and reject stores null, so a rejection fails the
        // instanceof check; the assertion also needs the promise to settle before the call
        // returns.
        jpush.getRegistrationID(new PromiseImpl(args -> resolved.add(args[0]), args -> resolved.add(null)));
        assertTrue(resolved.get(0) instanceof String);

        ThemedReactContext themed = themedContext(reactContext, activity);
        FrameLayout page = new FrameLayout(activity);
        // Making the page the content view attaches added views to the window, which the isShown
        // checks below depend on.
        activity.setContentView(page);
        List<String> names = new ArrayList<>();
        for (ViewManager manager : new OAReactPackage().createViewManagers(reactContext)) {
            names.add(manager.getName());
            if (manager instanceof ProgressBarManager) {
                // The progress bar view hosts no fragment, so it is checked only for its progress
                // value and skips the two-pass loop.
                ProgressBar view = (ProgressBar) manager.createView(themed, null);
                ((ProgressBarManager) manager).setProgress(view, 40);
                assertEquals(40, view.getProgress());
                continue;
            }
            // 同一Activity里页面显示两次：显示、关闭（React丢弃视图）、再显示
            for (int shown = 0; shown < 2; shown++) {
                View view = manager.createView(themed, null);
                page.addView(view);
                // The container id is chosen by manager type; the assertions then require that the
                // manager's own view is the parent of the fragment's view.
                android.app.Fragment fragment = activity.getFragmentManager()
                        .findFragmentById(manager instanceof EmptyFragmentManager ? R.id.frg_empty : R.id.frg_address_book);
                assertEquals(manager instanceof EmptyFragmentManager ? EmptyFragment.class : AddressBookFragment.class, fragment.getClass());
                assertSame(view, fragment.getView().getParent());
                assertTrue(fragment.getView().isShown());
                if (fragment instanceof AddressBookFragment) {
                    assertEquals("通讯录", ((TextView) view.findViewById(R.id.common_title_tv)).getText().toString());
                }
                page.removeView(view);
                // Removing the view and dropping it mirrors a React unmount; the second pass then
                // checks that a fresh view still finds and shows its fragment.
                manager.onDropViewInstance(view);
            }
        }
        // The expected names follow the order in which the package returns its managers.
        assertEquals("[AddressBook, Empty, ProgressBar]", names.toString());
    }

    @Test
    public void theFragmentContainerModuleOpensEachNativeScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        reactContext.onHostResume(activity);
        // Relies on FragmentContainerModule being the first native module the package returns.
        FragmentContainerModule module = (FragmentContainerModule) new OAReactPackage().createNativeModules(reactContext).get(0);
        assertEquals("FragmentContainer", module.getName());

        module.open(FragmentContainer.SESSION_LIST);
        // Each open is read back in order, because started consumes one recorded intent per call.
        FragmentContainer sessions = started(activity);
        assertTrue(contentOf(sessions) instanceof SessionListFragment);
        assertTrue(sessions.findViewById(R.id.msg_session_list_list_view).isShown());

        module.open(FragmentContainer.ADDRESS_BOOK);
        FragmentContainer addressBook = started(activity);
        assertTrue(contentOf(addressBook) instanceof AddressBookFragment);
        assertEquals("通讯录", ((TextView) addressBook.findViewById(R.id.common_title_tv)).getText().toString());
    }

    /**
     * A ThemedReactContext without the JavaScript bridge (its constructor needs a running one, and
     * no JavaScript runs here): the activity as its base, the React context for the current activity.
     */
    private static ThemedReactContext themedContext(ReactApplicationContext reactContext, Activity activity) throws Exception {
        // The theUnsafe field holds the JDK's Unsafe instance; allocateInstance creates a
        // ThemedReactContext without running a constructor, so its fields stay empty until set
        // below.
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        ThemedReactContext themed = (ThemedReactContext) ((Unsafe) unsafeField.get(null)).allocateInstance(ThemedReactContext.class);
        // mBase is the ContextWrapper delegate, so resources, theme and system services come from
        // the activity.
        ReflectionHelpers.setField(ContextWrapper.class, themed, "mBase", activity);
        // Points the themed context at the resumed React context, in place of one obtained from a
        // bridge.
        ReflectionHelpers.setField(ThemedReactContext.class, themed, "mReactApplicationContext", reactContext);
        return themed;
    }

    /** The FragmentContainer the module started from the React page's activity. */
    private static FragmentContainer started(Activity activity) {
        // Takes the next intent the activity recorded as started; the class-name check confirms
        // the module targeted FragmentContainer.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentContainer.class.getName(), intent.getComponent().getClassName());
        // Builds the container from that same intent, extras included, and runs its full lifecycle
        // before its fragment is looked up.
        return Robolectric.buildActivity(FragmentContainer.class, intent).setup().get();
    }

    private static android.app.Fragment contentOf(FragmentContainer container) {
        // A missing fragment in the content slot fails here, rather than later as a
        // NullPointerException.
        android.app.Fragment fragment = container.getFragmentManager().findFragmentById(R.id.content);
        assertNotNull(fragment);
        return fragment;
    }
}
