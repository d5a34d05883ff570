/*
 * Opens the project group document list for a group with one shared document, waits for its row,
 * checks that the title contains the document name, and taps it to confirm that DocReviewActivity
 * is started. The server and login are set up fresh before each test and stopped after.
 */
package com.sellelor.uc.activity.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

/**
 * 项目组文档：列出组内共享的文档，点开进入文档查看与评论。
 */
@RunWith(RobolectricTestRunner.class)
public class DocListActivityTest {
    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        UcSession.logInWithChannel("me@test");
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void listsTheGroupDocumentsAndOpensOne() throws Exception {
        // The group is created before the document, because addGroupDocument needs the group id
        // and a member as the uploader.
        int group = server.addProjectGroup(me, "Launch", peer);
        server.addGroupDocument(group, peer, "Plan", "docx", "http://localhost/download/plan.docx");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocListActivity.class)
                .putExtra("extra_group_id", group);
        DocListActivity activity = Robolectric.buildActivity(DocListActivity.class, intent).setup().get();
        // The pull-to-refresh widget wraps a ListView, and getRefreshableView returns that inner
        // list.
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.discussion_summary_list_list_view))
                .getRefreshableView();
        // The list counts as loaded once it has more children than header views, meaning at least
        // one document row exists.
        UcSession.waitFor(() -> list.getChildCount() > list.getHeaderViewsCount());

        // The first child after the headers is the first document row, and only its title view is
        // checked.
        TextView title = (TextView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.summary_item_title_tv);
        assertTrue(title.getText().toString().contains("Plan"));
        // The position passed is the header count so that it matches the first data row. The id 0
        // is passed as given.
        list.performItemClick(list.getChildAt(list.getHeaderViewsCount()), list.getHeaderViewsCount(), 0);
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocReviewActivity.class.getName(), review.getComponent().getClassName());
    }
}
