/*
 * Tests changing a member's folder permission against a stub server. From the more menu on a
 * folder row, the permission picker opens; the second member's row leads to the folder permissions
 * screen, and unchecking delete then saving must update the store. setUp seeds an enterprise
 * library with an editor member and a folder, signs in and waits for the listing. memberRow finds
 * the member's row by walking the visible view tree.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
public class PermissionSelectActivityTest {
    private CloudServer server;
    private CloudStore store;
    private CloudStore.Library lib;
    private CloudStore.Member me;
    private CloudStore.Member other;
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
        // Making the second member an editor gives the permission picker a member row to click.
        lib.members.put(other.id, CloudStore.TYPE_EDITOR);
        store.putFile(lib.mountId, "方案.docx", "v1".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "纪要.txt", "周五开会".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "合同/采购.pdf", "pdf".getBytes(StandardCharsets.UTF_8), me.id);

        activity = CloudUi.openLibrary(server, "zs@example.com", "pw", lib.mountId);
        list = (ListView) activity.findViewById(R.id.list);
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(list, "方案.docx") >= 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void folderPermissionOfMemberIsChangedOnServer() throws Exception {
        // The folder row's more control opens the action sheet, from which chooseInSheet picks the
        // permissions action.
        CloudUi.clickInRow(list, "合同", R.id.file_item_drop_down_control_more);
        CloudUi.chooseInSheet(R.id.action_permissions);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionSelectActivity.class.getName(), intent.getComponent().getClassName());

        PermissionSelectActivity select = Robolectric.buildActivity(PermissionSelectActivity.class, intent).setup().get();
        // A one-element array lets the lambda keep the row it finds, while waitFor retries until
        // the member list has loaded.
        View[] row = new View[1];
        assertTrue(CloudUi.waitFor(() -> (row[0] = memberRow(select.getWindow().getDecorView(), "李四")) != null));
        row[0].findViewById(R.id.item_ll).performClick();
        ShadowActivity.IntentForResult started = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(FolderPermissionsActivity.class.getName(), started.intent.getComponent().getClassName());

        FolderPermissionsActivity perms = Robolectric.buildActivity(FolderPermissionsActivity.class, started.intent).setup().get();
        android.widget.CompoundButton delete = (android.widget.CompoundButton) perms.findViewById(R.id.btn_setting_permission_del);
        // The editor starts with delete allowed, so the switch is checked before it is turned off.
        assertTrue(delete.isChecked());
        delete.setChecked(false);
        shadowOf(perms).clickMenuItem(R.id.btn_menu_ok);

        assertTrue(CloudUi.waitFor(perms::isFinishing));
        // The permissions read back from the store must drop delete but keep read, so only the one
        // permission changed.
        java.util.List<String> now = store.folderPermission(lib, "合同", other.id);
        assertFalse(now.contains("file_delete"));
        assertTrue(now.contains("file_read"));
        assertEquals(Activity.RESULT_OK, shadowOf(perms).getResultCode());
    }

    /** 成员列表里显示 name 的那一行 */
    private static View memberRow(View view, String name) {
        // For a shown ListView with an adapter, builds each row with getView(i, null, lv), a new
        // view rather than the one on screen, and returns it when its title text equals the name
        // exactly.
        if (view instanceof ListView && view.isShown() && ((ListView) view).getAdapter() != null) {
            ListView lv = (ListView) view;
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                View row = lv.getAdapter().getView(i, null, lv);
                android.widget.TextView title = (android.widget.TextView) row.findViewById(R.id.item_title_tv);
                if (title != null && name.contentEquals(title.getText())) {
                    return row;
                }
            }
        }
        // Otherwise searches the children depth-first, returning null when no shown list holds the
        // name.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = memberRow(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
