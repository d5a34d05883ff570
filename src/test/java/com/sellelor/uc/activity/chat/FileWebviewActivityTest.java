package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.CodeCreateContent;
import com.sellelor.uc.thrift.UcMessageBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.uc.UcServer;

/**
 * A shared text document tapped in a chat is downloaded from the file server and shown in the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class FileWebviewActivityTest {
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
    public void downloadsAndShowsTheSharedDocument() throws Exception {
        String url = server.addFile(peer, "notes.txt", "<p>meeting notes</p>".getBytes(StandardCharsets.UTF_8));
        // 20 matches the byte length of "<p>meeting notes</p>", the content just uploaded.
        CodeCreateContent code = new CodeCreateContent(peer, "notes.txt", "txt", "notes", url, 20, 7);
        UcMessageBody body = new UcMessageBody();
        body.setCodeCreate(code);
        server.sendChat(peer, me, ChatMessageId.CodeCreate, body);

        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The message arrives asynchronously, so the tap waits until codeRow finds it.
        UcSession.waitFor(() -> codeRow(chat) >= 0);
        chat.adapter.getView(codeRow(chat), null, chat.chatMsgLV).findViewById(R.id.chat_msg_content_area)
                .performClick();

        Intent open = shadowOf(chat).getNextStartedActivity();
        FileWebviewActivity viewer = Robolectric.buildActivity(FileWebviewActivity.class, open).setup().get();
        WebView web = (WebView) viewer.findViewById(R.id.show);
        // The web view is loaded only after the download, so the URL is polled; the looper is then
        // idled so posted work settles before the final read.
        UcSession.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        shadowOf(Looper.getMainLooper()).idle();

        String shown = shadowOf(web).getLastLoadedUrl();
        assertEquals("<p>meeting notes</p>",
                new String(Files.readAllBytes(new File(shown.substring("file://".length())).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Returns the first row whose content is a CodeCreateContent, or -1 when none has arrived yet,
     * which the wait above treats as not ready.
     */
    private static int codeRow(ChatRoomActivity chat) {
        for (int i = 0; i < chat.adapter.getCount(); i++) {
            if (chat.adapter.getItem(i).getChatContent() instanceof CodeCreateContent) {
                return i;
            }
        }
        return -1;
    }
}
