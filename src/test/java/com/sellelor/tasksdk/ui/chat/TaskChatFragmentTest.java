package com.sellelor.tasksdk.ui.chat;

import static com.sellelor.tasksdk.testing.TaskSession.loop;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.testing.TaskSession;
import com.sellelor.tasksdk.ui.task.TaskContentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.task.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class TaskChatFragmentTest {
    private static final long USER = 221;
    private TaskServer server;
    private long serverTaskId;

    @Before
    public void setUp() throws Exception {
        server = TaskSession.startServer(USER, "chat", "聊任务");
        long mfId = server.getStore().createManifest(USER, "项目");
        serverTaskId = server.getStore().createTask(USER, mfId, "写周报");
        TaskSession.logIn(server, USER);
        assertTrue(loop(() -> TaskSession.task(USER, "项目", "写周报") != null));
    }

    @After
    public void tearDown() throws Exception {
        TaskSession.stop(server);
    }

    private boolean serverHasMessage(String text) {
        for (ObjectNode msg : server.getStore().getMessages(serverTaskId)) {
            if (msg.path("data_content").asText().contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void typedTextReachesTheTaskChat() throws Exception {
        Task task = TaskSession.task(USER, "项目", "写周报");
        Intent intent = new Intent().putExtra("extra_task_uid", task.uid);
        TaskContentActivity activity = Robolectric.buildActivity(TaskContentActivity.class, intent).setup().get();
        assertTrue(loop(() -> activity.findViewById(R.id.chat_text_tv) != null));

        ((EditText) activity.findViewById(R.id.chat_text_tv)).setText("周五前交");
        activity.findViewById(R.id.common_send_btn).performClick();

        assertTrue(loop(() -> serverHasMessage("周五前交")));
    }
}
