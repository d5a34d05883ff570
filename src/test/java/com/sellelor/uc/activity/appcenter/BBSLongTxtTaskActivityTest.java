/*
 * Drives the long-text sub-task screen against a local server with one logged-in user. Each test
 * loads a task definition into the BBSTaskHelper singleton and opens the screen with the sub-task
 * id as an extra. It then edits the field, presses next and pumps the main looper until the
 * activity finishes. The reply the server recorded is then unpacked: its content field is itself a
 * JSON array of typed items.
 */
package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.AlbumsActivity;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import stubserver.uc.UcServer;

/** A rich long-text sub-task uploads a chosen picture and saves text and picture as one content; plain text is cut to its limit. */
@RunWith(RobolectricTestRunner.class)
public class BBSLongTxtTaskActivityTest {
    private UcServer server;

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        // Logs in after the account exists on the server; the saves below go through this session.
        UcSession.logIn("me@x");
    }

    @Test
    public void plainTextIsCutToTheLimit() throws Exception {
        // Restriction text_type 1 with max_size 5 gives a plain-text sub-task capped at five
        // characters; sub-task 72 is the one the intent opens.
        BBSTaskHelper.getInstance().setDataSet(new JSONObject().put("bbs_id", 5).put("sub_task_list", new JSONArray()
                .put(new JSONObject().put("id", 72).put("title", "简述").put("type", "longtext")
                        .put("restriction", new JSONObject().put("text_type", 1).put("max_size", 5)))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSLongTxtTaskActivity.class);
        intent.putExtra("extra_bbs_sub_task_id", 72L);
        BBSLongTxtTaskActivity activity = Robolectric.buildActivity(BBSLongTxtTaskActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_info)).setText("一二三四五六七");
        // Seven characters against a limit of five show as "7/5", so the counter reports the
        // overflow while typing, and the cut shows only in the saved reply.
        assertEquals("7/5", ((TextView) activity.findViewById(R.id.tv_txt_num)).getText().toString());

        activity.findViewById(R.id.btn_next).performClick();
        // Polls for up to 600 rounds of 50 ms, about 30 s, idling the main looper each round so
        // callbacks posted after the background save can finish the activity.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // The reply's data[0].content is a JSON string holding an array of typed items, so it is
        // parsed a second time.
        JSONArray content = new JSONArray(server.bbsReplies().get(0).getJSONArray("data").getJSONObject(0).getString("content"));
        // The first item's text keeps only the first five of the seven characters.
        assertEquals("一二三四五", content.getJSONObject(0).getJSONObject("data").getString("text"));
    }

    @Test
    public void textAndPictureAreSavedTogether() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // text_type 2 without max_size selects the rich mode, whose media bar offers pictures.
        BBSTaskHelper.getInstance().setDataSet(new JSONObject().put("bbs_id", 5).put("sub_task_list", new JSONArray()
                .put(new JSONObject().put("id", 71).put("title", "巡检记录").put("type", "longtext")
                        .put("restriction", new JSONObject().put("text_type", 2)))));
        Intent intent = new Intent(app, BBSLongTxtTaskActivity.class);
        intent.putExtra("extra_bbs_sub_task_id", 71L);
        BBSLongTxtTaskActivity activity = Robolectric.buildActivity(BBSLongTxtTaskActivity.class, intent).setup().get();

        EditText text = (EditText) activity.findViewById(R.id.et_info);
        text.setText("设备运行正常");
        // Puts the cursor at the end so the picture lands after the text, which the content order
        // checked below expects.
        text.setSelection(text.length());
        activity.findViewById(R.id.space).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_bar).getVisibility());
        activity.findViewById(R.id.rl_choose_pic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AlbumsActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The album is started for result with request code 100; receiveResult below answers that
        // same intent.
        assertEquals(100, pick.requestCode);

        File picture = new File(app.getCacheDir(), "meter.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8×8 PNG written to the cache dir gives the upload a real image file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The album answers with the picked paths as a String array under picture_picken_data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("picture_picken_data", new String[]{picture.getAbsolutePath()}));
        // Waits until the editor's text holds an item of type image, the sign used here that the
        // picture is uploaded.
        UcSession.waitFor(() -> text.getText().toString().contains("\"type\":\"image\""));

        activity.findViewById(R.id.btn_next).performClick();
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        JSONObject item = server.bbsReplies().get(0).getJSONArray("data").getJSONObject(0);
        assertEquals("update", item.getString("action"));
        JSONArray content = new JSONArray(item.getString("content"));
        assertEquals("设备运行正常", content.getJSONObject(0).getJSONObject("data").getString("text"));
        JSONObject image = content.getJSONObject(1);
        assertEquals("image", image.getString("type"));
        // Fetches the uploaded file from its src address; a PNG file starts with byte 0x89
        // followed by ASCII "PNG", so bytes 1 to 3 show the server holds the picked picture.
        try (InputStream in = new URL(image.getJSONObject("data").getString("src")).openStream()) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
        }
        // The helper's copy of sub-task 71 holds the same content string that was sent.
        assertEquals(item.getString("content"), BBSTaskHelper.getInstance().getSubTaskByUid(71).content);
    }
}
