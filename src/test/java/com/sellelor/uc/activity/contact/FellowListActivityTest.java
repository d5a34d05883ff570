/*
 * Tests that the colleague list shows another user when opened for the logged-in user's own id.
 * setUp registers two users and logs in as the first, and tearDown stops the server.
 */
package com.sellelor.uc.activity.contact;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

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
 * 同事列表：同部门的同事。
 */
@RunWith(RobolectricTestRunner.class)
public class FellowListActivityTest {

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
    public void listsColleaguesOfTheSameDepartment() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FellowListActivity.class);
        // The page is opened for the user's own id, and the other registered user is expected
        // among the results.
        intent.putExtra("extra_contacter_id", me);
        Activity fellows = Robolectric.buildActivity(FellowListActivity.class, intent).setup().get();
        // waitShows polls until the text appears and returns false on timeout, which the assertion
        // turns into a failure.
        assertTrue(UcSession.waitShows(fellows, "Peer Wang"));
    }
}
