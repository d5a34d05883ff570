/*
 * Robolectric tests of the dial screen against a stub UC server. Before each test the server is
 * started, two users are registered and the first is logged in through the SDK, and the server is
 * stopped after each test. Each test builds PhoneCallDialActivity from an explicit intent. One
 * test checks that the screen is still open after half a second of main-looper time. The other
 * taps three dial-pad keys and reads the number field.
 */
package com.sellelor.uc.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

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

import stubserver.uc.UcServer;

/**
 * 拨号页。
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallDialActivityTest {

    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
        // The server must be running before users are added to it and before the SDK logs in
        // against it, so this order cannot change.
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneCallDialActivity.class);
        Activity a = Robolectric.buildActivity(PhoneCallDialActivity.class, intent).setup().get();
        // Runs main-thread tasks that are due within 500 ms of simulated time, so work the screen
        // posts while starting has happened before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(!a.isFinishing());
        assertNotNull(a.getWindow().getDecorView());
    }

    @Test
    public void dialPadKeysEnterTheNumber() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneCallDialActivity.class);
        Activity a = Robolectric.buildActivity(PhoneCallDialActivity.class, intent).setup().get();
        // Each click is handled synchronously, so the keys 1, 3 and 8 are expected to leave "138"
        // in the field with no looper idling before the assertion.
        a.findViewById(R.id.common_button_number_1).performClick();
        a.findViewById(R.id.common_button_number_3).performClick();
        a.findViewById(R.id.common_button_number_8).performClick();
        assertEquals("138", ((EditText) a.findViewById(R.id.uc_phone_call_number_edit)).getText().toString());
    }
}
