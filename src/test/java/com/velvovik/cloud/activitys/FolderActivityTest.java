/*
 * Exercises the folder picker reached through FileOperationManger, against a stub server with one
 * library holding a root file and a subfolder. Two save flows are covered: a local Uri is
 * uploaded, and a known file hash is added without upload. In the select flow the chosen file
 * comes back as JSON under request code 1014. Each flow starts from a host activity, builds the
 * picker from the started intent, picks the library with chooseLibrary and waits for the list.
 * Further tests cover a library from a foreign enterprise, cancelling a folder load from its cache
 * callback and resolving the implicit fileSelect action.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.file.FileListManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.testing.CloudUi;
import com.velvovik.yunku.embed.activitys.ActionFolderActivity;
import com.velvovik.yunku.embed.activitys.LibraryListActivity;
import com.velvovik.yunku.embed.manager.FileOperationManger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest {
    private CloudServer server;
    private CloudStore store;
    private CloudStore.Library lib;
    /**
     * Kept so a library of another enterprise can add this member as editor.
     */
    private CloudStore.Member me;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        store = server.getStore();
        me = store.addMember("张三", "zs@example.com", "pw", "11");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id);
        lib = store.addLibrary(ent.id, "项目资料", me.id);
        store.putFile(lib.mountId, "方案.docx", "v1".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "合同/采购.pdf", "pdf".getBytes(StandardCharsets.UTF_8), me.id);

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

    /** 在库列表中点选名为 name 的库 */
    private static void chooseLibrary(FolderActivity activity, String name) {
        ListView mounts = (ListView) activity.findViewById(R.id.pinned_list);
        int i = CloudUi.libraryPosition(mounts, name);
        if (i < 0) {
            fail("library not listed: " + name);
        }
        // Clicks with a row view taken from the adapter, using the position as the id too.
        mounts.performItemClick(mounts.getAdapter().getView(i, null, mounts), i, i);
    }

    /**
     * Matches rows by FileData filename and skips other item types; returns -1 when the adapter is
     * null or nothing matches.
     */
    private static int positionOf(ListView list, String filename) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileData && filename.equals(((FileData) item).getFilename())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void localFileSavedFromChatIsUploadedIntoChosenLibrary() throws Exception {
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "报告.txt");
        byte[] content = "季度报告".getBytes(StandardCharsets.UTF_8);
        Files.write(local.toPath(), content);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(local));
        android.os.Bundle args = new android.os.Bundle();
        // upload_uris carries the local file Uris to save.
        args.putParcelableArrayList("upload_uris", uris);

        // The host activity only needs to start the picker; its intent is read back through the
        // shadow.
        Activity chat = Robolectric.buildActivity(LibraryListActivity.class).setup().get();
        FileOperationManger.getInstance().saveFileToYunku(chat, args);
        Intent intent = shadowOf(chat).getNextStartedActivity();
        FolderActivity activity = Robolectric.buildActivity(FolderActivity.class, intent).setup().get();

        chooseLibrary(activity, "项目资料");
        ListView files = (ListView) activity.findViewById(R.id.list);
        // In save mode the list shows folders but not files: 合同 appears and the root file 方案.docx
        // does not.
        assertTrue(CloudUi.waitFor(() -> positionOf(files, "合同") >= 0));
        assertEquals(-1, positionOf(files, "方案.docx"));
        activity.findViewById(R.id.folder_ok_btn).performClick();

        // The upload completes asynchronously; the file lands in the library root because no
        // folder was opened.
        assertTrue(CloudUi.waitFor(() -> store.getEntry(lib.mountId, "报告.txt") != null));
        assertArrayEquals(content, store.blobs.get(store.getEntry(lib.mountId, "报告.txt").filehash));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cloudFileSavedByHashIsAddedWithoutUpload() throws Exception {
        CloudStore.Entry source = store.getEntry(lib.mountId, "方案.docx");
        android.os.Bundle args = new android.os.Bundle();
        // Filehash, size and a new name replace the Uris, so the new entry is made from the
        // existing hash.
        args.putString("filehash", source.filehash);
        args.putLong("filesize", source.filesize);
        args.putString("filename", "方案副本.docx");

        Activity chat = Robolectric.buildActivity(LibraryListActivity.class).setup().get();
        FileOperationManger.getInstance().saveFileToYunku(chat, args);
        FolderActivity activity = Robolectric.buildActivity(FolderActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();

        chooseLibrary(activity, "项目资料");
        ListView files = (ListView) activity.findViewById(R.id.list);
        assertTrue(CloudUi.waitFor(() -> positionOf(files, "合同") >= 0));
        assertEquals(-1, positionOf(files, "方案.docx"));
        activity.findViewById(R.id.folder_ok_btn).performClick();

        // Waits for the picker to finish rather than for an entry; the copy must share the
        // source's filehash.
        assertTrue(CloudUi.waitFor(activity::isFinishing));
        CloudStore.Entry copy = store.getEntry(lib.mountId, "方案副本.docx");
        assertNotNull(copy);
        assertEquals(source.filehash, copy.filehash);
        // The request log holds method-and-path strings; no upload_init request means no bytes
        // were sent.
        assertFalse(server.getRequests().contains("POST /upload_init"));
    }

    @Test
    public void pickedFileIsReturnedAsJsonWithResult1014() throws Exception {
        Activity chat = Robolectric.buildActivity(LibraryListActivity.class).setup().get();
        FileOperationManger.getInstance().selectFile(chat);
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(chat).getNextStartedActivityForResult();
        // The select flow starts the picker for a result under request code 1014.
        assertEquals(1014, started.requestCode);
        FolderActivity activity = Robolectric.buildActivity(FolderActivity.class, started.intent).setup().get();

        chooseLibrary(activity, "项目资料");
        ListView files = (ListView) activity.findViewById(R.id.list);
        CloudStore.Entry entry = store.getEntry(lib.mountId, "方案.docx");
        // 先显示的是本地缓存，等服务器列表到达
        assertTrue(CloudUi.waitFor(() -> positionOf(files, "方案.docx") >= 0 && entry.hash.equals(
                ((FileData) files.getAdapter().getItem(positionOf(files, "方案.docx"))).getUuidHash())));
        int pos = positionOf(files, "方案.docx");
        // In select mode a click on a file row opens a confirm dialog; its positive button sends
        // the result.
        files.getAdapter().getView(pos, null, files).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the file as a JSON string under file_data_jsonstring, with hash,
        // filehash and mount_id.
        JSONObject json = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("file_data_jsonstring"));
        assertEquals(entry.hash, json.getString("hash"));
        assertEquals(entry.filehash, json.getString("filehash"));
        assertEquals(lib.mountId, json.getInt("mount_id"));
    }

    @Test
    public void libraryOfAnEnterpriseIAmNotInDoesNotBreakTheLibraryList() throws Exception {
        // Another enterprise owns this library and adds this member as editor; mounts are reloaded
        // afterwards so the picker sees it.
        CloudStore.Member other = store.addMember("李四", "ls@example.com", "pw", "12");
        CloudStore.Ent otherEnt = store.addEnt("合作企业", other.id);
        CloudStore.Library shared = store.addLibrary(otherEnt.id, "合作资料", other.id);
        shared.members.put(me.id, CloudStore.TYPE_EDITOR);
        assertTrue(YKHttpEngine.getInstance().getAccountMountsInfo());

        Activity chat = Robolectric.buildActivity(LibraryListActivity.class).setup().get();
        FileOperationManger.getInstance().selectFile(chat);
        FolderActivity activity = Robolectric.buildActivity(FolderActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();

        chooseLibrary(activity, "项目资料");
        ListView files = (ListView) activity.findViewById(R.id.list);
        // Passing means the library list still loads and the member's own library can be opened.
        assertTrue(CloudUi.waitFor(() -> positionOf(files, "方案.docx") >= 0));
    }

    /** 离开页面时取消的列表加载（缓存已送出、正在等服务器）不再回调 */
    @Test
    public void cancelledFolderLoadCallsBackNoMore() throws Exception {
        // Synchronized because callbacks may arrive on a worker thread; the list keeps their order
        // so the exact sequence can be asserted.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // Holds the thread that delivered the cache callback, so the test can join it and give any
        // later callback time to happen.
        final Thread[] worker = new Thread[1];
        FileListManager.getInstance().getFileListData(RuntimeEnvironment.getApplication(), "", lib.mountId, 1,
                new FileListManager.FileDataListener() {
                    @Override
                    public void onReceiveCacheData(ArrayList<FileData> fileDatas) {
                        calls.add("cache");
                        worker[0] = Thread.currentThread();
                        // Cancels from inside the cache callback, while the server request is
                        // still pending.
                        FileListManager.getInstance().cancelFolderTask();
                    }

                    @Override
                    public void onReceiveHttpData(ArrayList<FileData> fileDatas, String parentPath, int mountId) {
                        calls.add("http");
                    }

                    @Override
                    public void onNetUnable() {
                        calls.add("net");
                    }

                    @Override
                    public void onError(int errorType, String message) {
                        calls.add("error");
                    }

                    @Override
                    public void onLongTimeRequest() {
                    }
                });
        assertTrue(CloudUi.waitFor(() -> worker[0] != null));
        // Joining with a 10-second limit lets any http, net or error callback arrive before the
        // list is checked.
        worker[0].join(10000);
        // Only the cache call may be recorded.
        assertEquals(Collections.singletonList("cache"), calls);
    }

    @Test
    public void implicitFileSelectActionOpensPickerInSelectMode() throws Exception {
        // Resolves the implicit action through the package manager, as another app would, so the
        // manifest filter is tested.
        Intent intent = new Intent("com.velvovik.yunku.embed.fileSelect").addCategory(Intent.CATEGORY_DEFAULT);
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(ActionFolderActivity.class.getName(), info.activityInfo.name);

        // Turns the resolved intent into an explicit one for Robolectric's builder.
        intent.setClassName(RuntimeEnvironment.getApplication(), info.activityInfo.name);
        ActionFolderActivity activity = Robolectric.buildActivity(ActionFolderActivity.class, intent).setup().get();
        assertEquals("选择文件", ((android.widget.TextView) activity.findViewById(R.id.folder_title_tv)).getText().toString());
        // Select mode hides the OK button; a file is chosen by clicking it.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.folder_ok_btn).getVisibility());
        chooseLibrary(activity, "项目资料");
        ListView files = (ListView) activity.findViewById(R.id.list);
        assertTrue(CloudUi.waitFor(() -> positionOf(files, "方案.docx") >= 0));
    }
}
