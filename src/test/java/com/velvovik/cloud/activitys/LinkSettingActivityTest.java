package com.velvovik.cloud.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.yunku.embed.activitys.LibraryListActivity;
import com.velvovik.yunku.embed.manager.LibraryManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class LinkSettingActivityTest {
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
        store.putFile(lib.mountId, "方案.docx", "v1".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "纪要.txt", "周五开会".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "合同/采购.pdf", "pdf".getBytes(StandardCharsets.UTF_8), me.id);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        assertFalse(YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw").isEmpty());
        assertTrue(YKHttpEngine.getInstance().getAccountMountsInfo());

        Activity host = Robolectric.buildActivity(LibraryListActivity.class).setup().get();
        LibraryManager.getInstance().viewLibrary(host, lib.mountId, null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        activity = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.list);
        assertTrue(waitFor(() -> positionOf("方案.docx") >= 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private int positionOf(String filename) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileData && filename.equals(((FileData) item).getFilename())) {
                return i;
            }
        }
        return -1;
    }

    /** 点击文件行内 id 为 viewId 的控件 */
    private void clickInRow(String filename, int viewId) {
        View row = list.getAdapter().getView(positionOf(filename), null, list);
        row.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 在最近弹出的底部菜单里点 itemId */
    private static void chooseInSheet(int itemId) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        AdapterView<?> items = findAdapterView(sheet.getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                items.performItemClick(items.getAdapter().getView(i, null, (ViewGroup) items), i, itemId);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no sheet item " + itemId);
    }

    private static AdapterView<?> findAdapterView(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = findAdapterView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void copyLinkCreatesLinkOnServerAndPutsItOnClipboard() throws Exception {
        clickInRow("纪要.txt", R.id.file_item_drop_down_control_share);
        chooseInSheet(R.id.action_uc_copy_link);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LinkSettingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("shareAction", 0));

        LinkSettingActivity link = Robolectric.buildActivity(LinkSettingActivity.class, intent).setup().get();
        shadowOf(link).clickMenuItem(R.id.btn_menu_share_link);

        assertTrue(waitFor(link::isFinishing));
        assertTrue(server.getRequests().contains("POST /1/file/link"));
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) link
                .getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        String expected = server.getBaseUrl() + "/link/" + store.getEntry(lib.mountId, "纪要.txt").hash;
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
