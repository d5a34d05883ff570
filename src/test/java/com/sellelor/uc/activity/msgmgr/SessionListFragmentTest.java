/*
 * Checks that the session list fragment, hosted in FragmentContainer, shows conversations from
 * received messages and opens a chat when one is tapped. setUp only starts the server and adds
 * users. Each test logs in itself, so the last test can send messages before the login. The tests
 * wait through waitFor, which drains the main looper, lays out the tree at 720x1280 and sleeps.
 * waitFor asserts at the end, so a timeout fails the test and reports the visible text collected
 * by shown.
 */
package com.sellelor.uc.activity.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRoomActivity;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.testing.UcSession;

import cn.com.pelvoto.oa.FragmentContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

/**
 * A text a colleague sends shows up as a conversation in the session list; so does a conference
 * invitation sent while logged out, after the login.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionListFragmentTest {
    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void startServer() throws Exception {
        // No login happens here, so a test can act on the server before the client connects.
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void showsTheConversationOfAReceivedText() throws Exception {
        UcSession.logInWithChannel("me@test");
        // The fragment tag extra selects the session list as the fragment FragmentContainer shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentContainer.class)
                .putExtra(FragmentContainer.FRAGMENT_TAG, FragmentContainer.SESSION_LIST);
        Activity activity = Robolectric.buildActivity(FragmentContainer.class, intent).setup().get();

        // The text is sent after the list is open, so it has to arrive live through the channel.
        server.sendText(peer, me, false, "see you at ten");

        View root = activity.getWindow().getDecorView();
        // The row must show both the message text and the sender's display name.
        waitFor(() -> shown(root).contains("see you at ten") && shown(root).contains("Peer"), root);
    }

    @Test
    public void tappingTheConversationOpensItsChat() throws Exception {
        UcSession.logInWithChannel("me@test");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentContainer.class)
                .putExtra(FragmentContainer.FRAGMENT_TAG, FragmentContainer.SESSION_LIST);
        Activity activity = Robolectric.buildActivity(FragmentContainer.class, intent).setup().get();
        server.sendText(peer, me, false, "call me");
        View root = activity.getWindow().getDecorView();
        waitFor(() -> shown(root).contains("call me"), root);

        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.msg_session_list_list_view)).getRefreshableView();
        // This is the session id the list row should hold for the one-to-one chat with peer.
        long chatSessionID = Message.getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, peer);
        int row = 0;
        // The scan walks adapter positions and skips any item that is not a SessionInfo, such as
        // headers or other rows, until it reaches the session with the expected id.
        while (!(list.getItemAtPosition(row) instanceof SessionInfo)
                || ((SessionInfo) list.getItemAtPosition(row)).getChatSessionID() != chatSessionID) {
            row++;
        }
        // The position is also passed as the row id.
        list.performItemClick(list.getChildAt(row), row, row);

        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), chat.getComponent().getClassName());
        // The default 0 makes a missing extra fail the equality check.
        assertEquals(chatSessionID, chat.getLongExtra("extra_session_id", 0));
    }

    @Test
    public void anInvitationSentWhileLoggedOutShowsAfterTheLogin() throws Exception {
        // The start time is in seconds: current milliseconds divided by 1000, plus 7200, which is
        // two hours from now. me is the invitee.
        server.bookConference(peer, "周会", "", null, System.currentTimeMillis() / 1000 + 7200, 60, me);
        server.sendText(peer, me, false, "see you there");
        // Login comes after the booking and the text, so both must be delivered as messages that
        // waited while the user was offline.
        UcSession.logInWithChannel("me@test");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentContainer.class)
                .putExtra(FragmentContainer.FRAGMENT_TAG, FragmentContainer.SESSION_LIST);
        Activity activity = Robolectric.buildActivity(FragmentContainer.class, intent).setup().get();

        // the invitation and the text each have their row, as when they came in online
        View root = activity.getWindow().getDecorView();
        // The expected invitation text is the resource formatted with the organiser's name "Peer".
        String invitation = activity.getString(R.string.msg_conf_part_invite_msg, "Peer");
        waitFor(() -> shown(root).contains(invitation) && shown(root).contains("see you there"), root);
    }

    /**
     * Returns every visible TextView text in the tree, one per line.
     */
    private static String shown(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Polls at most 600 times with a 50 ms sleep, about 30 seconds, draining the main looper each
     * round. When root is set, it also lays the tree out at 720x1280 so list rows are created.
     */
    private static void waitFor(java.util.function.BooleanSupplier done, View root) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (root != null) {
                root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 720, 1280);
            }
            Thread.sleep(50);
        }
        // The condition is checked again after the loop, so a timeout fails. The message is the
        // visible text, or "not done" when no root was given.
        assertTrue(root == null ? "not done" : shown(root), done.getAsBoolean());
    }
}
