/*
 * Covers the screen shown when a file that was opened in another app comes back edited. Upload
 * sends the local copy back over the server file at its original path; discard leaves the server
 * copy as it was. setUp seeds 合同/采购.txt with v1, logs in, and records in YKConfig the mount id,
 * the folder and the opened-outside flag. It then writes a changed local copy into the cache
 * directory. Both tests check that the flag is cleared afterwards.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.testing.CloudUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class FileModifyActivityTest {
    private CloudServer server;
    private CloudStore store;
    private CloudStore.Library lib;
    private Application app;
    /**
     * Local edited copy whose Uri is passed to the screen; its name matches the server file, its
     * folder does not.
     */
    private File edited;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id);
        lib = store.addLibrary(ent.id, "项目资料", me.id);
        store.putFile(lib.mountId, "合同/采购.txt", "v1".getBytes(StandardCharsets.UTF_8), me.id);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw");
        YKHttpEngine.getInstance().getAccountMountsInfo();

        // 在外部应用中打开过的文件：打开时记下所在库与目录
        YKConfig.setCacheMoundId(app, lib.mountId);
        // The folder is stored with a trailing slash; with the local name 采购.txt the expected path
        // is 合同/采购.txt, as checked in the store and in the list intent.
        YKConfig.setCacheFullPath(app, "合同/");
        YKConfig.setFileIsOutsideOpend(app, true);
        edited = new File(app.getCacheDir(), "采购.txt");
        Files.write(edited.toPath(), "v2 改过".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private FileModifyActivity open() {
        // The screen takes the edited file through the filemodify_uri extra, here a file Uri to
        // the cache copy.
        Intent intent = new Intent(app, FileModifyActivity.class).putExtra("filemodify_uri", Uri.fromFile(edited));
        return Robolectric.buildActivity(FileModifyActivity.class, intent).setup().get();
    }

    @Test
    public void changedFileIsUploadedBackToItsFolder() throws Exception {
        FileModifyActivity activity = open();
        // The shown name is the local file's name.
        assertEquals("采购.txt", ((TextView) activity.findViewById(R.id.file_moidfy_name)).getText().toString());

        activity.findViewById(R.id.file_modify_upload_ll).performClick();

        byte[] expected = "v2 改过".getBytes(StandardCharsets.UTF_8);
        // The request log is the failure message, so a timeout shows what was sent; the entry is
        // compared by content because it exists from the start with v1.
        assertTrue(server.getRequests().toString(), CloudUi.waitFor(() -> {
            CloudStore.Entry e = store.getEntry(lib.mountId, "合同/采购.txt");
            return e != null && java.util.Arrays.equals(expected, store.blobs.get(e.filehash));
        }));
        assertFalse(YKConfig.getFileIsOutsideOpend(app));
        // After the upload the screen opens the file list at the file's full path in the same
        // library.
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("合同/采购.txt", list.getStringExtra("fullpath"));
        assertEquals(lib.mountId, list.getIntExtra("mount_id", 0));
    }

    @Test
    public void discardKeepsTheServerCopy() throws Exception {
        FileModifyActivity activity = open();
        activity.findViewById(R.id.file_modify_discard_ll).performClick();

        // Discard finishes straight away, so the checks run without polling.
        assertTrue(activity.isFinishing());
        assertFalse(YKConfig.getFileIsOutsideOpend(app));
        assertArrayEquals("v1".getBytes(StandardCharsets.UTF_8),
                store.blobs.get(store.getEntry(lib.mountId, "合同/采购.txt").filehash));
    }
}
