/*
 * Tests the change-password screen opened with extra_flag 3 against a stub server. One test checks
 * that the complete button turns clickable when the confirmation is typed before the new password.
 * The other logs in, changes the password, and expects LoginActivity with the account carried
 * along; loginProxy then shows that only the new password works. setUp builds a fresh server and
 * points the SDK at it, and tearDown stops it.
 */
package com.sellelor.uc.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
 * 密码过期后修改密码：新密码生效，回到登录页重新登录。
 */
@RunWith(RobolectricTestRunner.class)
public class InitialPwdModifyActivityTest {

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
    public void completeTurnsOnWhenTheNewPasswordIsFilledInLast() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InitialPwdModifyActivity.class);
        intent.putExtra("extra_flag", 3);
        InitialPwdModifyActivity modify = Robolectric.buildActivity(InitialPwdModifyActivity.class, intent).setup().get();
        ((EditText) modify.findViewById(R.id.init_initialpwd_pwdagain_tv)).setText("newpass34");
        ((EditText) modify.findViewById(R.id.init_initialpwd_newpwd_tv)).setText("newpass34");

        assertTrue(modify.findViewById(R.id.common_complete_btn).isClickable());
    }

    @Test
    public void expiredPasswordIsChangedThenTheUserLogsInAgain() throws Exception {
        // 距上次登录（前一个测试）不足30秒时不会再发登录请求
        MyApplication.getInstance().getGlobalParams().remove("global_user_logintime");
        // A real login with the current password comes first, so the change is made by a logged-in
        // user.
        assertEquals(0, AppFactory.getUserMgr().loginProxy("me@uc.local", "secret12", 1, false).errorCode);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InitialPwdModifyActivity.class);
        intent.putExtra("extra_flag", 3);
        InitialPwdModifyActivity modify = Robolectric.buildActivity(InitialPwdModifyActivity.class, intent).setup().get();
        ((EditText) modify.findViewById(R.id.init_initialpwd_newpwd_tv)).setText("newpass34");
        ((EditText) modify.findViewById(R.id.init_initialpwd_pwdagain_tv)).setText("newpass34");
        modify.findViewById(R.id.common_complete_btn).performClick();

        // Up to 600 polls, each running 500 ms of simulated looper time and 50 ms of real sleep.
        Intent next = null;
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            next = shadowOf(modify).getNextStartedActivity();
            Thread.sleep(50);
        }
        // On timeout, the failure message lists the stub server's recorded calls.
        assertNotNull(server.calls().toString(), next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen must receive the account in extra_user_account.
        assertEquals("me@uc.local", next.getStringExtra("extra_user_account"));

        // 距上次登录不足30秒时不再发登录请求：当作已过30秒
        MyApplication.getInstance().getGlobalParams().remove("global_user_logintime");
        // After the change, the old password must give 10128 and the new one 0.
        assertEquals(10128, AppFactory.getUserMgr().loginProxy("me@uc.local", "secret12", 1, false).errorCode);
        assertEquals(0, AppFactory.getUserMgr().loginProxy("me@uc.local", "newpass34", 1, false).errorCode);
    }
}
