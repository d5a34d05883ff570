/*
 * Opens the member list screen with one Contacter in its intent and checks that the screen stays
 * open and shows that person's name. The @Before method starts a stub server with two users and
 * logs in through the SDK, and @After stops the server.
 */
package com.sellelor.uc.activity.contact;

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
 * 成员列表：列出传入的人。
 */
@RunWith(RobolectricTestRunner.class)
public class UserListActivityTest {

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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class);
        // The members travel as an ArrayList extra under EXTRA_CONTACTER_DATA; only userID and
        // realName are set, and realName is the text later expected on screen.
        java.util.ArrayList<com.sellelor.uc.biz.contact.Contacter> users = new java.util.ArrayList<>();
        com.sellelor.uc.biz.contact.Contacter c = new com.sellelor.uc.biz.contact.Contacter();
        c.userID = peer;
        c.realName = "Peer Wang";
        users.add(c);
        intent.putExtra("extra_title", "参会人");
        intent.putExtra(UserListActivity.EXTRA_FROM_CLASS, com.sellelor.uc.activity.groupsend.GroupMsgEditActivity.class);
        intent.putExtra(UserListActivity.EXTRA_CONTACTER_DATA, users);
        Activity a = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        // Runs main-looper tasks due within 500 ms of simulated time, so an early finish() would
        // already show in isFinishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(!a.isFinishing());
        assertTrue(UcSession.waitShows(a, "Peer Wang"));
    }
}
