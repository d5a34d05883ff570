/*
 * Logs in as a user with a starred contact and a discussion group on a per-test UcServer. It then
 * checks what the background sync left locally: the contact's name, an auth token on the current
 * user and the group's name. A local broadcast receiver registered before login records every
 * action it hears. The group-sync action is the signal that sync has reached groups, and the final
 * check needs exactly that one action.
 */
package com.sellelor.uc.biz.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.uc.UcServer;

/**
 * 登录后的后台同步：联系人、云库授权、讨论组，最后检查新版本（本版本不提供升级信息）。
 */
@RunWith(RobolectricTestRunner.class)
public class LoginInitTaskTest {

    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
    }

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    @Test
    public void aLoginSyncsContactsAuthorisationAndGroups() throws Exception {
        int me = server.addUser("me@uc.local", "secret", "Me");
        int peer = server.addUser("peer@uc.local", "secret", "同事甲");
        server.addStarContact(me, peer);
        int group = server.addGroup(me, "项目组", peer);

        // Records each heard action in arrival order; the last assertion compares the whole list's
        // text, so a second group sync or an upgrade action fails the test.
        final List<String> heard = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter("com.sellelor.uc.action.groupSync");
        filter.addAction("com.sellelor.uc.action.upgrade");
        // Registered before logIn so no broadcast sent during or right after login is missed.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);

        UcSession.logIn("me@uc.local");
        // 前一组同步之后停5秒再同步讨论组
        for (int i = 0; i < 3 && !heard.contains("com.sellelor.uc.action.groupSync"); i++) {
            // A round whose waitFor gives up throws AssertionError, which is swallowed. So the
            // loop allows up to three rounds, and a group sync that never comes fails later on the
            // stored group.
            try {
                UcSession.waitFor(() -> heard.contains("com.sellelor.uc.action.groupSync"));
            } catch (AssertionError stillSyncing) {
                // 再等一轮
            }
        }

        assertEquals(2, ContacterMgr.getInstance().getContacterFirstSyncState());
        assertEquals("同事甲", ContacterMgr.getInstance().getContacter(peer).realName);
        assertNotNull(MyApplication.getInstance().getCurLoginUser().authToken);
        assertEquals("项目组", DiscussionMgr.getInstance().getDiscussionFromLocal(group).name);
        // 讨论组之后是会议和订阅人员，最后是版本检查：没有升级信息时不发升级广播
        Thread.sleep(1000);
        // The second of sleep and this waitFor leave time for the steps after the group sync
        // before no version info and no upgrade broadcast are asserted.
        UcSession.waitFor(() -> true);
        assertNull(Constants.vInfo);
        assertEquals("[com.sellelor.uc.action.groupSync]", heard.toString());
    }
}
