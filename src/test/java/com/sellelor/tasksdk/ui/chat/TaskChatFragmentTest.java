/*
 * Tests the chat on a task screen in two ways: typed text must be sent to the stub server, and a
 * picture returned from the album picker must appear as an image row. setUp creates a list and a
 * task on the stub server, logs in, and waits until the task syncs. It keeps the server's task id
 * so serverHasMessage can read that task's messages. Each test opens TaskContentActivity with the
 * local task uid and polls, because syncing and sending run asynchronously.
 */
package com.sellelor.tasksdk.ui.chat;

import static com.sellelor.tasksdk.testing.TaskSession.loop;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.widget.ChatMediaPanel;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import stubserver.task.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class TaskChatFragmentTest {
    private static final long USER = 221;
    private TaskServer server;
    /**
     * Server-side id of the task, used only to look up its messages in the stub store.
     */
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

    /**
     * Matches by substring on data_content, so the typed text only has to appear somewhere in a
     * stored message.
     */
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
        // The chat input is polled for, since the check allows for it not existing right after
        // setup.
        assertTrue(loop(() -> activity.findViewById(R.id.chat_text_tv) != null));

        ((EditText) activity.findViewById(R.id.chat_text_tv)).setText("周五前交");
        activity.findViewById(R.id.common_send_btn).performClick();

        // Sending reaches the server asynchronously after the click, so the server store is
        // polled.
        assertTrue(loop(() -> serverHasMessage("周五前交")));
    }

    @Test
    public void aPicturePickedFromTheAlbumShowsAsARow() throws Exception {
        // Robolectric reports external storage as mounted before the media panel is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Task task = TaskSession.task(USER, "项目", "写周报");
        Intent intent = new Intent().putExtra("extra_task_uid", task.uid);
        TaskContentActivity activity = Robolectric.buildActivity(TaskContentActivity.class, intent).setup().get();
        assertTrue(loop(() -> activity.findViewById(R.id.chat_media_btn) != null));
        activity.findViewById(R.id.chat_media_btn).performClick();
        GridView panel = activity.findViewById(R.id.gridView);
        // Finds the photo entry by its label string id and clicks it with a freshly built item
        // view. Every entry with that label is clicked.
        for (int i = 0; i < panel.getAdapter().getCount(); i++) {
            if (((ChatMediaPanel.MediaMenu) panel.getAdapter().getItem(i)).txtId == R.string.im_chat_media_photo_label) {
                panel.performItemClick(panel.getAdapter().getView(i, null, panel), i, i);
            }
        }
        // The album screen itself is never run; its request is captured so a result can be fed
        // back against the same intent.
        ShadowActivity.IntentForResult album = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult();

        // A real 40x30 JPEG is written to the cache directory, so the picked item points at an
        // existing file with a genuine size.
        File photo = new File(activity.getCacheDir(), "site.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageData picked = new ImageData();
        picked.mediaFileName = photo.getName();
        picked.mediaDownUrl = photo.getAbsolutePath();
        picked.mediaSize = (int) photo.length();
        ArrayList<BaseData> list = new ArrayList<>();
        list.add(picked);
        // RESULT_OK and the one-item list under extra_media_data_list go back to the task screen
        // as the album's answer.
        org.robolectric.Shadows.shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("extra_media_data_list", list));

        ListView rows = activity.findViewById(R.id.chat_room_list_view);
        // A one-element array lets the lambda hand the found row out, since a captured local must
        // be effectively final.
        View[] row = new View[1];
        assertTrue(loop(() -> {
            // Each ImageData row found overwrites the previous one, so the last one wins; a null
            // convertView makes the adapter build a new row view.
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                if (rows.getAdapter().getItem(i) instanceof ImageData) {
                    row[0] = rows.getAdapter().getView(i, null, rows);
                }
            }
            return row[0] != null;
        }));
        assertEquals(View.VISIBLE, row[0].findViewById(R.id.chat_msg_content_iv).getVisibility());
    }
}
