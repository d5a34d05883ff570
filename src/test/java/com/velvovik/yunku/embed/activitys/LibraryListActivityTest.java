/*
 * Checks which libraries an app user sees after an access token is handed to CloudFileManager. Two
 * members each own one library in a shared enterprise, and the first carries the app's user id.
 * After authorizing, the test takes the CompareService start that the authorization recorded. It
 * runs that service itself next to LibraryListActivity and expects only the user's own library on
 * screen.
 */
package com.velvovik.yunku.embed.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.biz.settings.AuthTokenInfo;
import com.sellelor.uc.biz.yunku.CloudFileManager;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.services.CompareService;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.testing.CloudUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class LibraryListActivityTest {
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Unlike CloudUi.waitFor, runs only main-looper tasks already due without advancing looper
     * time, then sleeps 20 ms; up to 1500 rounds.
     */
    private static boolean waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void authorizedUserSeesHisLibraries() throws Exception {
        CloudStore store = server.getStore();
        // The member gets the app's own user id, so the authorized app user is this member rather
        // than the other one.
        String userId = String.valueOf(MyApplication.getInstance().getAppUserId());
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", userId);
        CloudStore.Member other = store.addMember("李四", "ls@example.com", "pw", "9999");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id, other.id);
        store.addLibrary(ent.id, "项目资料", me.id);
        store.addLibrary(ent.id, "李四的库", other.id);

        AuthTokenInfo token = new AuthTokenInfo();
        token.accessToken = "uc-access-token";
        CloudFileManager.getInstance().authorize(token);
        // authorize completes asynchronously, hence the wait on isAuthrized before looking for
        // started services.
        assertTrue(waitFor(() -> CloudFileManager.getInstance().isAuthrized()));

        // 授权成功后启动的对比服务拉取企业与库
        Intent started;
        Intent compare = null;
        // Drains every started service and keeps the last CompareService intent; assertNotNull
        // then requires at least one.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (CompareService.class.getName().equals(started.getComponent().getClassName())) {
                compare = started;
            }
        }
        assertNotNull(compare);

        ActivityController<LibraryListActivity> controller = Robolectric.buildActivity(LibraryListActivity.class).setup();
        // Robolectric only records started services, so the recorded intent is used to create and
        // start CompareService by hand after the activity is set up.
        Robolectric.buildService(CompareService.class, compare).create().startCommand(0, 1);

        View root = controller.get().getWindow().getDecorView();
        // The user's own library must show up; the other member's library, in the same enterprise,
        // must not.
        assertTrue(waitFor(() -> CloudUi.showsText(root, "项目资料")));
        assertFalse(CloudUi.showsText(root, "李四的库"));
    }
}
