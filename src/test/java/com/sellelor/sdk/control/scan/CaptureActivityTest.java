package com.sellelor.sdk.control.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sellelor.sdk.control.LoginInfoData;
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

import java.time.Duration;

import stubserver.meeting.MeetingServer;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private MeetingServer server;
    private Application app;
    private final QSRemoteControllerSDK sdk = new QSRemoteControllerSDK();

    @Before
    public void setUp() throws Exception {
        server = new MeetingServer();
        server.start(0);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("uniform_url", server.getUniformUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        sdk.initSdk(app, "Control", "e", "1.0");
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
    public void scannedBoxCodeConnectsAndOpensRemoteControl() throws Exception {
        sdk.joinConference(app, new JoinConferenceInfoImpl("张三", "123456", ""));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // 解码线程交回二维码内容
        activity.handleDecode("https://example.com/download?boxId=gn3288box1234567");

        Intent next = null;
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(next);
        assertEquals(PTZActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("GN3288BOX1234567", LoginInfoData.getInstance().getConnectedBoxID());
    }
}
