/*
 * Robolectric tests start VideoPreviewActivity with an intent that carries a preview type and a
 * file path, then check which buttons it shows and what it hands back. With type 2, tapping send
 * finishes the activity with RESULT_OK. The result holds the same type and a VideoData built from
 * the file. With type 1, send and retake are hidden and back simply closes the screen.
 */
package com.sellelor.library.im.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sellelor.library.im.R;
import com.sellelor.library.im.data.VideoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {

    /**
     * Fills a file in the app's cache directory with `size` zero bytes; only the length matters,
     * and it becomes the mediaSize the first test expects.
     */
    private static File writeVideo(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    @Test
    public void sendReturnsTheShotVideoWithTheCallersExtras() throws Exception {
        // Runs the shared helper from ShootImagePreviewActivityTest before the activity is built;
        // the album test below does not call it.
        ShootImagePreviewActivityTest.giveStorageSpace();
        File video = writeVideo("clip.mp4", 4096);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPreviewActivity.class);
        intent.putExtra("extra_video_preview_type", 2);
        intent.putExtra("extra_file_path", video.getAbsolutePath());
        VideoPreviewActivity activity = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.common_retake_btn).getVisibility());

        activity.findViewById(R.id.common_send_btn).performClick();
        // Sending finishes the activity asynchronously, so the result is read only after
        // awaitFinish has waited for it.
        ShootImagePreviewActivityTest.awaitFinish(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The preview type given in the intent comes back unchanged in the result intent.
        assertEquals(2, result.getIntExtra("extra_video_preview_type", 0));
        VideoData data = result.getParcelableExtra("extra_media_data");
        assertNotNull(data);
        // Each expected value traces back to writeVideo: the absolute path of the cache file, its
        // name "clip.mp4" and the 4096 zero bytes written to it.
        assertEquals(video.getAbsolutePath(), data.mediaDownUrl);
        assertEquals("clip.mp4", data.mediaFileName);
        assertEquals(4096, data.mediaSize);
    }

    @Test
    public void aVideoOpenedFromTheAlbumOnlyPlays() throws Exception {
        File video = writeVideo("album.mp4", 100);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPreviewActivity.class);
        intent.putExtra("extra_video_preview_type", 1);
        intent.putExtra("extra_file_path", video.getAbsolutePath());
        VideoPreviewActivity activity = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.common_send_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.common_retake_btn).getVisibility());
        // With both action buttons gone, back is the only way out, and it finishes the activity on
        // its own.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
