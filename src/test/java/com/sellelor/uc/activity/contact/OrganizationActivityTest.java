/*
 * Tests the organization screen against departments on the stub server. The first test opens the
 * first page and looks for a department. The second opens the same department twice with a shared
 * navigation path in the app cache, and checks that the department is recorded once. The third
 * opens a department in contact-picking mode and checks that its staff are listed. open waits for
 * a new org list request and the expected text, then lets late results settle before returning the
 * controller.
 */
package com.sellelor.uc.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.select.SelectFromStartChat;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.uc.UcServer;

/**
 * 组织架构：首页列出顶级部门下的子部门。
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizationActivityTest {

    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@uc.local", "secret", "Me");
        peer = server.addUser("peer@uc.local", "secret", "Peer Wang");
        // Parent id 1 is the organization the first page shows, and the id open(1, …) uses below.
        server.addDepartment("研发部", 1);
        UcSession.logInThroughSdk(server, "me@uc.local");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstPageListsDepartments() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrganizationActivity.class);
        intent.putExtra("is_first_page", true);
        Activity org = Robolectric.buildActivity(OrganizationActivity.class, intent).setup().get();
        assertTrue(UcSession.waitShows(org, "研发部"));
    }

    @Test
    public void reopenedDepartmentIsOnceInThePath() throws Exception {
        int dept = server.addDepartment("市场部", 1);
        server.addUser("mk@uc.local", "secret", "Market Li", dept);
        // The list is put in the app cache under the navigation key, and the activity records
        // visited departments in it; the assertion reads the same list object.
        List<Department> path = new ArrayList<>();
        MyApplication.getInstance().pushToCache("extra_navigation_entity", path);
        // Each opened screen is paused, stopped and destroyed before the next, like a user leaving
        // the page.
        open(1, "市场部").pause().stop().destroy();
        open(dept, "Market Li").pause().stop().destroy();
        // 第二次打开时先显示本地缓存，再显示服务器结果
        open(dept, "Market Li");
        // The department was opened twice, but it must appear in the path only once.
        assertEquals(1, path.stream().filter(d -> d.deptID == dept).count());
    }

    @Test
    public void pickingFromADepartmentListsItsStaff() throws Exception {
        int dept = server.addDepartment("市场部", 1);
        server.addUser("mk@uc.local", "secret", "Market Li", dept);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrganizationActivity.class);
        intent.putExtra("extra_organization_id", dept);
        intent.putExtra("is_select_org", true);
        // The picker mode and its selection object make the page list staff of the department
        // rather than only sub-departments.
        intent.putExtra("extra_select_from", new SelectFromStartChat());
        Activity org = Robolectric.buildActivity(OrganizationActivity.class, intent).setup().get();
        assertTrue(UcSession.waitShows(org, "Market Li"));
    }

    /**
     * The org list calls are counted before opening so the wait requires a fresh request. The 500
     * ms sleep and 500 ms of main looper time let a second result, such as the server reply after
     * the local cache, land before the caller destroys the screen or asserts.
     */
    private ActivityController<OrganizationActivity> open(int orgId, String shown) throws Exception {
        long before = server.calls().stream().filter(c -> c.endsWith("/org/list")).count();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrganizationActivity.class);
        intent.putExtra("extra_organization_id", orgId);
        ActivityController<OrganizationActivity> c = Robolectric.buildActivity(OrganizationActivity.class, intent).setup();
        UcSession.waitFor(() -> server.calls().stream().filter(x -> x.endsWith("/org/list")).count() > before);
        assertTrue(UcSession.waitShows(c.get(), shown));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return c;
    }
}
