/*
 * Tests the ecosystem entry on the organization home page. setUp registers the user and one
 * partner company with one staff member. Two tests turn the user's ecology flag on before logging
 * in, and a third leaves it off. One test walks from the entry to the partner list and into the
 * partner to see its staff. Another taps list row 0 and checks that no activity starts. The last
 * checks that the entry is absent without the flag.
 */
package com.sellelor.uc.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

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
 * 生态圈：组织架构首页的生态圈入口列出生态企业，点进企业看到其人员。
 */
@RunWith(RobolectricTestRunner.class)
public class EcosystemActivityTest {

    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@uc.local", "secret", "Me");
        // The partner id is passed to addUser so the staff member belongs to that partner, not to
        // the home company.
        int partner = server.addPartner("伙伴公司");
        server.addUser("pa@uc.local", "secret", "Partner Zhao", partner);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void ecosystemEntryListsPartnersAndTheirStaff() throws Exception {
        // Set before logging in; the test that skips this call expects no ecosystem entry.
        server.setEcology("me@uc.local", true);
        UcSession.logInThroughSdk(server, "me@uc.local");
        OrganizationActivity org = openOrganization();
        assertTrue(hasEcosystemEntry(org));
        assertTrue(UcSession.waitShows(org, "生态圈"));
        org.ecosystemBar.performClick();
        Intent next = shadowOf(org).getNextStartedActivity();
        assertEquals(EcosystemActivity.class.getName(), next.getComponent().getClassName());
        EcosystemActivity eco = Robolectric.buildActivity(EcosystemActivity.class, next).setup().get();
        assertTrue(UcSession.waitShows(eco, "伙伴公司"));
        // "1人" is the staff count shown for the partner, which has one user.
        assertTrue(UcSession.waitShows(eco, "1人"));

        ListView list = eco.organizationLV;
        // Position 1 is the first partner; the search-row test shows that position 0 starts
        // nothing.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        Activity partner = Robolectric.buildActivity(EcosystemActivity.class,
                shadowOf(eco).getNextStartedActivity()).setup().get();
        assertTrue(UcSession.waitShows(partner, "Partner Zhao"));
    }

    @Test
    public void tappingTheSearchRowOpensNothing() throws Exception {
        server.setEcology("me@uc.local", true);
        UcSession.logInThroughSdk(server, "me@uc.local");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EcosystemActivity.class);
        intent.putExtra("is_first_page", true);
        EcosystemActivity eco = Robolectric.buildActivity(EcosystemActivity.class, intent).setup().get();
        assertTrue(UcSession.waitShows(eco, "伙伴公司"));

        ListView list = eco.organizationLV;
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // A null next intent means the tap on row 0 started no activity at all.
        assertNull(shadowOf(eco).getNextStartedActivity());
    }

    @Test
    public void userWithoutTheFlagHasNoEcosystemEntry() throws Exception {
        UcSession.logInThroughSdk(server, "me@uc.local");
        OrganizationActivity org = openOrganization();
        assertFalse(hasEcosystemEntry(org));
    }

    /**
     * Walks only the header positions and compares the view the adapter returns with the ecosystem
     * bar by identity. It returns false when the list has no headers or the bar is not among them.
     */
    private static boolean hasEcosystemEntry(OrganizationActivity org) {
        ListView list = org.organizationLV;
        for (int i = 0; i < list.getHeaderViewsCount(); i++) {
            if (list.getAdapter().getView(i, null, list) == org.ecosystemBar) {
                return true;
            }
        }
        return false;
    }

    private OrganizationActivity openOrganization() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrganizationActivity.class);
        // The first-page flag makes the activity open as the organization home, where the
        // ecosystem entry is expected.
        intent.putExtra("is_first_page", true);
        return Robolectric.buildActivity(OrganizationActivity.class, intent).setup().get();
    }
}
