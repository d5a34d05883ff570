/*
 * Robolectric tests that drive the one-to-one chat options screen against a stub UC server that
 * each test starts fresh. Each test puts messages on the server first. It then builds each next
 * screen from the intent the previous screen recorded as started, and polls with UcSession.waitFor
 * until asynchronous results reach the views. One test goes from the chat room to the options
 * screen and toggles the pin switch until the server records a session-top call. The other goes
 * from the options screen to search and then to the history for a keyword. Login in logIn must
 * happen before any activity is built.
 */
package com.sellelor.uc.activity.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRoomActivity;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

/**
 * The chat's settings button opens the one-to-one options, which pin the conversation on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleChatOptionsActivityTest {
    private UcServer server;
    private int me;
    private int peer;

    /**
     * Runs before each test: starts the server, creates two accounts and keeps their user ids for
     * messages and intent extras, then logs in as "me" so activities built later find a signed-in
     * session.
     */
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
    public void pinsTheConversation() throws Exception {
        // A message from peer to me gives the chat room at least one row, which the wait on the
        // list count below depends on.
        server.sendText(peer, me, false, "hi");
        Application app = RuntimeEnvironment.getApplication();
        // startSingleChat only starts an intent; the chat room is built from the next started
        // activity that the shadow application recorded.
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The list is filled asynchronously, so the test waits until the view exists and has at
        // least one item before using the settings button.
        UcSession.waitFor(() -> chat.findViewById(R.id.chat_room_list_view) != null
                && ((android.widget.ListView) chat.findViewById(R.id.chat_room_list_view)).getCount() > 0);

        chat.findViewById(R.id.show_setting_btn).performClick();
        Intent options = shadowOf(chat).getNextStartedActivity();
        assertEquals(SingleChatOptionsActivity.class.getName(), options.getComponent().getClassName());
        // The options screen finds the peer through this extra; the default 0 is what a missing
        // extra would read as.
        assertEquals(peer, options.getIntExtra("extra_contacter_id", 0));

        SingleChatOptionsActivity activity = Robolectric.buildActivity(SingleChatOptionsActivity.class, options)
                .setup().get();
        // The contact name loads asynchronously; waiting for it makes sure the screen has finished
        // loading before the switch is toggled.
        UcSession.waitFor(() -> "Peer".contentEquals(((TextView) activity.findViewById(R.id.contactor_name_tv)).getText()));
        Switch top = (Switch) activity.findViewById(R.id.sessiontop_switch);
        // Checking the switch is what sends the pin request, so the next wait watches the server's
        // call log for a path ending in /message/sessiontop.
        top.setChecked(true);

        UcSession.waitFor(() -> server.calls().stream().anyMatch(c -> c.endsWith("/message/sessiontop")));
        // Runs pending main-thread work, such as the callback for the server reply, before
        // checking that the switch is still on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top.isChecked());
    }

    @Test
    public void searchingTheChatFindsMyWordsAndOpensTheHistory() throws Exception {
        // One message contains the keyword and one does not, so the results can be checked both
        // for what they include and for what they leave out.
        server.sendText(me, peer, false, "周五讨论预算");
        server.sendText(me, peer, false, "hello");
        // The options screen is opened directly with the contacter extra, without going through
        // the chat room.
        Intent options = new Intent(RuntimeEnvironment.getApplication(), SingleChatOptionsActivity.class)
                .putExtra("extra_contacter_id", peer);
        SingleChatOptionsActivity activity = Robolectric.buildActivity(SingleChatOptionsActivity.class, options)
                .setup().get();
        activity.findViewById(R.id.search_chat_content_rl).performClick();
        com.sellelor.uc.activity.search.SearchActivity search = Robolectric.buildActivity(
                com.sellelor.uc.activity.search.SearchActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        android.widget.EditText keyword = (android.widget.EditText) search.findViewById(R.id.layer_search_et);
        keyword.setText("预算");
        // Submits the keyword as the keyboard's search action would.
        keyword.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        android.widget.ListView results = (android.widget.ListView) search
                .findViewById(R.id.addressbook_contacter_search_list_view);
        UcSession.waitFor(() -> UcSession.shows(results, "周五讨论预算"));
        // Checked only after the wait above, so the list is already filled when the absence of
        // "hello" is asserted.
        assertEquals(false, UcSession.shows(results, "hello"));

        // Item positions in a ListView count header views, so the first data row is at index
        // getHeaderViewsCount().
        int row = results.getHeaderViewsCount();
        results.performItemClick(results.getAdapter().getView(row, null, results), row, 0);
        Intent history = shadowOf(search).getNextStartedActivity();
        assertEquals(com.sellelor.uc.activity.chat.ChatHistoryActivity.class.getName(),
                history.getComponent().getClassName());
        android.app.Activity shown = Robolectric.buildActivity(com.sellelor.uc.activity.chat.ChatHistoryActivity.class,
                history).setup().get();
        // The history screen opened from the result must show the matched message.
        assertTrue(UcSession.waitShows(shown, "周五讨论预算"));
    }

}
