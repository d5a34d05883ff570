/*
 * Runs a UcServer and a cloud server side by side, with the cloud server checking access tokens
 * through the UcServer, and points the cloud client at the cloud server in setUp. Only the first
 * user is given a cloud member, an enterprise and a library. One test logs that user in and waits
 * for the cloud manager to be available. It long-presses a received picture, chooses save to
 * cloud, picks the library in FolderActivity and confirms, then compares the stored blob with the
 * sent bytes. The other test logs in the user without a cloud account and expects the menu to
 * offer forward but not save to cloud.
 */
package com.sellelor.uc.biz.yunku;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import com.sellelor.uc.activity.chat.ChatRoomActivity;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.UcMessageBody;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.testing.CloudUi;
import com.velvovik.cloud.tansinterface.YKHttpEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;
import stubserver.uc.UcServer;

/**
 * A picture received in a chat is saved to the cloud disk from its long-press menu, into the library the user
 * picks; the cloud disk takes the chat login through the token exchange.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFileUtilTest {
    private UcServer uc;
    private CloudServer cloud;
    private CloudStore store;
    /**
     * The library created for the first user; its mountId is where the saved picture is looked up.
     */
    private CloudStore.Library lib;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
        uc = UcSession.startServer();
        me = uc.addUser("me@test", "secret", "Me");
        peer = uc.addUser("peer@test", "secret", "Peer");
        cloud = new CloudServer();
        // Tokens the cloud server receives are checked by the UcServer's verifyAccessToken, which
        // lets a UC login be exchanged for a cloud login.
        cloud.setTokenVerifier(uc::verifyAccessToken);
        cloud.start(0);
        store = cloud.getStore();
        // 只有 me 开通了云盘
        CloudStore.Member member = store.addMember("Me", "me@test", "pw", String.valueOf(me));
        // A new enterprise is created with the member as owner, and the library goes into it with
        // the member as owner too.
        lib = store.addLibrary(store.addEnt("测试企业", member.id).id, "项目资料", member.id);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs in every setUp before any login, so the cloud client targets this test's cloud
        // server.
        YKConfig.setServerHost(app, cloud.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
    }

    @After
    public void tearDown() {
        cloud.stop();
        UcSession.stop(uc);
    }

    /** from sends to a picture; to, logged in, opens the chat and long-presses it. */
    private ChatRoomActivity longPressPicture(int from, int to, byte[] content) throws Exception {
        // The picture bytes are stored on the UcServer as a file of the sender, and the media
        // content carries their length as its size.
        MediaContent picture = new MediaContent(content.length, ChatMediaType.MediaTypeImage,
                uc.addFile(from, "photo.jpg", content));
        picture.setMedia_filename("photo.jpg");
        UcMessageBody body = new UcMessageBody();
        body.setMedia(picture);
        // The message is on the server before the recipient's chat is opened.
        uc.sendChat(from, to, ChatMessageId.MediaContent, body);

        Application app = RuntimeEnvironment.getApplication();
        // The chat opened is the one with from; its title is "Peer" whatever from is.
        ChatSessionHelper.startSingleChat(app, from, "Peer", 0, 0, null);
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView messages = (ListView) chat.findViewById(com.sellelor.uc.R.id.chat_room_list_view);
        // The picture row may arrive after setup, so the test waits until some row's content is
        // MediaContent.
        UcSession.waitFor(() -> picturePosition(messages) >= 0);
        // The content area of a freshly built row for that position is long-pressed, and idling
        // the main looper lets the menu dialog appear before the caller reads it.
        messages.getAdapter().getView(picturePosition(messages), null, messages)
                .findViewById(com.sellelor.uc.R.id.chat_msg_content_area).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    /**
     * Position of the first row whose chat content is a MediaContent, or -1; every item is cast to
     * Message.
     */
    private static int picturePosition(ListView messages) {
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            if (((Message) messages.getAdapter().getItem(i)).getChatContent() instanceof MediaContent) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of the library named 项目资料 in the mounts list, as CloudUi finds it.
     */
    private static int libraryRow(ListView mounts) {
        return CloudUi.libraryPosition(mounts, "项目资料");
    }

    /** The message menu's row with this title, or -1. */
    private static int menuRow(ListView menu, int titleId) {
        // The menu's item ids equal the title string resource ids, so a title is found by
        // comparing ids.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItemId(i) == titleId) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void chatPictureIsSavedIntoTheChosenLibrary() throws Exception {
        // The picture content is just the UTF-8 bytes of a text, since the save is checked by
        // comparing bytes only.
        byte[] content = "季度报告的图片".getBytes(StandardCharsets.UTF_8);
        UcSession.logInWithChannel("me@test");
        // 登录后的后台任务用 UC 的令牌换取云盘登录
        UcSession.waitFor(() -> CloudFileManager.getInstance().isAvailable());

        // peer sends and me receives, so the saved picture is one the logged-in user received.
        ChatRoomActivity chat = longPressPicture(peer, me, content);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(com.sellelor.uc.R.id.msg_menu_list);
        int save = menuRow(menu, com.sellelor.uc.R.string.msg_savetocloud_menu_title);
        menu.getAdapter().getView(save, null, menu).findViewById(com.sellelor.uc.R.id.menu_item_btn).performClick();
        // Idling runs the click's posted work, after which the chat has started FolderActivity.
        shadowOf(Looper.getMainLooper()).idle();

        FolderActivity folder = Robolectric.buildActivity(FolderActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        ListView mounts = (ListView) folder.findViewById(R.id.pinned_list);
        // The mounted libraries load after setup, so libraryRow is recomputed on each poll and at
        // each use.
        UcSession.waitFor(() -> libraryRow(mounts) >= 0);
        // The row is chosen by position; the item id passed is 0.
        mounts.performItemClick(mounts.getAdapter().getView(libraryRow(mounts), null, mounts), libraryRow(mounts), 0);
        shadowOf(Looper.getMainLooper()).idle();
        folder.findViewById(R.id.folder_ok_btn).performClick();

        // Saving completes in the background, so the store is polled for photo.jpg under the
        // library's mount. Its blob, looked up by filehash, must equal the sent bytes.
        UcSession.waitFor(() -> store.getEntry(lib.mountId, "photo.jpg") != null);
        assertArrayEquals(content, store.blobs.get(store.getEntry(lib.mountId, "photo.jpg").filehash));
    }

    @Test
    public void refusedExchangeLeavesNoSaveToCloudInTheMenu() throws Exception {
        UcSession.logInWithChannel("peer@test");
        // peer 没有云盘帐号，云盘拒绝换取
        UcSession.waitFor(() -> cloud.getRequests().contains("POST /1/account/oauth")
                && YKConfig.getUserInfoStatus(RuntimeEnvironment.getApplication()) == 2);

        // Roles are swapped: me sends and the logged-in peer long-presses.
        longPressPicture(me, peer, new byte[] {1, 2, 3});
        ListView menu = ShadowDialog.getLatestDialog().findViewById(com.sellelor.uc.R.id.msg_menu_list);
        // Forward must still be offered, so the absent save entry is not a sign of an empty menu.
        assertTrue(menuRow(menu, com.sellelor.uc.R.string.msg_forward_menu_title) >= 0);
        assertEquals(-1, menuRow(menu, com.sellelor.uc.R.string.msg_savetocloud_menu_title));
        // After the refused exchange the cloud manager reports no authorisation.
        assertFalse(CloudFileManager.getInstance().isAuthrized());
    }
}
