/*
 * Tests sign-out from the settings screen after logging in through the public UCSDK entry points
 * rather than the shared session helper. setUp starts a local server, points the SDK at it, and
 * logs in with a token the server issues. It then waits for the login callback, waits for the
 * static isLogin field to stop reading true, and checks the user status. The test taps quit,
 * confirms in the menu dialog, and waits for the login screen to start. Last, it checks the
 * auto-login preference and the server's logout call.
 */
package com.sellelor.uc.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.login.LoginActivity;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.sdk.UCConfig;
import com.sellelor.uc.sdk.UCError;
import com.sellelor.uc.sdk.UCLoginCallback;
import com.sellelor.uc.sdk.UCSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.uc.UcServer;

/**
 * 设置页：退出登录后回到登录页，服务器收到注销请求。
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = new UcServer();
        server.trustInThisJvm();
        // Port 0 lets the system pick a free port; getServerDomain then reports the address the
        // server actually uses.
        server.start(0);
        int uid = server.addUser("me@uc.local", "secret12", "Me");
        UCConfig config = new UCConfig();
        config.setServerDomain(server.getServerDomain());
        UCSDK.init(config);
        // A one-element array lets the anonymous callback set the flag; either outcome ends the
        // wait, and the status assertion below decides pass or fail.
        final boolean[] done = {false};
        UCSDK.login(String.valueOf(uid), server.sdkToken("me@uc.local"), new UCLoginCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(UCError error) {
                done[0] = true;
            }
        });
        for (int i = 0; i < 600 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // isLogin is read by reflection, and the loop waits while it reads true, for at most 600
        // rounds of about 50 ms.
        for (int i = 0; i < 600 && (Boolean) ReflectionHelpers.getStaticField(UCSDK.class, "isLogin"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UCSDK.getUserStatus().hasLoggedIn());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void quitLogsOutAndOpensTheLoginScreen() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.common_quit_btn).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // The second menu button confirms the quit in this dialog.
        menu.findViewById(R.id.common_menu_btn2).performClick();

        Intent next = null;
        // Logout goes through the server off the main thread, so the looper is idled each round to
        // run the login-screen start posted back to it.
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(settings).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // After quitting, auto_login_app must read false.
        assertFalse(PreferenceMgr.getInstance().getBooleanConfigValue("auto_login_app"));
        assertTrue(server.calls().toString(), server.calls().toString().contains("logout"));
    }
}
