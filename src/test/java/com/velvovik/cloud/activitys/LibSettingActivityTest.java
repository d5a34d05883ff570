/*
 * Drives the library settings screens under Robolectric against an in-process stub cloud server,
 * whose store the tests both seed and inspect. Each test starts from the file list of a seeded
 * enterprise library and opens settings through the options menu. It then builds each child
 * activity from the intent its parent started, and hands the child's result back with
 * receiveResult where a result matters. Assertions check the server-side store (library name,
 * logo, shortcuts) as well as visible text. Every wait on asynchronous work goes through
 * CloudUi.waitFor, and the server is started before each test and stopped after it.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.testing.CloudUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class LibSettingActivityTest {
    /**
     * The tests and setUp share the server and its store; tests read store fields directly to see
     * what the client actually sent.
     */
    private CloudServer server;
    private CloudStore store;
    private CloudStore.Library lib;
    private CloudStore.Member me;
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
        lib.members.put(store.addMember("李四", "ls@example.com", "pw", "12").id, CloudStore.TYPE_EDITOR);
        store.putFile(lib.mountId, "方案.docx", "v1".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "纪要.txt", "周五开会".getBytes(StandardCharsets.UTF_8), me.id);
        // The slash puts the file inside a folder, so the root listing shows the folder rather
        // than the file.
        store.putFile(lib.mountId, "合同/采购.pdf", "pdf".getBytes(StandardCharsets.UTF_8), me.id);

        activity = CloudUi.openLibrary(server, "zs@example.com", "pw", lib.mountId);
        list = (ListView) activity.findViewById(R.id.list);
        // Waits until the listing holds the first seeded file, so no test touches the menu before
        // the library data has arrived.
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(list, "方案.docx") >= 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens the settings screen from the file list's options menu and returns it once the library
     * name has loaded; settings is started for a result, so tests can later read what it reports
     * back.
     */
    private LibSettingActivity openSettings() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.btn_menu_library_setting);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Masking keeps the low 16 bits of the request code, dropping any high bits a
        // fragment-relayed startActivityForResult adds, so the check holds whichever component
        // made the call.
        assertEquals(1015, started.requestCode & 0xffff);
        // Robolectric only records started activities, so following the navigation means building
        // the activity from the captured intent.
        LibSettingActivity settings = Robolectric.buildActivity(LibSettingActivity.class, started.intent).setup().get();
        // The name label fills in asynchronously, so seeing the library's name confirms the
        // settings screen received the library info.
        assertTrue(CloudUi.waitFor(() -> "项目资料".contentEquals(((android.widget.TextView) settings.findViewById(R.id.tv_lib_setting_name)).getText())));
        return settings;
    }

    @Test
    public void renameLibraryFromSettings() throws Exception {
        LibSettingActivity settings = openSettings();
        settings.findViewById(R.id.ll_lib_setting_name).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        LibNameModifyActivity modify = Robolectric.buildActivity(LibNameModifyActivity.class, started.intent).setup().get();
        ((android.widget.EditText) modify.findViewById(R.id.et_libname)).setText("项目资料二期");
        shadowOf(modify).clickMenuItem(R.id.btn_menu_lib);

        // The store assertion that follows expects the rename to have reached the server by the
        // time the editor finishes.
        assertTrue(CloudUi.waitFor(modify::isFinishing));
        assertEquals("项目资料二期", lib.name);
        // receiveResult replays the editor's result code and intent into the settings activity as
        // onActivityResult would, which is what updates the label checked next.
        shadowOf(settings).receiveResult(started.intent, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        assertEquals("项目资料二期", ((android.widget.TextView) settings.findViewById(R.id.tv_lib_setting_name)).getText().toString());
        assertEquals("项目资料二期", shadowOf(settings).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void iconPickedFromTheServerListIsSaved() throws Exception {
        LibSettingActivity settings = openSettings();
        // 图标列表在打开设置时从服务器取
        assertTrue(CloudUi.waitFor(() -> server.getRequests().contains("GET /1/org/logos")));
        // Running pending main-looper tasks lets the fetched logo list reach the settings screen
        // before the icon picker is opened from it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        settings.findViewById(R.id.ll_lib_setting_pic).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        LibIconActivity icons = Robolectric.buildActivity(LibIconActivity.class, started.intent).setup().get();
        android.widget.GridView grid = (android.widget.GridView) icons.findViewById(R.id.gridview);
        // The grid must hold exactly one cell per logo in the store.
        assertEquals(store.logos.size(), grid.getAdapter().getCount());
        // Position 1 picks the second logo; performItemClick needs a view, so one is built from
        // the adapter, and the id passed is also 1.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        shadowOf(icons).clickMenuItem(R.id.btn_menu_next);

        assertTrue(CloudUi.waitFor(icons::isFinishing));
        // The library's logo in the store must be the one at index 1 of the store's list, the cell
        // that was clicked.
        assertEquals(store.logos.get(1), lib.logo);
        shadowOf(settings).receiveResult(started.intent, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
        // Once the icon result arrives, the settings screen sets RESULT_OK for its own caller.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void ownerSeesOwnerRoleWithEveryPermission() throws Exception {
        LibSettingActivity settings = openSettings();
        settings.findViewById(R.id.lib_setting_role_ll).performClick();
        LibPermissionActivity role = Robolectric.buildActivity(LibPermissionActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        assertEquals("拥有者", ((android.widget.TextView) role.findViewById(R.id.tv_lib_setting_role)).getText().toString());
        // The ticks cover preview, download, edit, delete and link; each one must be VISIBLE.
        for (int tick : new int[]{R.id.iv_lib_setting_role_preview, R.id.iv_lib_setting_role_download,
                R.id.iv_lib_setting_role_editor, R.id.iv_lib_setting_role_del, R.id.iv_lib_setting_role_link}) {
            assertEquals(android.view.View.VISIBLE, role.findViewById(tick).getVisibility());
        }
    }

    @Test
    public void personalSpaceSettingsShowItsUsageAndPinIt() throws Exception {
        CloudStore.Library personal = store.addPersonalLibrary(lib.entId, me.id);
        // 2048 zero bytes give the personal library a known usage, which the expected usage line
        // below is built from.
        store.putFile(personal.mountId, "日记.txt", new byte[2048], me.id);
        FileListActivity files = CloudUi.openLibrary(server, "zs@example.com", "pw", personal.mountId);
        ListView rows = (ListView) files.findViewById(R.id.list);
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(rows, "日记.txt") >= 0));
        shadowOf(files).clickMenuItem(R.id.btn_menu_library_setting);
        Intent started = shadowOf(files).getNextStartedActivity();
        // Here the menu starts LibPersonalActivity with a plain startActivity, unlike the
        // enterprise library, which starts LibSettingActivity for a result.
        assertEquals(LibPersonalActivity.class.getName(), started.getComponent().getClassName());
        LibPersonalActivity settings = Robolectric.buildActivity(LibPersonalActivity.class, started).setup().get();

        assertEquals(settings.getString(R.string.yk_library_name_personal_library), settings.getTitle().toString());
        // The expected text uses the same format resource and size formatter, with 2048 bytes used
        // and 10L << 30 = 10 × 1,073,741,824 = 10,737,418,240 bytes as the total, so the check
        // does not depend on locale or unit wording.
        assertEquals(settings.getString(R.string.format_org_usage, com.velvovik.library.util.Util.formatFileSize(settings, 2048),
                        com.velvovik.library.util.Util.formatFileSize(settings, 10L << 30)),
                ((android.widget.TextView) settings.findViewById(R.id.tv_lib_personal_space)).getText().toString());
        settings.findViewById(R.id.rl_lib_personal_top).performClick();
        // Pinning is checked on the server: the member's shortcut set must gain this mount id, and
        // containsKey guards the get for a member with no shortcuts yet.
        assertTrue(CloudUi.waitFor(() -> store.shortcuts.containsKey(me.id) && store.shortcuts.get(me.id).contains(personal.mountId)));
    }

    @Test
    public void pinLibraryToTopAddsShortcut() throws Exception {
        LibSettingActivity settings = openSettings();
        settings.findViewById(R.id.rl_lib_setting_top).performClick();

        assertTrue(CloudUi.waitFor(() -> store.shortcuts.containsKey(me.id) && store.shortcuts.get(me.id).contains(lib.mountId)));
    }

    @Test
    public void roleOfOwnLibraryOutsideEnterpriseOpens() throws Exception {
        CloudStore.Library own = store.addLibrary(0, "我的资料", me.id);
        store.putFile(own.mountId, "清单.txt", "a".getBytes(StandardCharsets.UTF_8), me.id);
        FileListActivity files = CloudUi.openLibrary(server, "zs@example.com", "pw", own.mountId);
        ListView rows = (ListView) files.findViewById(R.id.list);
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(rows, "清单.txt") >= 0));
        shadowOf(files).clickMenuItem(R.id.btn_menu_library_setting);
        LibSettingActivity settings = Robolectric.buildActivity(LibSettingActivity.class,
                shadowOf(files).getNextStartedActivityForResult().intent).setup().get();
        // Waits until the cached enterprise role list is non-null, so the role row is clicked only
        // after settings has loaded role data.
        assertTrue(CloudUi.waitFor(() -> com.velvovik.cloud.tansinterface.YKUtilOffline.getCacheEntRoleDataList() != null));
        settings.findViewById(R.id.lib_setting_role_ll).performClick();

        LibPermissionActivity role = Robolectric.buildActivity(LibPermissionActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // A false isFinishing right after setup shows the role screen stayed open for a library
        // with no enterprise.
        assertFalse(role.isFinishing());
    }
}
