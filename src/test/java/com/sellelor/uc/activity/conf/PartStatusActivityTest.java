/*
 * Checks the participant status screen as it is reached from a conference's detail: tapping the
 * member row starts it with the host flag, it lists the logged-in host as accepted, and after a
 * stop/restart a tapped row still opens the contact card. openParticipants books a conference on
 * the stub server, opens its detail and returns the intent the member row starts. Each test builds
 * the status screen from that intent.
 */
package com.sellelor.uc.activity.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.contact.ContacterCardActivity;
import com.sellelor.uc.base.widget.CloudConfPopupWindowTest;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.uc.UcServer;

/**
 * 参会人状态：会议详情里点成员一栏，列出参会人和答复，主持人在已接受里。
 */
@RunWith(RobolectricTestRunner.class)
public class PartStatusActivityTest {
    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@test", "secret", "Me");
        // Only one user exists, so the booked conference has the logged-in user as host and no
        // other participants.
        UcSession.logIn("me@test");
    }

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    @Test
    public void listsTheParticipantsFromTheConferenceDetail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent parts = openParticipants();
        assertEquals(PartStatusActivity.class.getName(), parts.getComponent().getClassName());
        // The detail screen marks the logged-in user as host in the extras it passes on.
        assertTrue(parts.getBooleanExtra("extra_is_host_in_conference", false));
        Activity status = Robolectric.buildActivity(PartStatusActivity.class, parts).setup().get();
        assertTrue(UcSession.waitShows(status, "Me"));
        // The detail count is formatted with 1, the host alone, who counts as accepted.
        assertTrue(UcSession.waitShows(status, app.getString(R.string.conf_part_detail, 1)));
    }

    @Test
    public void aParticipantOpensAfterComingBackToTheList() throws Exception {
        ActivityController<PartStatusActivity> status = Robolectric.buildActivity(PartStatusActivity.class,
                openParticipants()).setup();
        assertTrue(UcSession.waitShows(status.get(), "Me"));

        // 切到别的界面再回来，列表还在，点成员打开名片
        status.pause().stop().restart().start().resume();
        ListView list = (ListView) status.get().findViewById(R.id.conf_party_list_lv);
        // Position 0 is the only row, the host.
        list.performItemClick(null, 0, 0);
        Intent card = shadowOf(status.get()).getNextStartedActivity();
        assertEquals(ContacterCardActivity.class.getName(), card.getComponent().getClassName());
    }

    /** A booked conference's detail opens and its member row is tapped; returns the screen it starts. */
    private Intent openParticipants() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long eventId = CloudConfPopupWindowTest.book(server, "周会");
        Intent intent = new Intent(app, ConferenceMsgActivity.class);
        intent.putExtra("extra_event_id", eventId);
        Activity msg = Robolectric.buildActivity(ConferenceMsgActivity.class, intent).setup().get();
        // The member row can show only after the detail loads from the server, so the click waits
        // for it.
        UcSession.waitFor(() -> msg.findViewById(R.id.conf_member_ly).isShown());
        msg.findViewById(R.id.conf_member_ly).performClick();
        // Returns the intent the click started instead of building the screen, so callers can
        // check its target and extras first.
        return shadowOf(msg).getNextStartedActivity();
    }
}
