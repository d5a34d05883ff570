/*
 * Drives the conference detail screen against a stub server: opening a booked conference,
 * accepting an invitation, the host seeing accept and decline counts, and setting a travel
 * reminder before and after the start. setUp logs in over the message channel so that invitations
 * booked on the server reach the local store. open, pick and confirm are package-visible static
 * helpers that build the detail screen from an event id, choose a menu entry by its title resource
 * and press a dialog button by its text. Most steps wait through UcSession polling, because
 * answers and server replies arrive asynchronously.
 */
package com.sellelor.uc.activity.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.biz.conf.ConfAddress;
import com.sellelor.uc.biz.conf.TripRemindMgr;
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
 * 会议详情：预约后打开会议，显示主题；被邀请人接受邀请，主持人收到答复；主持人看到拒绝，接受人数只算一次主持人；设置出行提醒
 * （会议开始后不能再设）。
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceMsgActivityTest {

    /** a place on the map, as the booking screen's place picker stores it */
    private static final String PLACE = "{\"address\":{\"type\":1,\"name\":\"会展中心\",\"location\":\"会展中心\","
            + "\"latitude\":31.2,\"longitude\":121.5}}";

    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
        UcSession.keepJvmOnStrayErrors();
        // The two ids are passed to bookConference and answerConference as host, invitee or
        // answerer.
        server = UcSession.startServer();
        me = server.addUser("me@uc.local", "secret", "Me");
        peer = server.addUser("peer@uc.local", "secret", "Peer Wang");
        UcSession.logInWithChannel("me@uc.local");
    }

    @After
    public void tearDown() {
        // Stops through UcSession rather than directly on the server, unlike the SDK-login tests.
        UcSession.stop(server);
    }

    @Test
    public void showsScheduledConference() throws Exception {
        Activity add = Robolectric.buildActivity(AddConferenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddConferenceActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) add.findViewById(R.id.add_conf_subject_et)).setText("周会");
        add.findViewById(R.id.common_complete_btn).performClick();
        // Polls the server, not the screen, until a conference exists: up to 600 passes of 100 ms
        // looper time plus 50 ms real sleep.
        for (int i = 0; i < 600 && server.conferences().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Only one conference is booked in this test, so the first key is its event id.
        long eventId = server.conferences().keySet().iterator().next();

        Activity msg = open(eventId);
        assertTrue(UcSession.waitShows(msg, "周会"));
    }

    @Test
    public void inviteeAcceptsAndTheHostIsTold() throws Exception {
        // The peer hosts and me is invited, so the detail screen shows the invitee's accept
        // control. The start is two hours ahead in epoch seconds.
        long eventId = server.bookConference(peer, "评审会", "", null, System.currentTimeMillis() / 1000 + 7200, 60, me);
        // 邀请经消息通道到达，会议存入本机
        UcSession.waitFor(() -> AppFactory.getConferenceDAO().queryConference(eventId, 0L).isSuccessFul());
        Activity msg = open(eventId);
        assertTrue(UcSession.waitShows(msg, "评审会"));
        // The accept row may appear only after the detail loads, so the click waits for it to be
        // shown.
        UcSession.waitFor(() -> msg.findViewById(R.id.conf_msg_accept_ly).isShown());
        msg.findViewById(R.id.conf_msg_accept_ly).performClick();

        // Accepting is confirmed from the host's side: the peer's notice list on the server must
        // gain the invite message for this event and subject.
        UcSession.waitFor(() -> notices(peer).contains("ConfInviteMsg 2 " + eventId + " 评审会"));
        assertEquals(1, server.conferenceAnswer(eventId, me));
    }

    @Test
    public void hostSeesADecline() throws Exception {
        // Here me is the host and the peer is the invitee, so the decline arrives as a server-side
        // answer.
        long eventId = AddConferenceActivityTest.book(server, "周会", peer);
        Activity msg = open(eventId);
        assertTrue(UcSession.waitShows(msg, "周会"));

        server.answerConference(peer, eventId, false);
        // The expected text is the reject-count string formatted with 1, after the peer's single
        // decline.
        assertTrue(UcSession.waitShows(msg, RuntimeEnvironment.getApplication()
                .getString(R.string.cond_detail_part_reject_count, 1)));
    }

    @Test
    public void hostCountsItselfOnceWithTheInviteesWhoAccepted() throws Exception {
        int third = server.addUser("third@uc.local", "secret", "Third");
        long eventId = AddConferenceActivityTest.book(server, "周会", peer, third);
        Activity msg = open(eventId);
        assertTrue(UcSession.waitShows(msg, "周会"));

        // One invitee accepts and the other declines, so the reject count is 1. The accept count
        // is 2: the host once plus the peer.
        server.answerConference(peer, eventId, true);
        server.answerConference(third, eventId, false);
        assertTrue(UcSession.waitShows(msg, msg.getString(R.string.cond_detail_part_reject_count, 1)));
        // Read without waiting, once the reject count has shown; the accept was sent first, so the
        // check relies on it having been applied by then.
        assertTrue(UcSession.shows(msg.getWindow().getDecorView(), msg.getString(R.string.cond_detail_part_accept_count, 2)));
    }

    @Test
    public void travelReminderIsKeptAndShownAgain() throws Exception {
        // The conference has a map place (PLACE) and starts two hours ahead, so a travel reminder
        // is still allowed.
        long eventId = server.bookConference(peer, "现场会", "会展中心", PLACE,
                System.currentTimeMillis() / 1000 + 7200, 60, me);
        Activity msg = open(eventId);
        assertTrue(UcSession.waitShows(msg, "会展中心"));
        setTravelReminderFrom(msg, "公司");

        // The shown origin is the localized origin label followed by the start name passed to
        // setTravelReminderFrom.
        String origin = RuntimeEnvironment.getApplication().getString(R.string.uc_conf_ori_address) + "公司";
        assertTrue(UcSession.waitShows(msg, origin));
        // The reminder must also be stored on the server, which the second half of the test relies
        // on.
        assertNotNull(server.tripReminder(eventId, me));

        // 重新登录后本机不再记得，打开详情时从服务器取回
        TripRemindMgr.getInstance().clearRemindInfos();
        assertTrue(UcSession.waitShows(open(eventId), origin));
    }

    @Test
    public void noTravelReminderOnceTheConferenceHasBegun() throws Exception {
        // The start is 600 s in the past, so the conference has already begun when the reminder is
        // set.
        long eventId = server.bookConference(peer, "现场会", "会展中心", PLACE,
                System.currentTimeMillis() / 1000 - 600, 60, me);
        Activity msg = open(eventId);
        assertTrue(UcSession.waitShows(msg, "会展中心"));
        setTravelReminderFrom(msg, "公司");

        // String.valueOf turns a missing toast into the text "null", so polling compares safely
        // until the started-error toast appears.
        UcSession.waitFor(() -> msg.getString(R.string.uc_conf_error_conf_started)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The refused reminder must not reach the server.
        assertNull(server.tripReminder(eventId, me));
    }

    /** Picks "set a travel reminder" on the place and answers the place picker with a start. */
    private static void setTravelReminderFrom(Activity msg, String start) {
        // Tapping the place row opens a menu dialog, whose entry is then chosen by title resource.
        msg.findViewById(R.id.conf_address_ly).performClick();
        pick(R.string.uc_conf_set_trip_remind);
        // The menu entry must start the location picker; the test answers it as if a start point
        // had been chosen.
        Intent location = shadowOf(msg).getNextStartedActivity();
        assertEquals(ConferenceLocationActivity.class.getName(), location.getComponent().getClassName());
        ConfAddress from = new ConfAddress();
        from.name = start;
        from.latitude = 31.3;
        from.longitude = 121.6;
        // The result goes back to the detail screen under the extra key the picker uses, with
        // RESULT_OK, so the screen treats it as a completed pick.
        shadowOf(msg).receiveResult(location, Activity.RESULT_OK, new Intent().putExtra("extra_conf_address", from));
    }

    /**
     * Wraps the checked server exception in an AssertionError so the lookup can be called inside a
     * waitFor lambda and still fail the test.
     */
    private java.util.List<String> notices(int userId) {
        try {
            return server.conferenceNotices(userId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the conference detail as a notification tap does. */
    static Activity open(long eventId) {
        // Only the event id extra is set; the screen has to load everything else itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConferenceMsgActivity.class);
        intent.putExtra("extra_event_id", eventId);
        return Robolectric.buildActivity(ConferenceMsgActivity.class, intent).setup().get();
    }

    /** Picks the entry with this title in the shown menu. */
    static void pick(int titleId) {
        // Looks in the most recently shown dialog, so it must be called right after the menu
        // opens.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.msg_menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by adapter item id, which is compared with the string resource
            // id of the title.
            if (list.getAdapter().getItemId(i) == titleId) {
                // getView builds a fresh row for that position, and clicking its button runs the
                // entry's handler. Idling then runs whatever the click posted.
                list.getAdapter().getView(i, null, list).findViewById(R.id.menu_item_btn).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The message carries the resolved title text, so a missing entry is readable in the
        // failure.
        throw new AssertionError("no menu entry " + RuntimeEnvironment.getApplication().getString(titleId));
    }

    /** Clicks the button of the latest dialog that shows the text. */
    static void confirm(String text) {
        // Searches the latest dialog's whole view tree for a TextView whose text equals the given
        // string.
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull(button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first and pre-order: a node is tested before its children, and the first match wins.
     * Returns null when nothing in the tree matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
