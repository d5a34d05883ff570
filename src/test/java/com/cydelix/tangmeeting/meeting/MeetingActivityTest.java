/*
 * Exercises MeetingActivity and the screens it opens, after a real join through JoinConfUtil
 * against a local stub meeting server. setUp creates a conference, user 22 and one contact with a
 * mobile number, and points the app's server URL at the stub. It then joins, finds the
 * MeetingActivity start among the recorded activity starts, and builds the activity from that
 * intent. Each test presses one button and follows that flow: leaving, chat, inviting from the
 * tree, meeting info and ending, the audio panel, feedback, and camera scanning. Screens started
 * for a result hand back their result through receiveResult, because Robolectric does not deliver
 * it on its own.
 */
package com.cydelix.tangmeeting.meeting;

import static com.sellelor.uc.testing.UcSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.chat.ChatActivity;
import com.cydelix.tangmeeting.invitation.newnode.InvitationNodeActivity;
import com.cydelix.tangmeeting.invitation.selected.SelectedContactsActivity;
import com.cydelix.tangmeeting.meeting.feedback.FeedbackActivity;
import com.cydelix.tangmeeting.meeting.info.ConferenceInfoActivity;
import com.cydelix.tangmeeting.qseye.CameraInfo;
import com.cydelix.tangmeeting.qseye.event.CameraOnlineEvent;
import com.cydelix.tangmeeting.qseye.event.CameraScannedEvent;
import com.cydelix.tangmeeting.qseye.scan.HardwareContainer;
import com.cydelix.tangmeeting.qseye.scan.QsEyeScanActivity;
import com.cydelix.tangmeeting.util.ActivityManager;
import com.cydelix.tangmeeting.util.SharedUtil.SpfUtil;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.conf.JoinConfUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.meeting.MeetingServer;

