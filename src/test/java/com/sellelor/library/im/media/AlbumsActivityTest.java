/*
 * Robolectric tests for the album picker when it is opened for the task chat. MediaStoreProvider
 * is registered under the "media" authority and answers each query with one row per file in its
 * static list, with every row in a single "Camera" bucket. openWithPictures writes the JPEG files,
 * fills that list, registers the provider, starts AlbumsActivity with image extras and waits until
 * the grid has loaded. The tests then select grid cells, go through the selection preview or the
 * album list, confirm, and read the media list from the activity's result intent. Because the list
 * is static, each setup clears it before filling it.
 */
package com.sellelor.library.im.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.library.im.R;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.tasksdk.ui.chat.SelectMediaForTaskChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumsActivityTest {

    /** The device's media store holding the pictures of one camera album. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The list is static because Robolectric creates the provider instance itself; the test
         * fills the list first, and the provider reads it on every query.
         */
        static final List<File> pictures = new ArrayList<File>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The result columns follow the caller's projection. Any column not handled below is
            // left null in every row.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < pictures.size(); i++) {
                File file = pictures.get(i);
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    String column = projection[c];
                    if (column.equals("_id")) {
                        // Row ids start at 1, so the picture at list index 0 has _id 1 and the one
                        // at index 2 has _id 3.
                        row[c] = i + 1;
                    } else if (column.equals("media_type")) {
                        // Every row reports media type 1 and a duration of 0, so every file is
                        // presented as a still picture.
                        row[c] = 1;
                    } else if (column.equals("_size")) {
                        row[c] = file.length();
                    } else if (column.equals("_display_name")) {
                        row[c] = file.getName();
                    } else if (column.equals("duration")) {
                        row[c] = 0;
                    } else if (column.equals("_data")) {
                        row[c] = file.getAbsolutePath();
                    } else if (column.equals("bucket_id")) {
                        // All rows share bucket 7 and the name "Camera", so the picker sees
                        // exactly one album.
                        row[c] = 7;
                    } else if (column.equals("bucket_display_name")) {
                        row[c] = "Camera";
                    } else if (column.startsWith("count(")) {
                        row[c] = pictures.size();
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: writes and type lookups return null or 0 and change
            // nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The 20 ms sleep lets background loading threads progress, and each pass then runs whatever
     * they posted to the main looper. After 30 s the loop simply stops without failing, so a
     * timeout only shows up as a failed assertion afterwards.
     */
    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static AlbumsActivity openWithPictures(int count) throws Exception {
        // Storage stats are registered first because the media conversion checks free space.
        ShootImagePreviewActivityTest.giveStorageSpace();
        MediaStoreProvider.pictures.clear();
        for (int i = 1; i <= count; i++) {
            MediaStoreProvider.pictures.add(ShootImagePreviewActivityTest.writeJpeg("IMG_" + i + ".jpg"));
        }
        // create("media") registers the provider under the media store's authority, so the
        // activity's queries reach it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumsActivity.class);
        // These extras match the task chat request: images only, at most 8, with the purpose
        // object that selects the task chat behaviour.
        intent.putExtra("extra_media_type", 1);
        intent.putExtra("picture_picken_action_name", PicturePickenAction.CHOOSE_IMG.getValue());
        intent.putExtra("extra_media_max_count", 8);
        intent.putExtra("extra_select_for_what", new SelectMediaForTaskChat());
        AlbumsActivity activity = Robolectric.buildActivity(AlbumsActivity.class, intent).setup().get();
        final GridView grid = activity.findViewById(R.id.albums_media_list);
        // The grid fills asynchronously, so the helper returns only after the adapter holds as
        // many cells as pictures were written.
        idleUntil(() -> grid.getAdapter().getCount() == count);
        return activity;
    }

    @Test
    public void thePreviewOfTheSelectionCanDropAPictureBeforeSending() throws Exception {
        final AlbumsActivity activity = openWithPictures(2);
        GridView grid = activity.findViewById(R.id.albums_media_list);
        for (int position = 0; position < 2; position++) {
            // Clicking positions 0 and 1 selects both pictures.
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        }

        activity.findViewById(R.id.common_preview_btn).performClick();
        // The preview is started for a result, so the test takes its intent and builds the preview
        // screen from it by hand.
        ShadowActivity.IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageSelectPreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
        ImageSelectPreviewActivity previewScreen =
                Robolectric.buildActivity(ImageSelectPreviewActivity.class, preview.intent).setup().get();
        TextView send = previewScreen.findViewById(R.id.common_select_confirm_btn);
        // The send label carries the selection count in brackets, so it reads "(2)" for two
        // pictures.
        assertEquals(previewScreen.getString(R.string.common_send_btn_title) + "(2)", send.getText().toString());

        ((CheckBox) previewScreen.findViewById(R.id.media_select_box)).setChecked(false);
        // Unchecking the picture currently shown removes it from the selection, and the label
        // drops to "(1)".
        assertEquals(previewScreen.getString(R.string.common_send_btn_title) + "(1)", send.getText().toString());
        send.performClick();
        assertTrue(previewScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(previewScreen).getResultCode());

        // Robolectric does not deliver results between activities, so the preview's result intent
        // is passed back to the picker manually.
        shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_OK, shadowOf(previewScreen).getResultIntent());
        idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<BaseData> result = shadowOf(activity).getResultIntent()
                .getParcelableArrayListExtra("extra_media_data_list");
        // Only the one picture still checked in the preview is returned.
        assertEquals(1, result.size());
    }

    @Test
    public void theAllPicturesEntryCountsEveryPictureListed() throws Exception {
        AlbumsActivity activity = openWithPictures(3);
        final ListView albums = activity.findViewById(R.id.album_listView);
        // The test waits until the album list has more than one entry before opening it.
        idleUntil(() -> albums.getAdapter().getCount() > 1);

        activity.findViewById(R.id.show_setting_btn).performClick();
        View all = albums.getAdapter().getView(0, null, albums);
        // Entry 0 is the all-pictures entry, and its count should equal the three pictures served
        // by the provider.
        assertEquals("3", ((TextView) all.findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void picksTwoPicturesOfTheAlbumAndReturnsThemForTheTaskChat() throws Exception {
        // This repeats what openWithPictures does, with three pictures and the intent spelled out.
        ShootImagePreviewActivityTest.giveStorageSpace();
        MediaStoreProvider.pictures.clear();
        MediaStoreProvider.pictures.add(ShootImagePreviewActivityTest.writeJpeg("IMG_1.jpg"));
        MediaStoreProvider.pictures.add(ShootImagePreviewActivityTest.writeJpeg("IMG_2.jpg"));
        MediaStoreProvider.pictures.add(ShootImagePreviewActivityTest.writeJpeg("IMG_3.jpg"));
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");

        // as ChatMediaHelper.chooseImageForResult builds it for the task chat
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumsActivity.class);
        intent.putExtra("extra_media_type", 1);
        intent.putExtra("picture_picken_action_name", PicturePickenAction.CHOOSE_IMG.getValue());
        intent.putExtra("extra_media_max_count", 8);
        intent.putExtra("extra_select_for_what", new SelectMediaForTaskChat());
        final AlbumsActivity activity = Robolectric.buildActivity(AlbumsActivity.class, intent).setup().get();
        final GridView grid = activity.findViewById(R.id.albums_media_list);
        idleUntil(() -> grid.getAdapter().getCount() == 3);
        assertEquals(3, grid.getAdapter().getCount());

        // Positions 0 and 2 are selected and the middle cell is skipped, so two pictures are
        // picked that are not next to each other.
        for (int position : new int[] {0, 2}) {
            View cell = grid.getAdapter().getView(position, null, grid);
            grid.performItemClick(cell, position, position);
        }
        TextView selected = activity.findViewById(R.id.common_select_tv);
        // The selection caption is formatted with the current count, which here is 2.
        assertEquals(activity.getString(R.string.chat_photo_select_msg, 2), selected.getText().toString());

        activity.findViewById(R.id.common_select_confirm_btn).performClick();
        // Confirming converts the pictures off the main thread, so the test polls until the
        // activity finishes.
        idleUntil(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<BaseData> result = shadowOf(activity).getResultIntent()
                .getParcelableArrayListExtra("extra_media_data_list");
        assertNotNull(result);
        assertEquals(2, result.size());
        for (BaseData data : result) {
            ImageData image = (ImageData) data;
            // Each returned image must point to a file that exists and must carry a thumbnail.
            assertTrue(new File(image.mediaDownUrl).isFile());
            assertNotNull(image.mediaThumb);
        }
    }
}
