/*
 * Verifies that the device management screen lists every sign-in of the account. setUp creates a
 * member, issues an extra token for it and then logs the app in, which leaves two sign-ins on the
 * server. The test clicks device management on the security screen, waits until that screen starts
 * another activity, builds the activity from the intent and checks its list.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.testing.CloudUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class UserSecurityActivityTest {
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        CloudStore store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        // 另一台设备上的登录
        store.issueToken(me.id);
        Application app = RuntimeEnvironment.getApplication();
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void deviceManageListsEverySignInWithTheCurrentOne() throws Exception {
        UserSecurityActivity security = Robolectric.buildActivity(UserSecurityActivity.class).setup().get();
        security.findViewById(R.id.device_manage_rl).performClick();

        // The wait uses peekNextStartedActivity, so the intent stays queued for the
        // getNextStartedActivity call that follows.
        assertTrue(CloudUi.waitFor(() -> shadowOf(security).peekNextStartedActivity() != null));
        Intent started = shadowOf(security).getNextStartedActivity();
        assertEquals(UserDeviceManageActivity.class.getName(), started.getComponent().getClassName());
        UserDeviceManageActivity devices = Robolectric.buildActivity(UserDeviceManageActivity.class, started).setup().get();
        ListView list = (ListView) devices.findViewById(R.id.list);
        // Two rows match the two tokens. Row 1 is rendered directly through the adapter, which
        // does not need the ListView to lay out, and must contain the expected label.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(CloudUi.showsText(list.getAdapter().getView(1, null, list), "登录 2"));
    }
}
