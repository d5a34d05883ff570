/*
 * Drives the chat room's input bar against a stub UC server, with a user logged in over a channel.
 * The mention test types "@" in a group chat and completes the member picker that the room starts
 * for a result. It hands the picker's result back to the room, sends, and decodes the message the
 * server received to check its mention list. The video test pastes a file path from the clipboard
 * and confirms the dialog. It then checks that a waiting dialog stays up until a video row is
 * added. sent() filters what the server received, and tapRow searches a view tree for a list row
 * to click.
 */
package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.base.widget.EmojiIconEditText;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.mq.msgparser.MessageDeserializer;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.uc.ReceivedMessage;
import stubserver.uc.UcServer;

/**
 * Typing "@" in a group chat picks a member, and the sent text mentions that member, also one whose
 * name has a space. A pasted video path is sent as a video, prepared while the screen shows a wait.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActionBarTest {
    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Carol Ma");
        UcSession.logInWithChannel("me@test");
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void mentionsTheMemberPickedAfterTheAtSign() throws Exception {
        int group = server.addGroup(me, "Team", me, peer);
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startClusterChat(app, group, "Team", 0, 0, null);
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        EditText input = (EditText) chat.findViewById(R.id.chat_text_tv);
        input.getText().append("@");
        ShadowActivity.IntentForResult pickIntent = shadowOf(chat).getNextStartedActivityForResult();
        // The picker must be started for result with request code 7; any other code means "@"
        // started some other screen.
        assertEquals(7, pickIntent.requestCode);
        Activity picker = Robolectric.buildActivity(SelectContacterActivity.class, pickIntent.intent).setup().get();
        assertTrue(UcSession.waitShows(picker, "Carol Ma"));
        // The picker must finish by itself once the row is tapped, which shows that the tap
        // reached its item listener.
        assertTrue(tapRow(picker.getWindow().getDecorView(), "Carol Ma"));
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between activities on its own, so the picker's result
        // code and intent are delivered to the room here.
        shadowOf(chat).receiveResult(pickIntent.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        // The mention text is inserted asynchronously, so the field is polled until it holds
        // "@Carol Ma".
        UcSession.waitFor(() -> input.getText().toString().contains("@Carol Ma"));

        input.getText().append("please look");
        chat.findViewById(R.id.common_send_btn).performClick();

        UcSession.waitFor(() -> !sent().isEmpty());
        Message msg = MessageDeserializer.deserialize(sent().get(0).record);
        assertEquals(1, msg.groupAtUsers.size());
        assertEquals(peer, msg.groupAtUsers.get(0).userID);
    }

    @Test
    public void aPastedVideoIsPreparedOffTheScreenThreadAndThenSent() throws Exception {
        ChatSessionHelper.startSingleChat(RuntimeEnvironment.getApplication(), peer, "Carol Ma", 0, 0, null);
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Makes StatFs queries on the root path report 100000 total, free and available blocks.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        File video = new File(chat.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // A 64 KB file of zero bytes is enough for the path to name an existing video; the
            // test never inspects the file's content.
            out.write(new byte[64 * 1024]);
        }
        ClipboardManager cm = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("path", video.getAbsolutePath()));

        EmojiIconEditText input = (EmojiIconEditText) chat.findViewById(R.id.chat_text_tv);
        // Pastes through the context-menu handler, as a user's paste does; a confirm AlertDialog
        // is expected to follow.
        input.onTextContextMenuItem(android.R.id.paste);
        // The row count before confirming is the baseline for the single video row expected
        // afterwards.
        int rows = chat.adapter.getCount();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlike idle(), this stops as soon as the confirm dialog is gone. Later tasks stay
        // queued, so the waiting dialog is still up when it is checked.
        while (confirm.isShowing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        // 确认后界面不等视频复制完：先显示等待框，视频在后台准备好再发出
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertTrue(UcSession.shows(waiting.getWindow().getDecorView(), chat.getString(R.string.common_waiting_msg)));
        // The video row appears only when background preparation ends, and from then on the
        // waiting dialog must be closed.
        UcSession.waitFor(() -> chat.adapter.getCount() == rows + 1);
        assertFalse(waiting.isShowing());
        Message msg = chat.adapter.getItem(rows);
        assertEquals(ChatMediaType.MediaTypeVideo, ((MediaContent) msg.getChatContent()).media_type);
    }

    private List<ReceivedMessage> sent() {
        // removeIf works on a copy, so the list that received() returns is left as it was; only
        // chat-app messages from me are kept.
        List<ReceivedMessage> list = new ArrayList<>(server.received());
        list.removeIf(m -> m.appId != AppId.AppChat.getValue() || m.fromUserId != me);
        return list;
    }

    /** Taps the list row that shows the text, as a finger would. */
    private static boolean tapRow(View v, String text) {
        // Only shown adapter views are searched. Rows are built fresh from the adapter instead of
        // read from laid-out children, so rows that are not on screen are found too.
        if (v instanceof AdapterView && v.isShown()) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (row != null && UcSession.shows(row, text)) {
                    // Calls the item click listener with the row, its position and the adapter's
                    // id, as a tap does. Idling then runs work posted by the click.
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
            // The first shown adapter view decides the result: if none of its rows matches, false
            // is returned without looking at other lists.
            return false;
        }
        // Other containers are searched depth-first in child order, stopping at the first subtree
        // that finds the row.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tapRow(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
