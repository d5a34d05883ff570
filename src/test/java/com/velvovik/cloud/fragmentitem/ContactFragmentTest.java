/*
 * Opens the main screen as if after a login and checks the contacts tab against a stub server.
 * setUp seeds two members in one enterprise with one library and signs in as the first member.
 * openMainScreen builds MainViewActivity, drains the services it asked to start and runs any
 * CompareService by hand, then waits for the pager. The test switches to the contacts tab and
 * waits for the other member's name. It then moves the tab's inner pager to its third page and
 * waits for the enterprise and library names.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.services.CompareService;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.testing.CloudUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {
    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        CloudStore store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        CloudStore.Member peer = store.addMember("李四", "ls@example.com", "pw", "12");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id, peer.id);
        store.addLibrary(ent.id, "项目资料", me.id);
        app = RuntimeEnvironment.getApplication();
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean showsText(View view, String text) {
        // Unlike the search test's helper, this one requires isShown, so text on hidden pages or
        // views does not count; EditTexts are not excluded here.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private MainViewActivity openMainScreen() throws Exception {
        Intent intent = new Intent(app, MainViewActivity.class).putExtra("is_login", true);
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class, intent).setup().get();
        // Robolectric records startService calls instead of running the services. The loop pops
        // each recorded intent, creates and starts any CompareService with start id 1, and drops
        // the others.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (CompareService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(CompareService.class, started).create().startCommand(0, 1);
            }
        }
        // The screen is handed back only once its pager can be found.
        assertTrue(CloudUi.waitFor(() -> main.findViewById(R.id.pager) != null));
        return main;
    }

    @Test
    public void contactsTabShowsCommonContactsAndTheEnterpriseLibraries() throws Exception {
        MainViewActivity main = openMainScreen();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        // getCurrentFragment(2) is read right after page 2 is selected without animation, so the
        // contacts fragment must already be attached at this point.
        ContactFragment contacts = (ContactFragment) MainViewActivity.getCurrentFragment(2);
        View root = contacts.getView();
        assertTrue(CloudUi.waitFor(() -> showsText(root, "李四")));

        // This is the fragment's own inner pager, found from its root view, not the activity's
        // pager with the same id.
        ViewPager tabs = (ViewPager) root.findViewById(R.id.pager);
        tabs.setCurrentItem(2, false);
        assertTrue(CloudUi.waitFor(() -> showsText(root, "测试企业") && showsText(root, "项目资料")));
    }
}
