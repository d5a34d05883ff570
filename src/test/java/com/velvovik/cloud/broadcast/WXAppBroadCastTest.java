/*
 * Checks that exactly one receiver, of type WXAppBroadCast, is registered for the refresh
 * broadcast action, and that delivering the broadcast to it completes without throwing.
 */
package com.velvovik.cloud.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXAppBroadCastTest {

    @Test
    public void weChatRefreshBroadcastReachesTheRegistration() {
        Application app = RuntimeEnvironment.getApplication();
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        // The lookup goes through the shadow application, so it finds the receivers registered
        // with the app when the test starts.
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(refresh);
        assertEquals(1, receivers.size());
        assertEquals(WXAppBroadCast.class, receivers.get(0).getClass());
        // 微信未安装：注册不成功也不出错
        receivers.get(0).onReceive(app, refresh);
    }
}
