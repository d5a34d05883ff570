/*
 * Smoke test that the meeting room booking screen opens for a time slot and stays open. setUp
 * starts a stub server with two users and logs in through the SDK, and tearDown stops it. The
 * single test only checks that the screen did not finish and has a window.
 */
package com.sellelor.uc.activity.conf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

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
 * 会议室预订页。
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceRoomDeviceActivityTest {

    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
        // The screen may query the server while opening, so a logged-in session is set up first.
        server = UcSession.startServer();
        me = server.addUser("me@uc.local", "secret", "Me");
        peer = server.addUser("peer@uc.local", "secret", "Peer Wang");
        UcSession.logInThroughSdk(server, "me@uc.local");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opens() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConferenceRoomDeviceActivity.class);
        // Both times are epoch seconds: the slot starts one hour from now (now/1000 + 3600) and
        // ends two hours from now (+ 7200).
        intent.putExtra("extra_conf_startTime", System.currentTimeMillis() / 1000 + 3600);
        intent.putExtra("extra_conf_endTime", System.currentTimeMillis() / 1000 + 7200);
        Activity a = Robolectric.buildActivity(ConferenceRoomDeviceActivity.class, intent).setup().get();
        // Half a second of looper time lets startup work run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A screen that rejected its input or failed to load would be finishing at this point.
        assertTrue(!a.isFinishing());
        assertNotNull(a.getWindow().getDecorView());
    }
}
