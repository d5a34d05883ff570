/*
 * Tests creating a project team from a name and a picked member through to its chat. setUp starts
 * the stub server with two users and logs in as the first, and stop shuts it down. The test stands
 * in for the contact picker by calling the selection callback the activity put in its pick intent.
 * It then feeds the picker's result back, taps complete, and checks the chat intent's title,
 * target group and session id.
 */
package com.sellelor.uc.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRoomActivity;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromWhere;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.JID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubserver.uc.UcServer;

/**
 * 创建项目组：填写名称、选择成员后创建，进入新项目组的聊天。
 */
@RunWith(RobolectricTestRunner.class)
public class CreateProjectTeamActivityTest {
    private UcServer server;
    private int peer;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@test", "secret", "Me");
        // The colleague's id is copied into the picked contact below, so the team is created with
        // a real server user.
        peer = server.addUser("peer@test", "secret", "Peer");
        UcSession.logInWithChannel("me@test");
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void createsAProjectTeamAndOpensItsChat() throws Exception {
        CreateProjectTeamActivity activity = Robolectric.buildActivity(CreateProjectTeamActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateProjectTeamActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.project_name_et)).setText("Kickoff");
        activity.findViewById(R.id.add_project_person_img).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectContacterActivity.class.getName(), pick.getComponent().getClassName());

        // 选人页完成选择时按调用方给的 extra_select_from 交回结果
        Activity picker = Robolectric.buildActivity(Activity.class).create().get();
        // Only the id and name are filled in on the picked contact; the activity sees nothing else
        // about it.
        Contacter chosen = new Contacter();
        chosen.userID = peer;
        chosen.realName = "Peer";
        ArrayList<Contacter> list = new ArrayList<>();
        list.add(chosen);
        ((SelectFromWhere) pick.getSerializableExtra("extra_select_from")).doneSelect(picker, list);
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The complete button being enabled shows that the returned member list was accepted.
        assertTrue(activity.findViewById(R.id.common_complete_btn).isEnabled());

        activity.findViewById(R.id.common_complete_btn).performClick();
        // Creation talks to the server, so the test waits for the activity to finish before
        // reading the chat intent it started.
        UcSession.waitFor(activity::isFinishing);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Kickoff", chat.getStringExtra("extra_session_title"));
        JID group = (JID) chat.getSerializableExtra("extra_chat_tojid");
        // The expected session id is derived from the group-chat session type and the group id
        // carried in the JID extra, so both the id and the type must agree.
        assertEquals(Message.getChatSessionID(Constants.SESSION_TYPE_GRPCHAT, group.userID),
                chat.getLongExtra("extra_session_id", 0));
    }
}
