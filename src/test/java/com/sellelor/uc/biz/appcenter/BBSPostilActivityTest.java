/*
 * Loads a redo task into BBSTaskHelper whose one image item has a reply of two photos, and uses
 * the item's attaches as the photo list. It opens BBSPostilActivity on the second photo, passing
 * the list and index as extras. The screen must show the position, the not-passed result, the
 * audit opinion with only non-empty postils numbered, and a visible tv_right.
 */
package com.sellelor.uc.biz.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sellelor.uc.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BBSPostilActivityTest {

    @Test
    public void showsTheAuditOpinionAndNumberedPostilsOfARejectedPhoto() throws Exception {
        // an audited photo reply as the task's H5 page hands it over (bbs.processSubTask)
        JSONObject photo = new JSONObject().put("id", "p2").put("src", "https://localhost/f/2.jpg").put("status", 2)
                .put("audit_opinion", "请重拍").put("comments", new JSONArray()
                        .put(new JSONObject().put("top", 0.2).put("left", 0.3).put("text", "角落有杂物"))
                        .put(new JSONObject().put("top", 0.5).put("left", 0.5).put("text", "")));
        // The passed photo (status 1) comes first and the rejected photo second, so index 1 in the
        // intent points at the rejected one.
        JSONObject reply = new JSONObject().put("status", 2).put("data", new JSONArray()
                .put(new JSONObject().put("id", "p1").put("src", "https://localhost/f/1.jpg").put("status", 1))
                .put(photo));
        // sub_reply_list is keyed by the item id as the string "12", matching sub task id 12 in
        // sub_task_list.
        BBSTaskHelper.getInstance().setDataSet(new JSONObject().put("bbs_id", 5).put("is_redo", 1)
                .put("sub_task_list", new JSONArray().put(new JSONObject().put("id", 12).put("type", "image")))
                .put("reply_info", new JSONObject().put("status", 2)
                        .put("sub_reply_list", new JSONObject().put("12", reply))));
        // Copied into an ArrayList so putExtra takes it as a Serializable; the size check shows
        // that both reply photos became attaches.
        ArrayList<BBSImage> photos = new ArrayList<BBSImage>(BBSTaskHelper.getInstance().getSubTaskByUid(12).attaches);
        assertEquals(2, photos.size());

        // as BBSImgTaskActivity previews the second photo
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSPostilActivity.class);
        // The index is zero-based: 1 opens the second of two photos, which the title shows as "2 /
        // 2".
        intent.putExtra("extra_current_index", 1);
        intent.putExtra("extra_media_content_list", photos);
        BBSPostilActivity activity = Robolectric.buildActivity(BBSPostilActivity.class, intent).setup().get();

        assertEquals("2 / 2", text(activity, R.id.tv_title));
        assertEquals(activity.getString(R.string.uc_bbs_task_not_pass), text(activity, R.id.tv_audit_result));
        String content = text(activity, R.id.tv_content);
        // The second postil has empty text, so only the first may be numbered ("1. "), and no "2.
        // " may appear; the content itself is the failure message.
        assertTrue(content, content.contains("请重拍") && content.contains("1. 角落有杂物") && !content.contains("2. "));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_right).getVisibility());
    }

    /**
     * Reads a TextView's current text as a String for the assertions.
     */
    private static String text(BBSPostilActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
