/*
 * Tests the main screen after login against a stub server. setUp points the app's config at the
 * server, clears cached config and the HTTP engine, and fetches a token so later requests are
 * signed in. MainViewActivity starts CompareService, which Robolectric only records, so each test
 * finds that service intent and runs it by hand. One test checks the four tabs, their title and
 * fragments; the other checks the item that leads back to an app that called in.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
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
import com.velvovik.cloud.callhelper.HandlerCallPopViewHelper;
import com.velvovik.cloud.fragmentitem.ContactFragment;
import com.velvovik.cloud.fragmentitem.DialogFragment;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.fragmentitem.SettingFragment;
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
public class MainViewActivityTest {
    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        CloudStore store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id);
        store.addLibrary(ent.id, "项目资料", me.id);
        app = RuntimeEnvironment.getApplication();
        YKConfig.setServerHost(app, server.getHost(), false);
        // Releasing config and engine drops state left by earlier tests, so getInstance builds a
        // fresh engine for this server's host before the token request.
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Depth-first search of a view tree for a shown TextView whose text equals the given text
     * exactly; it returns true at the first match and false for a tree without one. isShown needs
     * the view and all its ancestors visible, so text on hidden views does not count.
     */
    static boolean showsText(View view, String text) {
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

    @Test
    public void afterLoginTheTabsOpenWithTheLibraries() throws Exception {
        Intent intent = new Intent(app, MainViewActivity.class).putExtra("is_login", true);
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class, intent).setup().get();
        Intent compare = null;
        // Drains every started service intent and keeps the last CompareService one; if none was
        // started, compare stays null and the next line throws, failing the test.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (CompareService.class.getName().equals(started.getComponent().getClassName())) {
                compare = started;
            }
        }
        assertTrue(compare.getBooleanExtra("is_login", false));
        // Robolectric records started services without running them, so the service is created and
        // given one start command (flags 0, start id 1) by hand.
        Robolectric.buildService(CompareService.class, compare).create().startCommand(0, 1);

        assertTrue(CloudUi.waitFor(() -> main.findViewById(R.id.pager) != null));
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Page 1 is switched to without smooth scrolling, and the action bar title must then equal
        // entry 1 of the tab title array.
        pager.setCurrentItem(1, false);
        assertTrue(CloudUi.waitFor(() -> showsText(main.getWindow().getDecorView(), "项目资料")));
        String[] titles = app.getResources().getStringArray(R.array.main_view_page_tab_items);
        TextView title = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title_tv);
        assertEquals(titles[1], title.getText().toString());

        // getCurrentFragment is static and indexed by page, so each of the four pages must hold
        // its own fragment type.
        assertTrue(MainViewActivity.getCurrentFragment(0) instanceof DialogFragment);
        assertTrue(MainViewActivity.getCurrentFragment(1) instanceof LibraryFragment);
        assertTrue(MainViewActivity.getCurrentFragment(2) instanceof ContactFragment);
        assertTrue(MainViewActivity.getCurrentFragment(3) instanceof SettingFragment);
    }

    @Test
    public void aCallFromAnotherAppShowsTheWayBackToIt() throws Exception {
        Intent call = new Intent().putExtra("action", "login")
                .putExtra("params", "{\"token\":\"t1\",\"domain\":\"example.com\",\"invoker\":\"com.example.caller\"}");
        HandlerCallPopViewHelper.getInstance().initData(call);
        Intent intent = new Intent(app, MainViewActivity.class).putExtra("is_login", true);
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class, intent).setup().get();
        // Unlike the first test, this loop runs every CompareService intent it finds rather than
        // only the last.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (CompareService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(CompareService.class, started).create().startCommand(0, 1);
            }
        }

        assertTrue(CloudUi.waitFor(() -> showsText(main.getWindow().getDecorView(), "返回com.example.caller")));
        main.findViewById(R.id.overview_application_layout).performClick();
        assertTrue(main.isFinishing());
        // getInstance hands out a shared helper, so releasing it keeps this call's data out of
        // other tests.
        HandlerCallPopViewHelper.getInstance().release();
    }
}
