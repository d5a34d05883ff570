package com.sellelor.uc.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.settings.UserMgr;
import com.sellelor.uc.mq.UCACClient;
import com.sellelor.uc.service.NotifyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** Closes the channel and stops the server. */
    public static void stop(UcServer server) {
        UCACClient.releaseUCAC();
        server.stop();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
