package com.sellelor.uc.activity.select;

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
 * 选人：发起聊天时从星标同事里选人。
 */
@RunWith(RobolectricTestRunner.class)
public class SelectContacterActivityTest {

    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@uc.local", "secret", "Me");
        peer = server.addUser("peer@uc.local", "secret", "Peer Wang");
        server.addStarContact(me, peer);
        UcSession.logInThroughSdk(server, "me@uc.local");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startChatPickerListsStarredContacts() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectContacterActivity.class);
        intent.putExtra("extra_select_from", new SelectFromStartChat());
        Activity select = Robolectric.buildActivity(SelectContacterActivity.class, intent).setup().get();
        assertTrue(UcSession.waitShows(select, "Peer Wang"));
    }
}
