/*
 * Runs two servers, the UC chat server and a cloud file server that checks its access tokens with
 * the UC server, seeds the cloud store with a member tied to my UC user id and an enterprise
 * library, points the cloud SDK at that server and then signs in. The test opens a one-to-one
 * chat, clicks the panel's cloud item, answers the file picker with the JSON the picker returns,
 * and then checks the chat list and the server's record of files shared between the two users.
 */
package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.yunku.CloudFileManager;
import com.sellelor.uc.testing.UcSession;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.tansinterface.YKHttpEngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;
import stubserver.uc.UcServer;

/**
 * 单聊里选云盘文件发给对方：服务器记下这份文件，它作为文件消息出现在两人的会话里。
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFileToPeerTest {
    private UcServer uc;
    private CloudServer cloud;
    private CloudStore.Library lib;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
        uc = UcSession.startServer();
        me = uc.addUser("me@test", "secret", "Me");
        peer = uc.addUser("peer@test", "secret", "Peer");
        cloud = new CloudServer();
        // Lets the cloud server accept tokens by asking the UC server, so a token from the chat
        // login works for the cloud calls.
        cloud.setTokenVerifier(uc::verifyAccessToken);
        cloud.start(0);
        CloudStore store = cloud.getStore();
        // The member's last field is my UC user id as a string, linking the cloud account to the
        // chat user.
        CloudStore.Member member = store.addMember("Me", "me@test", "pw", String.valueOf(me));
        lib = store.addLibrary(store.addEnt("测试企业", member.id).id, "项目资料", member.id);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Points the SDK at this cloud host, then releases its config and HTTP engine so nothing
        // built for an earlier host is used.
        YKConfig.setServerHost(app, cloud.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        UcSession.logInWithChannel("me@test");
        // The picker item is only usable once the cloud manager reports available.
        UcSession.waitFor(() -> CloudFileManager.getInstance().isAvailable());
    }

    @After
    public void tearDown() {
        cloud.stop();
        UcSession.stop(uc);
    }

    @Test
    public void aCloudFileSentToThePeerArrivesAsADocumentMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        ChatRoomActivity activity = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // the chat's "cloud disk" item opens the cloud file picker
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // Clicks every panel cell whose image is the cloud drawable; the loop has no break.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ChatMediaPanel.ChatMedia) grid.getAdapter().getItem(i)).imgId == R.drawable.app_panel_cloud) {
                grid.performItemClick(null, i, i);
            }
        }
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Skips other started-for-result intents until the one with the picker's request code; if
        // none matches, pick ends null and the assert line throws.
        while (pick != null && pick.requestCode != 1014) {
            pick = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(1014, pick.requestCode);
        // the file as the cloud disk's picker hands it back
        String file = new JSONObject().put("mount_id", lib.mountId).put("hash", "h1").put("fullpath", "报告/周报.docx")
                .put("filename", "周报.docx").put("filesize", 2048).put("dir", 0).toString();
        // Delivers the result to the chat as if the picker had returned it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("file_data_jsonstring", file));

        ListView list = (ListView) activity.findViewById(R.id.chat_room_list_view);
        // The file name must appear in the chat list.
        UcSession.waitFor(() -> UcSession.shows(list, "周报.docx"));
        // The file record's doc_info is itself a JSON string, so it is parsed again to read
        // doc_name.
        JSONObject kept = uc.p2pFiles(me, peer).get(0);
        assertEquals("周报.docx", new JSONObject(kept.getString("doc_info")).getString("doc_name"));
    }
}
