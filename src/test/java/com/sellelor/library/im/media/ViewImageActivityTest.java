/*
 * Tests ViewImageActivity, which gets the chat's messages from MemoryCache under
 * "extra_media_data_list" and the tapped message from the intent. It pages through only the
 * picture messages in a GalleryViewPager. The pager's adapter is set asynchronously, so the tests
 * pump the main looper until it appears or the activity finishes. A chat without pictures shows an
 * error dialog instead, and confirming it closes the activity.
 */
package com.sellelor.library.im.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sellelor.base.local.MemoryCache;
import com.sellelor.base.touchgallery.GalleryWidget.GalleryViewPager;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.data.TextData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewImageActivityTest {

    /**
     * Builds an ImageData whose localId comes from seq, as in "img-3", and whose download URL is a
     * real JPEG written by ShootImagePreviewActivityTest.writeJpeg, so the viewer has a local file
     * to load.
     */
    private static ImageData image(long seq, String name) throws Exception {
        ImageData data = new ImageData();
        data.seq = seq;
        data.localId = "img-" + seq;
        data.mediaDownUrl = ShootImagePreviewActivityTest.writeJpeg(name).getAbsolutePath();
        data.mediaFileName = name;
        return data;
    }

    /** As TaskChatHelper.showImageView opens it for a tapped picture of the chat. */
    private static ViewImageActivity open(List<BaseData> chat, BaseData tapped) {
        // The list goes through the shared MemoryCache, not the intent, and is pushed before the
        // activity is built so it is in place when the activity starts.
        MemoryCache.instance().push("extra_media_data_list", chat);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewImageActivity.class);
        intent.putExtra("extra_data_item", tapped);
        intent.putExtra("extra_child_index", Integer.valueOf(0));
        intent.putExtra("extra_auto_copy", false);
        return Robolectric.buildActivity(ViewImageActivity.class, intent).setup().get();
    }

    /**
     * Polls every 20 ms, idling the main looper each time, for up to 30 seconds. It stops early
     * once the adapter is set or the activity is finishing. The pager is returned either way, so a
     * timeout shows up in the caller's assertions.
     */
    private static GalleryViewPager awaitPager(ViewImageActivity activity) throws InterruptedException {
        GalleryViewPager pager = activity.findViewById(R.id.albums_gallery_view);
        long end = System.currentTimeMillis() + 30000;
        while (pager.getAdapter() == null && !activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return pager;
    }

    @Test
    public void showsThePicturesOfTheChatStartingAtTheTappedOne() throws Exception {
        List<BaseData> chat = new ArrayList<BaseData>();
        chat.add(image(1, "first.jpg"));
        TextData text = new TextData();
        text.seq = 2;
        text.msgContent = "hello";
        chat.add(text);
        ImageData tapped = image(3, "second.jpg");
        chat.add(tapped);

        ViewImageActivity activity = open(chat, tapped);
        GalleryViewPager pager = awaitPager(activity);

        // Of the three messages, the text at seq 2 is skipped, leaving 2 pages; the tapped image
        // is the second picture, so the pager opens at index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aChatWithoutPicturesShowsAnErrorAndClosesOnConfirm() throws Exception {
        List<BaseData> chat = new ArrayList<BaseData>();
        TextData text = new TextData();
        text.seq = 1;
        text.msgContent = "hello";
        chat.add(text);

        ViewImageActivity activity = open(chat, text);
        // Uses the same 20 ms / 30 s polling as awaitPager, but waits for the first dialog to be
        // shown.
        long end = System.currentTimeMillis() + 30000;
        while (!org.robolectric.shadows.ShadowDialog.getShownDialogs().iterator().hasNext()
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The button is looked up by the confirm label from the base module's strings, not by the
        // im module's R.
        ShootImagePreviewActivityTest.clickDialogButton(
                activity.getString(com.sellelor.base.R.string.base_confirm_btn_title));

        assertTrue(activity.isFinishing());
    }
}
