/*
 * Robolectric tests of the advanced picker, which lists tags and a department tree served by a
 * stub server. Each test builds HighLevelActivity with a start-chat source and waits for the lists
 * by polling. It then moves into departments by clicking list rows and long-pressing breadcrumbs
 * in horizontal_slip_container. Two tests call DepartmentTagFragment.DataLoadTask.onPostExecute
 * directly to deliver a load result out of order, once late and once after the activity is gone. A
 * server is started in setUp and stopped in tearDown for each test.
 */
package com.sellelor.uc.activity.select;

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
 * 高级选人页。
 */
@RunWith(RobolectricTestRunner.class)
public class HighLevelActivityTest {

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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HighLevelActivity.class);
        intent.putExtra("extra_select_from", new SelectFromStartChat());
        Activity a = Robolectric.buildActivity(HighLevelActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(!a.isFinishing());
        assertNotNull(a.getWindow().getDecorView());
    }

    @Test
    public void listsTheCompanyTagsAndItsDepartments() throws Exception {
        // A department under parent id 1, and a tag 职级 with two values that clicking the tag
        // should reveal.
        server.addDepartment("研发部", 1);
        server.addTag("职级", "P5", "P6");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HighLevelActivity.class);
        intent.putExtra("extra_select_from", new SelectFromStartChat());
        Activity a = Robolectric.buildActivity(HighLevelActivity.class, intent).setup().get();
        android.widget.ListView tags = (android.widget.ListView) a.findViewById(com.sellelor.uc.R.id.listview);
        // The tag list must show the 部门 entry and the added tag, and the department list must show
        // 研发部.
        UcSession.waitFor(() -> UcSession.shows(tags, "部门") && UcSession.shows(tags, "职级"));
        assertTrue(UcSession.waitShows(a, "研发部"));

        // Clicking row 1 opens the tag's values, after which P6 must appear.
        tags.performItemClick(tags.getAdapter().getView(1, null, tags), 1, 1);
        assertTrue(UcSession.waitShows(a, "P6"));
    }

    @Test
    public void pickingADepartmentWithoutSubdepartmentsFromTheCrumbMenuStaysOnTheLongPressedOne() throws Exception {
        // Builds the tree 研发部 → {前端组 → 小组, 后端组}, in which 后端组 has no subdepartments.
        int rd = server.addDepartment("研发部", 1);
        int front = server.addDepartment("前端组", rd);
        server.addDepartment("小组", front);
        server.addDepartment("后端组", rd);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HighLevelActivity.class);
        intent.putExtra("extra_select_from", new SelectFromStartChat());
        Activity a = Robolectric.buildActivity(HighLevelActivity.class, intent).setup().get();
        android.view.View fragment = a.findViewById(com.sellelor.uc.R.id.container);
        UcSession.waitFor(() -> fragment.findViewById(com.sellelor.uc.R.id.listview) != null
                && UcSession.shows(fragment, "研发部"));
        android.widget.ListView depts = (android.widget.ListView) fragment.findViewById(com.sellelor.uc.R.id.listview);
        // A click with a null view at position 0 enters the first row; the second such click
        // enters 前端组, because 小组 appears afterwards.
        depts.performItemClick(null, 0, 0);
        UcSession.waitFor(() -> UcSession.shows(depts, "前端组") && UcSession.shows(depts, "后端组"));
        depts.performItemClick(null, 0, 0);
        UcSession.waitFor(() -> UcSession.shows(depts, "小组"));

        // 长按“研发部”，在弹出的下级部门里选没有下级的“后端组”
        android.view.ViewGroup crumbs = (android.view.ViewGroup) fragment
                .findViewById(com.sellelor.uc.R.id.horizontal_slip_container);
        // Child 1 of the breadcrumb container is the 研发部 crumb; long-pressing it opens a dialog
        // listing its subdepartments.
        crumbs.getChildAt(1).findViewById(com.sellelor.uc.R.id.tv_dept_name).performLongClick();
        android.widget.ListView menu = (android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(com.sellelor.uc.R.id.choose_dept_listview);
        // The /org/list calls are counted before the choice, so the wait below can tell when the
        // choice has sent a new request.
        int orgLists = (int) server.calls().stream().filter(c -> c.endsWith("/org/list")).count();
        // Row 1 of the menu is 后端组, as the comment above says.
        menu.performItemClick(null, 1, 0);
        UcSession.waitFor(() -> server.calls().stream().filter(c -> c.endsWith("/org/list")).count() > orgLists);
        // Idling, a real sleep, and idling again give the background load and its main-thread
        // callback time to finish before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // 当前部门、导航栏和路径一致：停在“研发部”，再长按它不弹框
        assertTrue(UcSession.shows(depts, "后端组"));
        crumbs.getChildAt(1).findViewById(com.sellelor.uc.R.id.tv_dept_name).performLongClick();
        // The list still shows 研发部's children, so the second long press opened no menu and changed
        // nothing.
        assertTrue(UcSession.shows(depts, "前端组"));
    }

    @Test
    public void aLateResultForTheParentLeavesTheChildShown() throws Exception {
        // A three-level chain, so the user can be two levels deep when the result for the parent
        // arrives.
        int rd = server.addDepartment("研发部", 1);
        int front = server.addDepartment("前端组", rd);
        server.addDepartment("小组", front);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HighLevelActivity.class);
        intent.putExtra("extra_select_from", new SelectFromStartChat());
        Activity a = Robolectric.buildActivity(HighLevelActivity.class, intent).setup().get();
        android.view.View fragment = a.findViewById(com.sellelor.uc.R.id.container);
        UcSession.waitFor(() -> fragment.findViewById(com.sellelor.uc.R.id.listview) != null
                && UcSession.shows(fragment, "研发部"));
        android.widget.ListView depts = (android.widget.ListView) fragment.findViewById(com.sellelor.uc.R.id.listview);
        depts.performItemClick(null, 0, 0);
        UcSession.waitFor(() -> UcSession.shows(depts, "前端组"));
        depts.performItemClick(null, 0, 0);
        UcSession.waitFor(() -> UcSession.shows(depts, "小组"));

        // “研发部”的服务器结果在点进“前端组”之后才到
        DepartmentTagFragment tags = (DepartmentTagFragment) a.getFragmentManager()
                .findFragmentById(com.sellelor.uc.R.id.container);
        // DataLoadTask is an inner class, so it is created from the fragment instance; its org is
        // set to 研发部 so that it acts as that department's load.
        DepartmentTagFragment.DataLoadTask late = tags.new DataLoadTask();
        late.org = new com.sellelor.uc.biz.contact.Department();
        late.org.deptID = rd;
        // Feeds 研发部's real server response, fetched directly through UCContacterClient, into the
        // task as if the load had finished after the user moved deeper.
        late.onPostExecute(com.sellelor.uc.rest.contacter.UCContacterClient.getInstance()
                .requestOrganizationList(rd, false, 0));

        assertTrue(UcSession.shows(depts, "小组"));
        android.view.ViewGroup crumbs = (android.view.ViewGroup) fragment
                .findViewById(com.sellelor.uc.R.id.horizontal_slip_container);
        // Child 2 is the crumb for the deeper level; long-pressing it must also leave 小组 shown.
        crumbs.getChildAt(2).findViewById(com.sellelor.uc.R.id.tv_dept_name).performLongClick();
        assertTrue(UcSession.shows(depts, "小组"));
    }

    @Test
    public void aLoadThatFailsAfterTheUserLeftIsDropped() throws Exception {
        server.addDepartment("研发部", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HighLevelActivity.class);
        intent.putExtra("extra_select_from", new SelectFromStartChat());
        // The controller is kept so the activity can later be walked through pause, stop and
        // destroy.
        org.robolectric.android.controller.ActivityController<HighLevelActivity> controller =
                Robolectric.buildActivity(HighLevelActivity.class, intent).setup();
        Activity a = controller.get();
        android.view.View fragment = a.findViewById(com.sellelor.uc.R.id.container);
        UcSession.waitFor(() -> fragment.findViewById(com.sellelor.uc.R.id.listview) != null
                && UcSession.shows(fragment, "研发部"));
        DepartmentTagFragment tags = (DepartmentTagFragment) a.getFragmentManager()
                .findFragmentById(com.sellelor.uc.R.id.container);
        DepartmentTagFragment.DataLoadTask load = tags.new DataLoadTask();

        // 离开页面后，加载才以网络错误结束
        a.finish();
        // The activity is finished and fully destroyed before the load result is delivered.
        controller.pause().stop().destroy();
        // Delivers a failure result built with code 170; the test has no assertion, so it passes
        // as long as onPostExecute does not throw.
        load.onPostExecute(new com.sellelor.uc.base.common.ReturnMessage(170));
    }
}
