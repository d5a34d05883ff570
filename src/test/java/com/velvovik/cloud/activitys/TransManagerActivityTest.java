/*
 * Exercises the transfer list with a download that never runs. setUp seeds one file on a stub
 * server, resets the config and engine, sets up the DownloadProvider again and signs in. The test
 * pauses the application's transfer pool and queues a download for the file through NetManager. It
 * then opens TransManagerActivity and checks the row, its delete action and the empty state.
 * tearDown resumes the pool before stopping the server, so the paused state does not carry over to
 * later tests that share the application instance.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.net.NetManager;
import com.velvovik.cloud.provider.DownloadProvider;
import com.velvovik.cloud.tansinterface.YKHttpEngine;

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
public class TransManagerActivityTest {
    private CloudServer server;
    private CloudStore.Library lib;
    private CloudStore.Entry file;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        CloudStore store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id);
        lib = store.addLibrary(ent.id, "项目资料", me.id);
        // The returned entry's filehash is what the queued download refers to.
        file = store.putFile(lib.mountId, "方案.docx", "v1".getBytes(StandardCharsets.UTF_8), me.id);
        Application app = RuntimeEnvironment.getApplication();
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        // 见 CloudUi.openLibrary：换掉传输线程在两个测试之间建出的没有 Context 的 DownloadProvider
        Robolectric.setupContentProvider(DownloadProvider.class, Constants.DATA_BASE_AUTHORITY);
        YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw");
    }

    @After
    public void tearDown() {
        GKApplication.getInstance().resumePoolManager();
        server.stop();
    }

    @Test
    public void waitingDownloadIsListedAndCanBeRemoved() throws Exception {
        // 队列暂停时任务停在等待中
        GKApplication.getInstance().pausePoolManager();
        NetManager.getInstance().addDownloadInfo(RuntimeEnvironment.getApplication(), lib.mountId, "方案.docx",
                file.filehash, 2, 0, 0, null, null);

        TransManagerActivity activity = Robolectric.buildActivity(TransManagerActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        shadowOf(list).populateItems();
        // Exactly one row is expected, so no other queued transfer may be left over from setUp.
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("方案.docx", ((TextView) row.findViewById(R.id.download_title)).getText().toString());

        // The main looper is idled after the delete click so that posted UI updates run before the
        // adapter count and the empty view are read.
        row.findViewById(R.id.download_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        // With the list empty, the empty view must be visible and show the download-empty tip
        // string.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(activity.getString(R.string.tip_download_empty),
                ((TextView) activity.findViewById(R.id.empty_view)).getText().toString());
    }
}
