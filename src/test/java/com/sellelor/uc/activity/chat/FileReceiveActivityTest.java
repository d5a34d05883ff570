/*
 * Robolectric tests for receiving a chat file, each run against a stub server that logIn starts
 * with two users, "me" logged in and "peer" as sender. A file is put on the server with sent, the
 * receive screen is launched through open, and the test polls until the file reaches the local
 * path FileLocalPathHelper derives from its title and url. Other tests cover the read-only grant a
 * viewer gets, opening the screen from a chat row, the text shown for a cancelled transfer, and
 * the confirm dialog off Wi-Fi. After each test, stop shuts the server down and clears
 * FileProvider's static root cache.
 */
package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import android.support.v4.content.FileProvider;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.msgmgr.FileLocalPathHelper;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import stubserver.uc.UcServer;

/**
 * A file sent in a chat is downloaded from the file server when its receive screen opens; tapping a
 * file offered in a chat opens that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FileReceiveActivityTest {
    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void logIn() throws Exception {
        UcSession.keepJvmOnStrayErrors();
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        UcSession.logInWithChannel("me@test");
        // Both storage permissions are granted up front, so no permission check the screen makes
        // can stall a download behind a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() throws Exception {
        UcSession.stop(server);
        // FileProvider keeps each authority's roots in a static cache; the next test has another storage dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is made accessible and then read with a null
        // instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Makes the shadow ConnectivityManager report a connected active network of the given type;
     * TYPE_WIFI lets a download start at once, while TYPE_MOBILE is used for the confirm dialog
     * and the chat tap.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Opens the receive screen for a file the peer sent, as the chat and document screens do. */
    private FileReceiveActivity open(DocumentInfo doc) {
        // IntentUtil needs a context to start the screen from, so a throwaway host activity is set
        // up and the intent it fires is captured. The real screen is then built from that intent,
        // so it gets the same extras the app passes.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        IntentUtil.showFileReceiveUI(host, doc);
        return Robolectric.buildActivity(FileReceiveActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Registers the bytes on the stub server as a file from peer, then fills in the document with
     * its title, the URL the server returns, and a size equal to the byte count, for example 16
     * for "quarterly report".
     */
    private DocumentInfo sent(String name, byte[] bytes) throws Exception {
        DocumentInfo doc = new DocumentInfo();
        doc.title = name;
        doc.url = server.addFile(peer, name, bytes);
        doc.size = bytes.length;
        return doc;
    }

    @Test
    public void downloadsAndOpensTheSentFile() throws Exception {
        byte[] bytes = "quarterly report".getBytes(StandardCharsets.UTF_8);
        DocumentInfo doc = sent("report.txt", bytes);
        network(ConnectivityManager.TYPE_WIFI);
        // The path is derived the same way the screen derives it, from title and url, so the test
        // can watch the downloaded file appear there.
        File local = new File(new FileLocalPathHelper().getLocalSavePath(doc.title, doc.url));
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        // A content URI under the app's ".bee.fileprovider" authority with type text/plain is
        // built for that path, and a fake viewer is registered for exactly this intent, so the
        // package manager has an app that can open the downloaded file.
        view.setDataAndType(FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getPackageName() + ".bee.fileprovider", local), "text/plain");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, viewer);

        FileReceiveActivity screen = open(doc);
        UcSession.waitFor(() -> {
            // The main looper is idled on every poll, so callbacks the download posts to the UI
            // thread run; the wait ends when the file holds all 16 bytes.
            shadowOf(Looper.getMainLooper()).idle();
            return local.length() == bytes.length;
        });
        assertEquals("quarterly report", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        // Polling uses peek, which leaves the started intent in place so getNextStartedActivity
        // can take it on the next line.
        UcSession.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The screen starts a chooser rather than the viewer directly.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void viewersOfAReceivedFileMayOnlyReadIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // No server is involved here: a file is written to the app's files dir and FileUtil is
        // called directly.
        File local = new File(app.getFilesDir(), "report.txt");
        Files.write(local.toPath(), "quarterly report".getBytes(StandardCharsets.UTF_8));
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.setDataAndType(FileProvider.getUriForFile(app, app.getPackageName() + ".bee.fileprovider", local),
                "text/plain");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, viewer);
        final Map<String, Integer> granted = new HashMap<String, Integer>();
        // The wrapper records each grantUriPermission call by package instead of passing it on, so
        // the test can see which flags the resolved viewer receives.
        Context context = new ContextWrapper(app) {
            @Override
            public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
                granted.put(toPackage, modeFlags);
            }
        };

        FileUtil.showFileViewIntent(context, local.getPath(), "text/plain");
        // The viewer must receive exactly the read flag, with no write flag added.
        assertEquals(Integer.valueOf(Intent.FLAG_GRANT_READ_URI_PERMISSION), granted.get("com.example.viewer"));
    }

    @Test
    public void tappingAFileOfferedInTheChatOpensItsReceiveScreen() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        // Transfer id 42, a file name and a size of 2048 bytes go out as a file invite. The wait
        // below ends once the invite is stored as the last message of the single-chat session with
        // peer.
        server.sendFileInvite(peer, me, 42L, "plan.docx", 2048);
        long session = Message.getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, peer);
        UcSession.waitFor(() -> AppFactory.getMessageDAO().queryLastMsg(session).isSuccessFul());

        // The chat room is started from the application context, and its intent is captured to
        // build the activity.
        ChatSessionHelper.startSingleChat(RuntimeEnvironment.getApplication(), peer, "Peer", 0, 0, null);
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        UcSession.waitFor(() -> chat.adapter.getCount() > 0);
        // The invite is the newest row, so the last position is built with the list as parent; a
        // click on its notice text is what starts the receive screen.
        View row = chat.adapter.getView(chat.adapter.getCount() - 1, null, chat.chatMsgLV);
        row.findViewById(R.id.chat_msg_notice_tv).performClick();

        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(FileReceiveActivity.class.getName(), open.getComponent().getClassName());
        FileReceiveActivity screen = Robolectric.buildActivity(FileReceiveActivity.class, open).setup().get();
        // The opened screen's title is the offered file's name.
        assertEquals("plan.docx", ((TextView) screen.findViewById(R.id.common_title_tv)).getText().toString());
    }

    @Test
    public void aFileThePeerStoppedSendingSaysWhy() throws Exception {
        server.sendFileInvite(peer, me, 43L, "plan.docx", 2048);
        long session = Message.getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, peer);
        UcSession.waitFor(() -> AppFactory.getMessageDAO().queryLastMsg(session).isSuccessFul());
        Message invite = (Message) AppFactory.getMessageDAO().queryLastMsg(session).body;
        // Transfer 43 from peer is set to state 4 before the screen opens; the assertions below
        // expect the screen then to show the peer-cancelled text.
        AppFactory.getFTDAO().updateFTState(43L, peer, 4);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Here the screen is opened from the stored invite Message, not from a DocumentInfo.
        IntentUtil.showFileReceiveUI(host, invite);
        FileReceiveActivity screen = Robolectric.buildActivity(FileReceiveActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        TextView state = (TextView) screen.findViewById(R.id.file_state_tv);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(screen.getString(R.string.chat_file_other_cancel_msg), state.getText().toString());
    }

    @Test
    public void offWifiDownloadsOnlyAfterTheUserConfirms() throws Exception {
        byte[] bytes = "minutes".getBytes(StandardCharsets.UTF_8);
        DocumentInfo doc = sent("minutes.txt", bytes);
        network(ConnectivityManager.TYPE_MOBILE);
        File local = new File(new FileLocalPathHelper().getLocalSavePath(doc.title, doc.url));

        open(doc);
        // Once the dialog is up, the short sleep gives any download that had already begun time to
        // create the file. The missing file then shows the screen is waiting for the user.
        UcSession.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Thread.sleep(300);
        assertFalse(local.exists());

        String confirm = RuntimeEnvironment.getApplication().getString(R.string.common_confirm_btn_title);
        ArrayList<View> found = new ArrayList<View>();
        // Every view whose text is the confirm title is collected, and the last match is clicked.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, confirm,
                View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
        // Once confirmed, the download finishes with all 7 bytes of "minutes".
        UcSession.waitFor(() -> local.length() == bytes.length);
    }
}
