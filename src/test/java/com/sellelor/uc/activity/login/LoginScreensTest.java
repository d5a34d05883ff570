/*
 * Robolectric tests of the screens reached before login: advanced options, forgotten password and
 * country-code selection. setUp starts a fresh UcServer with one user and initialises UCSDK
 * against it. Each test builds the screen directly from an Intent with the extras it reads, clicks
 * its action button, and checks either the returned result or the next started Intent.
 */
package com.sellelor.uc.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.biz.settings.CountryCode;
import com.sellelor.uc.sdk.UCConfig;
import com.sellelor.uc.sdk.UCSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.uc.UcServer;

/**
 * 登录前的辅助页面：高级选项、找回密码、国家代码选择。
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    private UcServer server;

    @Before
    public void setUp() throws Exception {
        // Same setup as the login tests, so the forgotten-password request has a real endpoint to
        // reach.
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
    public void advancedOptionsKeepTheSiteDomainForTheLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The domain button uses startActivityForResult, so the request is read with
        // getNextStartedActivityForResult.
        login.findViewById(R.id.init_domain_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(AdvancedOptionsActivity.class.getName(), request.intent.getComponent().getClassName());

        AdvancedOptionsActivity options = Robolectric.buildActivity(AdvancedOptionsActivity.class, request.intent).setup().get();
        ((EditText) options.findViewById(R.id.init_domain_tv)).setText(" site.example ");
        options.findViewById(R.id.common_option_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        assertEquals("site.example", shadowOf(options).getResultIntent().getStringExtra("extra_advanced_domain"));
        // The domain is also persisted, not only returned to the caller.
        assertEquals("site.example", PreferenceMgr.getInstance().getStringConfigValue("advanced_domain_name"));
    }

    @Test
    public void forgottenPasswordSendsACodeAndOpensTheCodeScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgotPwdActivity.class);
        intent.putExtra("extra_user_account", "me@uc.local");
        // Verify type 1 is passed as an extra exactly as the screen receives it.
        intent.putExtra("extra_verify_type", 1);
        ForgotPwdActivity forgot = Robolectric.buildActivity(ForgotPwdActivity.class, intent).setup().get();
        ((EditText) forgot.findViewById(R.id.init_forgotpwd_account_tv)).setText("me@uc.local");
        forgot.findViewById(R.id.init_forgotpwd_submitbtn).performClick();

        Intent next = null;
        // Polls up to 600 rounds of 500 ms virtual time plus 50 ms real sleep, stopping at the
        // first started Intent.
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            next = shadowOf(forgot).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(next);
        assertEquals(ForgotPwdFeedbackActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("me@uc.local", next.getStringExtra("extra_user_account"));
        // Only checks that the code screen builds without throwing when given that Intent.
        Robolectric.buildActivity(ForgotPwdFeedbackActivity.class, next).setup();
    }

    @Test
    public void countryCodeSelectionReturnsTheChosenCode() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CountryCodeSelectActivity.class);
        intent.putExtra("extra_country_code", "+86");
        CountryCodeSelectActivity select = Robolectric.buildActivity(CountryCodeSelectActivity.class, intent).setup().get();
        // Completing without picking anything returns the code that was passed in.
        select.findViewById(R.id.common_complete_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        CountryCode code = (CountryCode) shadowOf(select).getResultIntent().getSerializableExtra("extra_country_code");
        assertEquals("+86", code.countryCode);
    }
}
