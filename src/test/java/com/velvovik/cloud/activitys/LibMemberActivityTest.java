/*
 * Robolectric tests for the library-membership screens and the member screens reached from
 * enterprise search, all run against a stub cloud server. setUp seeds an owner, an enterprise, a
 * library, a second member who is not yet in the library, and three files. It then opens the
 * library as the owner and waits for a file to show. Robolectric only records the activities it is
 * asked to start, so each test builds the next screen itself from the intent the previous one
 * recorded. Results are fed back with receiveResult, and intents for a running screen go through
 * ActivityController.newIntent. The outcome is checked on the store objects. row, memberRow and
 * toolbarMenu find views in those hand-built screens.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.services.CompareService;
import com.velvovik.cloud.testing.CloudUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class LibMemberActivityTest {
    private CloudServer server;
    private CloudStore store;
    private CloudStore.Library lib;
    private CloudStore.Member me;
    private CloudStore.Member other;
    /**
     * The library's file list, opened as the owner. Tests use it as the context for their intents,
     * and one test opens the library settings from its menu.
     */
    private FileListActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        store = server.getStore();
        me = store.addMember("张三", "zs@example.com", "pw", "11");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id);
        lib = store.addLibrary(ent.id, "项目资料", me.id);
        // 两人以上的企业库才有讨论
        other = store.addMember("李四", "ls@example.com", "pw", "12");
        store.putFile(lib.mountId, "方案.docx", "v1".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "纪要.txt", "周五开会".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "合同/采购.pdf", "pdf".getBytes(StandardCharsets.UTF_8), me.id);

        activity = CloudUi.openLibrary(server, "zs@example.com", "pw", lib.mountId);
        list = (ListView) activity.findViewById(R.id.list);
        // Waiting for a file name ensures login and library loading are done before any test
        // starts.
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(list, "方案.docx") >= 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void memberPickedInUcIsAddedWithChosenRole() throws Exception {
        Intent start = new Intent(activity, LibMemberActivity.class).putExtra("mount_id", lib.mountId);
        org.robolectric.android.controller.ActivityController<LibMemberActivity> controller =
                Robolectric.buildActivity(LibMemberActivity.class, start).setup();
        LibMemberActivity members = controller.get();
        // The member list loads after setup(), so the owner's row is polled before the menu is
        // used.
        assertTrue(CloudUi.waitFor(() -> row(members.getWindow().getDecorView(), R.id.item_title_tv, "张三") != null));

        shadowOf(members).clickMenuItem(R.id.btn_lib_member_add);
        ShadowActivity.IntentForResult pick = shadowOf(members).getNextStartedActivityForResult();
        // The picker request is checked field by field. Its id list holds 11, the id given to the
        // owner in setUp, so the picker receives the members already in the library.
        assertEquals(1208, pick.requestCode);
        assertEquals(9, pick.intent.getIntExtra("extra_select_from_type", 0));
        assertArrayEquals(new int[]{11}, pick.intent.getIntArrayExtra("extra_userid_list"));
        // Resolving through the package manager checks that the intent reaches the picker activity
        // of the other module and not just any activity.
        assertEquals(com.sellelor.uc.activity.select.SelectContacterActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick.intent, 0).activityInfo.name);
        // Returning id 12 means the second member was picked; the screen then asks for a role.
        shadowOf(members).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_userid_list", new int[]{12}));

        ShadowActivity.IntentForResult role = shadowOf(members).getNextStartedActivityForResult();
        assertEquals(RoleSelectedActivity.class.getName(), role.intent.getComponent().getClassName());
        // Role index 0 is checked below to arrive at the server as TYPE_MANAGER.
        shadowOf(members).receiveResult(role.intent, Activity.RESULT_OK, new Intent().putExtra("role_selected_item", 0));

        assertTrue(CloudUi.waitFor(() -> lib.members.containsKey(other.id)));
        assertEquals(Integer.valueOf(CloudStore.TYPE_MANAGER), lib.members.get(other.id));
        // 加成员后回到本界面（SINGLE_TOP）刷新列表
        assertTrue(CloudUi.waitFor(() -> shadowOf(members).peekNextStartedActivity() != null));
        Intent back = shadowOf(members).getNextStartedActivity();
        assertEquals(LibMemberActivity.class.getName(), back.getComponent().getClassName());
        // Delivers the recorded intent to the same activity instance, as a single-top launch
        // would, so the list reloads and shows the new member.
        controller.newIntent(back);
        assertTrue(CloudUi.waitFor(() -> row(members.getWindow().getDecorView(), R.id.item_title_tv, "李四") != null));
    }

    /**
     * Starts the member list for the library in its own activity and returns it once the owner's
     * row is shown.
     */
    private LibMemberActivity openMembers() throws Exception {
        LibMemberActivity members = Robolectric.buildActivity(LibMemberActivity.class,
                new Intent(activity, LibMemberActivity.class).putExtra("mount_id", lib.mountId)).setup().get();
        assertTrue(CloudUi.waitFor(() -> row(members.getWindow().getDecorView(), R.id.item_title_tv, "张三") != null));
        return members;
    }

    @Test
    public void libraryDepartmentIsListedAndItsRoleSaved() throws Exception {
        CloudStore.Group dept = store.addGroup(lib.entId, 0, "研发部", other.id);
        // The department is added to the library as viewer directly in the store; the test then
        // expects the detail screen to change it to editor.
        lib.groups.put(dept.id, CloudStore.TYPE_VIEWER);
        LibMemberActivity members = openMembers();
        ((android.support.v4.view.ViewPager) members.findViewById(R.id.pager)).setCurrentItem(1, false);
        assertTrue(CloudUi.waitFor(() -> row(members.getWindow().getDecorView(), R.id.tv_child_item_title, "研发部") != null));

        ListView depts = (ListView) members.findViewById(R.id.department_list);
        // Clicks the first department row; the detail screen is built from the intent that the
        // click records.
        depts.performItemClick(null, 0, 0);
        Intent detailIntent = shadowOf(members).getNextStartedActivity();
        LibDepartmentDetailActivity detail = Robolectric.buildActivity(LibDepartmentDetailActivity.class, detailIntent).setup().get();
        shadowOf(detail).clickMenuItem(R.id.lib_department_modify);
        ShadowActivity.IntentForResult role = shadowOf(detail).getNextStartedActivityForResult();
        // 第二个角色：编辑者
        shadowOf(detail).receiveResult(role.intent, Activity.RESULT_OK, new Intent().putExtra("role_selected_item", 1));

        // The new role reaches the server after the result is received, so the store is polled
        // rather than read once.
        assertTrue(CloudUi.waitFor(() -> Integer.valueOf(CloudStore.TYPE_EDITOR).equals(lib.groups.get(dept.id))));
    }

    /** 从主界面的搜索菜单进搜索页，输入 name */
    private SearchActivity searchFromMain(String name) throws Exception {
        Intent mainIntent = new Intent(activity, MainViewActivity.class).putExtra("is_login", true);
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class, mainIntent).setup().get();
        // Started services are only recorded, so the loop drains the recorded list and runs each
        // CompareService start by hand. Any other recorded service is dropped.
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (CompareService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(CompareService.class, started).create().startCommand(0, 1);
            }
        }
        // The main screen builds its pager asynchronously, and the search menu is only clicked
        // once it exists.
        assertTrue(CloudUi.waitFor(() -> main.findViewById(R.id.pager) != null));
        shadowOf(main).clickMenuItem(R.id.btn_menu_search);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) search.getSupportActionBar().getCustomView().findViewById(R.id.search_stick_edit)).setText(name);
        return search;
    }

    @Test
    public void memberPhoneEditedFromMemberSearchIsStored() throws Exception {
        other.phone = "13900000000";
        // Adding the second member to the enterprise's member set makes them appear in member
        // search under this enterprise.
        store.ents.get(lib.entId).members.add(other.id);
        SearchActivity search = searchFromMain("李四");
        assertTrue(CloudUi.waitFor(() -> memberRow(search.getWindow().getDecorView(), lib.entId) != null));
        // memberRow matches on the row's enterprise id, so this opens the second member's entry
        // for the library's enterprise.
        memberRow(search.getWindow().getDecorView(), lib.entId).performClick();
        MemberDetailActivity detail = Robolectric.buildActivity(MemberDetailActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // Waiting for the seeded phone number shows the detail screen has loaded the member from
        // the server.
        assertTrue(CloudUi.waitFor(() -> CloudUi.showsText(detail.getWindow().getDecorView(), "13900000000")));
        android.view.Menu menu = toolbarMenu(detail);
        assertTrue(menu.findItem(R.id.menu_member_detail_options).isVisible());
        assertTrue(menu.findItem(R.id.member_detail_modify_menu).isVisible());
        // Triggers the menu item through the menu itself, not through the activity's click shadow.
        menu.performIdentifierAction(R.id.member_detail_modify_menu, 0);
        ShadowActivity.IntentForResult modifyIntent = shadowOf(detail).getNextStartedActivityForResult();
        MemberDetailModifyActivity modify = Robolectric.buildActivity(MemberDetailModifyActivity.class, modifyIntent.intent).setup().get();
        ((EditText) modify.findViewById(R.id.member_detail_modify_ent_phone_et)).setText("13800138000");
        shadowOf(modify).clickMenuItem(R.id.menu_save);

        assertTrue(CloudUi.waitFor(modify::isFinishing));
        // The stored phone changes only if the save request reached the server.
        assertEquals("13800138000", other.phone);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(modify).getResultCode());
    }

    @Test
    public void removedMemberLeavesTheList() throws Exception {
        // The second member is put in the library as editor before the list opens, so both rows
        // are shown.
        lib.members.put(other.id, CloudStore.TYPE_EDITOR);
        LibMemberActivity members = openMembers();
        assertTrue(CloudUi.waitFor(() -> row(members.getWindow().getDecorView(), R.id.item_title_tv, "李四") != null));
        row(members.getWindow().getDecorView(), R.id.item_title_tv, "李四").findViewById(R.id.item_ll).performClick();
        ShadowActivity.IntentForResult detailIntent = shadowOf(members).getNextStartedActivityForResult();
        LibMemberDetailActivity detail = Robolectric.buildActivity(LibMemberDetailActivity.class, detailIntent.intent).setup().get();
        shadowOf(detail).clickMenuItem(R.id.lib_member_remove);

        assertTrue(CloudUi.waitFor(detail::isFinishing));
        assertFalse(lib.members.containsKey(other.id));
        // Robolectric does not pass results between hand-built activities, so the detail's result
        // code and intent are forwarded to the list by hand; the list is then expected to drop the
        // removed row.
        shadowOf(members).receiveResult(detailIntent.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(CloudUi.waitFor(() -> row(members.getWindow().getDecorView(), R.id.item_title_tv, "李四") == null
                && row(members.getWindow().getDecorView(), R.id.item_title_tv, "张三") != null));
    }

    @Test
    public void viewerDetailShowsViewerRoleAndItsPermissions() throws Exception {
        lib.members.put(other.id, CloudStore.TYPE_VIEWER);
        LibMemberActivity members = openMembers();
        assertTrue(CloudUi.waitFor(() -> row(members.getWindow().getDecorView(), R.id.item_title_tv, "李四") != null));
        row(members.getWindow().getDecorView(), R.id.item_title_tv, "李四").findViewById(R.id.item_ll).performClick();
        LibMemberDetailActivity detail = Robolectric.buildActivity(LibMemberDetailActivity.class,
                shadowOf(members).getNextStartedActivity()).setup().get();

        // For a viewer, only the preview and download ticks are shown. The edit, delete and link
        // ticks stay hidden.
        assertEquals("查看者", ((android.widget.TextView) detail.findViewById(R.id.tv_lib_setting_role)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_lib_setting_role_preview).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_lib_setting_role_download).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.iv_lib_setting_role_editor).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.iv_lib_setting_role_del).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.iv_lib_setting_role_link).getVisibility());
    }

    @Test
    public void ownerDetailReachedThroughSettingsShowsOwnerAndRefusesChanges() throws Exception {
        // This path goes through the library settings screen, not through openMembers.
        shadowOf(activity).clickMenuItem(R.id.btn_menu_library_setting);
        LibSettingActivity settings = Robolectric.buildActivity(LibSettingActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        // 设置页取回库信息（存入本地）后收起转圈
        assertTrue(CloudUi.waitFor(() -> settings.findViewById(R.id.progress_spinner).getVisibility() == View.GONE));
        settings.findViewById(R.id.ll_lib_setting_member).performClick();
        LibMemberActivity members = Robolectric.buildActivity(LibMemberActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertTrue(CloudUi.waitFor(() -> row(members.getWindow().getDecorView(), R.id.item_title_tv, "张三") != null));
        // The owner's own row is opened from the list reached through settings.
        row(members.getWindow().getDecorView(), R.id.item_title_tv, "张三").findViewById(R.id.item_ll).performClick();
        LibMemberDetailActivity detail = Robolectric.buildActivity(LibMemberDetailActivity.class,
                shadowOf(members).getNextStartedActivity()).setup().get();

        assertEquals("拥有者", ((android.widget.TextView) detail.findViewById(R.id.tv_lib_setting_role)).getText().toString());
        for (int tick : new int[]{R.id.iv_lib_setting_role_preview, R.id.iv_lib_setting_role_download,
                R.id.iv_lib_setting_role_editor, R.id.iv_lib_setting_role_del, R.id.iv_lib_setting_role_link}) {
            // Every one of the five permission ticks is shown for the owner.
            assertEquals(View.VISIBLE, detail.findViewById(tick).getVisibility());
        }
        // 所有者不能改角色、不能移除：两项都只给出提示
        String warn = detail.getString(R.string.lib_member_operate_warn);
        // The toast shadow is reset before each click, so each assertion sees only the toast of
        // that click.
        ShadowToast.reset();
        shadowOf(detail).clickMenuItem(R.id.lib_member_modify);
        assertEquals(warn, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        shadowOf(detail).clickMenuItem(R.id.lib_member_remove);
        assertEquals(warn, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberRemovedWithHandOverLeavesTheirLibraryToTheChosenMember() throws Exception {
        CloudStore.Member third = store.addMember("王五", "ww@example.com", "pw", "13");
        store.ents.get(lib.entId).members.add(other.id);
        store.ents.get(lib.entId).members.add(third.id);
        // A second library owned by the second member, in which the current user is a manager.
        // After the hand-over its member list is checked below.
        CloudStore.Library theirs = store.addLibrary(lib.entId, "李四的资料", other.id);
        theirs.members.put(me.id, CloudStore.TYPE_MANAGER);
        // 李四建的企业里张三不是管理员
        CloudStore.Ent theirEnt = store.addEnt("合作企业", other.id, me.id);
        // The second member now belongs to two enterprises, so search shows two rows for them,
        // told apart by enterprise id.
        SearchActivity search = searchFromMain("李四");
        assertTrue(CloudUi.waitFor(() -> memberRow(search.getWindow().getDecorView(), theirEnt.id) != null
                && memberRow(search.getWindow().getDecorView(), lib.entId) != null));
        memberRow(search.getWindow().getDecorView(), theirEnt.id).performClick();
        MemberDetailActivity notMine = Robolectric.buildActivity(MemberDetailActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertTrue(CloudUi.waitFor(() -> toolbarMenu(notMine).findItem(R.id.member_detail_remove_from_enterprise_menu) != null));
        // The remove item exists in the other enterprise's detail menu but is hidden.
        assertFalse(toolbarMenu(notMine).findItem(R.id.member_detail_remove_from_enterprise_menu).isVisible());
        memberRow(search.getWindow().getDecorView(), lib.entId).performClick();
        MemberDetailActivity detail = Robolectric.buildActivity(MemberDetailActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // 详情页换上服务器取回的成员信息（显示出此后改的电话）后再移除
        other.phone = "13900000000";
        assertTrue(CloudUi.waitFor(() -> CloudUi.showsText(detail.getWindow().getDecorView(), "13900000000")));

        android.view.Menu menu = toolbarMenu(detail);
        assertTrue(menu.findItem(R.id.menu_member_detail_options).isVisible());
        // In the current user's own enterprise the remove item is shown.
        assertTrue(menu.findItem(R.id.member_detail_remove_from_enterprise_menu).isVisible());
        menu.performIdentifierAction(R.id.member_detail_remove_from_enterprise_menu, 0);
        // The controller is kept so that the picker's result intent can be delivered to this same
        // transfer screen through newIntent.
        org.robolectric.android.controller.ActivityController<TransferMemberActivity> transferController =
                Robolectric.buildActivity(TransferMemberActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        TransferMemberActivity transfer = transferController.get();
        transfer.findViewById(R.id.transfer_member_select_rl).performClick();
        MemberSelectActivity picker = Robolectric.buildActivity(MemberSelectActivity.class,
                shadowOf(transfer).getNextStartedActivity()).setup().get();
        assertTrue(CloudUi.waitFor(() -> row(picker.getWindow().getDecorView(), R.id.item_title_tv, "王五") != null));
        row(picker.getWindow().getDecorView(), R.id.item_title_tv, "王五").findViewById(R.id.item_ll).performClick();
        // The picker hands back the chosen member by starting the transfer screen again, so its
        // recorded intent is passed to the running instance.
        transferController.newIntent(shadowOf(picker).getNextStartedActivity());
        transfer.findViewById(R.id.transfer_member_ok_rl).performClick();
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();

        assertTrue(CloudUi.waitFor(transfer::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(transfer).getResultCode());
        LibMemberActivity after = Robolectric.buildActivity(LibMemberActivity.class,
                new Intent(activity, LibMemberActivity.class).putExtra("mount_id", theirs.mountId)).setup().get();
        assertTrue(CloudUi.waitFor(() -> row(after.getWindow().getDecorView(), R.id.item_title_tv, "王五") != null
                && row(after.getWindow().getDecorView(), R.id.item_title_tv, "李四") == null));
        // Ownership of the second member's library has moved to the chosen member.
        assertEquals(third.id, theirs.ownerId);
    }

    /** 搜索结果里企业 entId 的成员行 */
    private static View memberRow(View view, int entId) {
        if (view.getTag() instanceof com.velvovik.cloud.data.MemberData
                && ((com.velvovik.cloud.data.MemberData) view.getTag()).getEntId() == entId) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = memberRow(((ViewGroup) view).getChildAt(i), entId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** 标题栏上的菜单 */
    private static android.view.Menu toolbarMenu(Activity activity) {
        // Assumes the activity has a Toolbar with id toolbar; the cast fails otherwise.
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** 列表里 titleId 显示 name 的那一行 */
    private static View row(View view, int titleId, String name) {
        if (view instanceof ListView && view.isShown() && ((ListView) view).getAdapter() != null) {
            ListView lv = (ListView) view;
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                View row = lv.getAdapter().getView(i, null, lv);
                android.widget.TextView title = (android.widget.TextView) row.findViewById(titleId);
                if (title != null && name.contentEquals(title.getText())) {
                    return row;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), titleId, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
