/*
 * Covers an incoming call: the stub server rings this device, the call screen is answered, and the
 * call is then moved to a floating window and restored from it. A CallService is created before
 * login and destroyed in stop; because Robolectric does not deliver startService intents on its
 * own, the test forwards intents aimed at CallService to this controller. waitForActivity is also
 * shared with the outgoing-call tests.
 */
package com.sellelor.uc.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sellelor.uc.R;
import com.sellelor.uc.mq.msgparser.MessageDeserializer;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.AudioChatMessageId;
import com.sellelor.uc.thrift.AudioReceiveContent;
import com.tang.gnettangsdkui.TangSDKInstance;
import com.tang.gnettangsdkui.activitys.FloatCallView;
import com.tang.gnettangsdkui.entity.CallState;
import com.tang.gnettangsdkui.utils.RecordUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import stubserver.uc.ReceivedMessage;
import stubserver.uc.UcServer;

/**
 * 来电：对方呼叫，本机弹出通话界面，接听后回复对方并进入通话；隐藏到浮窗，点浮窗回到通话界面。
 */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    private UcServer server;
    private int me;
    private int peer;
    /**
     * Controller for the service the test drives by hand; started intents reach it only through
     * startCommand.
     */
    private ServiceController<CallService> service;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        // Robolectric's microphone gives half the sample rate as the smallest buffer, which 44.1 kHz
        // stereo frames do not divide; the call checks the microphone with this rate
        RecordUtil.sampleRateInHz = 16000;
        // 应用启动时开启的呼叫服务
        service = Robolectric.buildService(CallService.class).create();
        UcSession.logInWithChannel("me@test");
    }

    @After
    public void stop() {
        service.destroy();
        UcSession.stop(server);
    }

    @Test
    public void answersAnIncomingCallAndComesBackFromTheFloatingWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server places a call from the peer to this device and returns the conference id that
        // the reply is checked against.
        int confId = server.callUser(peer, me);
        Intent ring = waitForActivity(app, CallActivity.class);
        CallActivity call = Robolectric.buildActivity(CallActivity.class, ring).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallState.CallState_Init, TangSDKInstance.getInstance().getCallState());

        call.findViewById(R.id.tangsdk_call_btn_accept).performClick();
        // Accepting must both reply to the caller and join this device to the server-side
        // conference.
        UcSession.waitFor(() -> !sent(AudioChatMessageId.AudioReceive).isEmpty()
                && server.callConferences().get(confId).containsKey(me));
        ReceivedMessage accept = sent(AudioChatMessageId.AudioReceive).get(0);
        assertEquals(peer, accept.toId);
        assertEquals(String.valueOf(confId),
                ((AudioReceiveContent) MessageDeserializer.deserialize(accept.record).content).confId);
        // 本机已入会，等对方的语音接通
        UcSession.waitFor(() -> TangSDKInstance.getInstance().getCallState() == CallState.CallState_Waiting);

        // 通话中按返回键，通话收到浮窗里
        ShadowSettings.setCanDrawOverlays(true);
        // With a call in progress, back finishes the screen instead of ending the call.
        call.onBackPressed();
        assertTrue(call.isFinishing());
        // 通话界面交给服务的会话和浮窗开关
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (start.getComponent() != null && start.getComponent().getClassName().equals(CallService.class.getName())) {
                // Flags 0 and start id 2 are passed through to onStartCommand.
                service.withIntent(start).startCommand(0, 2);
            }
        }
        View floating = null;
        // Scans the views added to the shadow window manager and keeps the last FloatCallView
        // found.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof FloatCallView) {
                floating = v;
            }
        }
        assertNotNull(floating);

        floating.performClick();
        Intent back = waitForActivity(app, CallActivity.class);
        assertTrue(back.getBooleanExtra("extra_from_floating_window", false));
        // The state stays at Waiting after the screen is rebuilt, so coming back from the floating
        // window resumes the call rather than starting a new one.
        Robolectric.buildActivity(CallActivity.class, back).setup();
        assertEquals(CallState.CallState_Waiting, TangSDKInstance.getInstance().getCallState());
    }

    /**
     * Each check takes the next started activity intent, so intents for other classes are consumed
     * and lost. The array holds the match because a lambda can only capture effectively final
     * locals. The first matching intent is kept and returned.
     */
    public static Intent waitForActivity(Application app, Class<?> activity) throws InterruptedException {
        Intent[] found = new Intent[1];
        UcSession.waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(activity.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Same filter as the outgoing-call test: a copy of the server's messages, keeping only audio
     * messages of the given protocol id, in the server's order.
     */
    private List<ReceivedMessage> sent(AudioChatMessageId id) {
        List<ReceivedMessage> list = new ArrayList<>(server.received());
        list.removeIf(m -> m.appId != AppId.AppAudio.getValue() || m.protocolId != id.getValue());
        return list;
    }
}
