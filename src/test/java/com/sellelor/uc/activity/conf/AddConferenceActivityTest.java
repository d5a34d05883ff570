/*
 * Robolectric tests of the conference booking screen AddConferenceActivity against a stub UC
 * server, logged in through the SDK as "me" with a second user "peer". Participants are injected
 * by delivering new intents that carry extra_contacter_list, as the picker would. Submitting is
 * done with the complete button, after which the tests wait for the server's conference map to
 * change and the screen to finish. The static book helper creates a conference this way for other
 * test classes too and returns its event id. The edit-and-cancel test uses
 * ConferenceMsgActivityTest helpers to open the message screen and confirm its dialog.
 */
package com.sellelor.uc.activity.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.ExternalContact;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.uc.UcServer;

/**
 * 预约会议：填写主题后提交，服务器收到预约，页面关闭；编辑和取消会议，被邀请人收到更新和取消通知。
 */
@RunWith(RobolectricTestRunner.class)
public class AddConferenceActivityTest {

    private UcServer server;
    private int me;
    /**
     * User id of the second account, used as the invitee in the edit-and-cancel test.
     */
    private int peer;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@uc.local", "secret", "Me");
        peer = server.addUser("peer@uc.local", "secret", "Peer Wang");
        UcSession.logInThroughSdk(server, "me@uc.local");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void schedulesConferenceWithSubject() throws Exception {
        Activity add = Robolectric.buildActivity(AddConferenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddConferenceActivity.class)).setup().get();
        // Lets work posted during setup run before the subject is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) add.findViewById(R.id.add_conf_subject_et)).setText("周会");
        add.findViewById(R.id.common_complete_btn).performClick();
        // Each round advances the looper clock 100 ms and sleeps 50 ms so the background save can
        // answer. The loop allows at most 600 rounds and ends as soon as the screen is finishing.
        for (int i = 0; i < 600 && !add.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(add.isFinishing());
        assertEquals(1, server.conferences().size());
        // The title comes back URL-encoded, so it is decoded as UTF-8 before comparing.
        assertEquals("周会", java.net.URLDecoder.decode(
                server.conferences().values().iterator().next().getString("title"), "UTF-8"));
    }

