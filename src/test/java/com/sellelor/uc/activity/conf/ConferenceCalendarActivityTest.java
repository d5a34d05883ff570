/*
 * Checks that the conference calendar lists both a conference booked through the booking screen
 * and one that another user books with the logged-in user invited. Each test starts a stub server
 * with two users and logs the first one in through the SDK, and tearDown stops the server. Both
 * tests end in shownTitle, which opens a fresh calendar and polls its list rows for the subject.
 */
package com.sellelor.uc.activity.conf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import com.sellelor.uc.R;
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
 * 会议日程：预约的会议和别人邀请我的会议出现在日程列表里。
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCalendarActivityTest {

    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        // The user ids returned here are what the server's booking call takes as host and invitee.
        me = server.addUser("me@uc.local", "secret", "Me");
        peer = server.addUser("peer@uc.local", "secret", "Peer Wang");
        UcSession.logInThroughSdk(server, "me@uc.local");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsABookedConference() throws Exception {
        Activity add = Robolectric.buildActivity(AddConferenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddConferenceActivity.class)).setup().get();
        // Runs the main-thread work that setup posted, so the screen is settled before its fields
        // are edited.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) add.findViewById(R.id.add_conf_subject_et)).setText("周会");
        // 日期选明天：默认的下一个整点可能在日程打开前已开始
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((AddConferenceActivity) add).onDateSet(null, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH));
        // The loop below waits for the screen to finish, and the assert after it treats finishing
        // as the booking having gone through.
        add.findViewById(R.id.common_complete_btn).performClick();
        // Each pass advances the paused main looper by 100 ms and sleeps 50 ms of real time so
        // work on other threads can post back. 600 passes cap the real sleep at about 30 s.
        for (int i = 0; i < 600 && !add.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(add.isFinishing());
        assertNotNull(shownTitle("周会"));
    }

    @Test
    public void showsAConferenceIAmInvitedTo() throws Exception {
        // The peer hosts and me is invited. The start is two hours ahead in epoch seconds:
        // now/1000 + 7200.
        server.bookConference(peer, "季度会", "", null, System.currentTimeMillis() / 1000 + 7200, 60, me);
        assertNotNull(shownTitle("季度会"));
    }

    /** Opens the calendar and waits for a row with the title. */
    private TextView shownTitle(String subject) throws Exception {
        Activity cal = Robolectric.buildActivity(ConferenceCalendarActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConferenceCalendarActivity.class)).setup().get();
        ListView list = (ListView) cal.findViewById(R.id.conf_calendar_lv);
        TextView title = null;
        // Up to 300 passes, each idling the looper 100 ms and sleeping 50 ms (about 15 s of real
        // sleep). If the title never appears, null is returned and the caller's assertNotNull
        // fails.
        for (int i = 0; i < 300 && title == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            // Only rows attached as children of the ListView are checked, so a match must be laid
            // out on screen and not just present in the adapter.
            for (int j = 0; j < list.getChildCount(); j++) {
                TextView tv = (TextView) list.getChildAt(j).findViewById(R.id.conf_calendar_listview_content_item_title);
                // Rows without the title view are skipped. contentEquals compares directly with
                // the view's CharSequence text.
                if (tv != null && subject.contentEquals(tv.getText())) {
                    title = tv;
                }
            }
        }
        return title;
    }
}
