/*
 * Exercises the UCSDK entry points against a stub server: init with the server's domain, login by
 * uid and server-issued token, status, logout, error reporting, message-channel start, file URL
 * rewriting, the share handoff and app-session taps. setUp starts a fresh server per test, adds
 * one user and inits the SDK, and tearDown drains the AsyncTask pool before stopping the server.
 * login and waitFor turn the asynchronous callback into a string result, then wait for the SDK's
 * static isLogin flag to drop, so that the main-thread part of the login task has finished before
 * assertions run.
 */
package com.sellelor.uc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.biz.settings.SystemInit;
import com.sellelor.uc.mq.UCACClient;
import com.sellelor.uc.service.NotifyService;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.uc.UcServer;

/**
 * 宿主通过 UCSDK 初始化、以 uid + token 登录、查询状态、退出。
 */
@RunWith(RobolectricTestRunner.class)
public class UCSDKTest {

    private UcServer server;
    private int uid;

    @Before
    public void setUp() throws Exception {
        UcSession.keepJvmOnStrayErrors();
        server = new UcServer();
        server.trustInThisJvm();
        // The real port is read back later through getPort, as in the BJCG test.
        server.start(0);
        uid = server.addUser("host@uc.local", "secret12", "Host");
        UCConfig config = new UCConfig();
        config.setServerDomain(server.getServerDomain());
        UCSDK.init(config);
    }

    @After
    public void tearDown() throws InterruptedException {
        // 登录后云盘换取令牌的后台请求在本测试里结束并回调，免得服务停掉后它的结果落到下一个测试刚建的应用上
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Up to 100 rounds of 50 ms, about five seconds, idling the main looper each round so
        // results posted by finishing tasks are run; the idle after the loop runs anything the
        // last task posted.
        for (int i = 0; i < 100 && pool.getActiveCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    @Test
    public void hostLogsInWithTokenThenLogsOut() throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        // The boolean returned by login must be true, independently of the outcome that arrives
        // through the callback.
        assertTrue(UCSDK.login(String.valueOf(uid), server.sdkToken("host@uc.local"), new UCLoginCallback() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onError(UCError error) {
                result.set("error " + error.getErrCode());
            }
        }));
        waitFor(result);
        assertEquals("ok", result.get());

        UCClientUserStatus status = UCSDK.getUserStatus();
        assertTrue(status.hasLoggedIn());
        assertEquals(String.valueOf(uid), status.getUid());
        assertTrue(SystemInit.isAlreadyLogin());

        UCSDK.logout();
        shadowOf(Looper.getMainLooper()).idle();
        // Logout must reset the saved login flag to false and the stored token to the empty
        // string.
        assertFalse(PreferenceMgr.getInstance().getBooleanConfigValue("last_login_status"));
        assertEquals("", PreferenceMgr.getInstance().getStringConfigValue("last_login_user_token"));
    }

    @Test
    public void aShareListSyncStillRunningAfterLogoutGetsTheSessionError() throws Exception {
        assertEquals("ok", login(server.sdkToken("host@uc.local")));
        UCSDK.logout();
        shadowOf(Looper.getMainLooper()).idle();

        // 登录后的同步任务在退出后才请求订阅人员列表：会话已失效，不是"未知调用"
        assertEquals(10101, com.sellelor.uc.biz.conf.ConfCalendarMgr.getInstance().requestShareListFromServer().errorCode);
    }

    @Test
    public void aWrongTokenIsReportedAsServerError() throws Exception {
        // A rejected token arrives as ERR_SERVER_ERR from getErrCode, and the application stays
        // logged out.
        assertEquals("error ERR_SERVER_ERR", login("not-the-token"));
        assertFalse(MyApplication.getInstance().isLogin());
    }

