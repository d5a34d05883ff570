/*
 * Robolectric tests drive BBSFileTaskActivity for a cloud-file sub-task with id 41, which setUp
 * seeds into BBSTaskHelper after starting the stub server and logging in. Each test opens the
 * cloud picker, feeds its result back through receiveResult with a JSON file description in
 * "file_data_jsonstring", and then checks the list rows, the dialog and what next posts to the
 * server.
 */
package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.testing.UcSession;
import com.velvovik.cloud.activitys.FolderActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.uc.UcServer;

/** A cloud-file sub-task lists the file picked in the cloud disk and saves it on the BBS server; files over 20 MB are refused. */
@RunWith(RobolectricTestRunner.class)
public class BBSFileTaskActivityTest {
    private UcServer server;

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");
        // The same id, 41, that open passes in its extra.
        BBSTaskHelper.getInstance().setDataSet(new JSONObject().put("bbs_id", 5).put("sub_task_list", new JSONArray()
                .put(new JSONObject().put("id", 41).put("title", "上传报告").put("type", "file"))));
    }

    private static BBSFileTaskActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSFileTaskActivity.class);
        intent.putExtra("extra_bbs_sub_task_id", 41L);
        return Robolectric.buildActivity(BBSFileTaskActivity.class, intent).setup().get();
    }

    @Test
    public void fileOver20MBIsRefused() throws Exception {
        // A 21 MiB file, 21 × 1024 × 1024 = 22020096 bytes, is larger than 20 × 1024 × 1024 =
        // 20971520.
        BBSFileTaskActivity activity = open();
        activity.findViewById(R.id.rl_empty).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        String file = new JSONObject().put("mount_id", 3).put("hash", "h2").put("filename", "录像.mp4")
                .put("filesize", 21L * 1024 * 1024).put("dir", 0).toString();
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("file_data_jsonstring", file));
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // The adapter count includes header and footer views, so both are subtracted to count file
        // rows only; here that count is 0.
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // The refusal is shown in a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.btn_next).performClick();
        assertTrue(activity.isFinishing());
        // The sleep gives any stray request 200 ms to arrive before the test asserts that nothing
        // was posted.
        Thread.sleep(200);
        assertTrue(server.bbsReplies().isEmpty());
    }

    @Test
    public void pickedCloudFileIsSaved() throws Exception {
        BBSFileTaskActivity activity = open();

        activity.findViewById(R.id.rl_empty).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FolderActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("select_file", pick.intent.getStringExtra("folder_action"));
        // The picker is FolderActivity in "select_file" mode, started with request code 1014.
        assertEquals(1014, pick.requestCode);
        // the file as the cloud disk's picker hands it back
        String file = new JSONObject().put("mount_id", 3).put("hash", "h1").put("fullpath", "报告/周报.docx")
                .put("filename", "周报.docx").put("filesize", 2048).put("dir", 0).toString();
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("file_data_jsonstring", file));
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // The accepted file adds exactly one row.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        activity.findViewById(R.id.btn_next).performClick();
        // Polls for up to 30 s in 50 ms steps, idling the main looper so the save callback can
        // finish the screen.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        JSONObject item = server.bbsReplies().get(0).getJSONArray("data").getJSONObject(0);
        assertEquals("周报.docx", item.getString("file_name"));
        assertEquals(2048, item.getLong("size"));
        assertEquals("cloud", item.getString("type"));
        assertEquals("update", item.getString("action"));
        // src is itself a JSON string describing the cloud file, so it is parsed again to reach
        // the hash.
        assertEquals("h1", new JSONObject(item.getString("src")).getString("hash"));
        // The picked file also becomes the sub-task's first document in the helper.
        assertEquals("周报.docx", BBSTaskHelper.getInstance().getSubTaskByUid(41).docList.get(0).title);
    }
}
