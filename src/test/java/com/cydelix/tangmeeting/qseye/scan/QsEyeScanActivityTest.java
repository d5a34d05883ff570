/*
 * Covers the camera scan screen. Startup must start QsEyeService, and a CameraScannedEvent must
 * add a HardwareView to the container and change the status text. Clicking that view must post a
 * CameraUseEvent, and a later CameraOnlineEvent must make the activity finish with result code 10
 * and the camera's IP and serial number as extras. The test object subscribes to the default
 * EventBus only around the click, so `used` records just the event that click produces. A second
 * case checks that the title bar's right text opens QsEyeConnectActivity.
 */
package com.cydelix.tangmeeting.qseye.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.qseye.CameraInfo;
import com.cydelix.tangmeeting.qseye.connect.QsEyeConnectActivity;
import com.cydelix.tangmeeting.qseye.event.CameraOnlineEvent;
import com.cydelix.tangmeeting.qseye.event.CameraScannedEvent;
import com.cydelix.tangmeeting.qseye.event.CameraUseEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QsEyeScanActivityTest {
    /**
     * Filled by onCameraUse and read only after the main looper has been idled.
     */
    private final List<String> used = new ArrayList<>();

    /**
     * Receives events only while this test object is registered on the default bus, which happens
     * just around the view click.
     */
    @Subscribe
    public void onCameraUse(CameraUseEvent event) {
        used.add(event.getIpAddress());
    }

    @Test
    public void foundCameraIsListedAndConnectingReturnsItToTheMeeting() {
        ActivityController<QsEyeScanActivity> controller = Robolectric.buildActivity(QsEyeScanActivity.class).setup();
        QsEyeScanActivity activity = controller.get();
        // Advances one second of looper time so delayed work posted during setup has run before
        // the started services are inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        boolean started = false;
        // Walks the queue of started services until one targets QsEyeService; services started
        // before it are skipped.
        for (Intent service = shadowOf(activity).getNextStartedService(); service != null && !started;
                service = shadowOf(activity).getNextStartedService()) {
            started = QsEyeService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue(started);

        // 服务发现摄像头后通知界面
        CameraInfo camera = new CameraInfo("SN001", "192.168.1.20", 8000, "1.2.0", "QsEye-1");
        EventBus.getDefault().post(new CameraScannedEvent(camera));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.gnet_qseye_scan_result),
                ((TextView) activity.findViewById(R.id.gnet_qs_eye_scan_status)).getText().toString());
        HardwareContainer container = (HardwareContainer) activity.findViewById(R.id.gnet_hardware_ctn);
        // The last child is taken as the view added for the camera just scanned.
        HardwareView view = (HardwareView) container.getChildAt(container.getChildCount() - 1);

        EventBus.getDefault().register(this);
        try {
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Unregistering in finally keeps a failed click from leaving this object subscribed on
            // the default bus, which outlives the test.
            EventBus.getDefault().unregister(this);
        }
        assertEquals("[192.168.1.20]", used.toString());

        EventBus.getDefault().post(new CameraOnlineEvent(camera));
        // Advancing three seconds lets a finish scheduled with a delay take place before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
        assertEquals(10, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertNotNull(result);
        assertEquals("192.168.1.20", result.getStringExtra("qseye_ip"));
        assertEquals("SN001", result.getStringExtra("qseye_sn"));
    }

    @Test
    public void connectNewCameraOpensTheGuide() {
        QsEyeScanActivity activity = Robolectric.buildActivity(QsEyeScanActivity.class).setup().get();
        TextView connect = (TextView) activity.findViewById(R.id.id_title_bar_right_tv);
        assertTrue(connect.isShown());
        assertEquals(activity.getString(R.string.gnet_qseye_connect_new), connect.getText().toString());
        // The click starts the guide activity through posted work, so the looper is idled before
        // the started activity is read.
        connect.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(QsEyeConnectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
