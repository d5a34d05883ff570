/*
 * Drives ChatService against in-process HTTP and dialog socket servers, checking when the service
 * joins the message channel and how it recovers. setUp starts both servers and registers the
 * dialog server with the HTTP server. It seeds one member, enterprise and library, points the app
 * config at the HTTP host, and signs in so YKHttpEngine holds a token and mount list before any
 * service starts. Each test builds the service through Robolectric, then polls with waitFor while
 * advancing the main looper. tearDown destroys the service first, then releases the socket manager
 * and stops both servers.
 */
package com.velvovik.cloud.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sellelor.uc.testing.UcSession;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.websocket.YKSocketIOManager;

import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;
import stubserver.cloud.DialogServer;

@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {
    private CloudServer server;
    private DialogServer dialog;
    private CloudStore store;
    private CloudStore.Member me;
    private CloudStore.Ent ent;
    private ServiceController<ChatService> service;

    @Before
    public void setUp() throws Exception {
        UcSession.keepJvmOnStrayErrors();
        server = new CloudServer();
        server.start(0);
        store = server.getStore();
        dialog = new DialogServer(store);
        dialog.start(0);
        // Registering the dialog server is what lets the service find a message server; the third
        // test clears it to make the first connect find none.
        server.setDialogServer(dialog);
        me = store.addMember("张三", "zs@example.com", "pw", "11");
        ent = store.addEnt("测试企业", me.id);
        store.addLibrary(ent.id, "项目资料", me.id);

        Application app = RuntimeEnvironment.getApplication();
        // Resets the config to this test's server and drops the cached engine, so the next
        // getInstance builds a fresh engine against that host.
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        // Sign-in and the mount list are loaded here because the service and the
        // MountDataBaseManager checks below depend on both.
        assertTrue(!YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw").isEmpty());
        assertTrue(YKHttpEngine.getInstance().getAccountMountsInfo());
    }

    @After
    public void tearDown() {
        // service is still null when a test fails before building it.
        if (service != null) {
            service.destroy();
        }
        YKSocketIOManager.release();
        dialog.stop();
        server.stop();
    }

    /**
     * Polls up to 1500 rounds. Each round runs 20 ms of main-looper time, checks the condition,
     * then sleeps 20 ms of real time so background threads also progress, about 30 seconds of wall
     * time in all. On timeout it returns false instead of throwing, so callers wrap it in
     * assertTrue.
     */
    private static boolean waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void libraryJoinedElsewhereArrivesOverTheChannel() throws Exception {
        // The service connects from its own thread, so the test waits for the dialog server to
        // count exactly one connection for the member.
        service = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        assertTrue(waitFor(() -> dialog.connectedCount(me.id) == 1));

        // The library is added to the store only, so the local mount table does not know it yet;
        // the next line checks that.
        final CloudStore.Library joined = store.addLibrary(ent.id, "新项目", me.id);
        assertFalse(MountDataBaseManager.getInstance().isMountExistFromMountId(joined.mountId));
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("org_id", joined.orgId);
        Map<String, Object> message = new HashMap<>();
        message.put("id", "m1");
        message.put("dialog_id", "org:" + joined.orgId);
        message.put("act", "join_org");
        message.put("dateline", System.currentTimeMillis());
        message.put("metadata", metadata);
        // A join_org message names the org both in dialog_id, as org: followed by the org id, and
        // in metadata.org_id. Handling it must add the library to the local mount table.
        dialog.emit(me.id, "message", message);

        // Waiting on the mount table, not on delivery, checks the whole path from socket event to
        // a stored mount carrying the library's name.
        assertTrue(waitFor(() -> MountDataBaseManager.getInstance().isMountExistFromMountId(joined.mountId)));
        assertEquals("新项目", MountDataBaseManager.getInstance().getMountByOrgId(joined.orgId).getOrgName());
    }

    @Test
    public void withoutNetworkTheServiceRestartsItselfLaterAndThenConnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before the retry intent is delivered.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        service = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        // 服务的线程发现没有网络，排下40秒后的重试
        android.os.Handler retries = ReflectionHelpers.getField(service.get(), "mHandler");
        // Reads the service's private handler and polls up to 600 times at 50 ms, about 30
        // seconds, until a message with what 1, the scheduled retry, is queued.
        for (int i = 0; i < 600 && !retries.hasMessages(1); i++) {
            Thread.sleep(50);
        }
        // 39 seconds of looper time is just short of the 40-second retry, so no connection exists
        // yet and no ChatService start has been recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertEquals(0, dialog.connectedCount(me.id));
        assertNull(nextChatServiceStart(app));

        // 40 秒后服务带 check_for_complete 重启自己
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The self-start intent must carry check_for_complete set to true.
        Intent retry = nextChatServiceStart(app);
        assertTrue(retry.getBooleanExtra("check_for_complete", false));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Delivers the recorded retry intent as start id 2 with the network back, and expects a
        // single connection this time.
        service.withIntent(retry).startCommand(0, 2);
        assertTrue(waitFor(() -> dialog.connectedCount(me.id) == 1));
    }

    @Test
    public void aConnectThatFoundNoDialogServerIsMadeAgainWhenTheServiceStartsAgain() throws Exception {
        // With no dialog server registered, the server list request yields no message server
        // address, so the connect thread ends without a connection.
        server.setDialogServer(null);
        service = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        // 没有消息服务器地址，连接线程结束
        assertTrue(waitFor(() -> server.getRequests().contains("GET /1/account/servers")));
        // Joins the socket manager's private connect thread, after the server list request has
        // been seen, so the zero-connection check runs after that thread has ended; the join waits
        // at most 30 seconds.
        Thread first = ReflectionHelpers.getField(YKSocketIOManager.getInstance(), "mGetMessageThread");
        first.join(30000);
        assertEquals(0, dialog.connectedCount(me.id));

        server.setDialogServer(dialog);
        service.destroy();
        // A full destroy and a new service, not another startCommand, must connect now that the
        // dialog server is registered again.
        service = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        assertTrue(waitFor(() -> dialog.connectedCount(me.id) == 1));
    }

    @Test
    public void expiredTokenOnTheChannelIsRefreshedAndTheChannelRejoined() throws Exception {
        service = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        assertTrue(waitFor(() -> YKSocketIOManager.getInstance().isConnected()));
        String oldToken = YKHttpEngine.getInstance().getToken();
        // Once the store expires the token, the next request on the channel that uses it is
        // rejected.
        store.expireToken(oldToken);

        // A one-element array lets the anonymous listener write the outcome back to the test
        // thread.
        final boolean[] failed = {false};
        DialogMessageData message = DialogMessageData.create(new JSONObject("{\"id\":\"m9\",\"dialog_id\":\"d1\"}"));
        // deleteMessage goes out with the expired token. The listener must report fail true, and
        // the engine must end up holding a different token.
        YKSocketIOManager.getInstance().deleteMessage(message, new YKSocketIOManager.SocketSendListener() {
            @Override
            public void onSendListener(int what, Object data, boolean fail) {
                failed[0] = fail;
            }
        });
        assertTrue(waitFor(() -> failed[0]));
        assertFalse(oldToken.equals(YKHttpEngine.getInstance().getToken()));

        // 10 秒后用新 token 重新加入，旧连接关掉
        final Socket oldSocket = ReflectionHelpers.getField(YKSocketIOManager.getInstance(), "mSocket");
        // The old socket is captured before the rejoin so the test can see it disconnected
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Both at once: the manager reports a connection while the captured socket no longer does,
        // so a new socket has replaced it.
        assertTrue(waitFor(() -> YKSocketIOManager.getInstance().isConnected() && !oldSocket.connected()));
        assertTrue(waitFor(() -> dialog.connectedCount(me.id) == 1));
    }

    /**
     * Drains the app's queue of started services and returns the first ChatService start, or null.
     * Starts of other services are consumed and dropped on the way.
     */
    private static Intent nextChatServiceStart(Application app) {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (ChatService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }
}
