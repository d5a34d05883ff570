/*
 * Tests the message long-press menu in a one-to-one chat, against a stub UC server with a task
 * server mounted on it. longPress renders a text's row, long-presses its content view and returns
 * the message. pick then finds a menu entry by title id in the latest dialog and clicks it, so
 * each pick must follow the long press that opened that menu. The tests copy a received text, send
 * and recall a text, turn a text into a task and follow the task's source back to the chat, and
 * turn a text into a conference. Teardown waits for task sync, logs the task side out, then stops
 * the server.
 */
package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.base.util.ViewUtil;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.conf.AddConferenceActivity;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.testing.TaskSession;
import com.sellelor.tasksdk.ui.base.TaskEntryActivity;
import com.sellelor.tasksdk.ui.task.TaskContentActivity;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.TextContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.task.TaskServer;
import stubserver.task.TaskStore;
import stubserver.uc.UcServer;

/**
 * The long-press menu on a chat message: copy, recall, and the text's task and conference entries.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatOperationTest {
    private UcServer server;
    private TaskServer tasks;
    private int me;
    private int peer;
    private ChatRoomActivity activity;

    @Before
    public void logIn() throws Exception {
        UcSession.keepJvmOnStrayErrors();
        // the task screens drop a tap within a second of the last one; an earlier test's clock ran further than ours
        ReflectionHelpers.setStaticField(ViewUtil.class, "lastClickTime", 0L);
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        tasks = new TaskServer();
        server.mountTaskServer(tasks);
        UcSession.logInWithChannel("me@test");
    }

    @After
    public void stop() throws Exception {
        // Waits until the task sync service reports done, so sync work is finished before the
        // logout and server stop that follow.
        TaskSession.loop(() -> !ServiceFactory.instance().getSyncService().isSyncDown());
        TudouManager.getInstance().logout();
        UcSession.stop(server);
    }

    private void openChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The activity is kept in a field because longPress and find read its adapter and list.
        activity = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row of the message with this text, as the user does. */
    private Message longPress(String text) throws Exception {
        // Polls first because messages load asynchronously, then looks the position up again for
        // the render.
        UcSession.waitFor(() -> find(text) >= 0);
        int pos = find(text);
        // The row is rendered straight from the adapter; its content view carries the long-press
        // handler that opens the message menu.
        View row = activity.adapter.getView(pos, null, activity.chatMsgLV);
        row.findViewById(R.id.chat_msg_content_tv).performLongClick();
        return activity.adapter.getItem(pos);
    }

    private int find(String text) {
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            Object c = activity.adapter.getItem(i).getChatContent();
            if (c instanceof TextContent && text.equals(((TextContent) c).text)) {
                return i;
            }
        }
        return -1;
    }

    /** Picks the menu entry with this title in the message menu. */
    static void pick(int titleId) {
        // Reads the menu from the most recent dialog, so it must run right after the long press
        // that opened it.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.msg_menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by item id equal to the title string id, so an entry is found
            // wherever it sits in the menu.
            if (list.getAdapter().getItemId(i) == titleId) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.menu_item_btn).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No matching id means the menu lacked that action for this message; the error names the
        // title text.
        throw new AssertionError("no menu entry " + RuntimeEnvironment.getApplication().getString(titleId));
    }

    @Test
    public void copiesAReceivedTextAndRecallsMyOwn() throws Exception {
        server.sendText(peer, me, false, "from peer");
        openChat();

        longPress("from peer");
        pick(R.string.msg_copy_menu_title);
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must be the first item of the primary clip.
        assertEquals("from peer", clip.getPrimaryClip().getItemAt(0).getText().toString());

        ((EditText) activity.findViewById(R.id.chat_text_tv)).setText("oops");
        activity.findViewById(R.id.common_send_btn).performClick();
        // The recall is tried only once the sent text has a positive seq, not just a row.
        UcSession.waitFor(() -> find("oops") >= 0 && activity.adapter.getItem(find("oops")).seq > 0);
        longPress("oops");
        pick(R.string.msg_revocation_title);
        // The recalled row must leave the list, and the server must have received a call to its
        // revocation path.
        UcSession.waitFor(() -> find("oops") < 0);
        assertTrue(server.calls().stream().anyMatch(c -> c.contains("/message/revocation")));
    }

    @Test
    public void turnsATextIntoATask() throws Exception {
        server.sendText(peer, me, false, "write the report");
        openChat();

        // Before using the menu, polls until the task side is authorized and its assign query
        // returns code 0.
        UcSession.waitFor(() -> TudouManager.getInstance().isAuthrized()
                && DBManager.instance().getMfDAO().queryToAssignMfId().getCode() == 0);

        longPress("write the report");
        pick(R.string.msg_text_menu_create_task);

        // the task part takes the chat as a one-to-one source (its type 1) and makes the task
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskEntryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("write the report", started.getStringExtra("extra_task_name"));
        // The source type is read with -1 as the default, so a missing extra fails against 1.
        assertEquals(1L, started.getLongExtra("extra_task_source_type", -1));
        TaskEntryActivity entry = Robolectric.buildActivity(TaskEntryActivity.class, started).setup().get();
        // The entry screen finishes once it has made the task. The server store must then hold
        // exactly one task source record for me, polled on the task SDK's clock.
        UcSession.waitFor(entry::isFinishing);
        assertTrue(TaskSession.loopOnClock(() -> tasks.getStore().getRecords(TaskStore.TASK_SOURCE, me).size() == 1));

        // the task's source row names the chat and opens it
        UcSession.waitFor(() -> TaskSession.task(me, "待办", "write the report") != null);
        // The task is looked up in my list by list name and title; the wait above covers the sync
        // that brings it down.
        Task task = TaskSession.task(me, "待办", "write the report");
        TaskContentActivity content = Robolectric.buildActivity(TaskContentActivity.class,
                new Intent().putExtra("extra_task_uid", task.uid)).setup().get();
        TextView source = content.findViewById(com.sellelor.tasksdk.R.id.ts_task_detail_source);
        // The source row must name the peer's chat, "Peer", before it is tapped.
        UcSession.waitFor(() -> "Peer".contentEquals(source.getText()));
        TaskSession.aMomentLater();
        source.performClick();
        Intent external = shadowOf(content).getNextStartedActivity();
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(external.getAction())) {
            // the task screen's permission request on opening
            external = shadowOf(content).getNextStartedActivity();
        }
        assertEquals("com.sellelor.uc.action.externalChat", external.getAction());
        // The source tap sends the external chat action. CommonLoadingActivity built from it must
        // start the chat room with Peer's one-to-one session id, computed from the single-chat
        // type and the peer's user id.
        CommonLoadingActivity loading = Robolectric.buildActivity(CommonLoadingActivity.class, external).setup().get();
        Intent chat = shadowOf(loading).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(Message.getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, peer),
                chat.getLongExtra("extra_session_id", 0));
    }

    @Test
    public void turnsATextIntoAConference() throws Exception {
        server.sendText(peer, me, false, "Quarterly review");
        openChat();

        longPress("Quarterly review");
        pick(R.string.msg_text_change_to_conf);

        Intent started = shadowOf(activity).getNextStartedActivity();
        // The conference form is built from the started intent. Its subject is filled from the
        // text asynchronously, so the field is polled.
        AddConferenceActivity conf = Robolectric.buildActivity(AddConferenceActivity.class, started).setup().get();
        TextView subject = (TextView) conf.findViewById(R.id.add_conf_subject_et);
        UcSession.waitFor(() -> "Quarterly review".equals(subject.getText().toString()));
    }
}
