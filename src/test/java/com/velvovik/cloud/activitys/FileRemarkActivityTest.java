/*
 * Opens a library's file list through CloudUi.openLibrary and takes the FileData of one listed
 * file from the adapter. It starts the remark screen with that FileData as the filedata extra,
 * then checks the toolbar and that the home item finishes the screen. setUp only seeds the store;
 * openLibrary receives the server and credentials.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileData;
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
public class FileRemarkActivityTest {
    private CloudServer server;
    private CloudStore.Library lib;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        CloudStore store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id);
        lib = store.addLibrary(ent.id, "项目资料", me.id);
        store.putFile(lib.mountId, "方案.docx", "v1".getBytes(StandardCharsets.UTF_8), me.id);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void remarkScreenOfListedFileOpensAndGoesBack() throws Exception {
        FileListActivity files = CloudUi.openLibrary(server, "zs@example.com", "pw", lib.mountId);
        ListView list = (ListView) files.findViewById(R.id.list);
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(list, "方案.docx") >= 0));
        // The FileData comes from the adapter, so the extra is the object the list holds; the
        // position is non-negative after the wait.
        FileData fileData = (FileData) list.getAdapter().getItem(CloudUi.positionOf(list, "方案.docx"));

        // FileFragment.doRemarkAction 的启动方式
        Intent intent = new Intent(files, FileRemarkActivity.class);
        intent.putExtra("filedata", fileData);
        FileRemarkActivity remark = Robolectric.buildActivity(FileRemarkActivity.class, intent).setup().get();
        // Only the toolbar's presence is checked, not its visibility.
        assertNotNull(remark.findViewById(R.id.toolbar));

        // The home item is the up button; clicking it must finish the screen.
        shadowOf(remark).clickMenuItem(android.R.id.home);
        assertTrue(remark.isFinishing());
    }
}
