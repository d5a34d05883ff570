/*
 * Robolectric tests drive BBSAudioTaskActivity against a stub server that each test starts in
 * setUp, with the signed-in user created before any screen is built. Each test seeds
 * BBSTaskHelper's shared singleton with a sub-task, builds the activity with that sub-task's id in
 * "extra_bbs_sub_task_id", clicks through the screen and then checks two places: what the server
 * recorded in bbsReplies and what the helper now holds for the sub-task. RecordingMediaRecorder is
 * installed through @Config for every test here, so a started recording leaves a real clip on disk
 * for the upload to send.
 */
package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelor.uc.R;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import stubserver.uc.UcServer;

/**
 * A voice sub-task records on the panel, uploads the clip to the file server and saves its address; a failed upload
 * can be tried again; a saved clip can be deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BBSAudioTaskActivityTest.RecordingMediaRecorder.class)
public class BBSAudioTaskActivityTest {
    /**
     * Shared by setUp and tearDown; failedUploadOffersAnotherTryAndSavesNothing stops it early so
     * the upload fails while the activity is already open.
     */
    private UcServer server;

    /** The microphone: a started recorder writes an AMR clip to its output file. */
    @Implements(MediaRecorder.class)
    public static class RecordingMediaRecorder extends ShadowMediaRecorder {
        /**
         * The super call runs first so the shadow's own start bookkeeping happens. The file then
         * gets the six-byte "#!AMR\n" header and fifty identical 32-byte blocks, 6 + 50 × 32 =
         * 1606 bytes, and recordedClipIsUploadedAndSaved later reads the header back from the
         * uploaded address.
         */
        @Implementation
        @Override
        protected void start() {
            super.start();
            // getOutputPath is the file the activity gave the recorder. Try-with-resources closes
            // the file before start returns, so the clip is complete before the test clicks save.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("#!AMR\n".getBytes("US-ASCII"));
                for (int i = 0; i < 50; i++) {
                    out.write(new byte[]{0x3c, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
                        22, 23, 24, 25, 26, 27, 28, 29, 30, 31});
                }
            } catch (IOException e) {
                // start declares no checked exception, so a failed write is rethrown unchecked and
                // fails the test at the click that started recording.
                throw new IllegalStateException(e);
            }
        }
    }

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");
        // Both permissions are granted up front so the activity's runtime checks pass and no
        // permission prompt interrupts the clicks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Clicks the button with the given text in the dialog on top. */
    private static void clickInDialog(String text) {
        // Only the most recently shown dialog is searched. The assert message is the button text,
        // so a failure names the button that was not found.
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
    }

    /**
     * Depth-first search over the view tree that returns the first TextView whose text matches
     * exactly, or null if none does. Buttons are TextViews, so a "Confirm" button matches text
     * "Confirm". contentEquals compares the characters of any CharSequence, so styled text matches
     * as well.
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

    @Test
    public void savedRecordingIsDeletedOnTheServer() throws Exception {
        // A reply already saved for sub-task 52, stored under the key "52" in sub_reply_list. Its
        // id 900 and its attachment id "att1" are the values the delete request must carry.
        JSONObject saved = new JSONObject().put("status", 9).put("id", 900).put("reply_id", 7).put("data", new JSONArray()
                .put(new JSONObject().put("id", "att1").put("src", "https://files.example/v.amr").put("duration", 4000)));
        BBSTaskHelper.getInstance().setDataSet(new JSONObject().put("bbs_id", 5)
                .put("reply_info", new JSONObject().put("sub_reply_list", new JSONObject().put("52", saved)))
                .put("sub_task_list", new JSONArray().put(new JSONObject().put("id", 52).put("title", "口头汇报").put("type", "audio"))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSAudioTaskActivity.class);
        intent.putExtra("extra_bbs_sub_task_id", 52L);
        // Because a saved clip exists, the screen opens on the playback bar and the delete control
        // rather than the record panel.
        BBSAudioTaskActivity activity = Robolectric.buildActivity(BBSAudioTaskActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_del).getVisibility());

        activity.findViewById(R.id.ll_del).performClick();
        // Deleting asks for confirmation first, and nothing is sent until the confirm button in
        // that dialog is clicked.
        clickInDialog(activity.getString(R.string.common_confirm_btn_title));
        // The record panel reappears once the delete completes, so this wait also orders the
        // server checks after the request.
        UcSession.waitFor(() -> activity.findViewById(R.id.audio_panel).getVisibility() == View.VISIBLE);
        JSONObject sent = server.bbsReplies().get(0);
        // The delete refers to the existing reply by its id (900) and removes attachment "att1"
        // with action "delete", rather than sending a new reply.
        assertEquals(900, sent.getLong("sub_task_reply_id"));
        JSONObject item = sent.getJSONArray("data").getJSONObject(0);
        assertEquals("att1", item.getString("id"));
        assertEquals("delete", item.getString("action"));
        // The helper's copy is cleared as well, and the screen stays open so a new clip can be
        // recorded.
        assertNull(BBSTaskHelper.getInstance().getSubTaskByUid(52).audioUrl);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedUploadOffersAnotherTryAndSavesNothing() throws Exception {
        BBSTaskHelper.getInstance().setDataSet(new JSONObject().put("bbs_id", 5).put("sub_task_list", new JSONArray()
                .put(new JSONObject().put("id", 53).put("title", "口头汇报").put("type", "audio"))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSAudioTaskActivity.class);
        intent.putExtra("extra_bbs_sub_task_id", 53L);
        BBSAudioTaskActivity activity = Robolectric.buildActivity(BBSAudioTaskActivity.class, intent).setup().get();
        // Stopped after setup, so the screen loads normally and only the later upload fails.
        server.stop();

        activity.findViewById(R.id.ic_start_rec).performClick();
        // Save is clicked straight after start, with no stop click in between.
        activity.findViewById(R.id.ic_save).performClick();
        final TextView state = (TextView) activity.findViewById(R.id.tv_state);
        final String failed = activity.getString(R.string.uc_common_upload_failed);
        UcSession.waitFor(() -> failed.contentEquals(state.getText()));
        // The retry control appears together with the failed state.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_re_upload).getVisibility());

        // With no clip saved, next still closes the screen and posts no reply.
        activity.findViewById(R.id.btn_next).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(server.bbsReplies().isEmpty());
    }

    @Test
    public void recordedClipIsUploadedAndSaved() throws Exception {

        BBSTaskHelper.getInstance().setDataSet(new JSONObject().put("bbs_id", 5).put("sub_task_list", new JSONArray()
                .put(new JSONObject().put("id", 51).put("title", "口头汇报").put("type", "audio").put("is_required", 1))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSAudioTaskActivity.class);
        intent.putExtra("extra_bbs_sub_task_id", 51L);
        BBSAudioTaskActivity activity = Robolectric.buildActivity(BBSAudioTaskActivity.class, intent).setup().get();
        // With no saved reply, the screen opens on the record panel.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_panel).getVisibility());

        activity.findViewById(R.id.ic_start_rec).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_stop_rec).getVisibility());
        activity.findViewById(R.id.ic_save).performClick();
        final TextView state = (TextView) activity.findViewById(R.id.tv_state);
        final String saved = activity.getString(R.string.uc_common_saved);
        // Save uploads the clip, and the state text changes to the saved string only after that.
        // The reply itself is posted later, by next.
        UcSession.waitFor(() -> saved.contentEquals(state.getText()));
        assertEquals(View.GONE, activity.findViewById(R.id.audio_panel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_bar).getVisibility());
        // The server's call log is used as the assert message, so a failure shows which calls were
        // made.
        assertTrue(server.calls().toString(), server.calls().toString().contains("/upload"));

        activity.findViewById(R.id.btn_next).performClick();
        // Polls for up to 600 × 50 ms = 30 s, idling the main looper on each pass so callbacks
        // posted by background work run. The loop stops as soon as the screen finishes.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        JSONObject item = server.bbsReplies().get(0).getJSONArray("data").getJSONObject(0);
        assertTrue(item.getString("file_name").endsWith(".amr"));
        // The src address serves the uploaded bytes, and their first six bytes are the header that
        // the shadow recorder wrote.
        try (InputStream in = new URL(item.getString("src")).openStream()) {
            byte[] head = new byte[6];
            assertEquals(6, in.read(head));
            assertEquals("#!AMR\n", new String(head, "US-ASCII"));
        }
        // The helper keeps the same address that was posted to the server.
        assertEquals(item.getString("src"), BBSTaskHelper.getInstance().getSubTaskByUid(51).audioUrl);
    }
}
