/*
 * Checks the offline file list using only the local offline cache folder, with no server. A file
 * written in a subfolder and one at the root must both be listed. Clicking the text file must
 * start nothing, and clicking the picture must start the preview in gallery mode with the picture
 * list.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.LocalFileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OfflineFileActivityTest {

    /**
     * Linear search of the adapter by file name, returning -1 when absent; each item is cast to
     * LocalFileData, so any other item type throws.
     */
    private static int positionOf(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((LocalFileData) adapter.getItem(i)).getFilename())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void cachedFilesAreListedAndPicturesOpenInThePreview() throws Exception {
        File offline = new File(YKConfig.getOfflineFilePath());
        File sub = new File(offline, "项目资料");
        sub.mkdirs();
        File picture = new File(sub, "现场.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        Files.write(new File(offline, "纪要.txt").toPath(), "会议纪要".getBytes(StandardCharsets.UTF_8));

        OfflineFileActivity activity = Robolectric.buildActivity(OfflineFileActivity.class).setup().get();
        // Polls up to 1500 times with a 20 ms sleep (about 30 s) for the list view to appear,
        // idling the main looper each round so posted work can run.
        for (int i = 0; i < 1500 && activity.findViewById(R.id.list) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ListView list = (ListView) activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Two entries, the root text file and the picture from the subfolder, so the subfolder's
        // file is listed while the folder itself is not an entry.
        assertEquals(2, adapter.getCount());

        int text = positionOf(adapter, "纪要.txt");
        list.performItemClick(adapter.getView(text, null, list), text, text);
        // A text file click must start no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        int image = positionOf(adapter, "现场.jpg");
        list.performItemClick(adapter.getView(image, null, list), image, image);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(picture.getPath(), preview.getStringExtra("localFilePath"));
        // The preview must get gallery_mode 2 and a list holding only the one picture; the text
        // file stays out of it.
        assertEquals(2, preview.getIntExtra("gallery_mode", 0));
        ArrayList<String> pictures = preview.getStringArrayListExtra("pic_array_list");
        assertEquals(1, pictures.size());
        assertTrue(pictures.contains(picture.getPath()));
    }
}
