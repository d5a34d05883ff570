/*
 * Tests the connect-by-box-ID path against a local MeetingServer stub with one registered box
 * account. join() calls joinConferenceWithBoxId, checks that the started intent's
 * "joinConference_BoxId" extra ends with the typed ID, and builds InputBoxIDConnectActivity from
 * it. waitStep() idles the main looper and returns the next started intent, or sleeps 50 ms when
 * there is none. A known ID must lead to PTZActivity. An unknown one must give a toast containing
 * 2004 and no new screen. An ID of the wrong length must start nothing at all.
 */
package com.sellelor.sdk.control.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.ptz.PTZActivity;
import com.sellelor.sdk.control.sdk.JoinConferenceInfoImpl;
import com.sellelor.sdk.control.service.GetServerList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.meeting.MeetingServer;

@RunWith(RobolectricTestRunner.class)
public class InputBoxIDConnectActivityTest {
    private MeetingServer server;
    private Application app;
    private final QSRemoteControllerSDK sdk = new QSRemoteControllerSDK();

    @Before
    public void setUp() throws Exception {
        server = new MeetingServer();
        server.start(0);
        // "1234567" is the tail of this account, and "7654321" matches nothing here.
        server.getStore().addBoxAccount("GN3288BOX1234567");
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("uniform_url", server.getUniformUrl()).commit();
        sdk.initSdk(app, "Control", "e", "1.0");
        // 初始化时取盒子服务器列表
        for (int i = 0; i < 600 && GetServerList.getInstance().isGetting(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() {
        sdk.unInitSdk();
        server.stop();
    }

    @Test
    public void knownBoxIdConnectsAndOpensRemoteControl() {
        InputBoxIDConnectActivity activity = join("1234567");
        Intent next = null;
        // At most 600 steps of 50 ms, about 30 seconds, stopping at the first started screen.
        for (int i = 0; i < 600 && next == null; i++) {
            next = waitStep(activity);
        }
        assertNotNull(next);
        assertEquals(PTZActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unknownBoxAccountIsRefusedWithAMessage() {
        // Seven digits but not registered, so the ID passes the length check and is refused by the
        // server.
        InputBoxIDConnectActivity activity = join("7654321");
        for (int i = 0; i < 600 && ShadowToast.getLatestToast() == null; i++) {
            // Every step must return null, since nothing may be started while the refusal is
            // pending.
            assertNull(waitStep(activity));
        }
        // The refusal toast is expected to include the code 2004.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("2004"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void boxIdOfWrongLengthOpensNothing() {
        JoinConferenceInfoImpl info = new JoinConferenceInfoImpl("张三", "123456", "");
        // Five characters, which the SDK must reject before starting any screen.
        info.setBoxId("12345");
        sdk.joinConferenceWithBoxId(app, info);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private InputBoxIDConnectActivity join(String boxId) {
        JoinConferenceInfoImpl info = new JoinConferenceInfoImpl("张三", "123456", "");
        info.setBoxId(boxId);
        sdk.joinConferenceWithBoxId(app, info);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        // Only the suffix is checked, so the extra may hold more than the typed ID.
        assertTrue(intent.getStringExtra("joinConference_BoxId").endsWith(boxId));
        return Robolectric.buildActivity(InputBoxIDConnectActivity.class, intent).setup().get();
    }

    private static Intent waitStep(InputBoxIDConnectActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The sleep is skipped once an intent appears, so the caller's loop ends without a final
        // delay.
        if (next == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
        return next;
    }
}
