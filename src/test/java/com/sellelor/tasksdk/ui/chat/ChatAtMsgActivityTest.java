/*
 * Checks that a message mentioning the user in a task chat shows a tip on the task screen, and
 * that following the tip opens the mention screen and clears the mention on the stub server. setUp
 * seeds the stub server with the user, a peer, a shared list and a task. It has the peer post one
 * message mentioning the user, then eleven plain ones, and only afterwards logs in, so the client
 * syncs all twelve. The test captures the intent the task screen starts, rebuilds what the mention
 * screen receives, and then polls both the screen's list and the server's mention list.
 */
package com.sellelor.tasksdk.ui.chat;

import static com.sellelor.tasksdk.testing.TaskSession.loop;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.library.im.data.AtData;
import com.sellelor.library.im.data.TextData;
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

import java.util.ArrayList;
import java.util.Collections;

import stubserver.task.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class ChatAtMsgActivityTest {
    private static final long USER = 231;
    private static final long PEER = 232;
    /**
     * One shared mapper builds both the send-messages bodies for the stub store and the empty
     * query passed to atMessageList.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private TaskServer server;

    @Before
    public void setUp() throws Exception {
        server = TaskSession.startServer(USER, "atme", "被提到");
        server.getStore().addUser(PEER, "peer", "同事");
        long mfId = server.getStore().createManifest(USER, "项目", PEER);
        long taskId = server.getStore().createTask(USER, mfId, "定方案");
        // Local id 1 is the only message that mentions USER; the test later expects the clicked
        // tip to carry seq 1, so this must stay the first message posted.
        peerSays(taskId, 1, "请确认方案", USER);
        // Eleven plain messages with local ids 2 to 12 follow, so the mentioned message is not the
        // latest one in the chat.
        for (int i = 2; i <= 12; i++) {
            peerSays(taskId, i, "进展" + i);
        }
        TaskSession.logIn(server, USER);
        // Login and sync run asynchronously, so the test polls until the task is in the local
        // store before any test starts.
        assertTrue(loop(() -> TaskSession.task(USER, "项目", "定方案") != null));
    }

    @After
    public void tearDown() throws Exception {
        TaskSession.stop(server);
    }

    /**
     * Builds a request with a single data_list entry: the given local id, message type 1, scope 0,
     * the task as target, and a text body. The store must answer code 0 or the setup fails. With
     * no atUserIds the at_user_ids array is never created at all.
     */
    private void peerSays(long taskId, long localId, String text, long... atUserIds) {
        ObjectNode req = MAPPER.createObjectNode();
        ObjectNode item = req.putArray("data_list").addObject();
        item.put("data_id", localId);
        item.put("msg_type", 1);
        item.put("send_scope", 0);
        item.put("target_id", taskId);
        ObjectNode data = item.putObject("data");
        data.put("text_type", 1);
        data.put("text", text);
        for (long id : atUserIds) {
            // withArray creates at_user_ids on the first id and returns that same array for every
            // later id.
            data.withArray("at_user_ids").add(id);
        }
        assertEquals(0, server.getStore().sendMessages(PEER, req).code);
    }

    private static boolean shows(ListView list, String text) {
        // The adapter is re-checked for null on each pass, so a list that has no adapter yet
        // yields false instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TextData && text.equals(((TextData) item).msgContent)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void atTipOpensTheMentionAndClearsIt() throws Exception {
        Task task = TaskSession.task(USER, "项目", "定方案");
        Intent intent = new Intent().putExtra("extra_task_uid", task.uid);
        TaskContentActivity content = Robolectric.buildActivity(TaskContentActivity.class, intent).setup().get();
        // The tips bar appears only after the synced mention is seen, so its visibility is polled.
        assertTrue(loop(() -> {
            View tips = content.findViewById(R.id.chat_at_message_tips);
            return tips != null && tips.getVisibility() == View.VISIBLE;
        }));

        // Robolectric does not launch the next screen; it records the started intent, which is
        // read back below.
        content.findViewById(R.id.chat_tips_ly).performClick();
        Intent atIntent = shadowOf(content).getNextStartedActivity();
        assertEquals(ChatAtMsgActivity.class.getName(), atIntent.getComponent().getClassName());

        // the system hands the screen a copy of the intent taken at the start, while the list
        // still held the clicked tip (the tips bar drops it from the shared list right after)
        AtData clicked = atIntent.getParcelableExtra("extra_at_data");
        Intent delivered = new Intent(atIntent).putParcelableArrayListExtra("extra_at_data_list",
                new ArrayList<>(Collections.singletonList(clicked)));
        // Seq 1 matches the first message posted in setUp, the one that mentions USER.
        assertEquals(1, clicked.seq);

        ChatAtMsgActivity at = Robolectric.buildActivity(ChatAtMsgActivity.class, delivered).setup().get();
        ListView list = at.findViewById(R.id.chat_room_list_view);
        assertTrue(loop(() -> shows(list, "请确认方案")));
        // An empty result from the server's mention list shows that opening the mention cleared it
        // there.
        assertTrue(loop(() -> server.getStore().atMessageList(USER, MAPPER.createObjectNode()).data.size() == 0));
    }
}
