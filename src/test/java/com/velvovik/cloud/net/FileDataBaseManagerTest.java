/*
 * Exercises FileDataBaseManager's upload queue against a local CloudServer: preUploadFile
 * registers a file, addUploadingFiles starts transfers, and waitFor polls until the store shows
 * the result. setUp overrides CloudStore.initUpload so a test can seed a new upload with bytes
 * from an earlier interrupted attempt, then seeds an enterprise with two members and a library
 * holding folder 照片. It then points config at the server, re-registers DownloadProvider, signs in
 * and loads mounts. The tests cover a multi-part upload, a manual file passing fifty auto-sync
 * files held back without Wi-Fi, resuming with a different part size, and a lock refusal recorded
 * in the transfer table.
 */
package com.velvovik.cloud.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.database.DatabaseColumns;
import com.velvovik.cloud.provider.DownloadProvider;
import com.velvovik.cloud.tansinterface.YKHttpEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class FileDataBaseManagerTest {
    private CloudServer server;
    private CloudStore store;
    private CloudStore.Library lib;
    private CloudStore.Member other;
    /** 服务器在 upload_init 时已收到的字节（上次中断的上传），null 表示没有 */
    private volatile byte[] alreadyReceived;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer(new CloudStore() {
            @Override
            public synchronized Upload initUpload(Member member, String pathHash, String filehash, long filesize,
                                                  int mountId) {
                Upload upload = super.initUpload(member, pathHash, filehash, filesize, mountId);
                byte[] received = alreadyReceived;
                // Prefills only an upload whose buffer is still empty, so a repeated init for the
                // same upload does not append the bytes twice.
                if (received != null && upload.received.size() == 0) {
                    upload.received.write(received, 0, received.length);
                }
                return upload;
            }
        }, "yk_android_secret");
        server.start(0);
        store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        other = store.addMember("李四", "ls@example.com", "pw", "12");
        // The second member joins the enterprise and edits the library, so the lock test can have
        // them own and lock a file there.
        CloudStore.Ent ent = store.addEnt("测试企业", me.id, other.id);
        lib = store.addLibrary(ent.id, "项目资料", me.id);
        lib.members.put(other.id, CloudStore.TYPE_EDITOR);
        store.createFolder(me.id, lib.mountId, "照片");

        Application app = RuntimeEnvironment.getApplication();
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        // 见 CloudUi.openLibrary：换掉传输线程在两个测试之间建出的没有 Context 的 DownloadProvider
        Robolectric.setupContentProvider(DownloadProvider.class, Constants.DATA_BASE_AUTHORITY);
        // Signing in and loading mounts here fails setUp on an empty token or failed mount fetch,
        // so a failing test points at the upload code.
        assertFalse(YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw").isEmpty());
        assertTrue(YKHttpEngine.getInstance().getAccountMountsInfo());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 1500 rounds with a 20 ms sleep, about 30 s plus check time, idling the main
     * looper each round so posted callbacks run before the condition is read.
     */
    private static boolean waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void uploadedFileReachesLibraryInParts() throws Exception {
        // 300 KiB of patterned bytes where byte i is the low 8 bits of i * 31, e.g. i = 9 gives
        // 279, stored as 23, so a part written at the wrong offset changes the blob.
        byte[] content = new byte[300 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.bin");
        FileOutputStream out = new FileOutputStream(local);
        out.write(content);
        out.close();

        // false queues a manual upload, unlike the true used for the auto-sync files in the next
        // test.
        assertTrue(FileDataBaseManager.getInstance().preUploadFile(RuntimeEnvironment.getApplication(),
                Uri.fromFile(local), lib.mountId, "照片/", false, 0L, ""));
        FileDataBaseManager.getInstance().addUploadingFiles();

        assertTrue(waitFor(() -> store.getEntry(lib.mountId, "照片/report.bin") != null));
        CloudStore.Entry entry = store.getEntry(lib.mountId, "照片/report.bin");
        assertArrayEquals(content, store.blobs.get(entry.filehash));
        // The request log must show PUT /upload_part, proving the multi-part path ran, and no
        // session may be left in the store.
        assertTrue(server.getRequests().contains("PUT /upload_part"));
        assertTrue(store.sessions.isEmpty());
    }

    @Test
    public void fileUploadGoesOutPastFiftyAutoSyncFilesWaitingForWifi() throws Exception {
        // 自动同步的文件只在 Wi-Fi 下上传；未开 SyncWifi 时它们留着，后面手动上传的文件照常传出
        for (int i = 0; i < 50; i++) {
            // Files n0.txt to n49.txt, each holding its own note, are queued with the auto-sync
            // flag true.
            File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "n" + i + ".txt");
            FileOutputStream out = new FileOutputStream(local);
            out.write(("note " + i).getBytes("UTF-8"));
            out.close();
            assertTrue(FileDataBaseManager.getInstance().preUploadFile(RuntimeEnvironment.getApplication(),
                    Uri.fromFile(local), lib.mountId, "照片/", true, 0L, ""));
        }
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.txt");
        FileOutputStream out = new FileOutputStream(local);
        out.write("plan".getBytes("UTF-8"));
        out.close();
        assertTrue(FileDataBaseManager.getInstance().preUploadFile(RuntimeEnvironment.getApplication(),
                Uri.fromFile(local), lib.mountId, "照片/", false, 0L, ""));

        // One call starts the queue; plan.txt must get through although it was queued after all
        // fifty waiting files.
        FileDataBaseManager.getInstance().addUploadingFiles();

        assertTrue(waitFor(() -> store.getEntry(lib.mountId, "照片/plan.txt") != null));
        // n0.txt, queued first, is still absent once plan.txt has arrived.
        assertNull(store.getEntry(lib.mountId, "照片/n0.txt"));
    }

    @Test
    public void uploadResumedOnWifiAfterMobilePartsReachesLibraryWhole() throws Exception {
        byte[] content = new byte[300 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "resume.bin");
        FileOutputStream out = new FileOutputStream(local);
        out.write(content);
        out.close();
        // 上次在移动网络下传完一块（128K），这次在 Wi-Fi 下（1M 一块）续传
        alreadyReceived = Arrays.copyOf(content, 128 * 1024);
        // The active network is set to connected Wi-Fi before preUploadFile so this upload runs as
        // a Wi-Fi transfer.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        assertTrue(FileDataBaseManager.getInstance().preUploadFile(RuntimeEnvironment.getApplication(),
                Uri.fromFile(local), lib.mountId, "照片/", false, 0L, ""));
        FileDataBaseManager.getInstance().addUploadingFiles();

        assertTrue(waitFor(() -> store.getEntry(lib.mountId, "照片/resume.bin") != null));
        // The blob must equal the whole content, so the resumed parts have to start at byte
        // 131072, where the prefilled 128 * 1024 bytes end.
        assertArrayEquals(content, store.blobs.get(store.getEntry(lib.mountId, "照片/resume.bin").filehash));
    }

    @Test
    public void uploadOverFileLockedByOtherFailsWithServerMessage() throws Exception {
        // The existing file is owned and then locked by the other member, so this member's upload
        // under the same name meets the lock.
        store.putFile(lib.mountId, "照片/plan.txt", "old".getBytes("UTF-8"), other.id);
        store.lock(other.id, lib.mountId, "照片/plan.txt", true);
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.txt");
        FileOutputStream out = new FileOutputStream(local);
        out.write("new".getBytes("UTF-8"));
        out.close();

        assertTrue(FileDataBaseManager.getInstance().preUploadFile(RuntimeEnvironment.getApplication(),
                Uri.fromFile(local), lib.mountId, "照片/", false, 0L, ""));
        FileDataBaseManager.getInstance().addUploadingFiles();

        final String[] error = new String[1];
        assertTrue(waitFor(() -> {
            // Queries the transfer table through the content resolver for an error row at
            // 照片/plan.txt; the cursor is closed on every path and error[0] carries the message out
            // of the lambda.
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                    DatabaseColumns.NetColumns.CONTENT_URI, null, "server_path=? AND status=?",
                    new String[]{"照片/plan.txt", String.valueOf(DatabaseColumns.NetColumns.STATUS_ERROR)}, null);
            try {
                if (c != null && c.moveToFirst()) {
                    error[0] = c.getString(c.getColumnIndex("error_description"));
                    return true;
                }
                return false;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }));
        assertEquals("file locked", error[0]);
        // The server copy still holds old, so the refused upload left the file unchanged.
        assertArrayEquals("old".getBytes("UTF-8"),
                store.blobs.get(store.getEntry(lib.mountId, "照片/plan.txt").filehash));
    }
}
