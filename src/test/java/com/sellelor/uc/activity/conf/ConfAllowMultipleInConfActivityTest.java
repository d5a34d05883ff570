/*
 * Robolectric smoke test that opens ConfAllowMultipleInConfActivity with extra_gnet_check_status
 * set, after an SDK login against a stub server with two users. It checks that the screen stays
 * open after 500 ms of looper time and that each of its four join-option switches shows a label.
 */
package com.sellelor.uc.activity.conf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import com.sellelor.uc.R;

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
 * 其他入会方式页。
 */
@RunWith(RobolectricTestRunner.class)
public class ConfAllowMultipleInConfActivityTest {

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
        // Stops the server started for each test so the next test can start a fresh one.
        server.stop();
    }

    @Test
    public void opens() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfAllowMultipleInConfActivity.class);
        intent.putExtra("extra_gnet_check_status", true);
        Activity a = Robolectric.buildActivity(ConfAllowMultipleInConfActivity.class, intent).setup().get();
        // Advances the main looper clock so delayed posts from startup run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(!a.isFinishing());
        assertNotNull(a.getWindow().getDecorView());
        // Each id must resolve to a Switch with non-empty text. An id bound to another view type
        // would fail the cast.
        for (int id : new int[]{R.id.conf_gnet_cb, R.id.add_conf_gnet_allow_hardware_switch,
                R.id.add_conf_is_allow_box_switch, R.id.add_conf_gnet_allow_lync_switch}) {
            assertTrue(((Switch) a.findViewById(id)).getText().length() > 0);
        }
    }
}
