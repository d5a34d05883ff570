/*
 * Checks that a text file shared in chat as JSON opens in UCPreviewActivity and shows its content.
 * setUp seeds one member, enterprise and library and signs in. The test builds the JSON from a
 * stored entry and passes it to FileOperationManger.previewFile. It then takes the activity start
 * that call records and builds that activity. Finally it waits for the file's text and checks
 * which download request fetched it.
 */
package com.velvovik.yunku.embed.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.testing.CloudUi;
import com.velvovik.yunku.embed.manager.FileOperationManger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class UCPreviewActivityTest {
    private CloudServer server;
    private CloudStore store;
    private CloudStore.Library lib;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id);
        lib = store.addLibrary(ent.id, "项目资料", me.id);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        assertFalse(YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw").isEmpty());
        assertTrue(YKHttpEngine.getInstance().getAccountMountsInfo());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void textFileSharedInChatShowsItsContent() throws Exception {
        // The stored text is what the preview must finally display.
        CloudStore.Entry entry = store.putFile(lib.mountId, "纪要.txt",
                "周五下午三点开会".getBytes(StandardCharsets.UTF_8), 1);
        // The fields are copied from the stored entry, so hash, file hash and size match what the
        // server holds.
        JSONObject json = new JSONObject();
        json.put("hash", entry.hash);
        json.put("filehash", entry.filehash);
        json.put("filesize", entry.filesize);
        json.put("mount_id", lib.mountId);
        json.put("filename", "纪要.txt");

        Activity chat = Robolectric.buildActivity(LibraryListActivity.class).setup().get();
        // LibraryListActivity only serves as the calling activity; the start it records must
        // target UCPreviewActivity with preview_file_type txt.
        FileOperationManger.getInstance().previewFile(chat, json.toString());
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(UCPreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("txt", intent.getStringExtra("preview_file_type"));

        UCPreviewActivity preview = Robolectric.buildActivity(UCPreviewActivity.class, intent).setup().get();
        View root = preview.getWindow().getDecorView();
        // The text appears only after the body is fetched, so the test waits instead of checking
        // once.
        assertTrue(CloudUi.waitFor(() -> CloudUi.showsText(root, "周五下午三点开会")));
        // The body must have come from a GET of /download/ followed by the entry's file hash.
        assertTrue(server.getRequests().contains("GET /download/" + entry.filehash));
    }
}
