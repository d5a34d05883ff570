package com.sellelor.uc.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromSystemLinkShare;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.sdk.UCConfig;
import com.sellelor.uc.sdk.UCError;
import com.sellelor.uc.sdk.UCLoginCallback;
import com.sellelor.uc.sdk.UCSDK;
import com.sellelor.uc.testing.UcSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.meeting.MeetingServer;
import stubserver.uc.UcServer;

/**
 * 启动页：进程重启后用保存的凭证自动登录；接收系统分享：已登录时关闭启动页并转到选择联系人发送链接；未登录时不处理；
 * 已登录时打开会议链接即加入会议。
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Application instance, used for its preferences and for Intents started outside the splash.
     */
    private Application app;

    @Before
    public void setUp() {
        UcSession.keepJvmOnStrayErrors();
        app = RuntimeEnvironment.getApplication();
        // Storage permission is granted up front, so the launcher routes to the splash rather than
        // asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Builds an ACTION_SEND text/plain Intent carrying the given text and a fixed subject, as a
     * system share sheet would.
     */
    private static Intent shareText(String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_SUBJECT, "周报");
        return share;
    }

    @Test
    public void sharedLinkGoesToTheContactPicker() {
        // Putting a UserInfo into MyApplication is enough for the splash to treat someone as
        // logged in.
        UserInfo user = new UserInfo();
        user.userID = 7;
        user.userAccount = "me@uc.local";
        MyApplication.getInstance().setUser(user);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                shareText("看看这个 https://news.example/a?id=1 不错")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.isFinishing());
        Intent pick = null;
        java.util.List<String> started = new java.util.ArrayList<>();
        // Drains every started Intent and keeps the one carrying extra_select_from, so the order
        // of launches does not matter; the collected class names become the failure message.
        for (Intent next = shadowOf(splash).getNextStartedActivity(); next != null; next = shadowOf(splash).getNextStartedActivity()) {
            started.add(next.getComponent().getClassName());
            if (next.hasExtra("extra_select_from")) {
                pick = next;
            }
        }
        assertNotNull(started.toString(), pick);
        assertEquals(SelectContacterActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getSerializableExtra("extra_select_from") instanceof SelectFromSystemLinkShare);
        // The shared URL kept in global params must be consumed once it is handed to the picker.
        assertNull(MyApplication.getInstance().getGlobalParams().getAsString("global_system_share_url"));
    }

    @Test
    public void nothingIsSharedWhenNobodyIsLoggedIn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                shareText("https://news.example/a")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Checked on both the splash and the application, since either could start the next
        // screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aConferenceLinkJoinsTheConferenceForTheLoggedInUser() throws Exception {
        MeetingServer meeting = new MeetingServer();
        meeting.start(0);
        try {
            // Conference 1001 gets password 8888, matching the pcode in the link below.
            meeting.getStore().addConference("1001", "周会", "11", 0, Long.MAX_VALUE);
            meeting.getStore().getConference("1001").password = "8888";
            // commit() writes synchronously, so the server URL is stored before the splash reads
            // it.
            app.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                    .putString("server_url", meeting.getServerUrl()).commit();
            UserInfo user = new UserInfo();
            user.userID = 7;
            user.userAccount = "me@uc.local";
            MyApplication.getInstance().setUser(user);

            Intent link = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("ucmobile://open?goto=conferenceInfo&conferenceId=1001&pcode=8888&uname=Zhang&wuserId=22"));
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(splash.isFinishing());
            UcSession.waitFor(() -> "Zhang".equals(meeting.getStore().getConference("1001").attendees.get("22")));
            // The stored launch URI must be cleared once it has been handled.
            assertNull(MyApplication.getInstance().getGlobalParams().getAsString("global_ucmobile_launch_uri"));
        } finally {
            meeting.stop();
        }
    }

    @Test
    public void aLinkWithoutAnEventIdStillClosesTheSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://calendar.example/events/today"))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The only requirement for a link the app cannot handle is that the splash still closes.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aRestartedProcessLogsInAgainWithTheSavedToken() throws Exception {
        UcServer server = UcSession.startServer();
        try {
            int uid = hostLogin(server);
            String firstSession = MyApplication.getInstance().getLoginSessionID();

            // 进程重启：上个进程的后台任务（登录后的同步）不再运行，内存中的用户没有了，保存的登录还在
            UcSession.waitFor(() -> ((java.util.concurrent.ThreadPoolExecutor) com.sellelor.uc.base.util.ThreadPool.COMMON_THREAD_POOL).getActiveCount() == 0);
            MyApplication.getInstance().setUser(null);
            SplashActivity splash = restart();

            Intent shown = shadowOf(splash).getNextStartedActivity();
            // The phone-confirmation screen is started right away, while the login with the saved
            // token continues in the background.
            assertEquals(ConfirmPhoneNumberActivity.class.getName(), shown.getComponent().getClassName());
            // Waits until the background login has restored the user.
            UcSession.waitFor(() -> MyApplication.getInstance().getCurLoginUser() != null);
            UserInfo user = MyApplication.getInstance().getCurLoginUser();
            assertEquals(uid, user.userID);
            // A fresh login must give a new, non-empty session id, not reuse the one from before
            // the restart.
            assertTrue(!user.loginSessionID.isEmpty() && !user.loginSessionID.equals(firstSession));
        } finally {
            UcSession.stop(server);
        }
    }

    @Test
    public void aSavedTokenTheServerRefusesLeadsToTheLoginScreen() throws Exception {
        UcServer server = UcSession.startServer();
        try {
            // 上次进程保存的登录，其凭证已被服务器作废
            UCConfig config = new UCConfig();
            config.setServerDomain(server.getServerDomain());
            UCSDK.init(config);
            // Seeds the three preferences a saved login consists of: the user id, a token the stub
            // does not accept, and a logged-in status of true.
            PreferenceMgr.getInstance().setStringConfigValue("last_login_user_id",
                    String.valueOf(server.addUser("host@uc.local", "secret12", "Host")));
            PreferenceMgr.getInstance().setStringConfigValue("last_login_user_token", "revoked");
            PreferenceMgr.getInstance().setBooleanConfigValue("last_login_status", true);
            SplashActivity splash = restart();

            // A refused token sends the user to LoginActivity and leaves no current user.
            assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertNull(MyApplication.getInstance().getCurLoginUser());
        } finally {
            UcSession.stop(server);
        }
    }

    @Test
    public void aLoginEndedOnTheServerReachesTheHostsSessionInvalid() throws Exception {
        UcServer server = UcSession.startServer();
        try {
            hostLogin(server);
            // A one-element array lets the listener lambda set a flag that the test can read.
            final boolean[] invalid = new boolean[1];
            UCSDK.addUserStatusListener(() -> invalid[0] = true);
            // 管理员结束了这个登录：保存的凭证不再有效
            server.endSessions("host@uc.local");
            UcSession.waitFor(() -> ((java.util.concurrent.ThreadPoolExecutor) com.sellelor.uc.base.util.ThreadPool.COMMON_THREAD_POOL).getActiveCount() == 0);
            MyApplication.getInstance().setUser(null);
            restart();

            // The splash's login with the ended session must reach the host's status listener.
            UcSession.waitFor(() -> invalid[0]);
            assertNull(MyApplication.getInstance().getCurLoginUser());
        } finally {
            UcSession.stop(server);
        }
    }

    /** 宿主以用户ID和凭证登录（UCSDK.login），返回用户ID */
    private static int hostLogin(UcServer server) throws Exception {
        // addUser returns the new user's id, which is used as the login id.
        int uid = server.addUser("host@uc.local", "secret12", "Host");
        UCConfig config = new UCConfig();
        config.setServerDomain(server.getServerDomain());
        UCSDK.init(config);
        final boolean[] done = new boolean[1];
        // The token comes from the stub for this account; onError is left empty, so on failure the
        // wait below never sees done set.
        UCSDK.login(String.valueOf(uid), server.sdkToken("host@uc.local"), new UCLoginCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(UCError error) {
            }
        });
        // Blocks until onSuccess has run.
        UcSession.waitFor(() -> done[0]);
        return uid;
    }

    /** 从桌面启动：启动入口转到启动页，启动页处理完后关闭 */
    private static SplashActivity restart() throws Exception {
        // Only starts the launcher entry, which is expected to forward to the splash.
        Activity launcher = Robolectric.buildActivity(cn.com.pelvoto.oa.MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        // Waits until the splash has done its work and finished, so callers can inspect what it
        // started.
        UcSession.waitFor(splash::isFinishing);
        return splash;
    }
}
