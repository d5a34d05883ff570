/*
 * Covers the remote-control screen opened after connecting to a box on a local MeetingServer stub.
 * The tests check three things: the audio choice shown when the box has no audio yet, the title
 * settings of the audio choice fragment, and closing when another controller takes the box. setUp
 * and connect() follow MeetingSettingActivityTest. The stub runs on a free port with one box
 * account, its address is saved in "gnet_server" preferences before initSdk, and the test waits
 * first for the server-list fetch and then for the box-ID screen to start PTZActivity. The
 * kick-out test reads the activity's presenter field by reflection and calls its event method
 * directly.
 */
package com.sellelor.sdk.control.ptz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.FenteFen.RemoteControllerModel.CModelCreator;
import com.sellelor.sdk.control.LoginInfoData;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.main.audio.AudioChooseFragment;
import com.sellelor.sdk.control.ptz.layoutAttendee.LayoutAdjustAttendeeManageFragment;
import com.sellelor.sdk.control.ptz.layoutAttendee.LayoutAdjustAttendeeManagePresenter;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubserver.meeting.MeetingServer;

@RunWith(RobolectricTestRunner.class)
public class PTZActivityTest {
    private MeetingServer server;
    private Application app;
    private final QSRemoteControllerSDK sdk = new QSRemoteControllerSDK();

    @Before
    public void setUp() throws Exception {
        server = new MeetingServer();
        server.start(0);
        // The seven-digit ID used in connect() is the tail of this account.
        server.getStore().addBoxAccount("GN3288BOX1234567");
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("uniform_url", server.getUniformUrl()).commit();
        sdk.initSdk(app, "Control", "e", "1.0");
        // Waits at most about 30 seconds (600 passes of 50 ms), idling the main looper so results
        // of the background fetch are delivered.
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
    public void connectedRoomAsksForAudioAndSwitchesTheBoxToVoip() throws Exception {
        PTZActivity activity = Robolectric.buildActivity(PTZActivity.class, connect()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A non-empty box name shows that connection data reached the screen.
        assertTrue(((TextView) activity.findViewById(R.id.ptz_box_name)).getText().length() > 0);

        // 还没有音频时弹出音频选择
        AudioChooseFragment choose = (AudioChooseFragment) activity.getFragmentManager()
                .findFragmentById(R.id.audio_choose_frame);
        // The box starts with no audio, so AudioChooseFragment must already be in
        // audio_choose_frame right after setup.
        assertNotNull(choose);
        assertTrue(activity.isShowAudioChoose());
        choose.getView().findViewById(R.id.select_voip).performClick();

        // 盒子切换好音频后收起等待动画
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 seconds of looper time, the model from CModelCreator must report VoIP, the wait
        // animation must be hidden and the audio button must show the VoIP label.
        assertEquals(PTZActivity.AUDIO_TYPE_VOIP, CModelCreator.getRCModel().getAudioType());
        assertFalse(activity.isShowSelectAudioWait());
        assertEquals(activity.getString(R.string.gsdk_control_audio_voip),
                ((TextView) activity.findViewById(R.id.ptz_btn_audio)).getText().toString());
    }

    @Test
    public void audioChoiceShowsTheTitleSetBeforeItOpens() {
        // A bare Activity hosts the fragment, so the title check does not depend on PTZActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AudioChooseFragment choose = AudioChooseFragment.newInstance();
        choose.setTitleText("盒子未接入音频");
        choose.setTitleTextColorWarning(true);
        // Text, warning colour and the update flag are all set before the fragment is attached.
        // The assertions expect them to be applied once its view exists.
        choose.setNeedUpdateTitle(true);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, choose).commit();
        // Idling runs the pending fragment transaction so onCreateView has happened before the
        // view is read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = (TextView) choose.getView().findViewById(R.id.audio_choose_title);
        assertEquals("盒子未接入音频", title.getText().toString());
        // The warning flag is expected to select the gsdk_control_colorRedLight colour, compared
        // as a resolved ARGB int.
        assertEquals(host.getColor(R.color.gsdk_control_colorRedLight), title.getCurrentTextColor());
    }

    @Test
    public void anotherControllerTakingTheBoxClosesTheLayoutScreen() throws Exception {
        PTZActivity activity = Robolectric.buildActivity(PTZActivity.class, connect()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The layout button must place LayoutAdjustAttendeeManageFragment in left_frame.
        activity.findViewById(R.id.ptz_btn_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.left_frame)
                instanceof LayoutAdjustAttendeeManageFragment);

        // 另一个会控接管了盒子:盒子告诉布局界面本机被踢出
        LayoutAdjustAttendeeManagePresenter layout =
                ReflectionHelpers.getField(activity, "mLayoutAdjustAttendeeManagePresenter");
        // The presenter comes from the private field mLayoutAdjustAttendeeManagePresenter through
        // reflection, so renaming that field breaks this test only at run time. onControlKickout
        // stands in for the box's notice.
        layout.onControlKickout();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.gsdk_control_control_kicked_out), ShadowToast.getTextOfLatestToast());
        // Being kicked out must finish the screen, show the kicked-out toast and clear the
        // connected box ID to null.
        assertNull(LoginInfoData.getInstance().getConnectedBoxID());
    }

    /**
     * Same helper as in MeetingSettingActivityTest: it joins with box ID "1234567" and returns the
     * intent started once the connection succeeds, or fails after about 30 seconds.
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
