/*
 * Drives outgoing calls through the chat screen against a stub server: a one-to-one call that is
 * cancelled before the peer answers, a group call, and adding a newcomer to a running group call.
 * Each test logs in fresh in logIn and shuts down in stop. Activities are not launched
 * automatically: the test takes the started intent from the application shadow and builds the
 * activity itself. Outgoing traffic is checked by filtering the server's received messages through
 * sent, and call progress is read from the TangSDKInstance singleton's call state.
 */
package com.sellelor.uc.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRoomActivity;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromWhere;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.mq.msgparser.MessageDeserializer;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.AudioChatMessageId;
import com.sellelor.uc.thrift.AudioInviteContent;
import com.tang.gnettangsdkui.TangSDKInstance;
import com.tang.gnettangsdkui.entity.CallState;
import com.tang.gnettangsdkui.utils.RecordUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.uc.ReceivedMessage;
import stubserver.uc.UcServer;

/**
 * 通话：单聊里点呼叫，对方收到邀请，未接时挂断；群聊里发起群呼；通话中加人。
 */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void logIn() throws Exception {
        // Both users must exist on the server before the login, because every test looks them up
        // by these ids.
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        UcSession.logInWithChannel("me@test");
        // Robolectric's microphone gives half the sample rate as the smallest buffer, which 44.1 kHz
        // stereo frames do not divide; the call checks the microphone with this rate
        RecordUtil.sampleRateInHz = 16000;
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void callFromChatInvitesThePeer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // startSingleChat only records a started intent; the next line builds the chat screen from
        // it.
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Runs the work the chat screen posted during setup, so the call button is ready when it
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        chat.findViewById(R.id.head_call_btn).performClick();

        Intent call = CallServiceTest.waitForActivity(app, CallActivity.class);
        CallActivity activity = Robolectric.buildActivity(CallActivity.class, call).setup().get();
        // The invite goes out asynchronously after the call screen starts, so the test waits for
        // it rather than reading the list at once.
        UcSession.waitFor(() -> !invites().isEmpty());
        ReceivedMessage sent = invites().get(0);
        assertEquals(me, sent.fromUserId);
        assertEquals(peer, sent.toId);
        AudioInviteContent invite = (AudioInviteContent) MessageDeserializer.deserialize(sent.record).content;
        // The invite must carry the same conference id the SDK holds, which is the id the peer
        // would join.
        assertEquals(String.valueOf(TangSDKInstance.getInstance().getTempConferenceID()), invite.confId);
        // The state stays at Init because the peer never answers.
        assertEquals(CallState.CallState_Init, TangSDKInstance.getInstance().getCallState());

        // 对方未接时挂断：对方收到取消，本机退出会议
        activity.findViewById(R.id.tangsdk_call_btn_hangup).performClick();
        // Advances the main looper clock by one second so that delayed hang-up work posted there
        // also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Hanging up must both notify the peer and leave the conference empty; the conference map
        // is keyed by the id parsed from the invite.
        UcSession.waitFor(() -> !sent(AudioChatMessageId.AudioCancelCall).isEmpty()
                && server.callConferences().get(Integer.valueOf(invite.confId)).isEmpty());
        assertEquals(peer, sent(AudioChatMessageId.AudioCancelCall).get(0).toId);
        // 呼叫结束后关闭呼叫界面
        UcSession.waitFor(activity::isFinishing);
    }

    @Test
    public void groupCallInvitesTheGroup() throws Exception {
        int group = server.addGroup(me, "Team", me, peer, server.addUser("other@test", "secret", "Other"));
        // startGroupCall returns only once this device's voice channel reports Calling.
        CallActivity activity = startGroupCall(group);
        assertEquals(2, TangSDKInstance.getInstance().getGroup().getParticipants().size());
        hangUp(activity);
    }

    @Test
    public void addsSomeoneToTheGroupCall() throws Exception {
        int group = server.addGroup(me, "Team", me, peer);
        int newcomer = server.addUser("new@test", "secret", "Newcomer");
        CallActivity activity = startGroupCall(group);

        // The invite button starts the contact picker for a result; the test replaces the real
        // picker with a bare activity.
        activity.findViewById(R.id.tangsdk_call_btn_invite).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectContacterActivity.class.getName(), pick.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(Activity.class).create().get();
        Contacter chosen = new Contacter();
        chosen.userID = newcomer;
        chosen.siteID = 1;
        chosen.realName = "Newcomer";
        ((SelectFromWhere) pick.intent.getSerializableExtra("extra_select_from"))
                .doneSelect(picker, new ArrayList<>(java.util.Collections.singletonList(chosen)));
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // 新成员进群，并单独收到本次通话的邀请
        UcSession.waitFor(() -> invites().size() == 2);
        ReceivedMessage invite = invites().get(1);
        // The newcomer's invite is addressed to the group but names the newcomer as its private
        // recipient.
        assertEquals(group, invite.toId);
        com.sellelor.uc.biz.msgmgr.Message msg = MessageDeserializer.deserialize(invite.record);
        assertEquals(newcomer, msg.toPrivate.userID);
        assertEquals(String.valueOf(TangSDKInstance.getInstance().getTempConferenceID()),
                ((AudioInviteContent) msg.content).confId);
        // Participant user ids are strings, so the numeric id is converted before comparing.
        assertTrue(TangSDKInstance.getInstance().getGroup().getParticipants().stream()
                .anyMatch(u -> u.getUserId().equals(String.valueOf(newcomer))));
        hangUp(activity);
    }

    /** 群聊里点呼叫，全选群成员后发起群呼，等本机入会。 */
    private CallActivity startGroupCall(int group) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startClusterChat(app, group, "Team", 0, 0, null);
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // 呼叫键三秒内只认一次（按真实时间）
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        chat.findViewById(R.id.head_call_btn).performClick();

        // 选人页列出群成员，全选后在本群里呼叫
        Intent pick = CallServiceTest.waitForActivity(app, SelectContacterActivity.class);
        // The first entry is asserted to be this device's user, which the subList below skips.
        ArrayList<Contacter> members = pick.getParcelableArrayListExtra("extra_group_member_list");
        assertEquals(me, members.get(0).userID);
        Activity picker = Robolectric.buildActivity(Activity.class).create().get();
        ArrayList<Contacter> chosen = new ArrayList<>(members.subList(1, members.size()));
        ((SelectFromWhere) pick.getSerializableExtra("extra_select_from")).doneSelect(picker, chosen);

        Intent call = CallServiceTest.waitForActivity(app, CallActivity.class);
        CallActivity activity = Robolectric.buildActivity(CallActivity.class, call).setup().get();
        UcSession.waitFor(() -> !invites().isEmpty());
        ReceivedMessage sent = invites().get(0);
        assertEquals(group, sent.toId);
        AudioInviteContent invite = (AudioInviteContent) MessageDeserializer.deserialize(sent.record).content;
        // The conference map returned by callConferences is keyed by user id, so this checks that
        // this device has joined.
        assertTrue(server.callConferences().get(Integer.valueOf(invite.confId)).containsKey(me));
        // 群呼只等本机语音通道就绪
        UcSession.waitFor(() -> TangSDKInstance.getInstance().getCallState() == CallState.CallState_Calling);
        return activity;
    }

    /**
     * Waits for the SDK to return to Idle before checking that the screen closed.
     */
    private static void hangUp(CallActivity activity) throws InterruptedException {
        activity.findViewById(R.id.tangsdk_call_btn_hangup).performClick();
        UcSession.waitFor(() -> TangSDKInstance.getInstance().getCallState() == CallState.CallState_Idle);
        assertTrue(activity.isFinishing());
    }

    private List<ReceivedMessage> invites() {
        return sent(AudioChatMessageId.AudioInvite);
    }

    /**
     * Copies the server's list before filtering, so removeIf never changes the server's own
     * record; the result keeps the server's order, filtered to the audio app and the given
     * protocol id.
     */
    private List<ReceivedMessage> sent(AudioChatMessageId id) {
        List<ReceivedMessage> list = new ArrayList<>(server.received());
        list.removeIf(m -> m.appId != AppId.AppAudio.getValue() || m.protocolId != id.getValue());
        return list;
    }
}
