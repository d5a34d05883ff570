/*
 * Checks the copy-link share action on a file, against a stub server seeded with one enterprise
 * library of three files. The sheet option must open the link settings screen with the expected
 * shareAction extra. Confirming there must create a link on the server and put its URL on the
 * clipboard. setUp signs in and waits for the listing, and the server is stopped after each test.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.testing.CloudUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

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

        activity = CloudUi.openLibrary(server, "zs@example.com", "pw", lib.mountId);
        list = (ListView) activity.findViewById(R.id.list);
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(list, "方案.docx") >= 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void copyLinkCreatesLinkOnServerAndPutsItOnClipboard() throws Exception {
        CloudUi.clickInRow(list, "纪要.txt", R.id.file_item_drop_down_control_share);
        CloudUi.chooseInSheet(R.id.action_uc_copy_link);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LinkSettingActivity.class.getName(), intent.getComponent().getClassName());
        // The copy-link option must send shareAction 3; 0 would only mean the extra is missing.
        assertEquals(3, intent.getIntExtra("shareAction", 0));

        LinkSettingActivity link = Robolectric.buildActivity(LinkSettingActivity.class, intent).setup().get();
        shadowOf(link).clickMenuItem(R.id.btn_menu_share_link);

        // The request log is checked only after the link screen finishes, to prove that a link was
        // created on the server.
        assertTrue(CloudUi.waitFor(link::isFinishing));
        assertTrue(server.getRequests().contains("POST /1/file/link"));
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) link
                .getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The entry hash is read from the store after the flow, so the comparison uses whatever
        // the server recorded for the file.
        String expected = server.getBaseUrl() + "/link/" + store.getEntry(lib.mountId, "纪要.txt").hash;
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
