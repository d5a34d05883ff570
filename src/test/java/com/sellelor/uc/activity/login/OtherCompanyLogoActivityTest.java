/*
 * Robolectric test of the company logo screen shown after login. setUp registers a 40×60 blue PNG
 * as the company's welcome page on the stub server and grants storage permission. The test logs
 * in, expects OtherCompanyLogoActivity with a path to the downloaded image, then advances the
 * virtual clock 1.5 s. It then checks that the screen moves on and finishes.
 */
package com.sellelor.uc.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.sdk.UCConfig;
import com.sellelor.uc.sdk.UCSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import stubserver.uc.UcServer;

/**
 * 登录后的企业logo页：登录时下载企业的启动图，显示1.5秒后按用户状态进入下一页。
 */
@RunWith(RobolectricTestRunner.class)
public class OtherCompanyLogoActivityTest {

    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = new UcServer();
        server.trustInThisJvm();
        server.start(0);
        server.addUser("me@uc.local", "secret12", "Me");
        // A 40×60 ARGB bitmap is compressed to PNG and registered with the same width and height,
        // so the stub serves a real decodable image.
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.addWelcomePage(png.toByteArray(), 40, 60);
        UCConfig config = new UCConfig();
        config.setServerDomain(server.getServerDomain());
        UCSDK.init(config);
        // Storage permission is granted before any activity starts, so login-time download code
        // runs with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theCompanyLogoShowsAfterTheLoginThenTheNextScreenOpens() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.init_loginaccount_tv)).setText("me@uc.local");
        ((EditText) login.findViewById(R.id.init_loginpwd_tv)).setText("secret12");
        login.findViewById(R.id.init_login_btn).performClick();

        Intent next = null;
        for (int i = 0; i < 600 && next == null; i++) {
            // idle() runs only tasks already due and does not advance the virtual clock, unlike
            // the login test helper.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(login).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertEquals(OtherCompanyLogoActivity.class.getName(), next.getComponent().getClassName());
        // EXTRA_PATH must name a file that already holds the downloaded image bytes.
        assertTrue(new File(next.getStringExtra(Constants.EXTRA_PATH)).length() > 0);

        OtherCompanyLogoActivity screen = Robolectric.buildActivity(OtherCompanyLogoActivity.class, next).setup().get();
        assertNotNull(screen.findViewById(R.id.app_start_img).getBackground());
        // Nothing may start before the 1.5 s display time has passed.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Advancing exactly 1500 ms fires the delayed navigation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // 本机号码尚未确认，先去确认号码
        assertEquals(ConfirmPhoneNumberActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The logo screen finishes itself once it hands off.
        assertTrue(screen.isFinishing());
        assertEquals("me@uc.local", MyApplication.getInstance().getCurLoginUser().userAccount);
    }
}
