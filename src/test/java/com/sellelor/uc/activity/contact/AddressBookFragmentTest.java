/*
 * Checks the address book tab: a colleague starred on the server is listed, and the
 * organization-tree row opens the organization screen. The tab is hosted in a fragment container
 * activity chosen by a fragment tag extra. setUp stars the peer for me before logging in through
 * the SDK, so the starred list is there when the tab loads, and tearDown stops the server.
 */
package com.sellelor.uc.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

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
 * 通讯录：星标同事列在通讯录里，点组织架构进入组织页。
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookFragmentTest {

    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@uc.local", "secret", "Me");
        peer = server.addUser("peer@uc.local", "secret", "Peer Wang");
        // Starring is done before login, so the starred list comes back with the first load and
        // not from a later change.
        server.addStarContact(me, peer);
        UcSession.logInThroughSdk(server, "me@uc.local");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsStarredContactAndOpensOrganization() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cn.com.pelvoto.oa.FragmentContainer.class);
        // The tag extra picks which fragment the container shows, here the address book.
        intent.putExtra(cn.com.pelvoto.oa.FragmentContainer.FRAGMENT_TAG, cn.com.pelvoto.oa.FragmentContainer.ADDRESS_BOOK);
        Activity book = Robolectric.buildActivity(cn.com.pelvoto.oa.FragmentContainer.class, intent).setup().get();
        // Waits because the starred contacts come from the server after the screen opens.
        assertTrue(UcSession.waitShows(book, "Peer Wang"));

        book.findViewById(R.id.org_tree_area).performClick();
        // The organization screen is checked only as the started intent's target; it is not built.
        Intent next = shadowOf(book).getNextStartedActivity();
        assertEquals(OrganizationActivity.class.getName(), next.getComponent().getClassName());
    }
}
