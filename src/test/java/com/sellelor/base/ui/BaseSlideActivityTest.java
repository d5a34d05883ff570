/*
 * Robolectric tests for the sliding close gesture of a screen built on BaseSlideActivity, using
 * the shot preview screen as the host. open() starts that screen with a real file path. swipe()
 * sends one horizontal drag to the decor view, as a down event, five moves and an up event. The
 * first test checks that the sliding layout sits directly under the decor view and wraps the
 * screen's own content, then expects an edge swipe to finish the activity. The second test expects
 * a swipe from mid-screen, or a short swipe from the edge, to leave the screen open with its
 * content back at rest.
 */
package com.sellelor.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sellelor.library.im.media.ShootImagePreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaseSlideActivityTest {

    /** One of the chat library's screens built on BaseSlideActivity. */
    private static ShootImagePreviewActivity open() throws Exception {
        // An empty file in the cache directory is enough to give the preview screen the path it
        // reads at start.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        photo.createNewFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShootImagePreviewActivity.class);
        intent.putExtra("extra_file_path", photo.getAbsolutePath());
        return Robolectric.buildActivity(ShootImagePreviewActivity.class, intent).setup().get();
    }

    /**
     * All events share one down time and use a fixed y of 200, so only x changes during the drag.
     */
    private static void swipe(View root, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        float y = 200;
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Moves are spread evenly over five steps; for example, from 5 to 405 the x values are
            // 85, 165, 245, 325 and 405.
            float x = fromX + (toX - fromX) * i / 5;
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, toX, y, 0));
        // Advancing the main looper by two seconds lets any delayed settle or close work finish
        // before the test asserts anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void swipingRightFromTheLeftEdgeClosesTheScreen() throws Exception {
        ShootImagePreviewActivity activity = open();
        SlidingFinishLayout layout = activity.getSlidingFinishLayout();
        assertTrue(layout.getWidth() > 0);
        // The sliding layout is expected to be the direct child of the decor view, which is why
        // the swipes are sent to the decor view.
        assertEquals(activity.getWindow().getDecorView(), layout.getParent());
        assertTrue(layout.findViewById(com.sellelor.library.im.R.id.common_send_btn) != null);

        swipe(activity.getWindow().getDecorView(), 5, layout.getWidth() * 0.8f);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSwipeStartingAwayFromTheEdgeOrEndingShortLeavesItOpen() throws Exception {
        ShootImagePreviewActivity activity = open();
        SlidingFinishLayout layout = activity.getSlidingFinishLayout();
        View content = layout.getChildAt(0);

        // This swipe starts at half the width, far from the left edge, so it must not close the
        // screen even though it travels to 95% of the width.
        swipe(activity.getWindow().getDecorView(), layout.getWidth() / 2f, layout.getWidth() * 0.95f);
        assertFalse(activity.isFinishing());

        // This swipe starts at the edge but ends at 20% of the width, which is too short to close;
        // the content must return to translation 0.
        swipe(activity.getWindow().getDecorView(), 5, layout.getWidth() * 0.2f);
        assertFalse(activity.isFinishing());
        assertEquals(0f, content.getTranslationX(), 0.01f);
    }
}
