/*
 * Downloads files through FileOperationManger against a CloudServer store that holds one member,
 * enterprise and library, and checks the local copy byte for byte. setUp logs the engine in and
 * then replaces the DownloadProvider. tearDown resumes the GKApplication pool manager, which the
 * queue test pauses. That way a test that fails while the pool is paused does not leave later
 * tests with stalled transfers. waitFor drives the Robolectric main looper and real time together,
 * because the listener fires from work done on other threads.
 */
package com.velvovik.yunku.embed.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.net.NetManager;
import com.velvovik.cloud.provider.DownloadProvider;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.yunku.embed.activitys.LibraryListActivity;

import org.json.JSONObject;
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
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class FileOperationMangerTest {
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
        // 见 CloudUi.openLibrary：换掉传输线程在两个测试之间建出的没有 Context 的 DownloadProvider
        Robolectric.setupContentProvider(DownloadProvider.class, Constants.DATA_BASE_AUTHORITY);
        assertFalse(YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw").isEmpty());
        assertTrue(YKHttpEngine.getInstance().getAccountMountsInfo());
    }

    @After
    public void tearDown() {
        // Runs before server.stop, so any transfers still queued when the pool resumes meet a live
        // server rather than hanging on a dead one.
        GKApplication.getInstance().resumePoolManager();
        server.stop();
    }

    private static boolean waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 1500; i++) {
            // idleFor moves the paused main looper's clock 20 ms forward, so delayed posts run
            // too, not only those already due. The sleep then gives worker threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        // Returning false lets the caller's assertTrue fail after about 1500 rounds of 20 ms idle
        // plus 20 ms sleep.
        return false;
    }

    private JSONObject fileJson(byte[] content) throws Exception {
        CloudStore.Entry entry = store.putFile(lib.mountId, "纪要.txt", content, 1);
        JSONObject json = new JSONObject();
        json.put("hash", entry.hash);
        json.put("filehash", entry.filehash);
        json.put("filesize", entry.filesize);
        // hash, filehash, filesize and mount_id tie the request to the entry just stored. filehash
        // is also what the server's /download path is expected to name.
        json.put("mount_id", lib.mountId);
        json.put("filename", "纪要.txt");
        return json;
    }

    @Test
    public void downloadFileGivesLocalCopy() throws Exception {
        byte[] content = "会议纪要 2024".getBytes(StandardCharsets.UTF_8);
        JSONObject json = fileJson(content);

        // downloadFile takes an Activity. setup() takes LibraryListActivity through create, start
        // and resume, so the activity is live.
        Activity activity = Robolectric.buildActivity(LibraryListActivity.class).setup().get();
        final String[] path = new String[1];
        FileOperationManger.getInstance().downloadFile(activity, json.toString(),
                new FileOperationManger.CompleteListener() {
                    @Override
                    public void onDownloadComplete(String localPath) {
                        path[0] = localPath;
                    }
                });

        assertTrue(waitFor(() -> path[0] != null));
        assertArrayEquals(content, Files.readAllBytes(new File(path[0]).toPath()));
        // The server's request log shows the first copy came over the network by the content's
        // filehash.
        assertTrue(server.getRequests().contains("GET /download/" + json.getString("filehash")));

        // 第二次从缓存取，仍是文件原文（不是加密的缓存副本）
        path[0] = null;
        FileOperationManger.getInstance().downloadFile(activity, json.toString(),
                localPath -> path[0] = localPath);
        assertTrue(waitFor(() -> path[0] != null));
        assertArrayEquals(content, Files.readAllBytes(new File(path[0]).toPath()));
    }

    @Test
    public void downloadFileIsNotEndedByAnotherQueuedDownload() throws Exception {
        byte[] content = "会议纪要 2024".getBytes(StandardCharsets.UTF_8);
        JSONObject json = fileJson(content);

        // 队列里排在前面的另一个下载（文件已在服务器上删掉）会失败
        GKApplication.getInstance().pausePoolManager();
        Application app = RuntimeEnvironment.getApplication();
        NetManager.getInstance().addDownloadInfo(app, lib.mountId, "已删除.docx",
                "0000000000000000000000000000000000000000", 2, 0, 0, null, null);
        Activity activity = Robolectric.buildActivity(LibraryListActivity.class).setup().get();
        final String[] path = new String[1];
        FileOperationManger.getInstance().downloadFile(activity, json.toString(), localPath -> path[0] = localPath);
        // Runs whatever downloadFile posted to the main thread while the pool is still paused.
        // Both entries are then queued before resumePoolManager lets them start.
        shadowOf(Looper.getMainLooper()).idle();
        GKApplication.getInstance().resumePoolManager();

        assertTrue(waitFor(() -> path[0] != null));
        // The listener must still get a path holding the original bytes, even though the download
        // queued ahead of it failed.
        assertArrayEquals(content, Files.readAllBytes(new File(path[0]).toPath()));
    }
}
