/*
 * Tests the video sub-task screen and its upload service against a local server, with a fixed
 * location set as a system property and the needed permissions granted. Each test sets the active
 * network type, opens sub-task 61 and picks a 4096-byte file from the album as a 3-second video.
 * On Wi-Fi the screen then starts BBSUploadService with the attachment as an extra; on mobile data
 * it asks first. Tests find that intent among the started services and run the service directly.
 * They then check the reply the server recorded and the video the BBSTaskHelper keeps for the
 * sub-task.
 */
package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.AlbumsActivity;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import stubserver.uc.UcServer;

/**
 * A video sub-task uploads the chosen video to the file server and saves its address and place; on mobile data it
 * can wait for Wi-Fi; an upload that ends after the screen is left is saved by the upload service.
 */
@RunWith(RobolectricTestRunner.class)
public class BBSVideoTaskActivityTest {
    private UcServer server;

    @After
    public void tearDown() {
        // Clears the location property set in setUp so it does not reach other test classes.
        System.clearProperty("stub.location");
        UcSession.stop(server);
    }

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");
        // The screen reads the location it attaches from this property as latitude, longitude and
        // address; the saved reply's latitude is checked against 39.9087.
        System.setProperty("stub.location", "39.9087,116.3975,北京市东城区");
        // Grants the permissions the shoot and location steps check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // One video sub-task, 61, which every test opens.
        BBSTaskHelper.getInstance().setDataSet(new JSONObject().put("bbs_id", 5).put("sub_task_list", new JSONArray()
                .put(new JSONObject().put("id", 61).put("title", "现场视频").put("type", "video"))));
        // uploads left over from another test of this class
        BBSUploadService.cache.clear();
    }

    /**
     * Makes the connectivity manager report a connected network of the given type; as the tests
     * show, the screen asks before uploading on mobile data and uploads straight away on Wi-Fi.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Opens the video sub-task and picks a 3 s video from the album; returns the video file. */
    private static File pickVideo(BBSVideoTaskActivity activity) throws Exception {
        // The shoot area opens a menu dialog; item 1 starts the album with the video-only flag
        // set, as the assertions below check.
        activity.findViewById(R.id.ll_shoot).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.msg_menu_list);
        menu.getAdapter().getView(1, null, menu).findViewById(R.id.menu_item_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AlbumsActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertTrue(pick.intent.getBooleanExtra("extra_albums_only_load_video", false));

        File video = new File(activity.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // 4096 zero bytes: the size shows in the wait-for-Wi-Fi tip, and the content is never
            // checked.
            out.write(new byte[4096]);
        }
        MediaContent chosen = new MediaContent();
        chosen.media_type = ChatMediaType.MediaTypeVideo;
        chosen.media_down_url = video.getAbsolutePath();
        chosen.media_filesize = (int) video.length();
        // Duration in seconds; the saved reply carries it as 3000, in milliseconds.
        chosen.media_duration = 3;
        ArrayList<MediaContent> picked = new ArrayList<>();
        picked.add(chosen);
        // The album's answer: a list of MediaContent under picture_picken_media_content.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("picture_picken_media_content", picked));
        return video;
    }

    private static BBSVideoTaskActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSVideoTaskActivity.class);
        intent.putExtra("extra_bbs_sub_task_id", 61L);
        return Robolectric.buildActivity(BBSVideoTaskActivity.class, intent).setup().get();
    }

    /**
     * Drains Robolectric's queue of started services and returns the first BBSUploadService
     * intent, or null when none is left; each call consumes what it skips, so later calls see only
     * newer starts.
     */
    private static Intent nextUpload() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (BBSUploadService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void onMobileDataTheUploadWaitsForWifi() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        BBSVideoTaskActivity activity = open();
        pickVideo(activity);
        // On mobile data a dialog appears; its button with the common cancel title is the choice
        // to wait for Wi-Fi.
        View wait = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.common_cancel_btn_title));
        wait.performClick();
        // Choosing to wait starts no upload service.
        assertNull(nextUpload());
        // The tip shows progress as 0 of the file size, 4096 bytes formatted by getFileLength with
        // 2 as its second argument.
        assertEquals(activity.getString(R.string.bbs_uploading_wait_wifi, "0/" + StringUtil.getFileLength(4096, 2)),
                ((TextView) activity.findViewById(R.id.tv_tip)).getText().toString());

        network(ConnectivityManager.TYPE_WIFI);
        // Once the network is Wi-Fi, a connectivity broadcast and an idled looper let the screen's
        // receiver start the waiting upload.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextUpload());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * if none matches.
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
    public void uploadEndingAfterTheScreenIsLeftIsSavedByTheService() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSVideoTaskActivity.class);
        intent.putExtra("extra_bbs_sub_task_id", 61L);
        // The controller is kept so the activity can be destroyed before the upload runs.
        ActivityController<BBSVideoTaskActivity> controller = Robolectric.buildActivity(BBSVideoTaskActivity.class, intent).setup();
        pickVideo(controller.get());
        Intent upload = nextUpload();
        controller.pause().stop().destroy();

        // Runs the upload with no screen left, so the service alone has to save the reply.
        Robolectric.buildService(BBSUploadService.class, upload).create().startCommand(0, 1);
        UcSession.waitFor(() -> !server.bbsReplies().isEmpty());
        JSONObject item = server.bbsReplies().get(0).getJSONArray("data").getJSONObject(0);
        assertTrue(item.getString("file_name").endsWith(".mp4"));
        // The 3 s picked becomes 3000 in the saved reply.
        assertEquals(3000, item.getInt("duration"));
        // The helper's copy of sub-task 61 is updated asynchronously, so it is waited for as well.
        UcSession.waitFor(() -> BBSTaskHelper.getInstance().getSubTaskByUid(61).video != null);
        assertEquals(item.getString("src"), BBSTaskHelper.getInstance().getSubTaskByUid(61).video.src);
    }

    @Test
    public void chosenVideoIsUploadedAndSaved() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        BBSVideoTaskActivity activity = open();
        File video = pickVideo(activity);

        Intent upload = nextUpload();
        Robolectric.buildService(BBSUploadService.class, upload).create().startCommand(0, 1);
        final TextView state = (TextView) activity.findViewById(R.id.tv_state);
        final String saved = activity.getString(R.string.uc_common_saved);
        // The state label reading the saved string marks that the upload result reached the
        // screen.
        UcSession.waitFor(() -> saved.contentEquals(state.getText()));

        activity.findViewById(R.id.btn_next).performClick();
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // Exactly one reply is recorded across the upload and the next tap.
        assertEquals(1, server.bbsReplies().size());
        JSONObject item = server.bbsReplies().get(0).getJSONArray("data").getJSONObject(0);
        assertFalse(item.getString("src").isEmpty());
        // src is the server address, not the local file path.
        assertFalse(item.getString("src").equals(video.getAbsolutePath()));
        assertEquals(3000, item.getInt("duration"));
        // Latitude from the stub.location property, compared within 1e-6.
        assertEquals(39.9087, item.getJSONObject("location").getDouble("latitude"), 1e-6);
        assertEquals(item.getString("src"), BBSTaskHelper.getInstance().getSubTaskByUid(61).video.src);
    }

    @Test
    public void anUploadFoundOnReopeningIsRetriedFromTheVideoFileAfterItFails() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSVideoTaskActivity.class);
        intent.putExtra("extra_bbs_sub_task_id", 61L);
        ActivityController<BBSVideoTaskActivity> first = Robolectric.buildActivity(BBSVideoTaskActivity.class, intent).setup();
        File video = pickVideo(first.get());
        // The attachment from the first upload intent, which is never run here.
        BBSUploadAttach attach = (BBSUploadAttach) nextUpload().getSerializableExtra("extra_bbs_upload_attach");
        first.pause().stop().destroy();

        // 重新打开时上传还在进行，随后失败，点重新上传
        BBSVideoTaskActivity activity = open();
        // Sets resultCode 1 and broadcasts the attachment on action_bbs_upload, as the service
        // reports an ended upload; the reopened screen receives it on the next idle.
        attach.resultCode = 1;
        BroadcastUtil.sendBroadcast(new Intent("action_bbs_upload").putExtra("extra_bbs_upload_attach", attach));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.ll_re_upload).performClick();
        BBSUploadAttach retry = (BBSUploadAttach) nextUpload().getSerializableExtra("extra_bbs_upload_attach");
        // The retry's localPath is the picked video file, not a server address.
        assertEquals(video.getAbsolutePath(), retry.localPath);
    }
}
