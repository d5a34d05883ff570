/*
 * Checks the video room picker: it opens on a first-page navigation entry, and for an organization
 * it lists sub-departments fetched from the server without showing staff. The navigation list is
 * passed as a serializable ArrayList of Department, and the organization id as an int extra. setUp
 * starts a stub server with two users and logs in through the SDK, and tearDown stops it.
 */
package com.sellelor.uc.activity.conf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
 * 视频会议室页。
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRoomActivityTest {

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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoRoomActivity.class);
        // First-page mode gets one navigation entry with department id -1.
        intent.putExtra("is_first_page", true);
        java.util.ArrayList<com.sellelor.uc.biz.contact.Department> nav = new java.util.ArrayList<>();
        com.sellelor.uc.biz.contact.Department de = new com.sellelor.uc.biz.contact.Department();
        de.deptID = -1;
        nav.add(de);
        intent.putExtra("extra_navigation_entity", nav);
        Activity a = Robolectric.buildActivity(VideoRoomActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(!a.isFinishing());
        assertNotNull(a.getWindow().getDecorView());
    }

    @Test
    public void listsSubDepartmentsWithoutStaff() throws Exception {
        // Adds a sub-department under organization 1, the same id passed as the organization extra
        // below.
        server.addDepartment("研发部", 1);
        // Counts earlier organization-list requests so the wait below can tell when a new one has
        // been made.
        long before = server.calls().stream().filter(c -> c.endsWith("/org/list")).count();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoRoomActivity.class);
        intent.putExtra("extra_organization_id", 1);
        java.util.ArrayList<com.sellelor.uc.biz.contact.Department> nav = new java.util.ArrayList<>();
        // Here the navigation entry is a default Department, with no id set.
        nav.add(new com.sellelor.uc.biz.contact.Department());
        intent.putExtra("extra_navigation_entity", nav);
        Activity a = Robolectric.buildActivity(VideoRoomActivity.class, intent).setup().get();
        // Waits until the screen has made at least one more organization-list request than before
        // it opened.
        UcSession.waitFor(() -> server.calls().stream().filter(c -> c.endsWith("/org/list")).count() > before);
        assertTrue(UcSession.waitShows(a, "研发部"));
        // Looper time, real sleep and looper time again give any staff loading that follows the
        // department list time to reach the screen, so the check below is not passed just because
        // results are late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The peer exists on the server, so its name showing would mean staff were listed along
        // with the departments.
        assertFalse(UcSession.shows(a.getWindow().getDecorView(), "Peer Wang"));
    }
}