    @Test
    public void externalContactPickedTwiceIsInvitedOnce() throws Exception {
        ActivityController<AddConferenceActivity> add = Robolectric.buildActivity(AddConferenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddConferenceActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The same external address is delivered twice. The shown list holds it only once, so
        // repeated picks are merged.
        for (int i = 0; i < 2; i++) {
            ArrayList<Object> picked = new ArrayList<>();
            picked.add(new ExternalContact((byte) 2, "guest@mail.local"));
            add.newIntent(new Intent().putExtra("extra_contacter_list", picked));
        }
        assertEquals("guest@mail.local",
                ((TextView) add.get().findViewById(R.id.person_list_text)).getText().toString());
    }

    @Test
    public void aPickedGroupIsListedWithTheColleague() throws Exception {
        ActivityController<AddConferenceActivity> add = Robolectric.buildActivity(AddConferenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddConferenceActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<Object> picked = new ArrayList<>();
        Contacter colleague = new Contacter();
        colleague.userID = peer;
        colleague.realName = "Peer Wang";
        picked.add(colleague);
        // A group picked together with a colleague; the participant text must name both.
        Discussion group = new Discussion();
        group.ID = 900;
        group.name = "项目组";
        picked.add(group);
        add.newIntent(new Intent().putExtra("extra_contacter_list", picked));
        String listed = ((TextView) add.get().findViewById(R.id.person_list_text)).getText().toString();
        assertTrue(listed, listed.contains("Peer Wang") && listed.contains("项目组"));
    }

    @Test
    public void reopeningBooksTheShownDate() throws Exception {
        // Three days ahead at exactly 10:00:00.000 gives a future slot with whole-second values.
        // startTime is in seconds (millis / 1000), and endTime adds 3600 s, one hour.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 3);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Conference cancelled = new Conference();
        cancelled.confName = "周会";
        cancelled.startTime = start.getTimeInMillis() / 1000;
        cancelled.endTime = cancelled.startTime + 3600;
        // extra_restart_conf with the old conference reopens it for booking again. The server's
        // startTime must equal the start shown on the screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddConferenceActivity.class)
                .putExtra("extra_restart_conf", true).putExtra("extra_conference", cancelled);
        Activity add = Robolectric.buildActivity(AddConferenceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.common_complete_btn).performClick();
        // First waits for the booking to reach the server, then for the screen to finish.
        UcSession.waitFor(() -> !server.conferences().isEmpty());
        // 保存任务关掉进度框、关闭界面后才算完；否则它会落进下一个测试
        UcSession.waitFor(add::isFinishing);
        assertEquals(cancelled.startTime, server.conferences().values().iterator().next().getLong("startTime"));
    }

    @Test
    public void editAndCancelReachTheInvitee() throws Exception {
        // Books with peer invited. The notice text format is "ConfInviteMsg 1 <eventId> <title>".
        long eventId = book(server, "周会", peer);
        assertTrue(server.conferenceNotices(peer).contains("ConfInviteMsg 1 " + eventId + " 周会"));
        Activity msg = ConferenceMsgActivityTest.open(eventId);
        assertTrue(UcSession.waitShows(msg, "周会"));

        // The more button opens a popup window. Its edit item starts the editor, whose intent is
        // then built into a new AddConferenceActivity.
        msg.findViewById(R.id.common_more_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.edit_conference_txt).performClick();
        Intent edit = shadowOf(msg).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(AddConferenceActivity.class, edit).setup().get();
        // 参会人从会议的群组读回
        UcSession.waitFor(() -> editor.findViewById(R.id.person_list_text).isShown());
        ((TextView) editor.findViewById(R.id.add_conf_subject_et)).setText("周会改期");
        editor.findViewById(R.id.common_complete_btn).performClick();
        // The update notice must carry the new title. The test then waits for the editor to close
        // so its save task does not spill into later steps.
        UcSession.waitFor(() -> notices(peer).contains("ConfUpdateMsg 1 " + eventId + " 周会改期"));
        UcSession.waitFor(editor::isFinishing);
        assertEquals("周会改期", server.conferenceTitle(eventId));
        assertEquals(0, server.conferenceAnswer(eventId, peer));

        msg.findViewById(R.id.common_more_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.cancel_conference_txt).performClick();
        // Confirms the cancel dialog by clicking the button that carries this text.
        ConferenceMsgActivityTest.confirm(msg.getString(R.string.common_confirm_btn_title));
        UcSession.waitFor(() -> notices(peer).contains("ConfCancelMsg 1 " + eventId + " 周会改期"));
        // Waiting for the dialog to close lets the cancel finish, after which the server has no
        // title for the event.
        UcSession.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(server.conferenceTitle(eventId));
    }

    /**
     * Turns the checked exception from the server call into an AssertionError so the method can be
     * used inside waitFor lambdas.
     */
    private java.util.List<String> notices(int userId) {
        try {
            return server.conferenceNotices(userId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Books a conference from the booking screen with the picked colleagues; returns its event id. */
    static long book(UcServer server, String subject, int... invitees) throws Exception {
        ActivityController<AddConferenceActivity> add = Robolectric.buildActivity(AddConferenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddConferenceActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Each invitee id becomes a Contacter named "User <id>". With no invitees no new intent is
        // delivered.
        if (invitees.length > 0) {
            ArrayList<Object> picked = new ArrayList<>();
            for (int id : invitees) {
                Contacter c = new Contacter();
                c.userID = id;
                c.realName = "User " + id;
                picked.add(c);
            }
            add.newIntent(new Intent().putExtra("extra_contacter_list", picked));
        }
        ((TextView) add.get().findViewById(R.id.add_conf_subject_et)).setText(subject);
        // The count is taken first, so the wait works even when earlier tests in the same run left
        // conferences on the server.
        int before = server.conferences().size();
        add.get().findViewById(R.id.common_complete_btn).performClick();
        UcSession.waitFor(() -> server.conferences().size() > before);
        UcSession.waitFor(add.get()::isFinishing);
        // The largest event id in the server's map is returned as the new conference's id.
        return java.util.Collections.max(server.conferences().keySet());
    }
}
