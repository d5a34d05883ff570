/*
 * Covers the group broadcast list. Feeds are added on the stub server for project groups, and a
 * ChatRoomSession is built from the intent that starting the group chat produces.
 * ChatBroadCastListActivity is then opened with a feed type and that session, the same extras the
 * room's More popup sends. The tests check three things: only this group's feeds of the requested
 * type are listed, and one opens WebViewUi with the group id; the popup's task and form entries
 * start the list with their type; a feed announced by a message appears in a list that started
 * empty. Setup waits for the cloud login exchange to end first.
 */
package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.common.WebViewUi;
import com.sellelor.uc.base.widget.ChatMorePopWindow;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.testing.UcSession;
import com.velvovik.cloud.YKConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.uc.UcServer;

/**
 * 项目组广播：只列出分享到本组的广播，点开看详情页。
 */
@RunWith(RobolectricTestRunner.class)
public class ChatBroadCastListActivityTest {
    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        UcSession.logInWithChannel("me@test");
        // 登录后的后台任务用 UC 的令牌换取云盘登录：这里没有云盘服务，换取以“连接服务器失败”的提示结束（有回复时记下状态）。
        // 等它结束再打开列表，免得这条提示落在列表的提示之后
        Application app = RuntimeEnvironment.getApplication();
        String noCloud = app.getString(R.string.tip_connect_server_failed);
        // Whichever comes first ends the wait: a nonzero user-info status or the connect-failed
        // toast.
        UcSession.waitFor(() -> YKConfig.getUserInfoStatus(app) != 0
                || noCloud.equals(ShadowToast.getTextOfLatestToast()));
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void listsTheGroupFeedAndOpensAPost() throws Exception {
        int group = server.addProjectGroup(me, "Launch", peer);
        int other = server.addProjectGroup(me, "Other", peer);
        // Apart from the group, both feeds differ only in id (31 vs 32), title and URL, so seeing
        // only "Release notes" shows that the list filters by group.
        server.addGroupBBSFeed(group, 3, 31, "bbs", "Release notes", "http://localhost/bbs/31");
        server.addGroupBBSFeed(other, 3, 32, "bbs", "Elsewhere", "http://localhost/bbs/32");

        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startGroupChat(app, group, "Launch", 0, 0, null);
        // The session is built straight from the chat intent without creating the room activity,
        // which gives the list the session extra it reads.
        ChatRoomSession session = new ChatRoomSession(app, shadowOf(app).getNextStartedActivity());
        // 聊天室“更多”弹窗的“广播”项这样打开列表
        Intent intent = new Intent(app, ChatBroadCastListActivity.class)
                .putExtra("extra_bbs_feed_type", "bbs").putExtra("extra_session_info", session);
        ChatBroadCastListActivity activity = Robolectric.buildActivity(ChatBroadCastListActivity.class, intent)
                .setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.chat_bbs_listview)).getRefreshableView();
        // Header views come before the data rows, so counts and child indexes below are offset by
        // headers. A child past them means the first feed row has been laid out.
        int headers = list.getHeaderViewsCount();
        UcSession.waitFor(() -> list.getChildCount() > headers);

        // With headers and footers removed, exactly one data row is left, so the other group's
        // feed is not listed.
        assertEquals(headers + 1, list.getCount() - list.getFooterViewsCount());
        assertEquals("Release notes",
                ((TextView) list.getChildAt(headers).findViewById(R.id.title)).getText().toString());
        list.performItemClick(list.getChildAt(headers), headers, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewUi.class.getName(), detail.getComponent().getClassName());
        // The detail screen must receive the group as the "group_id" extra; 0 is the default when
        // that extra is missing.
        assertEquals(group, detail.getIntExtra("group_id", 0));
    }

    @Test
    public void theTaskAndFormEntriesOfTheMorePopupOpenTheirLists() throws Exception {
        int group = server.addProjectGroup(me, "Launch", peer);
        server.addGroupBBSFeed(group, 3, 31, "bbs", "Release notes", "http://localhost/bbs/31");
        server.addGroupBBSFeed(group, 3, 33, "task", "Check the build", "http://localhost/bbs/33");
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startGroupChat(app, group, "Launch", 0, 0, null);
        ChatRoomSession session = new ChatRoomSession(app, shadowOf(app).getNextStartedActivity());
        // A bare Activity hosts the popup, so the intents the popup starts are recorded on it.
        Activity room = Robolectric.buildActivity(Activity.class).setup().get();
        ChatMorePopWindow more = new ChatMorePopWindow(room, session);
        more.showTaskIcon(1);
        more.showFormIcon(0);

        more.getPopWindow().getContentView().findViewById(R.id.ll_form).performClick();
        // The form entry only has to start a list of type "form". Reading its intent here makes
        // the next intent read the task list's.
        assertEquals("form", shadowOf(room).getNextStartedActivity().getStringExtra("extra_bbs_feed_type"));
        more.getPopWindow().getContentView().findViewById(R.id.ll_task).performClick();
        // The task list is built from the intent the popup itself made, so its session and type
        // extras are the popup's.
        ChatBroadCastListActivity activity = Robolectric.buildActivity(ChatBroadCastListActivity.class,
                shadowOf(room).getNextStartedActivity()).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.chat_bbs_listview)).getRefreshableView();
        int headers = list.getHeaderViewsCount();
        UcSession.waitFor(() -> list.getChildCount() > headers);
        // Of the group's bbs and task feeds, only the task feed is listed.
        assertEquals(headers + 1, list.getCount() - list.getFooterViewsCount());
        assertEquals("Check the build",
                ((TextView) list.getChildAt(headers).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aNewFeedShowsInAnEmptyList() throws Exception {
        int group = server.addProjectGroup(me, "Launch", peer);
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startGroupChat(app, group, "Launch", 0, 0, null);
        ChatRoomSession session = new ChatRoomSession(app, shadowOf(app).getNextStartedActivity());
        Intent intent = new Intent(app, ChatBroadCastListActivity.class)
                .putExtra("extra_bbs_feed_type", "bbs").putExtra("extra_session_info", session);
        ActivityController<ChatBroadCastListActivity> list = Robolectric.buildActivity(ChatBroadCastListActivity.class,
                intent).setup();
        ChatBroadCastListActivity activity = list.get();
        String noMore = activity.getString(R.string.uc_no_more_bbs_msg);
        // An empty first load ends with the no-more toast; waiting for it makes sure the first
        // fetch is over before the new feed is added.
        UcSession.waitFor(() -> noMore.equals(ShadowToast.getTextOfLatestToast()));

        // 空列表时组里来了一条新广播
        int feed = server.addGroupBBSFeed(group, 3, 31, "bbs", "Release notes", "http://localhost/bbs/31");
        // The message body is broadcast JSON with the detail URL, detailAuth 1 and customizedData.
        // customizedData is itself a JSON string holding the id returned by addGroupBBSFeed,
        // bbs_id 31, comment_enabled 1 and the title.
        server.sendText(peer, group, true, new JSONObject().put("detailURL", "http://localhost/bbs/31")
                .put("detailAuth", 1).put("customizedData", new JSONObject().put("feed_id", feed)
                        .put("bbs_id", 31).put("comment_enabled", 1).put("title", "Release notes").toString())
                .toString());

        // The list must show the new feed from the incoming message with no refresh done by the
        // test.
        assertTrue(UcSession.waitShows(activity, "Release notes"));
        // The controller is kept so the activity finishes its lifecycle before the server is
        // stopped in teardown.
        list.pause().stop().destroy();
    }
}
