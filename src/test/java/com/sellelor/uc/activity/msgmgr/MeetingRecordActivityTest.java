/*
 * Covers recording playback and deletion. The first test opens the player through IntentUtil with
 * a directly built ConfVideoInfo. It checks that no video URI is set until the continue button in
 * the prompt dialog is tapped. The other tests book a conference with recordings on the stub
 * server and open a recording from the summary list. They delete it through the more menu and wait
 * for the success toast. They then reopen the summaries to check what remains. The helpers
 * summaries, open and delete must run in that order, since each one takes what the previous one
 * returns.
 */
package com.sellelor.uc.activity.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.conf.ConferenceMsgActivity;
import com.sellelor.uc.base.widget.CloudConfPopupWindowTest;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.biz.msgmgr.ConfVideoInfo;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.uc.UcServer;

/**
 * 会议录像：用移动网络时先询问，继续后播放录像地址；主持人删除录像后纪要里不再有它。
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingRecordActivityTest {
    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@test", "secret", "Me");
        UcSession.logIn("me@test");
    }

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    @Test
    public void playsTheRecordingAfterAskingOnMobileData() {
        // The info is filled by hand, so this test needs no booked conference.
        ConfVideoInfo info = new ConfVideoInfo();
        info.title = "周会录像";
        info.videoURL = "https://" + server.getServerDomain() + "/download/rec1.mp4";
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // showConfVideoUI only records the started intent on the caller, and the next line reads
        // it back.
        IntentUtil.showConfVideoUI(from, info, null);
        Intent open = shadowOf(from).getNextStartedActivity();
        MeetingRecordActivity page = Robolectric.buildActivity(MeetingRecordActivity.class, open).setup().get();
        // Draining the main looper lets the page post its prompt dialog before that dialog is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("周会录像", ((TextView) page.findViewById(R.id.common_title_tv)).getText().toString());
        VideoView video = (VideoView) page.findViewById(R.id.meeting_record_videoview);
        // A null URI shows that playback has not started before the user answers the prompt.
        assertNull(shadowOf(video).getVideoURIString());
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        // The continue button is found by its label text, because the dialog's ids are not used
        // here.
        tap(ask.getWindow().getDecorView(), page.getString(R.string.common_continue_btn_title));
        shadowOf(Looper.getMainLooper()).idle();
        // After continue, the video URI must be exactly the recording URL passed in.
        assertEquals(info.videoURL, shadowOf(video).getVideoURIString());
    }

    @Test
    public void theHostDeletesTheRecording() throws Exception {
        long eventId = CloudConfPopupWindowTest.book(server, "周会");
        server.addConfRecording(eventId, "周会录像", "https://" + server.getServerDomain() + "/download/rec1.mp4", 65);
        // The whole list, open and delete chain ends only after the deleted toast has appeared.
        delete(open(summaries(eventId), "01:05"));
        // A new summaries page is built so that it loads the list again after the delete.
        Activity again = summaries(eventId);
        // With the only recording deleted, the empty layout becomes visible.
        UcSession.waitFor(() -> again.findViewById(R.id.empty_ly).isShown());
    }

    @Test
    public void deletingTheSecondRecordingKeepsTheFirst() throws Exception {
        long eventId = CloudConfPopupWindowTest.book(server, "周会");
        // Lengths 65 and 80 are shown as "01:05" and "01:20", which tell the two rows apart.
        server.addConfRecording(eventId, "上半场", "https://" + server.getServerDomain() + "/download/rec1.mp4", 65);
        server.addConfRecording(eventId, "下半场", "https://" + server.getServerDomain() + "/download/rec2.mp4", 80);
        // The row is picked by "01:20", so the second recording opens whatever its position in the
        // list.
        MeetingRecordActivity page = open(summaries(eventId), "01:20");
        assertEquals("下半场", ((TextView) page.findViewById(R.id.common_title_tv)).getText().toString());
        delete(page);
        Activity again = summaries(eventId);
        // The first recording's row must still appear.
        assertTrue(UcSession.waitShows(again, "01:05"));
        // shows checks the current tree once, without waiting, after the list has already loaded.
        assertFalse(UcSession.shows(again.getWindow().getDecorView(), "01:20"));
    }

    /** Opens the recording whose row shows the length, as tapping the row does. */
    private static MeetingRecordActivity open(Activity list, String length) throws InterruptedException {
        // Waiting first guarantees that some row shows the length before the scan below starts.
        assertTrue(UcSession.waitShows(list, length));
        ListView lv = (ListView) list.findViewById(R.id.conf_summary_list_view);
        int row = lv.getHeaderViewsCount();
        // Each row is built from the adapter and checked for the length text, moving on until one
        // matches.
        while (!UcSession.shows(lv.getAdapter().getView(row, null, lv), length)) {
            row++;
        }
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getAdapter().getItemId(row));
        // The row click records an intent on the list, and the player page is built from that
        // intent.
        return Robolectric.buildActivity(MeetingRecordActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
    }

    /** Picks 删除 in the page's more menu and waits for the deleted toast. */
    private static void delete(MeetingRecordActivity page) throws InterruptedException {
        // The more button opens a popup window, not a dialog.
        page.findViewById(R.id.common_more_btn).performClick();
        // The latest popup is looked up through the application shadow, since that is where
        // Robolectric tracks popup windows.
        View delete = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.delete);
        // The delete entry must be visible before it is clicked.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Polls until the latest toast text equals the success string, so the method returns only
        // after the server has confirmed.
        UcSession.waitFor(() -> page.getString(R.string.meeting_record_delete_succes)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the conference's summaries from its detail, as the summary row does. */
    private static Activity summaries(long eventId) throws InterruptedException {
        // The event id is the only extra the detail page is given.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConferenceMsgActivity.class);
        intent.putExtra("extra_event_id", eventId);
        Activity msg = Robolectric.buildActivity(ConferenceMsgActivity.class, intent).setup().get();
        // The summary row is waited on, then clicked, and the list is built from the recorded
        // intent.
        UcSession.waitFor(() -> msg.findViewById(R.id.conf_summary_msg_ly).isShown());
        msg.findViewById(R.id.conf_summary_msg_ly).performClick();
        return Robolectric.buildActivity(ConfSummaryListActivity.class, shadowOf(msg).getNextStartedActivity())
                .setup().get();
    }

    /**
     * Searches the tree depth-first for a TextView whose text equals the given string and clicks
     * the first match. It returns that click's result, or false if no view matches.
     */
    private static boolean tap(android.view.View v, String text) {
        // contentEquals compares the text of any CharSequence, including styled text, without
        // first turning it into a String.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.performClick();
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (tap(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
