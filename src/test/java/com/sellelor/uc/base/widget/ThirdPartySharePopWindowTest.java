/*
 * Drives conference forwarding against a UcServer started for each test. The test books a
 * conference, opens its message screen, clicks share and then the contact entry of the share
 * popup. It does not run the contact picker; it calls the picker's SelectFromWhere callback with
 * one chosen contact. The server must then hold a forward for that event naming the peer, and a
 * notice for the peer. setUp registers two users and logs in as the first, and tearDown stops the
 * server, so no state carries between tests.
 */
package com.sellelor.uc.base.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.PopupWindow;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.conf.ConferenceMsgActivity;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromWhere;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubserver.uc.UcServer;

/**
 * 转发会议：会议详情里点分享，选“联系人”，选人后会议转发给他。
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartySharePopWindowTest {
    private UcServer server;
    /**
     * User id the server assigned to the second user, used both as the chosen contact and to read
     * that user's notices.
     */
    private int peer;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        UcSession.logIn("me@test");
    }

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    @Test
    public void forwardsTheConferenceToAContact() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The event id returned by the booking helper is both what the screen receives as
        // extra_event_id and what the recorded forward must carry.
        long eventId = CloudConfPopupWindowTest.book(server, "周会");
        Intent intent = new Intent(app, ConferenceMsgActivity.class);
        intent.putExtra("extra_event_id", eventId);
        Activity msg = Robolectric.buildActivity(ConferenceMsgActivity.class, intent).setup().get();
        // The share button need not be shown right after setup, so the click waits until isShown
        // is true.
        UcSession.waitFor(() -> msg.findViewById(R.id.common_share_btn).isShown());
        msg.findViewById(R.id.common_share_btn).performClick();
        // The share choices appear in a PopupWindow, which Robolectric records on the application
        // shadow rather than as a started activity.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.bee_contacter_share_layout).performClick();

        // Choosing contacts starts SelectContacterActivity. The test only checks that intent and
        // takes the SelectFromWhere callback it carries in extra_select_from.
        Intent pick = shadowOf(msg).getNextStartedActivity();
        assertEquals(SelectContacterActivity.class.getName(), pick.getComponent().getClassName());
        // A plain created Activity is the context handed to doneSelect, together with a
        // one-element list holding the peer.
        Activity picker = Robolectric.buildActivity(Activity.class).create().get();
        Contacter chosen = new Contacter();
        chosen.userID = peer;
        chosen.siteID = 1;
        chosen.realName = "Peer";
        ArrayList<Contacter> list = new ArrayList<>();
        list.add(chosen);
        ((SelectFromWhere) pick.getSerializableExtra("extra_select_from")).doneSelect(picker, list);

        // Forwarding completes asynchronously, so the checks wait until the server has recorded at
        // least one forward, and only the first is inspected.
        UcSession.waitFor(() -> !server.confForwards().isEmpty());
        assertEquals(eventId, server.confForwards().get(0).optLong("eventId"));
        // participantsLists is only checked for the peer's id appearing somewhere in its JSON
        // text, not for its exact shape.
        assertTrue(server.confForwards().get(0).optJSONArray("participantsLists").toString().contains(String.valueOf(peer)));
        // The peer's notice must match one exact line built from the event id and the conference
        // title.
        assertTrue(server.conferenceNotices(peer).contains("ConfForwardMsg 1 " + eventId + " 周会"));
    }
}
