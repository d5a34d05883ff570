/*
 * Checks that when the site requires the conference client, joining a conference from its detail
 * leads to the install screen, and the install button opens a download link. setUp sets the
 * server's client type before logging in, so the requirement is known at login. The test goes from
 * the detail's start button through the join popup to the install screen, which it builds from the
 * intent the app started.
 */
package com.sellelor.uc.activity.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.call.CallServiceTest;
import com.sellelor.uc.base.widget.CloudConfPopupWindowTest;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.uc.UcServer;

/**
 * 站点要求用会议客户端入会而本机未装：入会时打开安装页，点安装去下载客户端。
 */
@RunWith(RobolectricTestRunner.class)
public class TangClientInstallActivityTest {
    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@test", "secret", "Me");
        // Set before logging in, so the session picks up this client type from the start.
        server.setConferenceClientType(1);
        UcSession.logIn("me@test");
    }

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    @Test
    public void joiningWithoutTheClientOffersItsDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long eventId = CloudConfPopupWindowTest.book(server, "周会");
        Intent intent = new Intent(app, ConferenceMsgActivity.class);
        intent.putExtra("extra_event_id", eventId);
        Activity msg = Robolectric.buildActivity(ConferenceMsgActivity.class, intent).setup().get();
        // The start button appears only once the detail has loaded, so the click waits for it.
        UcSession.waitFor(() -> msg.findViewById(R.id.conf_msg_start_conf_button).isShown());
        msg.findViewById(R.id.conf_msg_start_conf_button).performClick();
        // The start button shows a popup rather than a dialog, so it is read from the
        // application's latest popup window.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.join_conference_network_btn).performClick();
        // Two seconds of looper time let the join attempt reach its decision to start the install
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The install screen may be started through the application and after a delay, so the
        // helper waits for an intent aimed at that class.
        Intent install = CallServiceTest.waitForActivity(app, TangClientInstallActivity.class);
        Activity page = Robolectric.buildActivity(TangClientInstallActivity.class, install).setup().get();
        page.findViewById(R.id.common_install_btn).performClick();
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // Only the path end is checked, so the host in the link can be whatever the stub server
        // reports.
        assertTrue(browse.getDataString().endsWith("/client/download/tangclient.apk"));
    }
}
