package com.sellelor.uc.base.widget;

import static org.junit.Assert.assertEquals;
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
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.meeting.MeetingServer;
import stubserver.uc.UcServer;

/**
 * 入会：会议详情里点“开始会议”，在弹框中选网络入会，会议平台记下本人入会。
 */
@RunWith(RobolectricTestRunner.class)
public class CloudConfPopupWindowTest {
    private UcServer server;
    private MeetingServer meeting;
    private int me;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        UcSession.logIn("me@test");
        meeting = new MeetingServer();
        meeting.start(0);
        server.attachMeeting(meeting);
        RuntimeEnvironment.getApplication().getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("server_url", meeting.getServerUrl()).commit();
    }

    @After
    public void tearDown() {
        meeting.stop();
        UcSession.stop(server);
    }

    @Test
    public void joinsOverTheNetwork() throws Exception {
        long eventId = book(server, "周会");
        // 预约的云会议登记在会议平台上，会议号与 event id 相同
        String confId = String.valueOf(eventId);
        assertEquals("周会", meeting.getStore().getConference(confId).title);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConferenceMsgActivity.class);
        intent.putExtra("extra_event_id", eventId);
        Activity msg = Robolectric.buildActivity(ConferenceMsgActivity.class, intent).setup().get();
        UcSession.waitFor(() -> msg.findViewById(R.id.conf_msg_start_conf_button).isShown());
        msg.findViewById(R.id.conf_msg_start_conf_button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.join_conference_network_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        UcSession.waitFor(() -> !meeting.getStore().getConference(confId).attendees.isEmpty());
        assertEquals("Me", meeting.getStore().getConference(confId).attendees.get(String.valueOf(me)));
        UcSession.waitFor(() -> !popup.isShowing());
    }

    /** 预约一个会议，返回其 event id。 */
    public static long book(UcServer server, String subject) throws Exception {
        Activity add = Robolectric.buildActivity(AddConferenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddConferenceActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) add.findViewById(R.id.add_conf_subject_et)).setText(subject);
        add.findViewById(R.id.common_complete_btn).performClick();
        UcSession.waitFor(() -> !server.conferences().isEmpty());
        return server.conferences().keySet().iterator().next();
    }
}
