/*
 * Covers the launch flow: the start screen, the login activity it opens, account creation, a
 * malformed deep link and the intro pages. setUp starts a stub server with one member, marks
 * external storage as mounted, and points a freshly reset config and HTTP engine at that server.
 * It does not log in, so each test starts with no token and no account. openLogin builds
 * StartActivity, advances the main looper 400 ms, clicks the login button and builds
 * AuthenticatorActivity from the intent that was fired.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.testing.CloudUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import stubserver.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        server.getStore().addMember("张三", "zs@example.com", "pw", "11");
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Shared by both login tests. It asserts that the control panel is visible before clicking, so
     * a start screen that has already redirected fails here rather than at the click.
     */
    private AuthenticatorActivity openLogin() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // idleFor advances the main looper's clock by 400 ms and runs anything posted within that
        // window before the controls are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, start.findViewById(R.id.start_layout_control).getVisibility());
        start.findViewById(R.id.start_layout_login_btn_ll).performClick();
        // getNextStartedActivity pops the recorded intent, so the login activity is built from
        // exactly what the start screen sent, extras included.
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
    }

    @Test
    public void logInFromTheLaunchScreenAddsTheAccountAndOpensTheMainScreen() throws Exception {
        final AuthenticatorActivity login = openLogin();
        ((EditText) login.findViewById(R.id.login_username_et)).setText("zs@example.com");
        ((EditText) login.findViewById(R.id.login_password_et)).setText("pw");
        login.findViewById(R.id.login_loginbtn).performClick();

        // The started activity is read only after the login activity reports that it is finishing.
        assertTrue(CloudUi.waitFor(login::isFinishing));
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainViewActivity.class.getName(), main.getComponent().getClassName());
        // The main-screen intent must carry is_login set to true, and exactly one account, named
        // after the login email, must now exist in AccountManager.
        assertTrue(main.getBooleanExtra("is_login", false));
        Account[] accounts = AccountManager.get(app).getAccountsByType(Constants.ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals("zs@example.com", accounts[0].name);

        // 已有帐号时启动页直接进入主界面
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The account added above is still present here, so within the same 400 ms window this
        // start screen must finish itself and start the main screen instead of showing its
        // controls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(again.isFinishing());
        assertEquals(MainViewActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordKeepsTheLoginScreenUsable() throws Exception {
        final AuthenticatorActivity login = openLogin();
        ((EditText) login.findViewById(R.id.login_username_et)).setText("zs@example.com");
        ((EditText) login.findViewById(R.id.login_password_et)).setText("wrong");
        final Button button = (Button) login.findViewById(R.id.login_loginbtn);
        button.performClick();
        // The click disables the button at once, and re-enabling it marks the return of the failed
        // request. Only after that are the checks for no finish, no navigation and no account
        // meaningful.
        assertFalse(button.isEnabled());

        assertTrue(CloudUi.waitFor(button::isEnabled));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, AccountManager.get(app).getAccountsByType(Constants.ACCOUNT_TYPE).length);
    }

    @Test
    public void linkWithAPlainPercentSignStillOpensTheLaunchScreen() throws Exception {
        // A bare percent sign not followed by two hex digits is an invalid escape; the start
        // screen must still show its controls for such a link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.PROTOCOL_SCHEME + "100%"));
        StartActivity start = Robolectric.buildActivity(StartActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, start.findViewById(R.id.start_layout_control).getVisibility());
    }

    @Test
    public void introPagesEndWithAStartButton() throws Exception {
        AppLeaderActivity leader = Robolectric.buildActivity(AppLeaderActivity.class).setup().get();
        ViewPager pager = (ViewPager) leader.findViewById(R.id.pager);
        LinearLayout dots = (LinearLayout) leader.findViewById(R.id.index_ll);
        // The number of indicator dots must equal the adapter's page count.
        assertEquals(pager.getAdapter().getCount(), dots.getChildCount());

        // Jumping to page 2 without animation and idling the looper lets the pager lay out that
        // page. The test then treats child 2 of the pager as the last page and expects it to be a
        // LinearLayout.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        View last = pager.getChildAt(2);
        Button startButton = null;
        // The loop keeps the last Button among the page's direct children; if there is none,
        // startButton stays null and the text assertion throws.
        for (int i = 0; i < ((LinearLayout) last).getChildCount(); i++) {
            if (((LinearLayout) last).getChildAt(i) instanceof Button) {
                startButton = (Button) ((LinearLayout) last).getChildAt(i);
            }
        }
        assertEquals(app.getString(R.string.yk_leader_start), startButton.getText().toString());
        startButton.performClick();
        assertTrue(leader.isFinishing());
    }
}
