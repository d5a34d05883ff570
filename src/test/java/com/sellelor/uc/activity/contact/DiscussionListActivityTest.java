/*
 * Tests that a group chat saved to the address book is listed on the group chats page. setUp
 * creates a two-member group owned by the colleague and logs in as the other member, and tearDown
 * stops the server. The test first waits for the post-login group sync. It then runs the
 * display-scope task on the common thread pool and pumps the main looper until the task reports
 * back, and only then opens the list.
 */
package com.sellelor.uc.activity.contact;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

/**
 * 我的群聊：保存到通讯录的群聊列在群聊页。
 */
@RunWith(RobolectricTestRunner.class)
public class DiscussionListActivityTest {

    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@uc.local", "secret", "Me");
        peer = server.addUser("peer@uc.local", "secret", "Peer Wang");
        // The group is created by the colleague with both users as members, so the logged-in user
        // receives it through sync instead of creating it.
        group = server.addGroup(peer, "项目群", me, peer);
        UcSession.logInThroughSdk(server, "me@uc.local");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Set in setUp and read by the test; declared here among the methods.
     */
    private int group;

    @Test
    public void listsGroupsSavedToAddressBook() throws Exception {
        // 等登录后的群聊同步完成，再在群聊设置里打开“保存到通讯录”
        for (int i = 0; i < 600 && com.sellelor.uc.biz.contact.DiscussionMgr.getInstance().getDiscussionFirstSyncState() != 2; i++) {
            Thread.sleep(50);
        }
        // Counted down by the task's finish callback whatever result it carries, so it signals
        // completion, not success.
        final java.util.concurrent.CountDownLatch saved = new java.util.concurrent.CountDownLatch(1);
        new com.sellelor.uc.activity.chat.task.GroupDisplayScopeTask(group, 1,
                new com.sellelor.uc.activity.OnTaskFinishListener<com.sellelor.uc.base.common.ReturnMessage>() {
                    @Override
                    public void onFinish(com.sellelor.uc.base.common.ReturnMessage rm) {
                        saved.countDown();
                    }
                }).executeOnExecutor(com.sellelor.uc.base.util.ThreadPool.COMMON_THREAD_POOL);
        // The main looper is advanced 100 ms per round so posted work, including the finish
        // callback, can run; after 600 rounds the loop gives up silently.
        for (int i = 0; i < 600 && saved.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        Activity list = Robolectric.buildActivity(DiscussionListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DiscussionListActivity.class)).setup().get();
        assertTrue(UcSession.waitShows(list, "项目群"));
    }
}
