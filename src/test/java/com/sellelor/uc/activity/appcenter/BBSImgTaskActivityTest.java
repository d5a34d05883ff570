package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.appcenter.BBSImage;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.testing.UcSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.uc.UcServer;

/** A picture sub-task uploads a photo taken without location data and saves it with the device's place. */
@RunWith(RobolectricTestRunner.class)
public class BBSImgTaskActivityTest {
    private UcServer server;

    @After
    public void tearDown() {
        System.clearProperty("stub.location");
        UcSession.stop(server);
    }

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");
        // The stub position whose latitude, 39.9087, must appear in the reply, because the photo
        // carries no location of its own.
        System.setProperty("stub.location", "39.9087,116.3975,北京市东城区");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 total, free and available blocks for "/", so a free-space query on that
        // path finds room.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // Installs MediaScanner under MediaStore.AUTHORITY so provider calls to that authority
        // reach it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        BBSTaskHelper.getInstance().setDataSet(new JSONObject().put("bbs_id", 5).put("sub_task_list", new JSONArray()
                .put(new JSONObject().put("id", 71).put("title", "现场照片").put("type", "image"))));
    }

    /** The system's media scanner, asked when the camera is given a file to write: it answers with the file itself. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // All the other operations are inert: they return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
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
    public void aPhotoWithoutLocationDataIsUploadedAndSaved() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSImgTaskActivity.class);
        intent.putExtra("extra_bbs_sub_task_id", 71L);
        BBSImgTaskActivity activity = Robolectric.buildActivity(BBSImgTaskActivity.class, intent).setup().get();

        // the add tile offers the camera
        AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.gridView);
        // getView builds a fresh row for each matching tile and its rootView is clicked. There is
        // no break, so every tile with fileType 2 is clicked.
        ListAdapter tiles = (ListAdapter) grid.getAdapter();
        for (int i = 0; i < tiles.getCount(); i++) {
            if (tiles.getItem(i) instanceof BBSImage && ((BBSImage) tiles.getItem(i)).fileType == 2) {
                tiles.getView(i, null, grid).findViewById(R.id.rootView).performClick();
            }
        }
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.msg_menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Menu rows are matched by item id, which equals the string resource id of the
            // take-picture entry.
            if (menu.getAdapter().getItemId(i) == R.string.setting_sel_4_takepic) {
                menu.getAdapter().getView(i, null, menu).findViewById(R.id.menu_item_btn).performClick();
            }
        }
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The camera is started with ACTION_IMAGE_CAPTURE.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // the camera writes a JPEG without GPS data, the preview keeps it
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a 40 × 30 JPEG at quality 90 to the path the activity gave in EXTRA_OUTPUT.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the activity has to use the file it named itself.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // A successful capture goes on to the preview screen, which returns the photo path in
        // "extra_media_content".
        ShadowActivity.IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BBSShootImagePreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_media_content", photo.getAbsolutePath()));

        // Waits until some image tile has state 2 before pressing next.
        UcSession.waitFor(() -> {
            for (int i = 0; i < tiles.getCount(); i++) {
                if (tiles.getItem(i) instanceof BBSImage && ((BBSImage) tiles.getItem(i)).state == 2) {
                    return true;
                }
            }
            return false;
        });
        activity.findViewById(R.id.btn_next).performClick();
        // Polls for up to 30 s in 50 ms steps, idling the main looper so the reply can be posted
        // and the screen can finish.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        JSONObject item = server.bbsReplies().get(0).getJSONArray("data").getJSONObject(0);
        // The uploaded photo's address is sent as a non-empty src.
        assertFalse(item.getString("src").isEmpty());
        assertEquals(39.9087, item.getJSONObject("location").getDouble("latitude"), 1e-6);
    }
}
