/*
 * Robolectric tests of account-and-password login, run against an in-process UcServer stub. Each
 * test starts a fresh server, registers one user and points UCSDK at that server's domain. The
 * tests then drive real activities: they click buttons, capture the Intent that the screen starts
 * through its shadow, and build the next activity from that Intent. waitForNextActivity pumps the
 * main looper while background login work finishes. tearDown waits for the shared thread pool to
 * go idle before it stops the server, so post-login work cannot leak into the next test.
 */
package com.sellelor.uc.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.util.DeviceUtil;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.security.MessageDigest;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubserver.uc.UcServer;

/**
 * 账号密码登录：登录页 -> 聊天服务器 -> 主界面，下次启动直接进入主界面。
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Stub chat server created anew in setUp for every test and stopped in tearDown.
     */
    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = new UcServer();
        server.trustInThisJvm();
        // Port 0 lets the system pick a free port; getServerDomain reports the port actually
        // bound, so the server must start before the config below is built.
        server.start(0);
        server.addUser("me@uc.local", "secret12", "Me");
        UCConfig config = new UCConfig();
        config.setServerDomain(server.getServerDomain());
        // UCSDK must be initialised after the user exists and the server is listening, because
        // login requests go to this domain.
        UCSDK.init(config);
        // 距上次登录（前一个测试）不足30秒时不会再发登录请求
        MyApplication.getInstance().getGlobalParams().remove("global_user_logintime");
    }

    @After
    public void tearDown() throws InterruptedException {
        // 登录后的同步任务跑完再结束，免得它在下个测试的环境里失败
        UcSession.waitFor(() -> ((java.util.concurrent.ThreadPoolExecutor) com.sellelor.uc.base.util.ThreadPool.COMMON_THREAD_POOL).getActiveCount() == 0);
        // Stopped only after the pool drains, so running sync calls do not fail against a closed
        // port.
        server.stop();
    }

    @Test
    public void loginWithAccountAndPasswordOpensTheMainScreen() throws Exception {
        // With no saved login, the launcher entry forwards straight to LoginActivity;
        // getNextStartedActivity consumes that Intent.
        Activity launcher = Robolectric.buildActivity(cn.com.pelvoto.oa.MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // LoginActivity is built from the captured Intent so it sees the same extras the launcher
        // passed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.init_loginaccount_tv)).setText("me@uc.local");
        ((EditText) login.findViewById(R.id.init_loginpwd_tv)).setText("secret12");
        login.findViewById(R.id.init_login_btn).performClick();

        // 首次登录先确认本机号码
        Intent confirm = waitForNextActivity(login);
        assertEquals(ConfirmPhoneNumberActivity.class.getName(), confirm.getComponent().getClassName());
        // Login only reaches this screen; the current user is checked after the phone number is
        // confirmed.
        ConfirmPhoneNumberActivity phone = Robolectric.buildActivity(ConfirmPhoneNumberActivity.class, confirm).setup().get();
        ((EditText) phone.findViewById(R.id.init_confirm_phone_tv)).setText("13800138000");
        phone.findViewById(R.id.common_complete_btn).performClick();

        Intent main = waitForNextActivity(phone);
        assertEquals(com.sellelor.uc.activity.MainActivity.class.getName(), main.getComponent().getClassName());
        // The session and the account name must both be set by the time MainActivity is started.
        assertTrue(MyApplication.getInstance().isLogin());
        assertEquals("me@uc.local", MyApplication.getInstance().getCurLoginUser().userAccount);

        // 再次启动：经启动页直接进入主界面（存储权限已授予）
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same launcher entry now routes to SplashActivity instead of LoginActivity, because a
        // login is saved and storage permission has been granted.
        launcher = Robolectric.buildActivity(cn.com.pelvoto.oa.MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        main = waitForNextActivity(splash);
        assertEquals(com.sellelor.uc.activity.MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void afterAProcessRestartTheLoginScreenHoldsTheSavedAccountAndPassword() throws Exception {
        // Built without an Intent, as a cold start of the login screen would be.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.init_loginaccount_tv)).setText("me@uc.local");
        ((EditText) login.findViewById(R.id.init_loginpwd_tv)).setText("secret12");
        login.findViewById(R.id.init_login_btn).performClick();
        assertEquals(ConfirmPhoneNumberActivity.class.getName(), waitForNextActivity(login).getComponent().getClassName());
        // The saved value has the form "iv:ciphertext", each part Base64 with NO_WRAP;
        // split(":")[0] feeds the GCM IV and [1] the ciphertext with its 128-bit tag.
        String savedPwd = PreferenceMgr.getInstance().getStringConfigValue("last_login_user_pwd");
        // 由设备标识和包名算出的密钥解不开保存的密码
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(
                (DeviceUtil.getUUID(login) + login.getPackageName()).getBytes("UTF-8")), "AES"),
                new GCMParameterSpec(128, Base64.decode(savedPwd.split(":")[0], Base64.NO_WRAP)));
        // GCM checks the tag before returning any plaintext, so a wrong key shows up as
        // AEADBadTagException, not as garbage output.
        assertThrows(AEADBadTagException.class, () -> cipher.doFinal(Base64.decode(savedPwd.split(":")[1], Base64.NO_WRAP)));

        // 进程重启：内存中没有用户；账号密码登录不保存宿主凭证，回到填好账号密码的登录页
        MyApplication.getInstance().setUser(null);
        // Without this, the second click falls inside the 30-second window and would send no login
        // request.
        MyApplication.getInstance().getGlobalParams().remove("global_user_logintime");
        Activity launcher = Robolectric.buildActivity(cn.com.pelvoto.oa.MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The account and password are read back from storage by the new LoginActivity, since the
        // in-memory user was cleared.
        assertEquals("me@uc.local", ((EditText) again.findViewById(R.id.init_loginaccount_tv)).getText().toString());
        assertEquals("secret12", ((EditText) again.findViewById(R.id.init_loginpwd_tv)).getText().toString());

        again.findViewById(R.id.init_login_btn).performClick();
        assertEquals(ConfirmPhoneNumberActivity.class.getName(), waitForNextActivity(again).getComponent().getClassName());
        assertEquals("me@uc.local", MyApplication.getInstance().getCurLoginUser().userAccount);
        // 同一密码再次保存，存下的内容不同
        assertNotEquals(savedPwd, PreferenceMgr.getInstance().getStringConfigValue("last_login_user_pwd"));
    }

    @Test
    public void aTypedPasswordStaysWhenTheUserComesBackToTheLoginScreen() {
        // The controller is kept so the same activity instance can be driven through its
        // lifecycle.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        EditText password = (EditText) controller.get().findViewById(R.id.init_loginpwd_tv);
        ((EditText) controller.get().findViewById(R.id.init_loginaccount_tv)).setText("me@uc.local");
        password.setText("typed34");

        // This is a stop/restart cycle with no recreate, so the same EditText instance is checked;
        // the text must survive onStop and onRestart.
        controller.pause().stop().restart().start().resume();
        assertEquals("typed34", password.getText().toString());
    }

    @Test
    public void aUserWhosePasswordWasResetIsLedToChangeItAfterLogin() throws Exception {
        // The stub is told to mark this account with flags true, 90, false; the test expects the
        // change-password screen with extra_flag 2 after the phone confirmation.
        server.setLoginFlags("me@uc.local", true, 90, false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.init_loginaccount_tv)).setText("me@uc.local");
        ((EditText) login.findViewById(R.id.init_loginpwd_tv)).setText("secret12");
        login.findViewById(R.id.init_login_btn).performClick();
        Intent confirm = waitForNextActivity(login);
        ConfirmPhoneNumberActivity phone = Robolectric.buildActivity(ConfirmPhoneNumberActivity.class, confirm).setup().get();
        ((EditText) phone.findViewById(R.id.init_confirm_phone_tv)).setText("13800138000");
        phone.findViewById(R.id.common_complete_btn).performClick();

        Intent next = waitForNextActivity(phone);
        assertEquals(InitialPwdModifyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("extra_flag", 0));
    }

    @Test
    public void theUserKeptForARestartStaysInTheAppsOwnFolder() throws Exception {
        // 有SD卡、已授予存储权限的设备
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Directory paths are computed from the storage state, so they must be recomputed after
        // each state change; the finally block does this again.
        Configuration.initDirectoryPath();
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.init_loginaccount_tv)).setText("me@uc.local");
            ((EditText) login.findViewById(R.id.init_loginpwd_tv)).setText("secret12");
            login.findViewById(R.id.init_login_btn).performClick();
            assertEquals(ConfirmPhoneNumberActivity.class.getName(), waitForNextActivity(login).getComponent().getClassName());

            // Clearing the in-memory user forces getUserInfo to rebuild it from what was
            // persisted.
            MyApplication.getInstance().setUser(null);
            assertEquals("me@uc.local", MyApplication.getInstance().getUserInfo().userAccount);
            // The user must not have been written under the shared external storage path.
            assertFalse(new File(Environment.getExternalStorageDirectory(), "G-Net/uc/cache/sdk_user.cache").exists());
        } finally {
            // The removed state and its paths are restored so later tests run as on a device
            // without an SD card.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            Configuration.initDirectoryPath();
        }
    }

    /**
     * Returns the next Intent started by the activity, or fails the test. Each round advances the
     * virtual main-looper clock by 500 ms, running delayed posts, then sleeps 50 ms of real time
     * so background network threads can progress. 600 rounds give about 30 s of real time and 300
     * s of virtual time.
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
