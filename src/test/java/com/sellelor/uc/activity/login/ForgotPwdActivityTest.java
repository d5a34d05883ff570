/*
 * Walks the password-reset chain against a stub server. The reset screen requests a code; the
 * feedback screen refuses a wrong code with a dialog and accepts the issued one;
 * InitialPwdModifyActivity then sets a new password, and loginProxy calls check which password
 * works. A second test checks that an unknown account gets an error dialog and no next screen.
 * waitForNextActivity links the steps by polling for each screen's started intent, and setUp
 * points the SDK at a fresh server for every test.
 */
package com.sellelor.uc.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.sdk.UCConfig;
import com.sellelor.uc.sdk.UCSDK;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

/**
 * 忘记密码：服务器发出验证码，输错被拒，输对后设新密码，新密码可以登录。
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPwdActivityTest {
    private UcServer server;

    @Before
    public void setUp() throws Exception {
        UcSession.keepJvmOnStrayErrors();
        server = new UcServer();
        server.trustInThisJvm();
        server.start(0);
        server.addUser("me@uc.local", "secret12", "Me");
        UCConfig config = new UCConfig();
        config.setServerDomain(server.getServerDomain());
        UCSDK.init(config);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theIssuedCodeResetsThePasswordAndAWrongOneIsRefused() throws Exception {
        // the reset screen as the login screen's "reset by email" menu opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgotPwdActivity.class)
                .putExtra("extra_user_account", "me@uc.local").putExtra("extra_verify_type", 1);
        ForgotPwdActivity forgot = Robolectric.buildActivity(ForgotPwdActivity.class, intent).setup().get();
        // Submitting must open ForgotPwdFeedbackActivity, and the stub must have issued a reset
        // code for the account.
        forgot.findViewById(R.id.init_forgotpwd_submitbtn).performClick();
        Intent next = waitForNextActivity(forgot);
        assertEquals(ForgotPwdFeedbackActivity.class.getName(), next.getComponent().getClassName());
        String code = server.resetCode("me@uc.local");
        assertNotNull(code);

        ForgotPwdFeedbackActivity feedback = Robolectric.buildActivity(ForgotPwdFeedbackActivity.class, next)
                .setup().get();
        EditText captcha = (EditText) feedback.findViewById(R.id.init_forgotpwd_captcha_tv);
        // Picks a code guaranteed to differ from the issued one: 111111 when the issued code is
        // 000000, and 000000 otherwise.
        captcha.setText(code.equals("000000") ? "111111" : "000000");
        feedback.findViewById(R.id.common_complete_btn).performClick();
        String refused = feedback.getString(R.string.login_forgotpwd_code_input_error);
        // Passes once the latest dialog's window shows the wrong-code text, and no next screen may
        // have started.
        UcSession.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && UcSession.shows(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                        refused));
        assertNull(shadowOf(feedback).getNextStartedActivity());

        // The issued code, entered on the same screen, must lead to InitialPwdModifyActivity.
        captcha.setText(code);
        feedback.findViewById(R.id.common_complete_btn).performClick();
        next = waitForNextActivity(feedback);
        assertEquals(InitialPwdModifyActivity.class.getName(), next.getComponent().getClassName());
        InitialPwdModifyActivity modify = Robolectric.buildActivity(InitialPwdModifyActivity.class, next).setup().get();
        ((EditText) modify.findViewById(R.id.init_initialpwd_newpwd_tv)).setText("newpass34");
        ((EditText) modify.findViewById(R.id.init_initialpwd_pwdagain_tv)).setText("newpass34");
        // The same new password goes in both fields; only the fact that some next screen opens is
        // awaited, not which one.
        modify.findViewById(R.id.common_complete_btn).performClick();
        waitForNextActivity(modify);

        // The stored last-login time is dropped so that the following proxy logins really send
        // requests.
        MyApplication.getInstance().getGlobalParams().remove("global_user_logintime");
        // The old password is expected to give error code 10128 and the new one 0.
        assertEquals(10128, AppFactory.getUserMgr().loginProxy("me@uc.local", "secret12", 1, false).errorCode);
        assertEquals(0, AppFactory.getUserMgr().loginProxy("me@uc.local", "newpass34", 1, false).errorCode);
    }

    @Test
    public void anAccountNobodyHasIsCalledWrong() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgotPwdActivity.class)
                .putExtra("extra_user_account", "nobody@uc.local").putExtra("extra_verify_type", 1);
        ForgotPwdActivity forgot = Robolectric.buildActivity(ForgotPwdActivity.class, intent).setup().get();
        forgot.findViewById(R.id.init_forgotpwd_submitbtn).performClick();
        String wrong = forgot.getString(R.string.login_forgotpwd_account_errtip);
        // The account error text must appear in a dialog, and the reset screen must not move on.
        UcSession.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && UcSession.shows(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                        wrong));
        assertNull(shadowOf(forgot).getNextStartedActivity());
    }

    /**
     * Polls up to 600 times, each time advancing the main looper 500 ms of simulated time and
     * sleeping 50 ms, and returns the first started intent. On timeout, assertNotNull on null
     * always throws with no next screen, so the final return is never reached.
     */
    private static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        assertNotNull("no next screen", null);
        return null;
    }
}
