/*
 * Tests joining a conference over the network from its details screen, against a UC server linked
 * to a meeting server. book creates a conference through the add-conference screen and returns the
 * event id the UC server holds, which is also the conference id on the meeting side.
 * joinOverTheNetwork points the meeting-server preference at the meeting server, opens the details
 * screen, taps start and picks the network button in the popup. The second test replaces the setUp
 * servers with the demo server as its main starts it, logs in with the demo account, and repeats
 * the booking and the join.
 */
package com.sellelor.uc.base.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.conf.AddConferenceActivity;
import com.sellelor.uc.activity.conf.ConferenceMsgActivity;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.settings.UserMgr;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.time.Duration;

import stubserver.meeting.MeetingServer;
import stubserver.uc.UcServer;

/**
 * 入会：会议详情里点“开始会议”，在弹框中选网络入会，会议平台记下本人入会；按 main 启动的聊天替身上预约的会议也能入会。
 */
@RunWith(RobolectricTestRunner.class)
public class CloudConfPopupWindowTest {
    private UcServer server;
    private MeetingServer meeting;
    /**
     * The user id returned by addUser; the meeting side keys attendees by it as a string.
     */
    private int me;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        meeting = new MeetingServer();
        meeting.start(0);
        // Links the meeting server so that conferences booked through UC are registered there.
        server.attachMeeting(meeting);
    }

    @After
    public void tearDown() {
        meeting.stop();
        UcSession.stop(server);
    }

    @Test
    public void joinsOverTheNetwork() throws Exception {
        UcSession.logIn("me@test");
        long eventId = book(server, "周会");
        // 预约的云会议登记在会议平台上，会议号与 event id 相同
        String confId = String.valueOf(eventId);
        // The subject typed in book is found under the same id on the meeting side.
        assertEquals("周会", meeting.getStore().getConference(confId).title);
        joinOverTheNetwork(eventId);

        UcSession.waitFor(() -> !meeting.getStore().getConference(confId).attendees.isEmpty());
        // The attendee entry maps the user id to the display name Me.
        assertEquals("Me", meeting.getStore().getConference(confId).attendees.get(String.valueOf(me)));
    }

    @Test
    public void joinsABookingOnTheChatStandInAsItsMainStartsIt() throws Exception {
        // 换成按 main 启动的聊天替身：它自己启动并挂上会议平台替身
        tearDown();
        // tearDown was called by hand just above to stop the setUp servers; the fields now hold
        // the demo servers, so @After stops these instead.
        server = UcServer.startDemo(InetAddress.getLoopbackAddress(), 0);
        // The demo server already owns a meeting server, and taking it keeps meeting.stop() in
        // tearDown aimed at the running one.
        meeting = server.meeting();
        // The static is set to the demo server's address before the login below.
        Constants.UC_CURRENT_ENV_SERVER = server.getServerDomain();
        assertTrue(UserMgr.getInstance().login(UcServer.DEMO_ACCOUNT, UcServer.DEMO_PASSWORD, 0, "test", false)
                .isSuccessFul());
        String confId = String.valueOf(book(server, "周会"));
        joinOverTheNetwork(Long.parseLong(confId));

        UcSession.waitFor(() -> !meeting.getStore().getConference(confId).attendees.isEmpty());
    }

    /** 会议平台设置指向会议替身；打开会议详情，点“开始会议”，在弹框中选网络入会，弹框关闭。 */
    private void joinOverTheNetwork(long eventId) throws Exception {
        // commit writes synchronously, so the URL is stored before the details screen is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("server_url", meeting.getServerUrl()).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConferenceMsgActivity.class);
        intent.putExtra("extra_event_id", eventId);
        Activity msg = Robolectric.buildActivity(ConferenceMsgActivity.class, intent).setup().get();
        // The start button is polled until it shows, once the event details have loaded.
        UcSession.waitFor(() -> msg.findViewById(R.id.conf_msg_start_conf_button).isShown());
        msg.findViewById(R.id.conf_msg_start_conf_button).performClick();
        // Read from the application shadow, which holds the latest popup shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.join_conference_network_btn).performClick();
        // Two seconds of looper time let work posted with a delay after the tap run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        UcSession.waitFor(() -> !popup.isShowing());
    }

    /** 预约一个会议，返回其 event id。 */
    public static long book(UcServer server, String subject) throws Exception {
        Activity add = Robolectric.buildActivity(AddConferenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddConferenceActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) add.findViewById(R.id.add_conf_subject_et)).setText(subject);
        add.findViewById(R.id.common_complete_btn).performClick();
        // The booking completes asynchronously, so the test waits until the server lists a
        // conference.
        UcSession.waitFor(() -> !server.conferences().isEmpty());
        // Takes the first key; each test books one conference before this runs, so that key is the
        // new booking.
        return server.conferences().keySet().iterator().next();
    }
}
