/*
 * Exercises feedback submission end to end against a local MeetingServer: a log file is written
 * into the SDK log directory, a conference is joined so meeting info is stored, and then the form
 * is filled and submitted. The test polls the server store for a log upload, then idles the main
 * looper until a QsAlertDialog is showing. Finally it unzips the uploaded bytes to check that both
 * the feedback text and the log file went into the archive. A fresh server is started for each
 * test, and its URL is written to the "gnet_server" preferences before any SDK call reads it.
 */
package com.cydelix.tangmeeting.meeting.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.cydelix.sdk.BaseResp;
import com.cydelix.sdk.ConferenceReq;
import com.cydelix.sdk.TangCallback;
import com.cydelix.sdk.TangInterface;
import com.cydelix.tangmeeting.R;
import com.sellelor.sdk.control.components.QsAlertDialog;
import com.cydelix.tangmeeting.util.SharedUtil.SpfUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubserver.meeting.MeetingServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private MeetingServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new MeetingServer();
        // Port 0 lets the server choose a free port, which is why the URL is read back from
        // getServerUrl() rather than built here.
        server.start(0);
        // A window from 0 to Long.MAX_VALUE keeps the conference joinable whenever the test runs.
        server.getStore().addConference("1001", "周会", "11", 0, Long.MAX_VALUE);
        context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the server URL is stored before setUp returns and the
        // test starts.
        context.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.getServerUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void submitUploadsTheFeedbackWithTheLogs() throws Exception {
        // Placed under TangInterface.getLogPath() so the upload picks it up; the zip check at the
        // end looks for this file name.
        File log = new File(TangInterface.getLogPath(), "meeting.log");
        log.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(log);
        out.write("log line".getBytes("UTF-8"));
        out.close();
        joinMeeting();

        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.id_feedback_content_et)).setText("听不到声音");
        ((EditText) activity.findViewById(R.id.id_meeting_phone_et)).setText("13800138000");
        activity.findViewById(R.id.id_feedback_tv).performClick();
        // Polls up to 600 times at 50 ms, about 30 s, because the upload completes asynchronously;
        // the loop stops as soon as one upload is recorded.
        for (int i = 0; i < 600 && server.getStore().getLogUploads().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, server.getStore().getLogUploads().size());
        Dialog dialog = null;
        // Each round idles the main looper first, because the dialog is only shown once posted
        // work runs; only a showing QsAlertDialog ends the wait.
        for (int i = 0; i < 600 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest instanceof QsAlertDialog && latest.isShowing()) {
                dialog = latest;
            }
            Thread.sleep(50);
        }
        assertNotNull(dialog);

        Set<String> names = new HashSet<>();
        // The upload body is read as a zip archive, and only entry names are collected, not their
        // contents.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.getStore().getLogUploads().get(0).file));
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            names.add(e.getName());
        }
        assertTrue(names.toString(), names.contains("feedback.txt") && names.contains("meeting.log"));
    }

    private void joinMeeting() throws InterruptedException {
        ConferenceReq req = new ConferenceReq("22", "张三", "", "");
        req.setConferenceId("1001");
        TangInterface.joinConference(context, req, new TangCallback<String>() {
            @Override
            public void onCallback(BaseResp<String> resp) {
            }
        });
        // The join callback is ignored; the test instead waits until the stored meeting info has a
        // conference title, which is the state the feedback screen reads.
        for (int i = 0; i < 600 && SpfUtil.getInstance(context).getMeetingInfoData().getConferenceTitle() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
