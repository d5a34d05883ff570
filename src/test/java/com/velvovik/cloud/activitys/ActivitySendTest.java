/*
 * Drives the single-item share screen under Robolectric against an in-process stub cloud server,
 * with one ACTION_SEND intent per test. With a logged-in account the screen forwards to the folder
 * picker, and the shared file ends up in the library chosen there. Before login the Uri is kept in
 * the application for later. An EXTRA_STREAM that is not a Uri is refused. setUp seeds one member,
 * enterprise and library in the stub store, grants storage permissions and points the app config
 * and HTTP engine at the stub host; tearDown stops the server.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvovik.cloud.GKApplication;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class ActivitySendTest {
    private CloudServer server;
    private CloudStore store;
    /**
     * Library created in setUp; tests use its mountId to look entries up in the store.
     */
    private CloudStore.Library lib;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        store = server.getStore();
        // The login in the upload test must use this email and password.
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id);
        lib = store.addLibrary(ent.id, "项目资料", me.id);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Order in setUp: the stub host is set first, then the saved config and shared engine are
        // released; each test reaches the engine only through getInstance afterwards.
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the one-item share intent; the type is always text/plain whatever the Uri holds, and
     * the Uri goes in EXTRA_STREAM as a Parcelable.
     */
    private Intent share(Uri uri) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri);
    }

    @Test
    public void sharedFileIsUploadedIntoTheChosenLibrary() throws Exception {
        // Logging in and loading mounts before the screen starts is what sends it down the
        // logged-in path, in contrast to shareBeforeLoginIsKeptForLater.
        YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw");
        YKHttpEngine.getInstance().getAccountMountsInfo();
        File local = new File(app.getCacheDir(), "周报.txt");
        byte[] content = "本周完成".getBytes(StandardCharsets.UTF_8);
        Files.write(local.toPath(), content);

        // setup() runs the lifecycle up to resume; the share screen forwards and finishes itself
        // during that run.
        ActivitySend send = Robolectric.buildActivity(ActivitySend.class, share(Uri.fromFile(local))).setup().get();
        assertTrue(send.isFinishing());
        Intent intent = shadowOf(send).getNextStartedActivity();
        assertEquals(FolderActivity.class.getName(), intent.getComponent().getClassName());

        FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, intent).setup().get();
        ListView mounts = (ListView) folder.findViewById(R.id.pinned_list);
        ListAdapter adapter = mounts.getAdapter();
        // libraryPosition gives a negative index when no row matches, so the guard fails with a
        // readable message instead of an index error.
        int pos = CloudUi.libraryPosition(mounts, "项目资料");
        if (pos < 0) {
            fail("library not listed");
        }
        // The click needs a real row view, taken from the adapter; the position is passed as the
        // id too.
        mounts.performItemClick(adapter.getView(pos, null, mounts), pos, pos);
        // Drains queued main-looper work so the library choice is applied before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        folder.findViewById(R.id.folder_ok_btn).performClick();

        // The upload completes asynchronously, so the store is polled rather than checked at once.
        assertTrue(CloudUi.waitFor(() -> store.getEntry(lib.mountId, "周报.txt") != null));
        // An entry holds only a filehash; the uploaded bytes sit in the store's blobs map under
        // that hash.
        assertArrayEquals(content, store.blobs.get(store.getEntry(lib.mountId, "周报.txt").filehash));
    }

    @Test
    public void shareBeforeLoginIsKeptForLater() throws Exception {
        // The content Uri is never read: before login the screen only keeps it.
        Uri uri = Uri.parse("content://media/external/file/7");
        ActivitySend send = Robolectric.buildActivity(ActivitySend.class, share(uri)).setup().get();

        assertTrue(send.isFinishing());
        assertNull(shadowOf(send).getNextStartedActivity());
        // The kept Uri is the first item of GKApplication's share list.
        assertEquals(uri, GKApplication.getInstance().getShareUris().get(0));
        assertEquals(app.getString(R.string.tip_is_havent_logined), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void singleShareOfAnythingButOneUriIsRefused() throws Exception {
        // EXTRA_STREAM holds a String, not a Uri, and no type is set.
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, "not a uri");
        ActivitySend send = Robolectric.buildActivity(ActivitySend.class, intent).setup().get();

        assertTrue(send.isFinishing());
        // Refusal leaves the share list null, not merely empty.
        assertNull(GKApplication.getInstance().getShareUris());
        assertEquals(app.getString(R.string.tip_can_not_handle_this_kind_of_share), ShadowToast.getTextOfLatestToast());
    }
}
