/*
 * Robolectric tests for the screen that previews a freshly taken photo, together with static
 * helpers shared with AlbumsActivityTest. writeJpeg produces small real JPEG files, and
 * giveStorageSpace registers free space so the media conversion can run. awaitFinish polls the
 * main looper while the send work completes in the background. clickDialogButton locates a
 * confirmation button in the latest dialog by its text. The send test expects a compressed copy to
 * be returned and the shot to be deleted. The retake test expects a confirmation step, then result
 * code 1 and the shot deleted.
 */
package com.sellelor.library.im.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelor.library.im.R;
import com.sellelor.library.im.data.ImageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShootImagePreviewActivityTest {

    /**
     * The file is a 64×48 bitmap of one solid colour, compressed to JPEG at quality 90 and placed
     * in the cache directory. Writing the same name again overwrites the earlier file.
     */
    static File writeJpeg(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Room on the device's storage, which the media conversion checks first. */
    static void giveStorageSpace() {
        // Space is registered both for the parent of the files directory, which is the app's data
        // directory, and for the root path. Each registration gives 100000 total, free and
        // available blocks.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), 100000, 100000,
                100000);
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
    }

    /** Waits for a task on the common pool whose result is posted to the main looper. */
    static void awaitFinish(Activity activity) throws InterruptedException {
        // Polling stops after 30 s without failing, so a caller must still assert isFinishing
        // itself.
        long end = System.currentTimeMillis() + 30000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks the button of that text in the dialog shown last (DialogUtil's alert). */
    static void clickDialogButton(String text) {
        // Only the most recently shown dialog is searched, and it must still be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View button = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no button " + text, button);
        button.performClick();
    }

    /**
     * The search is depth first and returns the first TextView whose text equals the given string.
     * Buttons are TextViews, so they match too. contentEquals also compares styled CharSequence
     * text correctly.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private ShootImagePreviewActivity open(File photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShootImagePreviewActivity.class);
        intent.putExtra("extra_file_path", photo.getAbsolutePath());
        return Robolectric.buildActivity(ShootImagePreviewActivity.class, intent).setup().get();
    }

    @Test
    public void sendReturnsACompressedCopyOfTheShotAndDeletesTheShot() throws Exception {
        // Storage space has to be registered before sending, because the conversion of the shot
        // checks it.
        giveStorageSpace();
        File photo = writeJpeg("shot.jpg");
        ShootImagePreviewActivity activity = open(photo);

        activity.findViewById(R.id.common_send_btn).performClick();
        awaitFinish(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ImageData data = shadowOf(activity).getResultIntent().getParcelableExtra("extra_media_data");
        assertNotNull(data);
        // The returned path must differ from the shot's path, so the result is a new file rather
        // than the original.
        assertNotEquals(photo.getAbsolutePath(), data.mediaDownUrl);
        assertTrue(new File(data.mediaDownUrl).isFile());
        // The reported media size must equal the length of the returned file.
        assertEquals(new File(data.mediaDownUrl).length(), data.mediaSize);
        assertFalse(photo.exists());
    }

    @Test
    public void retakeAsksFirstThenReturnsCodeOneWithoutTheShot() throws Exception {
        File photo = writeJpeg("retake.jpg");
        ShootImagePreviewActivity activity = open(photo);

        activity.findViewById(R.id.common_retake_btn).performClick();
        // The first click only opens the confirmation dialog, so the activity must still be
        // running.
        assertFalse(activity.isFinishing());
        clickDialogButton(activity.getString(com.sellelor.base.R.string.base_confirm_btn_title));
        // Idling runs whatever work the confirm button posted to the main looper, which lets the
        // activity finish.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // Code 1 is Activity.RESULT_FIRST_USER, which tells the caller to retake instead of using
        // RESULT_OK.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertFalse(photo.exists());
    }
}
