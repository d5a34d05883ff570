/*
 * Marks one of two files as a favourite through the HTTP engine and checks that the collection
 * screen for the same favourite type lists that file and not the other. setUp seeds the library,
 * points the app at the stub server and logs in. The favourite call reports back through a
 * DataListener, and the test waits for its code before opening the screen.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.testing.CloudUi;
import com.velvovik.library.HttpEngine;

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
public class FileCollectActivityTest {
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
        store.putFile(lib.mountId, "预算.xlsx", "1".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "草稿.txt", "2".getBytes(StandardCharsets.UTF_8), me.id);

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
    public void favouriteFileShowsInItsCollection() throws Exception {
        // One-element array so the anonymous listener can write to it; -1 means no callback has
        // arrived yet.
        final int[] result = {-1};
        YKHttpEngine.getInstance().addFavorities(new HttpEngine.DataListener() {
            @Override
            public void onReceivedData(int apiId, Object data, int errorCode) {
                // Keeps the code of the BaseData payload; the test expects 200.
                result[0] = ((com.velvovik.library.data.BaseData) data).getCode();
            }
        }, lib.mountId, "预算.xlsx", 3);
        assertTrue(CloudUi.waitFor(() -> result[0] != -1));
        assertEquals(200, result[0]);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileCollectActivity.class);
        intent.putExtra("collect_type", 3);
        FileCollectActivity activity = Robolectric.buildActivity(FileCollectActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // Waits for the list to load before the negative check; otherwise the absence of 草稿.txt
        // would prove nothing.
        assertTrue(CloudUi.waitFor(() -> CloudUi.showsText(root, "预算.xlsx")));
        assertFalse(CloudUi.showsText(root, "草稿.txt"));
    }
}
