/*
 * Runs the task module as a chat user reaches it, with a local task server attached to the local
 * chat server so both know the same two users by id. Tests seed lists and tasks straight into the
 * task server's store, log in through chat and wait until the task module has signed in. They then
 * drive the task, notice and chat-list screens and check both what they show and the records the
 * store holds. Colleague actions are sent as batch syncs under the peer's id, and a second login
 * as the peer shows what reaches them. Static state in ViewUtil and DBManager, both logins and the
 * servers are reset around each test.
 */
package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.base.data.UrlPathHelper;
import com.sellelor.base.touchgallery.TouchView.UrlTouchImageView;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.base.widget.PopupMenu;
import com.sellelor.external.pulltorefresh.library.PullToRefreshGridView;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Attach;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.TaskNotify;
import com.sellelor.tasksdk.testing.TaskSession;
import com.sellelor.tasksdk.ui.base.MainActivity;
import com.sellelor.tasksdk.ui.mf.MFMemberSelectActivity;
import com.sellelor.tasksdk.ui.mf.MfFirstUseGuideActivity;
import com.sellelor.tasksdk.ui.notify.TaskNotifyActivity;
import com.sellelor.tasksdk.ui.task.FileReceiveActivity;
import com.sellelor.tasksdk.ui.task.TaskContentActivity;
import com.sellelor.tasksdk.ui.task.TaskFileListActivity;
import com.sellelor.tasksdk.ui.task.ViewImageActivity;
import com.sellelor.tasksdk.ui.tasklist.TaskListActivity;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.settings.AppInfo;
import com.sellelor.uc.biz.settings.UserMgr;
import com.sellelor.uc.testing.UcSession;

import cn.com.pelvoto.oa.FragmentContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import stubserver.task.TaskServer;
import stubserver.task.TaskStore;
import stubserver.uc.UcServer;

