/*
 * Robolectric tests for the video capture screen's shoot and stop buttons. A camcorder profile is
 * registered so the recorder can be configured, and the recorder view exposes its file, its
 * recording flag and its elapsed count. When a recording passes the first second before it is
 * stopped, the test expects a start of the video preview for that file and the capture screen to
 * finish. When it is stopped within the first second, the test expects the file to be deleted, no
 * new screen to open and the shoot button to come back for another attempt.
 */
package com.sellelor.library.im.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.View;

import com.sellelor.library.im.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureActivityTest {

    /**
     * This registers a 640×480 profile at QUALITY_480P for camera id 0, which the recorder reads
     * when it sets up recording.
     */
    private static void addProfile() {
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(60,
                CamcorderProfile.QUALITY_480P, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
    }

    @Test
    public void recordingThenStoppingOpensThePreviewOfTheRecordedFile() throws Exception {
        // A back-facing camera is registered as id 0, matching the camera id of the profile.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        addProfile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCaptureActivity.class);
        VideoCaptureActivity activity = Robolectric.buildActivity(VideoCaptureActivity.class, intent).setup().get();
        VideoRecorderView recorder = activity.findViewById(R.id.movieRecorderView);

        activity.findViewById(R.id.shoot_button).performClick();
        // Clicking shoot starts the recording at once, which swaps the shoot button for the stop
        // button.
        assertTrue(recorder.isRecording);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_stop_btn).getVisibility());
        // what the camera would have written
        File recorded = recorder.getRecordFile();
        FileOutputStream out = new FileOutputStream(recorded);
        out.write(new byte[2048]);
        out.close();
        // Real time is allowed to pass until the recorder's count reaches 2. That moves the
        // recording past the first second, the cutoff the other two tests rely on. The wait gives
        // up after 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (recorder.getTimeCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        activity.findViewById(R.id.video_stop_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(VideoPreviewActivity.class.getName(), next.getComponent().getClassName());
        // Preview type 2 and the recorded path are what the preview screen receives for a
        // recording that has just been made.
        assertEquals(2, next.getIntExtra("extra_video_preview_type", 0));
        assertEquals(recorded.getPath(), next.getStringExtra("extra_file_path"));
        // FLAG_ACTIVITY_FORWARD_RESULT passes the preview's result back to whoever started the
        // capture screen, since the capture screen itself finishes.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stoppingWithinTheFirstSecondDropsTheRecording() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCaptureActivity.class);
        VideoCaptureActivity activity = Robolectric.buildActivity(VideoCaptureActivity.class, intent).setup().get();
        VideoRecorderView recorder = activity.findViewById(R.id.movieRecorderView);
        // Here the profile is added only after the activity is set up and no camera info is
        // registered, so only the start of recording needs the profile.
        addProfile();

        activity.findViewById(R.id.shoot_button).performClick();
        File recorded = recorder.getRecordFile();
        // An empty file stands in for a recording that is stopped at once, before a second has
        // passed.
        new FileOutputStream(recorded).close();
        activity.findViewById(R.id.video_stop_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Stopping this early must start nothing, delete the file and keep the screen open.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(!recorded.exists());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void stoppingWithinTheFirstSecondLetsTheUserRecordAgain() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCaptureActivity.class);
        VideoCaptureActivity activity = Robolectric.buildActivity(VideoCaptureActivity.class, intent).setup().get();
        VideoRecorderView recorder = activity.findViewById(R.id.movieRecorderView);
        addProfile();

        activity.findViewById(R.id.shoot_button).performClick();
        new FileOutputStream(recorder.getRecordFile()).close();
        activity.findViewById(R.id.video_stop_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the early stop the controls return to their initial state: the shoot button is
        // shown and the stop button is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shoot_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_stop_btn).getVisibility());
    }
}
