/*
 * Exercises the meeting settings screen reached from the remote-control screen of a connected box,
 * against a local MeetingServer stub. setUp starts the stub, registers one box account and stores
 * the stub's address as "uniform_url" in the "gnet_server" preferences. It then initialises the
 * SDK and waits for the server-list fetch to end. connect() joins with a box ID and waits until
 * InputBoxIDConnectActivity starts the next screen, and that intent builds PTZActivity. From
 * PTZActivity's settings button the tests open MeetingSettingActivity, read the box-info page, and
 * run the speaker test countdown, including once with the settings screen destroyed mid-countdown.
 */
package com.sellelor.sdk.control.meetingSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.meetingSetting.box.MeetingBoxInfoSettingFragment;
import com.sellelor.sdk.control.ptz.PTZActivity;
import com.sellelor.sdk.control.scan.InputBoxIDConnectActivity;
import com.sellelor.sdk.control.sdk.JoinConferenceInfoImpl;
import com.sellelor.sdk.control.service.GetServerList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubserver.meeting.MeetingServer;

@RunWith(RobolectricTestRunner.class)
public class MeetingSettingActivityTest {
    private MeetingServer server;
    private Application app;
    private final QSRemoteControllerSDK sdk = new QSRemoteControllerSDK();

    @Before
    public void setUp() throws Exception {
        server = new MeetingServer();
        // Port 0 lets the system choose a free port; getUniformUrl then reports the address
        // actually bound.
        server.start(0);
        // connect() later joins with "1234567", the tail of this registered account.
        server.getStore().addBoxAccount("GN3288BOX1234567");
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the stub's address is stored before initSdk starts
        // fetching the server list.
        app.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("uniform_url", server.getUniformUrl()).commit();
        sdk.initSdk(app, "Control", "e", "1.0");
        // Polls up to 600 times with 50 ms sleeps, about 30 seconds, idling the main looper each
        // pass so callbacks from the background fetch get delivered. If the fetch is still running
        // at the cap, the test continues anyway.
        for (int i = 0; i < 600 && GetServerList.getInstance().isGetting(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() {
        // The SDK is uninitialised before the stub stops, so SDK teardown can still reach the
        // server.
        sdk.unInitSdk();
        server.stop();
    }

    @Test
    public void settingsFromTheRemoteShowTheBoxInformation() throws Exception {
        // connect() returns the intent that InputBoxIDConnectActivity started, and it is used
        // directly to build PTZActivity.
        PTZActivity ptz = Robolectric.buildActivity(PTZActivity.class, connect()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ptz.findViewById(R.id.ptz_btn_setting).performClick();
        Intent intent = shadowOf(ptz).getNextStartedActivity();
        assertEquals(MeetingSettingActivity.class.getName(), intent.getComponent().getClassName());

        MeetingSettingActivity activity = Robolectric.buildActivity(MeetingSettingActivity.class, intent).setup().get();
        // Each settings entry is an item layout whose clickable part is its inner action_item_ctn
        // view, found inside that entry.
        activity.findViewById(R.id.setting_box_info).findViewById(R.id.action_item_ctn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The page is a framework Fragment, so it is looked up through getFragmentManager, not a
        // support manager.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.setting_content_frame)
                instanceof MeetingBoxInfoSettingFragment);
        TextView boxVersion = (TextView) activity.findViewById(R.id.version_box);
        // "V1.0.0" is the box version served by the stub, while "V1.0" matches the "1.0" passed to
        // initSdk with a V in front.
        assertEquals("V1.0.0", boxVersion.getText().toString());
        assertEquals("V1.0", ((TextView) activity.findViewById(R.id.version_control)).getText().toString());
    }

    @Test
    public void speakerTestPlaysAToneOnTheBoxsSpeaker() throws Exception {
        PTZActivity ptz = Robolectric.buildActivity(PTZActivity.class, connect()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ptz.findViewById(R.id.ptz_btn_setting).performClick();
        MeetingSettingActivity activity = Robolectric.buildActivity(MeetingSettingActivity.class,
                shadowOf(ptz).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.setting_speaker).findViewById(R.id.action_item_ctn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // 盒子有扬声器时可以试听
        View play = activity.findViewById(R.id.play_test_sound);
        // The stub box reports a speaker, so the play button shows and the no-speaker notice is
        // hidden.
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_speaker).getVisibility());
        play.performClick();
        // Play disables itself while the tone countdown runs. Advancing looper time by 6 seconds,
        // past the 5-second window, must enable it again.
        assertFalse(play.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(play.isEnabled());
    }

    @Test
    public void speakerTestCountdownOutlivingTheSettingsScreenIsHarmless() throws Exception {
        PTZActivity ptz = Robolectric.buildActivity(PTZActivity.class, connect()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ptz.findViewById(R.id.ptz_btn_setting).performClick();
        ActivityController<MeetingSettingActivity> settings = Robolectric.buildActivity(MeetingSettingActivity.class,
                shadowOf(ptz).getNextStartedActivity()).setup();
        settings.get().findViewById(R.id.setting_speaker).findViewById(R.id.action_item_ctn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // 试听后5秒内离开设置界面
        settings.get().findViewById(R.id.play_test_sound).performClick();
        // The settings screen is torn down while the countdown is still pending. The test has no
        // assertion: it passes if running the pending callbacks over the next 6 seconds throws
        // nothing.
        settings.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    /**
     * Joins with box ID "1234567" and polls like setUp, up to about 30 seconds, for the screen
     * InputBoxIDConnectActivity starts after connecting. It fails through assertNotNull if nothing
     * was started.
     */
    private Intent connect() throws Exception {
        JoinConferenceInfoImpl info = new JoinConferenceInfoImpl("张三", "123456", "");
        info.setBoxId("1234567");
        sdk.joinConferenceWithBoxId(app, info);
        InputBoxIDConnectActivity input = Robolectric.buildActivity(InputBoxIDConnectActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Intent next = null;
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(input).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(next);
        return next;
    }
}