/**
 * The task part as a chat user meets it: the app centre's task entry, a task's attachments on the chat
 * file server, and task notices in the chat list, with the task server stand-in mounted in the chat stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskAppTest {
    private UcServer uc;
    private TaskServer tasks;
    /**
     * Ids the chat server assigns; the task store gets its users under the same ids.
     */
    private int me;
    private int peer;
    /**
     * Client-side id for colleague jobs, decremented before each use, so jobs get -1, -2 and so on
     * and never repeat within a test.
     */
    private long colleagueLocalId;

    @Before
    public void setUp() throws Exception {
        UcSession.keepJvmOnStrayErrors();
        // the task screens drop a tap within a second of the last one; an earlier test's clock ran further than ours
        ReflectionHelpers.setStaticField(ViewUtil.class, "lastClickTime", 0L);
        uc = UcSession.startServer();
        me = uc.addUser("me@test", "secret", "Me");
        peer = uc.addUser("peer@test", "secret", "Peer");
        tasks = new TaskServer();
        // The task store learns the same users under the chat server's ids and accounts.
        tasks.getStore().addUser(me, "me@test", "Me");
        tasks.getStore().addUser(peer, "peer@test", "Peer");
        // Attaches the task server to the chat server before any login, so the task module can
        // reach it when it signs in.
        uc.mountTaskServer(tasks);
    }

    @After
    public void tearDown() throws Exception {
        // Pending task syncs end first; then the task module and chat log out and the server
        // stops.
        TaskSession.letSyncsEnd();
        TudouManager.getInstance().logout();
        UcSession.stop(uc);
        // the task part keeps its user database helper in a static: the next test's user, with the same id, would find
        // this test's notices there, under the ids the next stand-in gives its own messages
        ReflectionHelpers.setStaticField(DBManager.class, "instance", null);
    }

    /** Chat login; the task part signs in with it and makes its first sync. */
    private void logIn() throws Exception {
        logInAs("me@test");
    }

    /**
     * Chat login as the account; waits for the task part to sign in and make its first sync: the chat list asks the
     * task part for its to-do sessions' names and unread counts only once it has signed in.
     */
    private static void logInAs(String account) throws Exception {
        UcSession.logInWithChannel(account);
        // Ready once the task module reports it is authorised and queryToAssignMfId on its
        // database returns code 0.
        UcSession.waitFor(() -> TudouManager.getInstance().isAuthrized()
                && DBManager.instance().getMfDAO().queryToAssignMfId().getCode() == 0);
    }

    /** The chat list (sessions) of whoever is logged in. */
    private static Activity openChats() {
        // FragmentContainer with the SESSION_LIST tag hosts the chat session list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentContainer.class)
                .putExtra(FragmentContainer.FRAGMENT_TAG, FragmentContainer.SESSION_LIST);
        return Robolectric.buildActivity(FragmentContainer.class, intent).setup().get();
    }

    /** I log out; the colleague logs in here next and opens the chat list. */
    private static Activity colleagueLogsInToChats() throws Exception {
        // Lets my task syncs end before logging out, so the peer's login starts without them.
        TaskSession.letSyncsEnd();
        UserMgr.getInstance().logout();
        logInAs("peer@test");
        return openChats();
    }

    /** App centre → tasks: the task part's home screen. */
    private MainActivity openTasksFromAppCentre() throws Exception {
        // Opens the app list and searches its grid for the tile with the task icon; if several
        // match, the last one wins.
        AppListActivity apps = Robolectric.buildActivity(AppListActivity.class).setup().get();
        GridView grid = ((PullToRefreshGridView) apps.findViewById(R.id.gridView)).getRefreshableView();
        ListAdapter adapter = grid.getAdapter();
        int tile = -1;
        for (int p = 0; p < adapter.getCount(); p++) {
            if (((AppInfo) adapter.getItem(p)).imgId == R.drawable.uc_app_tudou_icon) {
                tile = p;
            }
        }
        // The tile's position serves as both position and id of the click; the started intent must
        // be the task module's MainActivity, which is then built from it.
        grid.performItemClick(null, tile, tile);
        Intent home = shadowOf(apps).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, home).setup().get();
    }

    /**
     * Depth-first search for the first shown view of the type; isShown also needs every ancestor
     * visible, so views in hidden branches are passed over.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown()) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the group index of the list named mfName, or -1 while the adapter is missing or the
     * group has not arrived, so it can be polled.
     */
    private static int groupOf(ExpandableListView list, String mfName) {
        for (int i = 0; list.getExpandableListAdapter() != null && i < list.getExpandableListAdapter().getGroupCount(); i++) {
            Object item = list.getExpandableListAdapter().getGroup(i);
            if (item instanceof Manifest && mfName.equals(((Manifest) item).mfName)) {
                return i;
            }
        }
        return -1;
    }

    /** 在会话列表里点开任务清单 listId 的待办会话 */
    private static void tapToDoSession(Activity chats, long listId) {
        ListView list = ((PullToRefreshListView) chats.findViewById(R.id.msg_session_list_list_view)).getRefreshableView();
        // The to-do session's chat id is derived from the to-do task session type and the list id.
        long todo = Message.getChatSessionID(Constants.SESSION_TYPE_TODO_TASK, (int) listId);
        int row = 0;
        // Walks rows from the top, skipping rows that are not SessionInfo, until it reaches the
        // to-do session's row, then clicks that row.
        while (!(list.getItemAtPosition(row) instanceof SessionInfo)
                || ((SessionInfo) list.getItemAtPosition(row)).getChatSessionID() != todo) {
            row++;
        }
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /**
     * First position in the list's adapter holding an item of this type, or -1.
     */
    private static int rowOf(ListView list, Class<?> type) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (type.isInstance(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aListShowsItsDoneTaskUnderItsHeading() throws Exception {
        // Two tasks in one list of mine, seeded before login so the first sync brings them.
        long mfId = tasks.getStore().createManifest(me, "迭代计划");
        tasks.getStore().createTask(me, mfId, "写周报");
        tasks.getStore().createTask(me, mfId, "交报销单");
        logIn();
        assertTrue(TaskSession.loopOnClock(() -> TaskSession.task(me, "迭代计划", "交报销单") != null));
        // Completes one task through the task module's own service, then waits until the store
        // records it with is_complete 1.
        ServiceFactory.instance().getTaskService().completeTask(TaskSession.task(me, "迭代计划", "交报销单").uid);
        assertTrue(TaskSession.loopOnClock(() -> tasks.getStore().getRecords(TaskStore.TASK, me).stream()
                .anyMatch(t -> "交报销单".equals(t.path("task_name").asText()) && t.path("is_complete").asInt() == 1)));

        MainActivity home = openTasksFromAppCentre();
        ExpandableListView lists = find(home.getWindow().getDecorView(), ExpandableListView.class);
        UcSession.waitFor(() -> groupOf(lists, "迭代计划") >= 0);
        TaskSession.aMomentLater();
        // The click position adds the header views to the group index.
        lists.performItemClick(null, lists.getHeaderViewsCount() + groupOf(lists, "迭代计划"), 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        // Skips first-use guide intents until the list screen's intent.
        while (open.getComponent().getClassName().equals(MfFirstUseGuideActivity.class.getName())) {
            // the first-use guide the home screen shows over itself
            open = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(TaskListActivity.class.getName(), open.getComponent().getClassName());

        TaskListActivity list = Robolectric.buildActivity(TaskListActivity.class, open).setup().get();
        // The done heading counts one task, and the open task 写周报 shows directly.
        assertTrue(UcSession.waitShows(list, "已完成（1）"));
        assertTrue(UcSession.waitShows(list, "写周报"));
        ListView rows = list.findViewById(com.sellelor.tasksdk.R.id.ts_common_list_view);
        // Tapping the Category row, the done heading, unfolds the done task below it.
        rows.performItemClick(null, rows.getHeaderViewsCount() + rowOf(rows, Category.class), 0);
        assertTrue(UcSession.waitShows(list, "交报销单"));
    }

    /** The colleague's client makes a task in the shared list with this executor. */
    private void colleagueMakesTask(long mfId, String name, long executor) {
        // Builds the batch sync request the peer's client would send: one job with action 1 on a
        // TASK record, a fresh negative data_id, and task fields naming the list, creator and
        // executor.
        ObjectNode req = new ObjectMapper().createObjectNode();
        ObjectNode job = req.putArray("data_list").addObject();
        job.put("job_id", 1).put("data_type", TaskStore.TASK).put("action", 1).put("data_id", --colleagueLocalId);
        job.putObject("data").put("task_name", name).put("mf_id", mfId).put("creator_id", peer)
                .put("executor_id", executor).put("order_num", 1).put("is_complete", 0).put("is_deleted", 0);
        // Code 0 means the store accepted the job under the peer's id.
        assertEquals(0, tasks.getStore().batchSync(peer, req).code);
    }

    @Test
    public void aTaskAColleagueAssignsShowsAsAToDoSessionThatOpensItsNotices() throws Exception {
        // Both lists belong to the peer and are shared with me, so my sync receives their tasks.
        long mfId = tasks.getStore().createManifest(peer, "客户回访", me);
        long fairId = tasks.getStore().createManifest(peer, "展会筹备", me);
        logIn();
        Activity chats = openChats();

        // a task the colleague keeps for themselves only reaches my copy of the list, no to-do session
        colleagueMakesTask(mfId, "整理名单", peer);
        assertTrue(TaskSession.loopOnClock(() -> TaskSession.task(me, "客户回访", "整理名单") != null));
        TaskSession.aMomentLater();
        assertFalse(UcSession.shows(chats.getWindow().getDecorView(), "客户回访"));

        // a task the colleague makes with me as its executor
        colleagueMakesTask(mfId, "回访张总", me);
        // With me as executor, the task shows in the chat list as a to-do session.
        assertTrue(UcSession.waitShows(chats, "回访张总"));
        // and one in another list: its own to-do session
        colleagueMakesTask(fairId, "布置展台", me);
        // A task in the second list brings its own session, and the first list's session now shows
        // too.
        assertTrue(UcSession.waitShows(chats, "布置展台"));
        assertTrue(UcSession.waitShows(chats, "客户回访"));
        tapToDoSession(chats, mfId);

        Intent notices = shadowOf(chats).getNextStartedActivity();
        assertEquals(TaskNotifyActivity.class.getName(), notices.getComponent().getClassName());
        TaskNotifyActivity activity = Robolectric.buildActivity(TaskNotifyActivity.class, notices).setup().get();
        ListView items = activity.findViewById(com.sellelor.tasksdk.R.id.ts_common_list_view);
        // The notice screen for list mfId lists only that list's notices: 回访张总 shows, 布置展台 does
        // not.
        UcSession.waitFor(() -> rowOf(items, TaskNotify.class) >= 0);
        assertTrue(UcSession.waitShows(activity, "回访张总"));
        assertFalse(UcSession.shows(activity.getWindow().getDecorView(), "布置展台"));
    }

    @Test
    public void aColleaguePickedAsExecutorGetsTheTaskInTheirNotices() throws Exception {
        // A list of mine shared with the peer, holding one task that will get the peer as
        // executor.
        long mfId = tasks.getStore().createManifest(me, "年会筹备", peer);
        tasks.getStore().createTask(me, mfId, "预订场地");
        logIn();
        assertTrue(TaskSession.loopOnClock(() -> TaskSession.task(me, "年会筹备", "预订场地") != null));

        // the task's executor bar → the colleague in the member picker
        pickExecutor("年会筹备", "预订场地", peer);

        // the colleague logs in here next: the list's to-do session → the task's notice → the task names them executor
        Activity chats = colleagueLogsInToChats();
        assertTrue(UcSession.waitShows(chats, "年会筹备"));
        tapToDoSession(chats, mfId);
        TaskNotifyActivity activity = Robolectric.buildActivity(TaskNotifyActivity.class,
                shadowOf(chats).getNextStartedActivity()).setup().get();
        // The list's to-do session, tapped as the peer, opens a notice for 预订场地.
        assertTrue(UcSession.waitShows(activity, "预订场地"));
        ListView items = activity.findViewById(com.sellelor.tasksdk.R.id.ts_common_list_view);
        // Tapping the notice row, offset by the header views, opens that task's content screen.
        items.performItemClick(null, items.getHeaderViewsCount() + rowOf(items, TaskNotify.class), 0);
        TaskContentActivity task = Robolectric.buildActivity(TaskContentActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The task shows the executor-change message built from the actor's name Me and the self
        // and you strings.
        assertTrue(UcSession.waitShows(task, task.getString(com.sellelor.tasksdk.R.string.ts_notify_task_up_executor_msg, "Me",
                task.getString(com.sellelor.tasksdk.R.string.ts_common_self), task.getString(com.sellelor.tasksdk.R.string.ts_common_you))));
    }

    /** The task's executor bar → this member in the member picker, until the task server has it as executor. */
    private void pickExecutor(String mfName, String taskName, long executor) throws Exception {
        // Opens the task's content screen by its local uid, taps the executor bar and builds the
        // member picker from the intent it starts.
        TaskContentActivity content = Robolectric.buildActivity(TaskContentActivity.class,
                new Intent().putExtra("extra_task_uid", TaskSession.task(me, mfName, taskName).uid)).setup().get();
        TaskSession.aMomentLater();
        content.findViewById(com.sellelor.tasksdk.R.id.ts_action_bar_executor_area).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(content).getNextStartedActivityForResult();
        MFMemberSelectActivity select = Robolectric.buildActivity(MFMemberSelectActivity.class, pick.intent).setup().get();
        ListView members = select.findViewById(com.sellelor.tasksdk.R.id.ts_common_list_view);
        // Members load asynchronously, so the row is clicked once it is present.
        UcSession.waitFor(() -> memberRow(members, executor) >= 0);
        members.performItemClick(null, memberRow(members, executor), 0);
        // The picker's result intent is fed back to the content screen as if the picker had
        // finished.
        shadowOf(content).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        // Returns only once the store's record of this task, under my id, names the executor.
        assertTrue(TaskSession.loopOnClock(() -> tasks.getStore().getRecords(TaskStore.TASK, me).stream()
                .anyMatch(t -> taskName.equals(t.path("task_name").asText()) && t.path("executor_id").asLong() == executor)));
    }

    /** Whether the session list shows list listId's to-do session with its new-notice mark. */
    private static boolean showsUnreadToDoSession(Activity chats, long listId) {
        ListView list = ((PullToRefreshListView) chats.findViewById(R.id.msg_session_list_list_view)).getRefreshableView();
        // The same chat id derivation as for tapping the session.
        long todo = Message.getChatSessionID(Constants.SESSION_TYPE_TODO_TASK, (int) listId);
        for (int row = 0; row < list.getCount(); row++) {
            if (list.getItemAtPosition(row) instanceof SessionInfo
                    && ((SessionInfo) list.getItemAtPosition(row)).getChatSessionID() == todo) {
                // Builds the row's view fresh from the adapter so its unread mark reflects the
                // current data.
                View view = list.getAdapter().getView(row, null, list);
                return view.findViewById(R.id.session_item_newnum_tv).getVisibility() == View.VISIBLE;
            }
        }
        // Also false while the session row is not there yet, so the helper can be polled.
        return false;
    }

    @Test
    public void aColleagueMadeExecutorInTwoListsWhileAwayHasBothListsToDoSessionsAfterLogin() throws Exception {
        long partyId = tasks.getStore().createManifest(me, "年会筹备", peer);
        long visitId = tasks.getStore().createManifest(me, "客户回访", peer);
        tasks.getStore().createTask(me, partyId, "预订场地");
        tasks.getStore().createTask(me, visitId, "回访张总");
        logIn();
        // Both tasks must reach the task module before their executors can be changed.
        assertTrue(TaskSession.loopOnClock(() -> TaskSession.task(me, "年会筹备", "预订场地") != null
                && TaskSession.task(me, "客户回访", "回访张总") != null));
        pickExecutor("年会筹备", "预订场地", peer);
        pickExecutor("客户回访", "回访张总", peer);

        // the colleague logs in here next: each list's to-do session, marked new
        Activity chats = colleagueLogsInToChats();
        assertTrue(UcSession.waitShows(chats, "客户回访"));
        assertTrue(UcSession.waitShows(chats, "年会筹备"));
        // Each list's to-do session must carry the new-notice mark, not just be listed.
        UcSession.waitFor(() -> showsUnreadToDoSession(chats, partyId) && showsUnreadToDoSession(chats, visitId));
    }

    @Test
    public void aListsNoticeScreenAddsItsOlderNoticesAtTheEnd() throws Exception {
        // A list of the peer's shared with me; twelve tasks naming me as executor give twelve
        // notices.
        long mfId = tasks.getStore().createManifest(peer, "客户回访", me);
        logIn();
        Activity chats = openChats();
        for (int i = 1; i <= 12; i++) {
            colleagueMakesTask(mfId, "回访" + i, me);
        }
        assertTrue(UcSession.waitShows(chats, "回访12"));
        tapToDoSession(chats, mfId);
        TaskNotifyActivity activity = Robolectric.buildActivity(TaskNotifyActivity.class,
                shadowOf(chats).getNextStartedActivity()).setup().get();
        ListView items = activity.findViewById(com.sellelor.tasksdk.R.id.ts_common_list_view);
        // The first page holds ten notices.
        UcSession.waitFor(() -> noticeNames(items).size() == 10);

        // the user drags the list to its end and lets go: the loading row shows until the next page is in
        for (int i = 0; i < 20 && items.getLastVisiblePosition() < items.getCount() - 1; i++) {
            items.scrollListBy(items.getHeight());
        }
        for (int state : new int[] {AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL,
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE}) {
            // Plays the scroll states of a drag released at the end by calling AbsListView's
            // non-public reportScrollStateChange with TOUCH_SCROLL then IDLE, which reaches the
            // list's scroll listener.
            ReflectionHelpers.callInstanceMethod(AbsListView.class, items, "reportScrollStateChange",
                    ReflectionHelpers.ClassParameter.from(int.class, state));
        }
        // The last adapter item is the loading row; it is visible right after the release and
        // turns GONE once the next page is in.
        View loading = items.getAdapter().getView(items.getAdapter().getCount() - 1, null, items);
        assertEquals(View.VISIBLE, loading.getVisibility());
        UcSession.waitFor(() -> loading.getVisibility() == View.GONE);
        List<String> names = noticeNames(items);
        // Twelve names with no duplicates, including the two oldest: the second page adds the two
        // older notices without repeating any.
        assertEquals(12, names.size());
        assertEquals(12, new HashSet<>(names).size());
        assertTrue(names.contains("回访1") && names.contains("回访2"));
    }

    /**
     * Task names of the TaskNotify items in adapter order; other rows, such as the loading row,
     * are skipped.
     */
    private static List<String> noticeNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof TaskNotify) {
                names.add(((TaskNotify) list.getAdapter().getItem(i)).task.taskName);
            }
        }
        return names;
    }

    /**
     * Position of the Member with this user id in the picker's adapter, or -1 while the members
     * load.
     */
    private static int memberRow(ListView list, long userId) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Member && ((Member) item).userId == userId) {
                return i;
            }
        }
        return -1;
    }

    /** The gallery app: answers a picked item's file path, as MediaStore does. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the paths the test adds are the ones the provider instance reads; a picked
         * item's uri ends with its index in this list.
         */
        static final List<String> picked = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // Answers a one-row cursor whose DATA column holds the path at the uri's last segment;
            // for example, a uri ending in 1 gives the second path added.
            cursor.addRow(new Object[] {picked.get(Integer.parseInt(uri.getLastPathSegment()))});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Adds → 相册 in the task's file list, and the gallery answers this file. */
    private void attachFromGallery(TaskFileListActivity files, File file) {
        // Adds the file first so the index in the uri below points at it.
        Gallery.picked.add(file.getAbsolutePath());
        TaskSession.aMomentLater();
        files.findViewById(com.sellelor.tasksdk.R.id.ts_common_global_add_btn).performClick();
        // After the add button, the 相册 entry of the dialog starts a pick intent for result.
        TaskSession.clickInLatestDialog("相册");
        ShadowActivity.IntentForResult pick = shadowOf(files).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The uri ends with the index of the path just added; with one path in the list it is 0.
        Uri item = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(Gallery.picked.size() - 1));
        shadowOf(files).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(item));
    }

    /**
     * The Attach row whose fileName equals name, or null while it is missing.
     */
    private static Attach row(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Attach && name.equals(((Attach) item).fileName)) {
                return (Attach) item;
            }
        }
        return null;
    }

    /** Taps the file's row; returns the screen it opens. */
    private static Intent tap(TaskFileListActivity files, ListView list, String name) {
        // Compares by identity with the row found by name and clicks each position holding it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == row(list, name)) {
                list.performItemClick(null, i, 0);
            }
        }
        return shadowOf(files).getNextStartedActivity();
    }

    @Test
    public void aPictureAndAFileAttachToATaskAndDownloadAgain() throws Exception {
        long mfId = tasks.getStore().createManifest(me, "资料");
        tasks.getStore().createTask(me, mfId, "收集合同");
        logIn();
        assertTrue(TaskSession.loopOnClock(() -> TaskSession.task(me, "资料", "收集合同") != null));
        // Routes MediaStore queries to Gallery so picked uris resolve to the written files.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        byte[] picture = new byte[3000];
        // Seed 7 makes the 3000 picture bytes the same on every run, for the byte comparison at
        // the end.
        new Random(7).nextBytes(picture);
        File pictureFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "合影.png");
        Files.write(pictureFile.toPath(), picture);
        File docFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "合同.pdf");
        Files.write(docFile.toPath(), "%PDF-1.4 合同正文".getBytes(StandardCharsets.UTF_8));

        // the task's more menu → 附件
        TaskContentActivity content = Robolectric.buildActivity(TaskContentActivity.class,
                new Intent().putExtra("extra_task_uid", TaskSession.task(me, "资料", "收集合同").uid)).setup().get();
        TaskSession.aMomentLater();
        content.findViewById(com.sellelor.tasksdk.R.id.ts_common_more_btn).performClick();
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(com.sellelor.tasksdk.R.id.base_popup_menu_list_view);
        // Clicks the popup menu entry whose title resource is the file menu title.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((PopupMenu.PopupMenuItem) menu.getAdapter().getItem(i)).titleResId
                    == com.sellelor.tasksdk.R.string.ts_task_detail_menu_file_title) {
                menu.performItemClick(null, i, 0);
            }
        }
        Intent open = shadowOf(content).getNextStartedActivity();
        // Skips started intents until the file list's, including any without a component.
        while (!TaskFileListActivity.class.getName().equals(open.getComponent() == null ? null
                : open.getComponent().getClassName())) {
            open = shadowOf(content).getNextStartedActivity();
        }
        TaskFileListActivity files = Robolectric.buildActivity(TaskFileListActivity.class, open).setup().get();
        ListView list = ((PullToRefreshListView) files.findViewById(com.sellelor.tasksdk.R.id.ts_common_list_view))
                .getRefreshableView();

        attachFromGallery(files, pictureFile);
        attachFromGallery(files, docFile);
        // Both attachments reach the store as records under my id.
        assertTrue(TaskSession.loopOnClock(() -> tasks.getStore().getRecords(TaskStore.ATTACH, me).size() == 2));
        // State 0 on both rows is the condition waited for before the rows are tapped.
        UcSession.waitFor(() -> row(list, "合影.png") != null && row(list, "合影.png").state == 0
                && row(list, "合同.pdf") != null && row(list, "合同.pdf").state == 0);

        // the file opens in the file screen, which downloads it
        Intent fileScreen = tap(files, list, "合同.pdf");
        assertEquals(FileReceiveActivity.class.getName(), fileScreen.getComponent().getClassName());
        Attach doc = fileScreen.getParcelableExtra("extra_attach");
        // The local path the download goes to, derived from the attachment's file name and
        // download URL.
        String docPath = UrlPathHelper.getUrlPath(doc.fileName, doc.getDownUrl());
        FileReceiveActivity receive = Robolectric.buildActivity(FileReceiveActivity.class, fileScreen).setup().get();
        // A confirmation dialog may appear before downloading; its 继续 button goes on.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            TaskSession.clickInLatestDialog("继续");
        }
        // The preview area showing is the sign the download finished.
        UcSession.waitFor(() -> receive.findViewById(com.sellelor.tasksdk.R.id.ll_preview).getVisibility() == View.VISIBLE);
        // The downloaded file matches the written document byte for byte.
        assertArrayEquals(Files.readAllBytes(docFile.toPath()), Files.readAllBytes(new File(docPath).toPath()));

        // the picture opens in the image viewer, which downloads it
        Intent viewer = tap(files, list, "合影.png");
        assertEquals(ViewImageActivity.class.getName(), viewer.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(ViewImageActivity.class, viewer).setup().get();
        // Waits for the image view to have a local path, which it gets once the picture is
        // downloaded.
        UcSession.waitFor(() -> find(shown.getWindow().getDecorView(), UrlTouchImageView.class) != null
                && find(shown.getWindow().getDecorView(), UrlTouchImageView.class).getLocalPath() != null);
        File imagePath = new File(find(shown.getWindow().getDecorView(), UrlTouchImageView.class).getLocalPath());
        assertArrayEquals(picture, Files.readAllBytes(imagePath.toPath()));
    }
}
