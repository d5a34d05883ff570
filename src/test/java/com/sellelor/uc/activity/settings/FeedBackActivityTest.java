/*
 * Tests the feedback screen against a stub server that records posted feedback and serves uploaded
 * files. The main test writes a log file and a PNG, picks the PNG through the album result, enters
 * text and a phone number, and submits. It then downloads the zip named by log_url and checks that
 * it holds the picture under images/ and the log. Another test makes the log folder report almost
 * no free space and expects a disk-full alert and no feedback. A third sends a +1 number chosen
 * through the country picker with logs off and expects an empty log_url. The last checks that a
 * bad number or blank text is not sent.
 */
package com.sellelor.uc.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelor.uc.activity.chat.AlbumsActivity;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.login.CountryCodeSelectActivity;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.biz.settings.CountryCode;
import com.sellelor.uc.testing.UcSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubserver.uc.UcServer;

/**
 * 意见反馈：文字、图片、手机号和打包的日志一起提交；外国号码带国家码；存储空间不足时显示失败；
 * 手机号格式不对时不提交。
 */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");
    }

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    /**
     * Builds the screen with an explicit intent and runs it through resume.
     */
    private static FeedBackActivity open() {
        return Robolectric.buildActivity(FeedBackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedBackActivity.class)).setup().get();
    }

    @Test
    public void textPictureAndPhoneAreSentWithTheZippedLog() throws Exception {
        String logDir = Configuration.getLogDirectoryPath();
        // Reports 100000 blocks with 90000 free for the log folder, so the free-space check before
        // packing the log passes.
        ShadowStatFs.registerStats(new File(logDir), 100000, 90000, 90000);
        try (FileOutputStream out = new FileOutputStream(new File(logDir, "UC_app.log"))) {
            out.write("log line\n".getBytes("UTF-8"));
        }
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        FeedBackActivity activity = open();
        assertTrue(((Switch) activity.findViewById(R.id.commit_log_checkbox)).isChecked());
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // Tapping the image view of grid cell 0 starts AlbumsActivity for a result, asking for at
        // most 9 pictures.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_img).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AlbumsActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(9, pick.getIntExtra("extra_media_count", 0));
        // The album screen returns the chosen paths as a String array under "picture_picken_data".
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("picture_picken_data", new String[]{picture.getAbsolutePath()}));
        // One returned picture brings the grid to 2 cells.
        assertEquals(2, grid.getAdapter().getCount());

        ((EditText) activity.findViewById(R.id.input_content_et)).setText("消息有时收不到");
        ((EditText) activity.findViewById(R.id.local_num)).setText("13800138000");
        activity.findViewById(R.id.common_option_tv).performClick();
        // Submitting packs and uploads the log before posting the feedback, so the loop polls the
        // server for up to 600 rounds of 50 ms, running main-thread tasks each round.
        for (int i = 0; i < 600 && server.feedbacks().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject sent = server.feedbacks().get(0);
        assertEquals("消息有时收不到", sent.getString("desc"));
        assertEquals("13800138000", sent.getString("phone"));
        assertEquals(server.userId("me@x"), sent.getInt("user_id"));
        // the zipped log on the file server holds the picture
        List<String> entries = new ArrayList<>();
        // The archive is fetched with URL.openStream from the address recorded in log_url, and the
        // name of each entry is collected.
        try (ZipInputStream zip = new ZipInputStream(new URL(sent.getString("log_url")).openStream())) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        assertTrue(entries.toString(), entries.contains("images/shot.png"));
        assertTrue(entries.toString(), entries.stream().anyMatch(n -> n.endsWith("UC_app.log")));
        // The server's call record must include the upload request, not only the feedback post.
        assertTrue(server.calls().toString(), server.calls().toString().contains("/upload"));
        UcSession.waitFor(() -> activity.findViewById(R.id.ll_submit_success).getVisibility() == View.VISIBLE);
    }

    @Test
    public void fullStorageStopsTheLogUploadAndShowsTheFailure() throws Exception {
        // Only 10 free blocks out of 100000 for the log folder, so packing the log must fail for
        // lack of space.
        ShadowStatFs.registerStats(new File(Configuration.getLogDirectoryPath()), 100000, 10, 10);
        FeedBackActivity activity = open();
        ((EditText) activity.findViewById(R.id.input_content_et)).setText("消息有时收不到");
        activity.findViewById(R.id.common_option_tv).performClick();
        UcSession.waitFor(() -> activity.findViewById(R.id.ll_submit_failure).getVisibility() == View.VISIBLE);
        List<String> shown = new ArrayList<>();
        // Several dialogs may have been shown, so only the messages of those that have an alert
        // message view are collected.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView msg = (TextView) dialog.findViewById(R.id.common_alert_msg);
            if (msg != null) {
                shown.add(msg.getText().toString());
            }
        }
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.common_disk_full_msg)));
        assertTrue(server.feedbacks().isEmpty());
    }

    @Test
    public void foreignNumberIsSentWithItsCountryCode() throws Exception {
        FeedBackActivity activity = open();
        ((Switch) activity.findViewById(R.id.commit_log_checkbox)).setChecked(false);
        activity.findViewById(R.id.country_sel).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CountryCodeSelectActivity.class.getName(), pick.getComponent().getClassName());
        CountryCode us = new CountryCode();
        // Only countryCode is set; the screen joins it with the local number, so "+1" and
        // "5551234" are sent as "+15551234".
        us.countryCode = "+1";
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("extra_country_code", us));
        ((EditText) activity.findViewById(R.id.local_num)).setText("5551234");
        ((EditText) activity.findViewById(R.id.input_content_et)).setText("无法登录");
        activity.findViewById(R.id.common_option_tv).performClick();
        UcSession.waitFor(() -> !server.feedbacks().isEmpty());
        assertEquals("+15551234", server.feedbacks().get(0).getString("phone"));
        // With the log switch off, log_url is sent as an empty string.
        assertEquals("", server.feedbacks().get(0).getString("log_url"));
    }

    @Test
    public void badPhoneAndEmptyTextAreNotSent() throws Exception {
        FeedBackActivity activity = open();
        ((Switch) activity.findViewById(R.id.commit_log_checkbox)).setChecked(false);
        ((EditText) activity.findViewById(R.id.input_content_et)).setText("有问题");
        ((EditText) activity.findViewById(R.id.local_num)).setText("12345");
        activity.findViewById(R.id.common_option_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 12345 fails the phone format check, so a toast is shown instead of a send.
        assertEquals(activity.getString(R.string.tel_phone_format_error), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.local_num)).setText("");
        ((EditText) activity.findViewById(R.id.input_content_et)).setText("   ");
        activity.findViewById(R.id.common_option_tv).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The real sleep gives any background send time to reach the server before the check that
        // nothing arrived.
        Thread.sleep(300);
        assertTrue(server.feedbacks().isEmpty());
        // The phone tip is visible after the rejected attempts.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_phone_tip).getVisibility());
    }
}
