/*
 * Checks that picking Busy on the status screen sends a presence request to a local server and
 * returns the new status to the caller. setUp logs in through UserMgr's login proxy so the screen
 * has a session to send with. The test starts the screen with Online as the current status, taps
 * Busy, and polls until the screen finishes. It then checks the result code, the returned status
 * and the server's call log.
 */
package com.sellelor.uc.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.sdk.UCConfig;
import com.sellelor.uc.sdk.UCSDK;
import com.sellelor.uc.thrift.PresenceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

/**
 * 设置我的状态：选择“忙碌”后提交到服务器并把新状态交回“我”页面。
 */
@RunWith(RobolectricTestRunner.class)
public class UserStatusActivityTest {

    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = new UcServer();
        server.trustInThisJvm();
        server.start(0);
        server.addUser("me@uc.local", "secret12", "Me");
        UCConfig config = new UCConfig();
        config.setServerDomain(server.getServerDomain());
        UCSDK.init(config);
        // 距上次登录（前一个测试）不足30秒时不会再发登录请求
        MyApplication.getInstance().getGlobalParams().remove("global_user_logintime");
        // A non-zero errorCode stops the test here, before the screen is opened.
        assertEquals(0, AppFactory.getUserMgr().loginProxy("me@uc.local", "secret12", 1, false).errorCode);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void busyIsSentAndHandedBack() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserStatusActivity.class);
        // The caller passes the current status under extra_data.
        intent.putExtra("extra_data", PresenceType.Online);
        UserStatusActivity status = Robolectric.buildActivity(UserStatusActivity.class, intent).setup().get();
        status.findViewById(R.id.busy_rl).performClick();

        // Up to 600 rounds of a looper idle and a 50 ms sleep, about 30 seconds in all.
        for (int i = 0; i < 600 && !status.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(status.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(status).getResultCode());
        // The status comes back under the key status as a serializable PresenceType.
        assertEquals(PresenceType.Busy, shadowOf(status).getResultIntent().getSerializableExtra("status"));
        // On failure the assertion message lists the calls the server saw.
        assertTrue(server.calls().toString(), server.calls().toString().contains("/presence/"));
    }
}
