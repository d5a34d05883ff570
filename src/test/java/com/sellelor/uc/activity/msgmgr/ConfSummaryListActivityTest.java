/*
 * Follows the path from a booked conference's detail page to its recording list and then into
 * playback. The test sets up a stub server with one user and one recording. It opens
 * ConferenceMsgActivity for the event, taps the summary row, and builds ConfSummaryListActivity
 * from the recorded intent. It then taps the first data row and checks that the player intent
 * carries the recording's URL and title. setUp and tearDown start and stop the server around each
 * test.
 */
package com.sellelor.uc.activity.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.conf.ConferenceMsgActivity;
import com.sellelor.uc.base.widget.CloudConfPopupWindowTest;
import com.sellelor.uc.biz.msgmgr.ConfVideoInfo;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

/**
 * 会议纪要：会议详情里点纪要一栏，列出会议录像；点录像打开播放页。
 */
@RunWith(RobolectricTestRunner.class)
public class ConfSummaryListActivityTest {
    private UcServer server;

    @Before
    public void setUp() throws Exception {
        // The server has to be running before addUser and logIn, which talk to it.
        server = UcSession.startServer();
        server.addUser("me@test", "secret", "Me");
        UcSession.logIn("me@test");
    }

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    @Test
    public void listsTheRecordingAndOpensIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Booking goes through CloudConfPopupWindowTest.book, and its event id ties the recording
        // and the detail page together.
        long eventId = CloudConfPopupWindowTest.book(server, "周会");
        String video = "https://" + server.getServerDomain() + "/download/rec1.mp4";
        // A length of 65 is shown as "01:05", which is the text the list is later waited on.
        server.addConfRecording(eventId, "周会录像", video, 65);

        Intent intent = new Intent(app, ConferenceMsgActivity.class);
        intent.putExtra("extra_event_id", eventId);
        Activity msg = Robolectric.buildActivity(ConferenceMsgActivity.class, intent).setup().get();
        // The summary row is clicked only after it is shown, since a click before the detail has
        // loaded would have nothing to act on.
        UcSession.waitFor(() -> msg.findViewById(R.id.conf_summary_msg_ly).isShown());
        msg.findViewById(R.id.conf_summary_msg_ly).performClick();
        Intent open = shadowOf(msg).getNextStartedActivity();
        assertEquals(ConfSummaryListActivity.class.getName(), open.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(ConfSummaryListActivity.class, open).setup().get();
        // Waiting for "01:05" confirms that the recording row has loaded before the list is used.
        assertTrue(UcSession.waitShows(list, "01:05"));
        ListView lv = (ListView) list.findViewById(R.id.conf_summary_list_view);
        // Positions start with the header views, so the header count is the position of the first
        // recording row.
        int row = lv.getHeaderViewsCount();
        // The row view comes from the adapter rather than from the list's children, so the click
        // does not depend on which rows have been laid out.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getAdapter().getItemId(row));

        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(MeetingRecordActivity.class.getName(), play.getComponent().getClassName());
        // The extra is read back as ConfVideoInfo, so a different serializable type would throw a
        // ClassCastException here.
        ConfVideoInfo info = (ConfVideoInfo) play.getSerializableExtra("extra_conf_video_info");
        assertEquals(video, info.videoURL);
        assertEquals("周会录像", info.title);
    }
}
