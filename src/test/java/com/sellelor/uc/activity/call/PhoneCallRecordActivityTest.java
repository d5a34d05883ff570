/*
 * Robolectric test that the call-record screen builds and has its common title view once queued
 * main-thread work has run. Before each test a stub UC server is started with two users and the
 * first is logged in through the SDK, and the server is stopped after each test.
 */
package com.sellelor.uc.activity.call;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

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
 * 通话记录页。
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallRecordActivityTest {

    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
        // The server must be started before users are added and before the SDK login that uses it.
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
    public void opensCallRecords() throws Exception {
        Activity s = Robolectric.buildActivity(PhoneCallRecordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhoneCallRecordActivity.class)).setup().get();
        // idle() runs only tasks already due and does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(s.findViewById(R.id.common_title_tv));
    }
}
