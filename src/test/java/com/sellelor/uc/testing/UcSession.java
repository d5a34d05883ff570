package com.sellelor.uc.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.settings.UserMgr;
import com.sellelor.uc.mq.UCACClient;
import com.sellelor.uc.sdk.UCConfig;
import com.sellelor.uc.sdk.UCSDK;
import com.sellelor.uc.service.NotifyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.uc.UcServer;

/**
 * Test helper: a chat server stand-in on this machine, a login through UserMgr as the login screen does it,
 * and the message channel that NotifyService opens after the login.
 */
public final class UcSession {
    private UcSession() {
    }

    /** Starts a chat server with the given account (password "secret") and points the app at it. */
    public static UcServer startServer() throws Exception {
        UcServer server = new UcServer();
        server.trustInThisJvm();
        server.start(0);
        Constants.UC_CURRENT_ENV_SERVER = server.getServerDomain();
        return server;
    }

    /** Logs in as the given account with the password "secret". */
    public static void logIn(String account) {
        assertTrue(UserMgr.getInstance().login(account, "secret", 0, "test", false).isSuccessFul());
    }

    /** Logs in and opens the message channel as NotifyService starts it after the login. */
    public static void logInWithChannel(String account) throws InterruptedException {
        logIn(account);
        Intent start;
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!start.getBooleanExtra(NotifyService.ACTION_START_UCAC, false));
        Robolectric.buildService(NotifyService.class, start).create().startCommand(0, 1);
        waitFor(() -> UCACClient.getChannelState() == 2);
    }

    /** 上一个测试留下的后台任务碰到已关闭的数据库时，应用的崩溃处理会结束整个 JVM: 只打印异常 */
    public static void keepJvmOnStrayErrors() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    }

    /**
     * Logs in through the SDK as the host app does (UCSDK.init with the server's domain, then the login proxy),
     * with the password "secret".
     */
    public static void logInThroughSdk(UcServer server, String account) {
        keepJvmOnStrayErrors();
        UCConfig config = new UCConfig();
        config.setServerDomain(server.getServerDomain());
        UCSDK.init(config);
        assertEquals(0, AppFactory.getUserMgr().loginProxy(account, "secret", 1, false).errorCode);
    }

    /** Closes the channel and stops the server. */
    public static void stop(UcServer server) {
        try {
            UCACClient.releaseUCAC();
        } catch (java.util.ConcurrentModificationException e) {
            // 登录后的后台任务同时在写应用的全局参数（ContentValues）：再关一次
            UCACClient.releaseUCAC();
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds, for up to thirty seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Whether the view, a visible descendant or a row of a shown list displays the text. */
    public static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (v instanceof android.widget.AdapterView && v.isShown()) {
            android.widget.Adapter adapter = ((android.widget.AdapterView<?>) v).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, (ViewGroup) v);
                if (row != null && shows(row, text)) {
                    return true;
                }
            }
            return false;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the screen shows the text, for up to thirty seconds. */
    public static boolean waitShows(Activity a, String text) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (shows(a.getWindow().getDecorView(), text)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
