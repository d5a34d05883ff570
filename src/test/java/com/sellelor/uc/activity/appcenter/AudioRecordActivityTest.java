/*
 * Drives the voice-record screen through start, stop and complete, with no server involved,
 * checking which controls are shown at each step. It also checks the result handed back: RESULT_OK
 * with an audio path ending in .amr.
 */
package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sellelor.uc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordActivityTest {

    @Test
    public void recordsStopsAndHandsTheClipBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioRecordActivity.class);
        intent.putExtra("extra_is_voice_record", true);
        ActivityController<AudioRecordActivity> controller = Robolectric.buildActivity(AudioRecordActivity.class, intent).setup();
        AudioRecordActivity activity = controller.get();
        View complete = activity.findViewById(R.id.voice_control_complete_layout);
        // Before recording, both the complete panel and the stop button are hidden.
        assertEquals(View.GONE, complete.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.record_control_stop_btn).getVisibility());

        // Start swaps the start button for the stop button.
        activity.findViewById(R.id.record_control_start_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.record_control_stop_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.record_control_start_btn).getVisibility());

        // Stop shows the complete panel along with its play button.
        activity.findViewById(R.id.record_control_stop_btn).performClick();
        assertEquals(View.VISIBLE, complete.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.voice_play_btn).getVisibility());

        activity.findViewById(R.id.complete_record_btn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("extra_audio_path");
        // The path is the assertion message, so a failure shows the actual value.
        assertTrue(path, path.endsWith(".amr"));
        // Destroys the activity so its lifecycle ends within the test.
        controller.destroy();
    }
}
