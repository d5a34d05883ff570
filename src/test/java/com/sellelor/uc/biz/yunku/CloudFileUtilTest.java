package com.sellelor.uc.biz.yunku;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.testing.UcSession;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.tansinterface.YKHttpEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;
import stubserver.uc.UcServer;

/**
 * A file received in a chat is saved to the cloud disk by its link into the library the user picks.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFileUtilTest {
    private CloudServer server;
    private CloudStore store;
    private CloudStore.Library lib;
    private UcServer uc;

    @Before
    public void setUp() throws Exception {
        uc = UcSession.startServer();
        server = new CloudServer();
        server.start(0);
        store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        lib = store.addLibrary(store.addEnt("测试企业", me.id).id, "项目资料", me.id);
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
        UcSession.stop(uc);
    }

    @Test
    public void chatFileIsSavedByLinkIntoTheChosenLibrary() throws Exception {
        byte[] content = "季度报告".getBytes(StandardCharsets.UTF_8);
        DocumentInfo doc = new DocumentInfo();
        doc.title = "报告.txt";
        doc.url = uc.addFile(uc.addUser("peer@test", "secret", "Peer"), "报告.txt", content);
        doc.size = content.length;

        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        CloudFileUtil.saveToCloud(chat, doc);
        FolderActivity folder = Robolectric.buildActivity(FolderActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        ListView mounts = (ListView) folder.findViewById(R.id.pinned_list);
        ListAdapter adapter = mounts.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof CompareMount
                    && "项目资料".equals(((CompareMount) adapter.getItem(i)).getOrgName())) {
                mounts.performItemClick(adapter.getView(i, null, mounts), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        folder.findViewById(R.id.folder_ok_btn).performClick();

        for (int i = 0; i < 300 && store.getEntry(lib.mountId, "报告.txt") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertArrayEquals(content, store.blobs.get(store.getEntry(lib.mountId, "报告.txt").filehash));
    }
}
