/*
 * Tests the meeting reminder time screen, which receives the current time in the "extra_data"
 * extra. One test only opens it. The other stops the stub server, taps row 3 and waits for the
 * failure toast. It then restarts the server on the same port, taps row 3 again, and expects the
 * screen to finish and return 900 in "extra_data". setUp gives each test a fresh server and an SDK
 * login; tearDown stops the server.
 */
package com.sellelor.uc.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import com.sellelor.uc.R;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.uc.UcServer;

/**
 * 会议提醒时间设置页。
 */
@RunWith(RobolectricTestRunner.class)
public class ConfAlertActivityTest {

    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfAlertActivity.class);
        intent.putExtra("extra_data", 15);
        Activity a = Robolectric.buildActivity(ConfAlertActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(!a.isFinishing());
        assertNotNull(a.findViewById(R.id.common_title_tv));
    }

    @Test
    public void afterAFailedChangeTheSameTimeCanBeTappedAgain() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfAlertActivity.class);
        // Starting from 300 makes row 3 a change. After the failed attempt the same row must still
        // be accepted on the second tap.
        intent.putExtra("extra_data", 300);
        Activity a = Robolectric.buildActivity(ConfAlertActivity.class, intent).setup().get();
        ListView list = (ListView) a.findViewById(R.id.listview);
        // The port is kept so the restarted server listens where the logged-in app already points.
        int port = server.getPort();
        server.stop();
        // performItemClick is given a row view built fresh from the adapter, position 3 and id 3.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        UcSession.waitFor(() -> a.getString(R.string.common_operate_failure_msg).equals(ShadowToast.getTextOfLatestToast()));
        server.start(port);
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        // Waits for the successful save to close the screen.
        UcSession.waitFor(a::isFinishing);
        assertTrue(a.isFinishing());
        // Row 3 stands for 900, which is handed back to the caller.
        assertEquals(900, shadowOf(a).getResultIntent().getIntExtra("extra_data", 0));
    }
}
