/*
 * Covers the plain-text sub-task screen, which reads its task from the BBSTaskHelper singleton and
 * shows the sub-task's number and title. On next it saves the typed answer to the server and
 * stores it in the helper. It then starts the screen for the following sub-task's type. A second
 * test checks that a saved answer in the reply info fills the field even when an earlier entry is
 * null.
 */
package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.testing.UcSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

@RunWith(RobolectricTestRunner.class)
public class BBSTxtTaskActivityTest {
    private UcServer server;

    @After
    public void tearDown() {
        // The server is started inside each test, so the field may still be null if that start
        // failed.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void savesTheAnswerAndMovesToTheNextSubTask() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");

        // the task as the H5 page hands it to bbs.processSubTask
        BBSTaskHelper.getInstance().setDataSet(new JSONObject().put("bbs_id", 5).put("sub_task_list", new JSONArray()
                .put(new JSONObject().put("id", 11).put("title", "检查结果").put("type", "text").put("is_required", 1))
                .put(new JSONObject().put("id", 12).put("title", "打分").put("type", "score"))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSTxtTaskActivity.class);
        intent.putExtra("extra_bbs_sub_task_id", 11L);
        BBSTxtTaskActivity activity = Robolectric.buildActivity(BBSTxtTaskActivity.class, intent).setup().get();
        // Sub-task 11 is first in sub_task_list, so its number reads "1".
        assertEquals("1", ((TextView) activity.findViewById(R.id.tv_num)).getText().toString());
        // The "* " prefix comes from is_required 1 on this sub-task.
        assertEquals("* 检查结果", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        ((EditText) activity.findViewById(R.id.et_info)).setText("现场已检查");
        activity.findViewById(R.id.btn_next).performClick();
        Intent next = null;
        // Polls up to about 30 s for the next started activity, which the screen starts after
        // saving; the looper is idled each round so that callback can run.
        for (int i = 0; i < 600 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }

        JSONObject saved = server.bbsReplies().get(0);
        // Ids come back as strings in the recorded reply.
        assertEquals("5", saved.getString("bbs_id"));
        assertEquals("11", saved.getString("sub_task_id"));
        assertEquals("现场已检查", saved.getJSONArray("data").getJSONObject(0).getString("content"));
        assertEquals("update", saved.getJSONArray("data").getJSONObject(0).getString("action"));
        // Sub-task 12 has type score, so next opens the score screen with 12 as its id.
        assertEquals(BBSScoreTaskActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(12L, next.getLongExtra("extra_bbs_sub_task_id", 0));
        assertEquals("现场已检查", BBSTaskHelper.getInstance().getSubTaskByUid(11).content);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheSavedAnswerOfAnItemListedAfterAnEmptyReplyEntry() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");

        // the H5 page lists the first item's reply as null and the second one's saved answer
        JSONObject replies = new JSONObject().put("11", JSONObject.NULL).put("12", new JSONObject().put("status", 0)
                .put("data", new JSONArray().put(new JSONObject().put("id", "a12").put("content", "已整改"))));
        // sub_reply_list is keyed by sub-task id: entry 11 is JSON null and comes before 12, whose
        // data holds the saved answer.
        BBSTaskHelper.getInstance().setDataSet(new JSONObject().put("bbs_id", 5).put("sub_task_list", new JSONArray()
                .put(new JSONObject().put("id", 11).put("title", "检查结果").put("type", "text"))
                .put(new JSONObject().put("id", 12).put("title", "整改情况").put("type", "text")))
                .put("reply_info", new JSONObject().put("status", -1).put("sub_reply_list", replies)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSTxtTaskActivity.class);
        // Opens the second item, the one whose reply follows the null entry.
        intent.putExtra("extra_bbs_sub_task_id", 12L);
        BBSTxtTaskActivity activity = Robolectric.buildActivity(BBSTxtTaskActivity.class, intent).setup().get();

        // The field is filled from the content of entry 12's data.
        assertEquals("已整改", ((EditText) activity.findViewById(R.id.et_info)).getText().toString());
    }
}
