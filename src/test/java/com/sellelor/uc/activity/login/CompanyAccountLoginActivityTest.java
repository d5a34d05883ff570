package com.sellelor.uc.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.sdk.UCConfig;
import com.sellelor.uc.sdk.UCSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.uc.UcServer;

/**
 * 企业账号登录：企业名 + 用户名拼成登录账号。
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyAccountLoginActivityTest {

    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = new UcServer();
        server.trustInThisJvm();
        server.start(0);
        server.addUser("alice@acme.com", "secret12", "Alice");
        // The SDK is initialised with this server's domain on every run, because each test gets a
        // new server.
        UCConfig config = new UCConfig();
        config.setServerDomain(server.getServerDomain());
        UCSDK.init(config);
        // 距上次登录（前一个测试）不足30秒时不会再发登录请求
        MyApplication.getInstance().getGlobalParams().remove("global_user_logintime");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void companyLoginBuildsTheAccountAndLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_othertype_ll).performClick();
        Intent company = shadowOf(login).getNextStartedActivity();
        assertEquals(CompanyAccountLoginActivity.class.getName(), company.getComponent().getClassName());

        CompanyAccountLoginActivity screen = Robolectric.buildActivity(CompanyAccountLoginActivity.class, company).setup().get();
        ((EditText) screen.findViewById(R.id.company_login_company_account_edt)).setText("acme");
        ((EditText) screen.findViewById(R.id.company_login_user_account_edt)).setText("alice");
        ((EditText) screen.findViewById(R.id.company_login_pwd_edt)).setText("secret12");
        screen.findViewById(R.id.init_login_btn).performClick();

        Intent next = null;
        // Polls up to 600 rounds; each advances the main looper by 500 ms of simulated time and
        // then sleeps 50 ms of real time for background work, so it gives up after about 30 s of
        // real sleep.
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            next = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(next);
        // 首次登录先确认本机号码
        assertEquals(ConfirmPhoneNumberActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice@acme.com", MyApplication.getInstance().getCurLoginUser().userAccount);
    }
}
