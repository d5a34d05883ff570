package com.sellelor.uc.activity.conf;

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
 * 会议日程页打开。
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCalendarActivityTest {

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
    public void opensCalendar() throws Exception {
        Activity cal = Robolectric.buildActivity(ConferenceCalendarActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConferenceCalendarActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(cal.findViewById(android.R.id.content));
    }
}
