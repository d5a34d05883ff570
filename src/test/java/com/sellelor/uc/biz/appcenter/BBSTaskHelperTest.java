/*
 * Feeds task JSON into the shared BBSTaskHelper instance through setDataSet and checks two results
 * derived from it. One is whether the task counts as expired; the other is which sub tasks stay
 * modifiable after a reply. Each case calls setDataSet again before asserting, so one test can
 * walk through several inputs on the same instance.
 */
package com.sellelor.uc.biz.appcenter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a task from the H5 page decides expiry and which items may still be changed. */
@RunWith(RobolectricTestRunner.class)
public class BBSTaskHelperTest {

    /**
     * Builds a task with three items: text item 1 with is_required 1, text item 2 and score item 3
     * without it. reply_info is attached only when given, so null stands for a task with no reply
     * at all.
     */
    private static JSONObject task(long endTime, int allowExpired, int isRedo, JSONObject replyInfo) throws Exception {
        JSONObject t = new JSONObject().put("bbs_id", 5).put("end_time", endTime).put("allow_expired", allowExpired)
                .put("is_redo", isRedo).put("sub_task_list", new JSONArray()
                        .put(new JSONObject().put("id", 1).put("type", "text").put("is_required", 1))
                        .put(new JSONObject().put("id", 2).put("type", "text"))
                        .put(new JSONObject().put("id", 3).put("type", "score")));
        return replyInfo == null ? t : t.put("reply_info", replyInfo);
    }

    @Test
    public void expiresOnlyPastAnEndTimeThatIsNotWaived() throws Exception {
        BBSTaskHelper helper = BBSTaskHelper.getInstance();
        // One minute before now, so the end time has certainly passed when isExpired reads the
        // clock.
        long past = System.currentTimeMillis() - 60000L;
        helper.setDataSet(task(past, 0, 0, null));
        assertTrue(helper.isExpired());
        // With allow_expired 1 the same passed end time no longer makes the task expired.
        helper.setDataSet(task(past, 1, 0, null));
        assertFalse(helper.isExpired());
        // An end time of 0 is not treated as expired, even with allow_expired 0.
        helper.setDataSet(task(0, 0, 0, null));
        assertFalse(helper.isExpired());
    }

    @Test
    public void submittedTaskLocksUnansweredOptionalItemsAndRejectedOnesWithoutRedo() throws Exception {
        BBSTaskHelper helper = BBSTaskHelper.getInstance();
        // Only item 3 has a reply: status 2 with one data entry of value 4.
        JSONObject replies = new JSONObject().put("3", new JSONObject().put("status", 2)
                .put("data", new JSONArray().put(new JSONObject().put("id", "s3").put("value", 4))));
        // With reply status 0 and is_redo 0, required item 1 stays modifiable. Unanswered item 2
        // without is_required is locked, and item 3, whose reply has status 2, is locked too.
        helper.setDataSet(task(0, 0, 0, new JSONObject().put("status", 0).put("sub_reply_list", replies)));

        assertTrue(helper.getSubTaskByUid(1).canModify);
        assertFalse(helper.getSubTaskByUid(2).canModify);
        assertFalse(helper.getSubTaskByUid(3).canModify);
        // The value of the reply's data entry, 4, becomes the item's value.
        assertTrue(4 == helper.getSubTaskByUid(3).value);

        // The same reply with is_redo 1 makes item 3 modifiable again.
        helper.setDataSet(task(0, 0, 1, new JSONObject().put("status", 0).put("sub_reply_list", replies)));
        assertTrue(helper.getSubTaskByUid(3).canModify);
        // An id absent from sub_task_list yields null rather than an item.
        assertNull(helper.getSubTaskByUid(9));
    }
}
