/*
 * Starts an in-app call from a single chat with a second stub-server user and checks that a
 * ringing phone-state broadcast ends it. Setup logs in with the message channel open and sets the
 * recorder sample rate. The test opens the chat room from the intent that startSingleChat started,
 * taps the header call button, sets up the CallActivity once it has been started, waits for a
 * temporary conference id, then sends the ringing broadcast and waits for the ended state.
 */
package com.sellelor.uc.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.call.CallActivity;
import com.sellelor.uc.activity.call.CallServiceTest;
import com.sellelor.uc.activity.chat.ChatRoomActivity;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.testing.UcSession;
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

import stubserver.uc.UcServer;

/**
 * 应用内通话时来了普通电话：通话界面注册的电话状态接收器收到来电，应用内通话结束。
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {
    private UcServer server;
    /**
     * User id returned by addUser; used as the single-chat target whose header button starts the
     * call.
     */
    private int peer;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@test", "secret", "Me");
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
    public void anIncomingPhoneCallEndsTheAppCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        chat.findViewById(R.id.head_call_btn).performClick();
        // waitForActivity supplies the started intent, and the activity must be set up by hand to
        // exist; setting it up is what registers the phone-state receiver.
        Robolectric.buildActivity(CallActivity.class, CallServiceTest.waitForActivity(app, CallActivity.class)).setup();
        UcSession.waitFor(() -> TangSDKInstance.getInstance().getTempConferenceID() != 0);
        // The call is still in its initial state before the broadcast, so a later ended state can
        // come only from the ringing broadcast.
        assertEquals(CallState.CallState_Init, TangSDKInstance.getInstance().getCallState());

        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13800000000");
        // A plain broadcast carrying the ringing state; the incoming number is only present
        // because the platform's broadcast includes one.
        app.sendBroadcast(ringing);
        UcSession.waitFor(() -> TangSDKInstance.getInstance().getCallState() == CallState.CallState_Ended);
    }
}
