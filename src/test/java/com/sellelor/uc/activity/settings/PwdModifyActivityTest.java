/*
 * Covers the change-password screen against a local UC server with one user whose password is
 * secret. open reaches the screen through the settings entry, and fill types the three fields and
 * taps complete. After a successful change the test polls for the next started activity, builds
 * the login screen from it, checks its fields, and then uses direct logins to confirm the server
 * swapped the passwords. A wrong old password is awaited as an alert dialog. New passwords that
 * differ from each other, or that match the old one, are refused with toasts and no reset call.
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
import android.widget.EditText;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.login.LoginActivity;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.biz.settings.UserMgr;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.uc.UcServer;

/**
 * 修改密码：服务器换成新密码后回到登录页；旧密码不对时提示；两次新密码不一致时不发请求。
 */
@RunWith(RobolectricTestRunner.class)
public class PwdModifyActivityTest {

    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");
    }

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    /**
     * Checks that the settings entry targets this screen before building the screen from the
     * captured intent.
     */
    private PwdModifyActivity open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.pwdupdate).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(PwdModifyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PwdModifyActivity.class, intent).setup().get();
    }

    /**
     * Each call both types and submits, so a second fill in the same test submits again.
     */
    private static void fill(PwdModifyActivity activity, String old, String pwd, String again) {
        ((EditText) activity.findViewById(R.id.old_pwd_ev)).setText(old);
        ((EditText) activity.findViewById(R.id.new_pwd_ev)).setText(pwd);
        ((EditText) activity.findViewById(R.id.again_pwd_ev)).setText(again);
        activity.findViewById(R.id.common_complete_btn).performClick();
    }

    @Test
    public void newPasswordIsSetAndTheLoginScreenOpens() throws Exception {
        // 登录页登录时记下的账号
        PreferenceMgr.getInstance().setStringConfigValue("last_login_user_account", "me@x");
        PwdModifyActivity activity = open();
        fill(activity, "secret", "newpass88", "newpass88");

        // The reset runs off the main thread, so the test polls up to 600 times with a 50 ms sleep
        // each, about 30 seconds of real time, before giving up.
        Intent next = null;
        for (int i = 0; i < 600 && next == null; i++) {
            Thread.sleep(50);
            // idleFor also advances the looper clock by 100 ms, so posts delayed by up to that
            // much run each round; plain idle would only run posts already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(activity).getNextStartedActivity();
        }
        // On failure the assertion message lists the calls the server received.
        assertNotNull(server.calls().toString(), next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("extra_flag", false));
        assertTrue(activity.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The login screen must show the account saved before open() and the new password.
        assertEquals("me@x", ((EditText) login.findViewById(R.id.init_loginaccount_tv)).getText().toString());
        assertEquals("newpass88", ((EditText) login.findViewById(R.id.init_loginpwd_tv)).getText().toString());
        // Direct logins through UserMgr bypass the UI: the old password must now fail and the new
        // one succeed.
        assertFalse(UserMgr.getInstance().login("me@x", "secret", 0, "test", false).isSuccessFul());
        assertTrue(UserMgr.getInstance().login("me@x", "newpass88", 0, "test", false).isSuccessFul());
    }

    @Test
    public void wrongOldPasswordIsReportedAndNothingChanges() throws Exception {
        PwdModifyActivity activity = open();
        fill(activity, "guessed1", "newpass88", "newpass88");
        TextView msg = null;
        // Polls for the latest dialog that has the alert-message view; a dialog without that view
        // leaves msg null and keeps the loop going.
        for (int i = 0; i < 600 && msg == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog shown = ShadowDialog.getLatestDialog();
            msg = shown == null ? null : (TextView) shown.findViewById(R.id.common_alert_msg);
        }
        assertEquals(activity.getString(R.string.setting_pwdmodify_oldpwd_error_msg), msg.getText().toString());
        assertFalse(activity.isFinishing());
        // The old password still logs in, so the server kept it.
        assertTrue(UserMgr.getInstance().login("me@x", "secret", 0, "test", false).isSuccessFul());
    }

    @Test
    public void differentRepeatIsRefusedWithoutACall() throws Exception {
        PwdModifyActivity activity = open();
        // newpass88 against newpass89 must be refused before any request is sent.
        fill(activity, "secret", "newpass88", "newpass89");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.login_initialpwdmodify_twice_different_msg), ShadowToast.getTextOfLatestToast());
        // A new password equal to the old one is the second local check and has its own message.
        fill(activity, "secret", "secret", "secret");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.login_initialpwdmodify_newpwd_notsameasold_msg), ShadowToast.getTextOfLatestToast());
        // A short sleep gives any stray request time to reach the server before its call log is
        // read.
        Thread.sleep(200);
        assertFalse(server.calls().toString(), server.calls().toString().contains("/user/resetPassword"));
        assertFalse(activity.isFinishing());
    }
}
