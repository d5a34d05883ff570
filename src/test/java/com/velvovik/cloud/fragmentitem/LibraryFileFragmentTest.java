/*
 * Checks the library screen's add menu and discussion menu end to end: every upload path tried
 * here, the file picker, camera, audio recording and picture confirmation, must land the file in
 * the server store and announce the finished upload. setUp seeds the same library as the file-row
 * tests, opens it through CloudUi and registers a receiver that counts ACTION_UPLOAD_COMPLETE
 * broadcasts, so each upload test ends by waiting for exactly one. LegacyMediaStore is registered
 * under the media authority for the camera test and records inserted rows, letting the test write
 * the photo where the app asked. Robolectric only records started activities, so each test reads
 * the next intent and builds or answers the target activity itself.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellelor.uc.activity.chat.CommonLoadingActivity;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.FileUploadActivity;
import com.velvovik.cloud.activitys.PictureConfirmActivity;
import com.velvovik.cloud.net.UIConstant;
import com.velvovik.cloud.testing.CloudUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class LibraryFileFragmentTest {
    private CloudServer server;
    private CloudStore store;
    private CloudStore.Library lib;
    private CloudStore.Member me;
    private FileListActivity activity;
    private ListView list;
    /** 上传线程在服务端收下文件后才登记完成并广播；等到广播，它不会落进下一个测试 */
    private final AtomicInteger uploadsAnnounced = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        store = server.getStore();
        me = store.addMember("张三", "zs@example.com", "pw", "11");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id);
        lib = store.addLibrary(ent.id, "项目资料", me.id);
        // 两人以上的企业库才有讨论
        lib.members.put(store.addMember("李四", "ls@example.com", "pw", "12").id, CloudStore.TYPE_EDITOR);
        store.putFile(lib.mountId, "方案.docx", "v1".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "纪要.txt", "周五开会".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "合同/采购.pdf", "pdf".getBytes(StandardCharsets.UTF_8), me.id);

        activity = CloudUi.openLibrary(server, "zs@example.com", "pw", lib.mountId);
        list = (ListView) activity.findViewById(R.id.list);
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(list, "方案.docx") >= 0));
        // Registered after the list loads, so only broadcasts sent during the test are counted,
        // starting from 0 in each new test instance.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                uploadsAnnounced.incrementAndGet();
            }
        }, new IntentFilter(UIConstant.ACTION_UPLOAD_COMPLETE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void addFileOpensPickerAndPickedFileIsUploadedHere() throws Exception {
        activity.findViewById(R.id.filelist_add_btn).performClick();
        CloudUi.chooseInSheet(R.id.action_file);
        MaterialDialog types = (MaterialDialog) ShadowDialog.getLatestDialog();
        types.getListView().performItemClick(types.getListView().getAdapter().getView(3, null, types.getListView()), 3, 3);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileUploadActivity.class.getName(), intent.getComponent().getClassName());
        // FileUploadActivity is built from the recorded intent; it then asks for a result whose
        // wrapped EXTRA_INTENT carries the MIME type.
        FileUploadActivity upload = Robolectric.buildActivity(FileUploadActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals("application/*", ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // The picked file sits in the app cache dir and comes back as a file Uri, as a picker
        // result would.
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "周报.doc");
        Files.write(local.toPath(), "周报内容".getBytes(StandardCharsets.UTF_8));
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));

        assertTrue(CloudUi.waitFor(() -> store.getEntry(lib.mountId, "周报.doc") != null));
        assertTrue(CloudUi.waitFor(() -> uploadsAnnounced.get() == 1));
        // By the time the upload is announced the upload screen must already be finishing.
        assertTrue(upload.isFinishing());
    }

    /** 本应用 targetSdk 28 时的系统媒体库：照片登记时带 _data，按地址查回 */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Rows are kept in insert order and reached by id: insert returns the 1-based list size,
         * so id n maps to index n - 1.
         */
        private final java.util.List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy so later changes by the caller to its ContentValues do not alter the
            // stored row.
            rows.add(new ContentValues(values));
            // Example: the first insert stores index 0 and returns the uri with id 1 appended.
            return android.content.ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Maps the id back to its index, so id 1 reads rows.get(0); selection, arguments and
            // sort order are ignored, and an id with no row throws IndexOutOfBoundsException.
            ContentValues row = rows.get((int) android.content.ContentUris.parseId(uri) - 1);
            Object[] values = new Object[projection.length];
            // Builds a single row holding only the requested columns; a column the stored values
            // lack comes out null.
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports JPEG.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photoTakenFromAddIsUploadedWithItsBytes() throws Exception {
        // Registering under MediaStore.AUTHORITY makes the app's media insert land here, so the
        // test can read the photo path from the stored row.
        LegacyMediaStore media = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        activity.findViewById(R.id.filelist_add_btn).performClick();
        CloudUi.chooseInSheet(R.id.action_photo);
        // 先申请相机权限（1220），允许后再开相机
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Robolectric does not call onRequestPermissionsResult itself, so the grant is recorded
        // and the result delivered by hand with the same request code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1220, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // 相机把照片写到媒体库给这个地址登记的位置
        File photo = new File(media.rows.get(0).getAsString(MediaStore.Images.Media.DATA));
        // The media path may point into a folder that does not exist yet, so parents are created
        // before writing.
        photo.getParentFile().mkdirs();
        // ImageIO writes a real 8 by 8 RGB JPEG there, since no camera runs.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The result carries no data, so the photo exists only at the path held in the media row.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        Intent confirmIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureConfirmActivity.class.getName(), confirmIntent.getComponent().getClassName());
        PictureConfirmActivity confirm = Robolectric.buildActivity(PictureConfirmActivity.class, confirmIntent).setup().get();
        ((android.widget.CheckBox) confirm.findViewById(R.id.include_original_check_cb)).setChecked(true);
        shadowOf(confirm).clickMenuItem(R.id.menu_btn_send);

        assertTrue(CloudUi.waitFor(() -> store.getEntry(lib.mountId, photo.getName()) != null));
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                store.blobs.get(store.getEntry(lib.mountId, photo.getName()).filehash));
        assertTrue(CloudUi.waitFor(() -> uploadsAnnounced.get() == 1));
    }

    @Test
    public void recordedClipIsUploadedHere() throws Exception {
        activity.findViewById(R.id.filelist_add_btn).performClick();
        CloudUi.chooseInSheet(R.id.action_audio);
        ShadowActivity.IntentForResult record = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(com.velvovik.library.activitys.AudioRecordActivity.class.getName(),
                record.intent.getComponent().getClassName());
        // 录音界面把录好的文件放在给它的目录下并交回路径
        File clip = new File(record.intent.getStringExtra("extra_aduio_root_path"), "晨会.mp3");
        // The clip is written under the root path the app passed and its path returned in
        // extra_audio_path, as a recorder would.
        clip.getParentFile().mkdirs();
        byte[] bytes = "ID3 录音内容".getBytes(StandardCharsets.UTF_8);
        Files.write(clip.toPath(), bytes);
        shadowOf(activity).receiveResult(record.intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_audio_path", clip.getAbsolutePath()));

        // Waits for the full size as well as the entry so the byte check below runs on a complete
        // upload.
        assertTrue(CloudUi.waitFor(() -> store.getEntry(lib.mountId, "晨会.mp3") != null
                && store.getEntry(lib.mountId, "晨会.mp3").filesize == bytes.length));
        assertArrayEquals(bytes, store.blobs.get(store.getEntry(lib.mountId, "晨会.mp3").filehash));
        assertTrue(CloudUi.waitFor(() -> uploadsAnnounced.get() == 1));
    }

    @Test
    public void confirmedPicturesAreUploadedToTheFolder() throws Exception {
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "现场.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", pic);
        ArrayList<String> pics = new ArrayList<>();
        pics.add(pic.getAbsolutePath());
        // Starts the confirm screen directly with one picture, the library mount id and folder
        // 合同/, bypassing the add menu.
        Intent intent = new Intent(activity, PictureConfirmActivity.class)
                .putExtra("pic_array_list", pics)
                .putExtra("mount_id", lib.mountId)
                .putExtra("fullpath", "合同/");
        PictureConfirmActivity confirm = Robolectric.buildActivity(PictureConfirmActivity.class, intent).setup().get();

        shadowOf(confirm).clickMenuItem(R.id.menu_btn_send);

        // The trailing slash in fullpath joins with the file name, giving 合同/现场.jpg.
        assertTrue(CloudUi.waitFor(() -> store.getEntry(lib.mountId, "合同/现场.jpg") != null));
        assertTrue(CloudUi.waitFor(() -> uploadsAnnounced.get() == 1));
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void discussionMenuOpensTheLibraryGroupChat() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.btn_menu_view_discussion);

        // The chat is opened by action and resolved through the package manager to
        // CommonLoadingActivity, with the mount id naming this library.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sellelor.uc.action.externalChat", intent.getAction());
        assertEquals(lib.mountId, intent.getIntExtra("extra_mount_id", 0));
        assertEquals(2, intent.getIntExtra("extra_chat_from_type", 0));
        assertEquals(4, intent.getIntExtra("extra_chat_type", 0));
        assertEquals(CommonLoadingActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }
}
