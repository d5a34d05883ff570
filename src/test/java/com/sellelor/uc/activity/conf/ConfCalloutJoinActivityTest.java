/*
 * Robolectric tests of ConfCalloutJoinActivity, joining a conference by phone callout, against a
 * stub server. calloutIntent books a conference through CloudConfPopupWindowTest.book and opens
 * its message screen. It then presses start, picks dial in the popup and returns the intent of the
 * callout screen that follows. Tests set the local country code and number first where needed,
 * then read the server's callOuts map and calls log to see what was dialled and hung up.
 */
package com.sellelor.uc.activity.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.PopupWindow;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.call.CallServiceTest;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.widget.CloudConfPopupWindowTest;
import com.sellelor.uc.testing.UcSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;

import stubserver.uc.UcServer;

/**
 * 电话入会：入会弹框里选电话入会，会议呼本机号码；取消时挂断。没设本机号码时提示并关闭。
 */
@RunWith(RobolectricTestRunner.class)
public class ConfCalloutJoinActivityTest {
    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@test", "secret", "Me");
        UcSession.logIn("me@test");
    }

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    @Test
    public void theConferenceCallsMyPhoneAndCancelHangsUp() throws Exception {
        // With country code "+86" and number "013800000000" the dialled phone becomes
        // "(86)13800000000": the plus and the leading zero are dropped and the code is put in
        // parentheses.
        AppFactory.getSettingDAO().setValue("local_countrycode", "+86");
        AppFactory.getSettingsMgr().updateLocalNumber("013800000000");
        Activity callout = openCallout();
        UcSession.waitFor(() -> !server.callOuts().isEmpty());
        JSONObject party = server.callOuts().values().iterator().next();
        assertEquals("(86)13800000000", party.getString("phone"));
        // 呼叫结果到达后挂断才会通知会议
        UcSession.waitFor(() -> ReflectionHelpers.getField(callout, "mCallOutResultInfo") != null);

        callout.findViewById(R.id.cancel_call_out_btn).performClick();
        UcSession.waitFor(callout::isFinishing);
        // Cancelling after the call result has arrived removes the callout from the server.
        assertTrue(server.callOuts().isEmpty());
    }

    @Test
    public void cancelBeforeTheCallIsPlacedHangsItUpWhenItIs() throws Exception {
        AppFactory.getSettingDAO().setValue("local_countrycode", "+86");
        AppFactory.getSettingsMgr().updateLocalNumber("013800000000");
        Intent open = calloutIntent();
        // 呼叫请求排在一个还没做完的任务后面，取消时还没有呼叫结果
        CountDownLatch held = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocking task keeps the callout request
        // queued until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            Activity callout = Robolectric.buildActivity(ConfCalloutJoinActivity.class, open).setup().get();
            callout.findViewById(R.id.cancel_call_out_btn).performClick();
            assertTrue(callout.isFinishing());
        } finally {
            // Released in finally so a failed assertion never leaves the shared executor blocked
            // for later tests.
            held.countDown();
        }
        // Once released, the queued call goes out and is then hung up. The server logs a request
        // ending in "/ice2pg" and ends with no callouts.
        UcSession.waitFor(() -> server.calls().stream().anyMatch(c -> c.endsWith("/ice2pg"))
                && server.callOuts().isEmpty());
    }

    @Test
    public void withoutMyNumberItAsksForIt() throws Exception {
        Activity callout = openCallout();
        UcSession.waitFor(callout::isFinishing);
        // With no local number set, the screen shows the call_out_conf_phone_empty toast, finishes
        // and places no callout.
        assertEquals(callout.getString(R.string.call_out_conf_phone_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(server.callOuts().isEmpty());
    }

    private Activity openCallout() throws Exception {
        return Robolectric.buildActivity(ConfCalloutJoinActivity.class, calloutIntent()).setup().get();
    }

    /**
     * Each call books a new conference, so every test gets its own event.
     */
    private Intent calloutIntent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long eventId = CloudConfPopupWindowTest.book(server, "周会");
        Intent intent = new Intent(app, ConferenceMsgActivity.class);
        intent.putExtra("extra_event_id", eventId);
        Activity msg = Robolectric.buildActivity(ConferenceMsgActivity.class, intent).setup().get();
        UcSession.waitFor(() -> msg.findViewById(R.id.conf_msg_start_conf_button).isShown());
        msg.findViewById(R.id.conf_msg_start_conf_button).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.join_conference_dial_btn).performClick();
        // Waits for the callout screen to be started and returns the intent it was started with.
        return CallServiceTest.waitForActivity(app, ConfCalloutJoinActivity.class);
    }
}
