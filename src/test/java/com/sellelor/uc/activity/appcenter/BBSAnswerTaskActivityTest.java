/*
 * Logs a user into a local test UC server, then loads a one-sub-task BBS data set into the
 * BBSTaskHelper singleton and opens the score or choice screen for that sub-task. The test answers
 * it, taps next, waits for the screen to finish and reads the one reply the server got. Because
 * the only sub-task is also the last one, next submits and closes the screen instead of moving on.
 */
package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.view.RatingBarView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

/** Answering a score or a choice sub-task saves the answer on the BBS server and closes the last item. */
@RunWith(RobolectricTestRunner.class)
public class BBSAnswerTaskActivityTest {
    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void scoreTaskSavesTheTappedStars() throws Exception {
        // max_score 5 gives five stars. Tapping the child at index 3 saves 4, one more than the
        // index.
        BBSScoreTaskActivity activity = open(BBSScoreTaskActivity.class, new JSONObject().put("id", 21).put("title", "满意度")
                .put("type", "score").put("restriction", new JSONObject().put("max_score", 5).put("icon_style", 2)), null);
        RatingBarView bar = (RatingBarView) activity.findViewById(R.id.rating_bar);
        assertEquals(5, bar.getChildCount());
        bar.getChildAt(3).performClick();

        JSONObject item = submit(activity);
        assertEquals(4, item.getInt("value"));
        assertEquals(4, BBSTaskHelper.getInstance().getSubTaskByUid(21).value);
    }

    @Test
    public void radioTaskKeepsOneChoiceAndSavesIt() throws Exception {
        JSONArray options = new JSONArray().put(new JSONObject().put("name", "同意").put("value", 1))
                .put(new JSONObject().put("name", "反对").put("value", 2));
        // Two options are passed with the radio extra set to true, so only one may stay checked.
        BBSChooseTaskActivity activity = open(BBSChooseTaskActivity.class, new JSONObject().put("id", 22).put("title", "表决")
                .put("type", "radio").put("restriction", new JSONObject().put("options", options)), true);
        LinearLayout select = (LinearLayout) activity.findViewById(R.id.ll_select);
        assertEquals("反对", ((CheckBox) select.getChildAt(1)).getText().toString());
        // Checking the first and then the second leaves only the second, so the saved value is 2
        // with action "update", and the helper keeps 2 as its first option's value.
        select.getChildAt(0).performClick();
        select.getChildAt(1).performClick();
        assertFalse(((CheckBox) select.getChildAt(0)).isChecked());

        JSONObject item = submit(activity);
        assertEquals(2, item.getInt("value"));
        assertEquals("update", item.getString("action"));
        assertEquals(2, BBSTaskHelper.getInstance().getSubTaskByUid(22).optionList.get(0).value);
    }

    /**
     * Replaces the helper's data set with bbs_id 5 and just this sub-task, then opens the screen
     * by the sub-task's id. The radio extra is added only when isRadio is non-null; the score test
     * passes null.
     */
    private <T extends Activity> T open(Class<T> screen, JSONObject subTask, Boolean isRadio) throws Exception {
        BBSTaskHelper.getInstance().setDataSet(new JSONObject().put("bbs_id", 5)
                .put("sub_task_list", new JSONArray().put(subTask)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("extra_bbs_sub_task_id", subTask.getLong("id"));
        if (isRadio != null) {
            intent.putExtra("extra_bbs_sub_task_is_radio", isRadio.booleanValue());
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps "next" on the last sub-task; returns the one answer item the server got. */
    private JSONObject submit(Activity activity) throws Exception {
        activity.findViewById(R.id.btn_next).performClick();
        // Waits up to 600 × 50 ms (about 30 s) for the screen to finish, idling the looper each
        // time.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // Takes the first reply the server recorded and requires its data array to hold exactly
        // one answer item.
        JSONArray data = server.bbsReplies().get(0).getJSONArray("data");
        assertEquals(1, data.length());
        return data.getJSONObject(0);
    }
}