    @Test
    public void aBjcgLoginOpensTheMessageChannelOnTheSettingsHost() throws Exception {
        // Set before login so that the login builds ucasAddress from the settings host.
        MyApplication.getInstance().getConfig().isBJCG = true;
        assertEquals("ok", login(server.sdkToken("host@uc.local")));
        // 消息通道的主机取自设置(默认本机),端口不变
        assertEquals("https://localhost:" + server.getPort(), MyApplication.getInstance().getCurLoginUser().ucasAddress);

        android.content.Intent start;
        // Skips started services until the one flagged ACTION_START_UCAC, then runs its start
        // command by hand, as UcSession.logInWithChannel does, and waits for channel state 2.
        do {
            start = shadowOf(MyApplication.getInstance()).getNextStartedService();
        } while (!start.getBooleanExtra(NotifyService.ACTION_START_UCAC, false));
        org.robolectric.Robolectric.buildService(NotifyService.class, start).create().startCommand(0, 1);
        UcSession.waitFor(() -> UCACClient.getChannelState() == 2);
        UCACClient.releaseUCAC();
    }

    @Test
    public void aRefusedServiceStartStillOpensTheMessageChannel() throws Exception {
        assertEquals("ok", login(server.sdkToken("host@uc.local")));
        // 系统不让启动服务(如应用在后台)时,直接打开消息通道
        NotifyService.startUCAC(new android.content.ContextWrapper(MyApplication.getInstance()) {
            @Override
            public android.content.ComponentName startService(android.content.Intent service) {
                throw new IllegalStateException("Not allowed to start service");
            }
        });
        UcSession.waitFor(() -> UCACClient.getChannelState() == 2);
        UCACClient.releaseUCAC();
    }

    @Test
    public void fileUrlsAreRewrittenOnlyForBjcg() {
        UCConfig config = new UCConfig();
        config.setServerDomain("bj.example:9443");
        UCSDK.init(config);
        com.sellelor.uc.biz.settings.UserInfo user = new com.sellelor.uc.biz.settings.UserInfo();
        user.cluster_url = "bj.example:9443";
        MyApplication.getInstance().setUser(user);
        String url = "https://far.example/uc/ucfserver/hddown?fid=7";

        // With isBJCG off the URL comes back unchanged.
        assertEquals(url, UCSDK.replaceFsUrl(url));
        // The flag is changed on the config after init, and the next call sees it, so the SDK
        // reads this same config object.
        config.isBJCG = true;
        // A ucfserver URL is moved to https on the cluster host with the /uc prefix dropped:
        // far.example/uc/ucfserver/hddown?fid=7 becomes bj.example:9443/ucfserver/hddown?fid=7.
        assertEquals("https://bj.example:9443/ucfserver/hddown?fid=7", UCSDK.replaceFsUrl(url));
        // A path without ucfserver is left as it is even with the flag on.
        assertEquals("https://far.example/other?fid=7", UCSDK.replaceFsUrl("https://far.example/other?fid=7"));
    }

    @Test
    public void aHostShareGoesToTheContactPickerOnceLoggedIn() throws Exception {
        final AtomicReference<String> invalid = new AtomicReference<>();
        // Before login, attemptShare must only call this listener; clearing the started activities
        // drops anything that attempt launched.
        UCSDK.addShareListener(() -> invalid.set("user invalid"));
        UCSDK.setShareValues(null, "text/plain", "周报", "https://news.example/a", "看看这个", null);
        UCSDK.attemptShare();
        waitFor(invalid);
        shadowOf(MyApplication.getInstance()).clearNextStartedActivities();

        login(server.sdkToken("host@uc.local"));
        shadowOf(MyApplication.getInstance()).clearNextStartedActivities();
        UCSDK.setShareValues(null, "text/plain", "周报", "https://news.example/a", "看看这个", null);
        UCSDK.attemptShare();
        android.content.Intent pick = null;
        // Polls for up to 600 rounds of 50 ms, 30 seconds, because the picker is started
        // asynchronously after attemptShare.
        for (int i = 0; i < 600 && pick == null; i++) {
            Thread.sleep(50);
            pick = shadowOf(MyApplication.getInstance()).getNextStartedActivity();
        }
        assertEquals(com.sellelor.uc.activity.select.SelectContacterActivity.class.getName(), pick.getComponent().getClassName());
        com.sellelor.uc.activity.select.SelectFromSystemLinkShare from =
                (com.sellelor.uc.activity.select.SelectFromSystemLinkShare) pick.getSerializableExtra("extra_select_from");
        assertNotNull(from);
        // The global share URL must be cleared afterwards, so the loop waits up to 30 seconds for
        // it to become null.
        for (int i = 0; i < 600 && MyApplication.getInstance().getGlobalParams().getAsString("global_system_share_url") != null; i++) {
            Thread.sleep(50);
        }
        assertEquals(null, MyApplication.getInstance().getGlobalParams().getAsString("global_system_share_url"));
    }

