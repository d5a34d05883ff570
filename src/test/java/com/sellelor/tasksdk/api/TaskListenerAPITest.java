/*
 * Checks that signing in to the chat app through UcServer also signs the task part in, and that a
 * chat logout signs it out. setUp starts the chat server and registers one user on it. It then
 * mounts a TaskServer under /taskserver that knows the same user id and checks tokens through the
 * chat server's verifyAccessToken, so the task side accepts a token issued at chat login. tearDown
 * waits for any sync down to end before stopping the server.
 */
package com.sellelor.tasksdk.api;

import static org.junit.Assert.*;

import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.testing.TaskSession;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.settings.UserMgr;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.task.TaskServer;
import stubserver.uc.UcServer;

@RunWith(RobolectricTestRunner.class)
public class TaskListenerAPITest {
    private UcServer uc;
    private int userId;

    @Before
    public void setUp() throws Exception {
        uc = UcSession.startServer();
        // addUser returns the user id, and the task store entry below reuses it so the ids
        // compared in the test are the same number on both sides.
        userId = uc.addUser("tasker@ucserver.local", "secret", "做任务");
        // the task server sits where the login reply sends the task client and takes the chat app's tokens
        TaskServer tasks = new TaskServer();
        tasks.getStore().addUser(userId, "tasker@ucserver.local", "做任务");
        tasks.getStore().setTokenVerifier(uc::verifyAccessToken);
        uc.mount("/taskserver", tasks.handler());
    }

    @After
    public void tearDown() throws Exception {
        // Polls for up to about thirty seconds until no sync down is running, so the server is
        // stopped only after that sync's requests have ended.
        TaskSession.loop(() -> !ServiceFactory.instance().getSyncService().isSyncDown());
        UcSession.stop(uc);
    }

    @Test
    public void chatLoginSignsTheTaskPartInAndLogoutOut() throws Exception {
        UcSession.logIn("tasker@ucserver.local");
        // The task part is authorized asynchronously after the chat login, so the flag is polled
        // with the main looper running rather than read once.
        assertTrue(TaskSession.loop(() -> TudouManager.getInstance().isAuthrized()));
        assertTrue(ServiceFactory.instance().getUserService().isLogined());
        // the task part asks the host who is signed in through the registered callbacks
        assertEquals(userId, CacheManager.instance().getUserId());
        assertEquals(userId, TaskListenerAPI.instance().getCallerUserId());

        UserMgr.getInstance().logout(false);
        // These are checked straight after logout(false) with no polling, so the test expects
        // logout to clear both states before it returns.
        assertFalse(TudouManager.getInstance().isAuthrized());
        assertFalse(ServiceFactory.instance().getUserService().isLogined());
    }
}
