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
}
