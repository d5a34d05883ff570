/*
 * Robolectric tests of the contact pickers against a stub server seeded with a starred colleague
 * and a group holding both users. They cover starred contacts in the start-chat picker, a server
 * search launched from the picker's search button, a system share of only an empty file, and the
 * group picker. Each activity a screen starts is built from the next started intent recorded by
 * the shadow. Asynchronous results are awaited by polling UcSession, or with a latch while the
 * main looper is idled by hand.
 */
package com.sellelor.uc.activity.select;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.task.GroupDisplayScopeTask;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.contact.DiscussionMgr;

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
 * 选人：发起聊天时从星标同事或群组里选。
 */
@RunWith(RobolectricTestRunner.class)
public class SelectContacterActivityTest {

    private UcServer server;
    private int me;
    private int peer;
    private int group;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@uc.local", "secret", "Me");
        peer = server.addUser("peer@uc.local", "secret", "Peer Wang");
        // Starring peer for me is what puts Peer Wang in the start-chat picker; the group holds
        // both users.
        server.addStarContact(me, peer);
        group = server.addGroup(me, "项目组", me, peer);
        UcSession.logInThroughSdk(server, "me@uc.local");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startChatPickerListsStarredContacts() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectContacterActivity.class);
        intent.putExtra("extra_select_from", new SelectFromStartChat());
        Activity select = Robolectric.buildActivity(SelectContacterActivity.class, intent).setup().get();
        assertTrue(UcSession.waitShows(select, "Peer Wang"));
    }

    @Test
    public void searchFromStartChatPickerFindsAColleagueOnTheServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectContacterActivity.class);
        intent.putExtra("extra_select_from", new SelectFromStartChat());
        Activity select = Robolectric.buildActivity(SelectContacterActivity.class, intent).setup().get();
        android.widget.ListView picker = (android.widget.ListView) select
                .findViewById(com.sellelor.uc.R.id.addressbook_contacter_select_list_view);
        // Row 0 of the picker holds the search button; its view is taken from the adapter and the
        // button inside it is clicked.
        picker.getAdapter().getView(0, null, picker).findViewById(com.sellelor.uc.R.id.common_search_btn).performClick();
        Activity search = Robolectric.buildActivity(com.sellelor.uc.activity.search.SearchActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        android.widget.EditText keyword = (android.widget.EditText) search.findViewById(com.sellelor.uc.R.id.layer_search_et);
        keyword.setText("Peer");
        android.widget.ListView results = (android.widget.ListView) search
                .findViewById(com.sellelor.uc.R.id.addressbook_contacter_search_list_view);
        // 输入关键字后列表底部给出“到服务器搜索”，点它查服务器
        assertTrue(results.getFooterViewsCount() > 0);
        // With footer views present, the adapter count includes them, so the last position is the
        // footer that starts the server search.
        results.getAdapter().getView(results.getAdapter().getCount() - 1, null, results).performClick();
        UcSession.waitFor(() -> UcSession.shows(results, "Peer Wang"));
    }

    @Test
    public void sharingOnlyAnEmptyFileReportsFailure() throws Exception {
        // createTempFile leaves a zero-byte file, which is the empty share under test;
        // deleteOnExit removes it when the JVM ends.
        java.io.File empty = java.io.File.createTempFile("share", ".txt");
        empty.deleteOnExit();
        SelectFromSystemShare share = new SelectFromSystemShare(java.util.Arrays.asList(empty.getAbsolutePath()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectContacterActivity.class);
        intent.putExtra("extra_select_from", share);
        Activity select = Robolectric.buildActivity(SelectContacterActivity.class, intent).setup().get();
        // The chosen contacter carries only userID and goes straight to doneSelect on the picker
        // activity, without any taps in the picker.
        com.sellelor.uc.biz.contact.Contacter contacter = new com.sellelor.uc.biz.contact.Contacter();
        contacter.userID = peer;
        java.util.ArrayList<com.sellelor.uc.biz.contact.Contacter> chosen = new java.util.ArrayList<>();
        chosen.add(contacter);
        share.doneSelect(select, chosen);
        // 空文件没有可发的内容：提示分享失败
        UcSession.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && UcSession
                .shows(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "分享失败"));
    }

    @Test
    public void groupPickerListsMyGroups() throws Exception {
        // 群聊同步完成后把群保存到通讯录，选群页列出的是通讯录里的群
        for (int i = 0; i < 600 && DiscussionMgr.getInstance().getDiscussionFirstSyncState() != 2; i++) {
            // Polls every 50 ms for up to 600 tries, about 30 s, until the first discussion sync
            // state is 2; a timeout does not fail the test here.
            Thread.sleep(50);
        }
        final CountDownLatch saved = new CountDownLatch(1);
        // Runs GroupDisplayScopeTask for the group with 1 on the common thread pool, and its
        // finish listener releases the latch.
        new GroupDisplayScopeTask(group, 1, new OnTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage rm) {
                saved.countDown();
            }
        }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        // Each round idles the main looper for 100 ms so the listener can run there, then sleeps
        // 50 ms so the worker thread can progress, for up to 600 rounds.
        for (int i = 0; i < 600 && saved.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectDiscussionActivity.class);
        intent.putExtra("extra_select_from", new SelectFromStartChat());
        intent.putExtra("extra_judge_change_title", true);
        Activity groups = Robolectric.buildActivity(SelectDiscussionActivity.class, intent).setup().get();
        assertTrue(UcSession.waitShows(groups, "项目组"));
    }
}