    @Test
    public void anAppSessionTapGoesToTheHostWhenItTakesIt() throws Exception {
        login(server.sdkToken("host@uc.local"));
        final java.util.List<String> taps = new java.util.ArrayList<>();
        // handleTapEvent returns true only for app 42, which claims the tap; handleApplyMsg always
        // declines.
        UCSDK.addSessionsClickListener(new UCSessionsCallback() {
            @Override
            public boolean handleApplyMsg(int appId, String title, String url, com.sellelor.uc.biz.msgmgr.Message msg) {
                return false;
            }

            @Override
            public boolean handleTapEvent(int appId, String title) {
                taps.add(appId + " " + title);
                return appId == 42;
            }
        });
        android.app.Activity list = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();

        com.sellelor.uc.biz.msgmgr.ChatSessionHelper.showSessionRoom(list, appSession(42, "审批"));
        assertEquals("[42 审批]", taps.toString());
        // App 42's tap was taken by the host, so no activity is started.
        assertEquals(null, shadowOf(list).getNextStartedActivity());

        com.sellelor.uc.biz.msgmgr.ChatSessionHelper.showSessionRoom(list, appSession(43, "报销"));
        assertEquals("[42 审批, 43 报销]", taps.toString());
        // App 43 is declined, so the app opens its own message list activity; both taps were still
        // reported in order.
        assertEquals(com.sellelor.uc.activity.appcenter.AppMsgListActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Only the apply-type session id for the app id and the title are set, which is all
     * showSessionRoom needs here.
     */
    private static com.sellelor.uc.biz.msgmgr.SessionInfo appSession(int appId, String title) {
        com.sellelor.uc.biz.msgmgr.SessionInfo session = new com.sellelor.uc.biz.msgmgr.SessionInfo();
        session.setChatSessionID(com.sellelor.uc.biz.msgmgr.Message.getChatSessionID(
                com.sellelor.uc.base.common.Constants.SESSION_TYPE_APPLY, appId));
        session.sessionTitle = title;
        return session;
    }

    /** 宿主经 UCSDK.login 登录，等到回调与主线程收尾，返回 "ok" 或 "error 错误码" */
    private String login(String token) throws InterruptedException {
        final AtomicReference<String> result = new AtomicReference<>();
        UCSDK.login(String.valueOf(uid), token, new UCLoginCallback() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onError(UCError error) {
                result.set("error " + error.getErrCode());
            }
        });
        waitFor(result);
        return result.get();
    }

    /**
     * Two phases, each at most 600 rounds of 50 ms (30 seconds): first until the callback has set
     * a result, then until UCSDK's private static isLogin, read by reflection, turns false.
     */
    private static void waitFor(AtomicReference<String> result) throws InterruptedException {
        for (int i = 0; i < 600 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("no login result", result.get());
        // 回调在后台线程触发，等登录任务在主线程收尾
        for (int i = 0; i < 600 && (Boolean) ReflectionHelpers.getStaticField(UCSDK.class, "isLogin"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
