/*
 * A single Robolectric test sends a comment from the comment list screen and checks that it
 * appears in the list, then builds a second screen from the same intent and checks that it lists
 * the comment loaded from the server. The server is started inside the test rather than in setUp,
 * so tearDown stops it only if it was started. Progress is awaited by sleeping and idling the main
 * looper in bounded loops.
 */
package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.sellelor.uc.R;
import com.sellelor.uc.adapter.BBSCommentListAdapter;
import com.sellelor.uc.biz.appcenter.BBSComment;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.uc.UcServer;

@RunWith(RobolectricTestRunner.class)
public class BBSCommentListActivityTest {
    /**
     * Null until the test starts the server, hence the null check in tearDown.
     */
    private UcServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void sentCommentIsSavedAndListed() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");

        // as AppInfoCommentBar opens it under a post
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSCommentListActivity.class);
        // The extras match what the screen is opened with under a post: post id 301, comments
        // action 0, the BBS chat session id from BBSUtil and group 0.
        intent.putExtra("extra_bbs_id", 301L);
        intent.putExtra("extra_bbs_comments_action", 0);
        intent.putExtra("extra_session_id", BBSUtil.getBBSChatSessionID());
        intent.putExtra("group_id", 0);
        BBSCommentListActivity activity = Robolectric.buildActivity(BBSCommentListActivity.class, intent).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.uc_bbscmt_list_lv);
        BBSCommentListAdapter adapter = (BBSCommentListAdapter) list.getExpandableListAdapter();
        // the first page of comments has loaded
        UcSession.waitFor(() -> ((java.util.List<?>) ReflectionHelpers.getField(activity, "taskList")).isEmpty());

        ((EditText) activity.findViewById(R.id.chat_action_bar).findViewById(R.id.chat_text_tv)).setText("收到，周五前完成");
        activity.findViewById(R.id.chat_action_bar).findViewById(R.id.common_send_btn).performClick();
        // Up to 600 idle(1) passes, about 30 s, ending as soon as the adapter has a group.
        for (int i = 0; i < 600 && adapter.getGroupCount() == 0; i++) {
            idle(1);
        }

        assertEquals(1, adapter.getGroupCount());
        assertEquals("收到，周五前完成", ((BBSComment) adapter.getGroup(0)).content);
        // The new comment carries the post id from the intent, 301.
        assertEquals(301L, ((BBSComment) adapter.getGroup(0)).bbsId);

        // the server keeps it: a fresh screen lists it too
        BBSCommentListActivity again = Robolectric.buildActivity(BBSCommentListActivity.class, intent).setup().get();
        BBSCommentListAdapter listed = (BBSCommentListAdapter) ((ExpandableListView) again
                .findViewById(R.id.uc_bbscmt_list_lv)).getExpandableListAdapter();
        for (int i = 0; i < 600 && listed.getGroupCount() == 0; i++) {
            idle(1);
        }
        assertEquals("收到，周五前完成", ((BBSComment) listed.getGroup(0)).content);
    }

    /**
     * Each pass sleeps 50 ms so background work can progress, then runs whatever it has posted to
     * the main looper.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