/**
 * 入会后打开会议界面，从它进入会中的各个界面。
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingActivityTest {
    private MeetingServer server;
    private Context context;
    /**
     * Kept so tearDown can destroy the meeting activity whatever state a test left it in.
     */
    private ActivityController<MeetingActivity> controller;
    private MeetingActivity meeting;

    @Before
    public void setUp() throws Exception {
        server = new MeetingServer();
        server.start(0);
        server.getStore().addConference("1001", "周会", "22", 1700000000L, 1700003600L);
        // pcode2 is set so the copied meeting info can be checked for it.
        server.getStore().getConference("1001").pcode2 = "5566";
        server.getStore().addUser("22", "张三", 1);
        // Only this contact has a mobile number; user 22 has none, which the phone-audio test
        // depends on.
        server.getStore().addUser("u1", "李四", 0).mobile = "13800000001";
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.getServerUrl()).commit();
        // Joining in setUp means every test starts with the meeting screen already built.
        join();
    }

    @After
    public void tearDown() {
        // finishAll closes the activities ActivityManager tracks, including ones a test's flow
        // opened, before the meeting controller is destroyed.
        ActivityManager.getInstance().finishAll();
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    /** 以主持人22入会，入会成功后打开会议界面 */
    private void join() throws Exception {
        final ReturnMessage[] result = new ReturnMessage[1];
        JoinConfUtil.joinConfFromInnerLib(context, 1001, 22, "张三", 22, "", "", false, "",
                new OnTaskFinishListener<ReturnMessage>() {
                    @Override
                    public void onFinish(ReturnMessage message) {
                        result[0] = message;
                    }
                });
        // The join counts as done only once the callback has fired and the saved meeting info
        // holds a title.
        waitFor(() -> result[0] != null && SpfUtil.getInstance(context).getMeetingInfoData().getConferenceTitle() != null);
        assertEquals(0, result[0].errorCode);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The join may record other activity starts first; they are skipped until the
        // MeetingActivity start.
        while (started != null && !MeetingActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The intent carries the server's temporary conference id, not the numeric 1001.
        assertEquals(server.getStore().getConference("1001").tempConferenceId,
                started.getStringExtra(MeetingActivity.EXTRA_CONFERENCE_ID));
        controller = Robolectric.buildActivity(MeetingActivity.class, started).setup();
        meeting = controller.get();
        // Idles once so work the activity posts during setup runs before any test acts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a view, lets posted work run, and returns the next activity start the meeting
     * recorded, or null if there was none.
     */
    private Intent click(int id) {
        meeting.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(meeting).getNextStartedActivity();
    }

    /**
     * The status line is how the audio, invite and camera tests see the outcome of their flow.
     */
    private String status() {
        return ((TextView) meeting.findViewById(R.id.gnet_meeting_status)).getText().toString();
    }

    @Test
    public void leavingClosesTheMeetingScreen() {
        meeting.findViewById(R.id.gnet_meeting_leave_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(meeting.isFinishing());
    }

    @Test
    public void chatSendsAMessageInTheJoinedMeeting() {
        Intent intent = click(R.id.gnet_meeting_chat_btn);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ((EditText) chat.findViewById(R.id.chat_text_tv)).setText("大家好");
        chat.findViewById(R.id.common_send_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) chat.findViewById(R.id.chat_room_list_view)).getAdapter().getItemCount());
    }

    @Test
    public void invitingPicksFromTheTreeThenDialsTheSelectedList() throws Exception {
        meeting.findViewById(R.id.gnet_meeting_invite_btn).performClick();
        ShadowActivity.IntentForResult tree = shadowOf(meeting).getNextStartedActivityForResult();
        InvitationNodeActivity node = Robolectric.buildActivity(InvitationNodeActivity.class, tree.intent).setup().get();
        ListView list = (ListView) node.findViewById(R.id.list);
        // waitFor covers the tree's asynchronous load; with this stub data the first level holds
        // one entry.
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The click goes to the row view that getView builds for position 0, not to the ListView
        // itself.
        list.getAdapter().getView(0, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        node.findViewById(R.id.id_invitation_count_choose_tv).performClick();
        assertTrue(node.isFinishing());
        // Passes the tree screen's result code and intent back to the meeting as its
        // onActivityResult.
        shadowOf(meeting).receiveResult(tree.intent, shadowOf(node).getResultCode(), shadowOf(node).getResultIntent());

        // The meeting then opens the selected-contacts screen for a result, holding the one entry
        // picked in the tree.
        ShadowActivity.IntentForResult selected = shadowOf(meeting).getNextStartedActivityForResult();
        SelectedContactsActivity records = Robolectric.buildActivity(SelectedContactsActivity.class, selected.intent)
                .setup().get();
        assertEquals(1, ((ListView) records.findViewById(R.id.id_selected_contact_lv)).getAdapter().getCount());
        records.findViewById(R.id.id_invitation_count_choose_tv).performClick();
        shadowOf(meeting).receiveResult(selected.intent, shadowOf(records).getResultCode(),
                shadowOf(records).getResultIntent());
        // The calling text is formatted with 1, the number of invitees being dialled.
        assertEquals(meeting.getString(R.string.gnet_meeting_calling, 1), status());
        // 引擎拨出所选号码，不报呼叫失败
        shadowOf(Looper.getMainLooper()).idle();
        // A second idle lets the dial run; an unchanged status shows no call-failed text replaced
        // it.
        assertEquals(meeting.getString(R.string.gnet_meeting_calling, 1), status());
    }

    @Test
    public void infoCopiesTheMeetingAndClosesWhenTheHostEndsIt() {
        Intent intent = click(R.id.gnet_meeting_info_btn);
        ConferenceInfoActivity info = Robolectric.buildActivity(ConferenceInfoActivity.class, intent).setup().get();
        LinearLayout title = (LinearLayout) info.findViewById(R.id.conference_info_title);
        assertEquals("周会", ((TextView) title.getChildAt(0)).getText().toString());
        info.findViewById(R.id.gnet_btn_copy_meeting_info).performClick();
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first clip item must hold both the meeting title and pcode2.
        String copied = cm.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("周会") && copied.contains("5566"));

        // Ending is pressed on the meeting screen while the info screen is still open; confirming
        // the ended dialog must finish both screens.
        meeting.findViewById(R.id.gnet_meeting_end_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(meeting.getString(R.string.gnet_meeting_ended), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(info.isFinishing() && meeting.isFinishing());
    }

    @Test
    public void networkAudioIsChosenFromTheAudioPanel() {
        meeting.findViewById(R.id.gnet_meeting_audio_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The audio panel is recognised by its title text.
        assertEquals(meeting.getString(R.string.gnet_meeting_audio_choose_title),
                ((TextView) meeting.findViewById(R.id.audio_choose_title)).getText().toString());
        meeting.findViewById(R.id.audio_choose_voip_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(meeting.getString(R.string.gnet_meeting_voip_ready), status());
    }

    @Test
    public void phoneAudioWithoutAMobileReportsTheCallFailed() {
        meeting.findViewById(R.id.gnet_meeting_audio_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        meeting.findViewById(R.id.audio_choose_pstn_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // User 22 has no mobile number in the stub data, so phone audio ends in the call-failed
        // status.
        assertEquals(meeting.getString(R.string.tangsdk_call_phone_failed), status());
    }

    @Test
    public void feedbackUploadsTheLogs() throws Exception {
        Intent intent = click(R.id.gnet_meeting_feedback_btn);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        ((EditText) feedback.findViewById(R.id.id_feedback_content_et)).setText("听不到声音");
        ((EditText) feedback.findViewById(R.id.id_meeting_phone_et)).setText("13800138000");
        feedback.findViewById(R.id.id_feedback_tv).performClick();
        // Passes once the stub server has recorded exactly one log upload.
        waitFor(() -> server.getStore().getLogUploads().size() == 1);
    }

    @Test
    public void aConnectedCameraShowsOnTheMeetingScreen() {
        meeting.findViewById(R.id.gnet_meeting_camera_btn).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(meeting).getNextStartedActivityForResult();
        QsEyeScanActivity activity = Robolectric.buildActivity(QsEyeScanActivity.class, scan.intent).setup().get();
        CameraInfo camera = new CameraInfo("SN001", "192.168.1.20", 8000, "1.2.0", "QsEye-1");
        // The scan screen learns of cameras from EventBus events, not from a real network scan.
        EventBus.getDefault().post(new CameraScannedEvent(camera));
        shadowOf(Looper.getMainLooper()).idle();
        HardwareContainer container = (HardwareContainer) activity.findViewById(R.id.gnet_hardware_ctn);
        // Taps the last child of the container, the entry added for the scanned camera.
        container.getChildAt(container.getChildCount() - 1).performClick();
        EventBus.getDefault().post(new CameraOnlineEvent(camera));
        // idleFor moves the main looper clock three seconds ahead so work delayed after the online
        // event runs and the scan screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
        shadowOf(meeting).receiveResult(scan.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // The status shows the connected text formatted with the camera's name from the scanned
        // CameraInfo.
        assertEquals(meeting.getString(R.string.gnet_meeting_camera_connected, "QsEye-1"), status());
    }
}
