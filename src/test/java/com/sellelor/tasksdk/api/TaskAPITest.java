/*
 * Tests task SDK login and environment setup against a local TaskServer stub holding one user.
 * badTokenIsRefused authorizes TudouManager with a bogus access token and waits for the user
 * service to stop logging in. It then expects authorization to be false and the login error code
 * to be non-zero. unknownEnvironmentIsRejected expects initEnv to throw for environment 9.
 * Teardown waits for sync to settle and drains the main looper before stopping the server.
 */
package com.sellelor.tasksdk.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.settings.AuthTokenInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.task.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class TaskAPITest {
    private TaskServer server;

    @Before
    public void setUp() throws Exception {
        server = new TaskServer();
        server.start(0);
        server.getStore().addUser(11, "alice", "Alice");
    }

    @After
    public void tearDown() throws Exception {
        // The wait's result is ignored, and 25 more idles with 20 ms sleeps, about half a second,
        // let pending main-thread callbacks run before the server goes away.
        waitFor(() -> !ServiceFactory.instance().getSyncService().isSyncDown());
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        server.stop();
    }

    /**
     * Checks the condition up to 1200 times with 25 ms sleeps, about 30 seconds, idling the main
     * looper before each check. It returns true on the first success and false on timeout, and
     * exceptions from the condition propagate.
     */
    private boolean waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    @Test
    public void badTokenIsRefused() throws Exception {
        AuthTokenInfo token = new AuthTokenInfo();
        token.accessToken = "not-a-token";
        TudouManager.getInstance().authorize(token, server.getBaseUrl());

        // Only the end of the login attempt is awaited. Success or failure is then read from
        // TudouManager and the error code.
        assertTrue(waitFor(() -> !ServiceFactory.instance().getUserService().isLogining()));
        assertFalse(TudouManager.getInstance().isAuthrized());
        // Any non-zero code passes; no specific value is required.
        assertNotEquals(0, ServiceFactory.instance().getUserService().getLoginErrCode());
    }

    @Test
    public void unknownEnvironmentIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> TaskAPI.getInstance().initEnv(9, server.getBaseUrl()));
    }
}
