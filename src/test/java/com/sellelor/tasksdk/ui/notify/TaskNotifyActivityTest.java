/*
 * Checks that a list's notification screen shows news for a task and opens that task. setUp has a
 * second user send a text message aimed at a task in the test user's list, then logs in through
 * TaskSession. The test asks TudouManager to show that list's notifications from a bare Activity,
 * builds the activity it launched, waits for the task's row and clicks it.
 */
package com.sellelor.tasksdk.ui.notify;

import static com.sellelor.tasksdk.testing.TaskSession.loop;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.TaskNotify;
import com.sellelor.tasksdk.testing.TaskSession;
import com.sellelor.tasksdk.ui.task.TaskContentActivity;
import com.sellelor.uc.biz.appcenter.TudouManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.task.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class TaskNotifyActivityTest {
    private static final long USER = 301;
    private static final long PEER = 302;
    private TaskServer server;
    private long serverMfId;

    @Before
    public void setUp() throws Exception {
        server = TaskSession.startServer(USER, "reader", "看消息");
        server.getStore().addUser(PEER, "writer", "发消息");
        serverMfId = server.getStore().createManifest(USER, "客服", PEER);
        long taskId = server.getStore().createTask(USER, serverMfId, "回访客户");
        // Builds the sendMessages request: a data_list with one item whose target_id is the task
        // and whose data holds the text. The code 0 check makes setup fail at once if the store
        // rejects the message.
        ObjectNode req = new ObjectMapper().createObjectNode();
        ObjectNode item = req.putArray("data_list").addObject();
        item.put("data_id", 1);
        item.put("msg_type", 1);
        item.put("send_scope", 0);
        item.put("target_id", taskId);
        item.putObject("data").put("text_type", 1).put("text", "客户已回电");
        assertEquals(0, server.getStore().sendMessages(PEER, req).code);
        // Login comes last, after the task and message already exist on the server.
        TaskSession.logIn(server, USER);
    }

    @After
    public void tearDown() throws Exception {
        TaskSession.stop(server);
    }

    /**
     * Returns the adapter position of the first TaskNotify row whose task has this name. It
     * returns -1 when there is no adapter, no such row, or only rows whose task is null. The
     * adapter is read afresh on each step.
     */
    private static int positionOf(ListView list, String taskName) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TaskNotify && ((TaskNotify) item).task != null
                    && taskName.equals(((TaskNotify) item).task.taskName)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void todoSessionShowsTheListNewsAndOpensTheTask() throws Exception {
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        TudouManager.getInstance().showNotifyList(chat, serverMfId, "客服");
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(TaskNotifyActivity.class.getName(), intent.getComponent().getClassName());

        TaskNotifyActivity notify = Robolectric.buildActivity(TaskNotifyActivity.class, intent).setup().get();
        ListView list = notify.findViewById(R.id.ts_common_list_view);
        // The row shows up only after the notifications load, so its position is polled until it
        // exists and is looked up again for the click.
        assertTrue(loop(() -> positionOf(list, "回访客户") >= 0));

        list.performItemClick(null, positionOf(list, "回访客户"), 0);
        Intent open = shadowOf(notify).getNextStartedActivity();
        assertEquals(TaskContentActivity.class.getName(), open.getComponent().getClassName());
        // The uid passed by the click must equal the uid stored locally for the same task, found
        // by user, list name and task name.
        assertEquals(TaskSession.task(USER, "客服", "回访客户").uid, open.getStringExtra("extra_task_uid"));
    }
}
