/*
 * Covers the custom and animated emoji flows from the chat's emoji panel: opening the manager,
 * adding a picture from the album or the camera, sending from the panel, and deleting in edit
 * mode. Each test starts the UC server, signs in, and fakes enough storage state and permissions
 * for the image screens to work; MediaStoreProvider answers the album's media queries from a
 * static list of files. Results are read from the server's saved expressions and from the chat
 * records sent to the peer, and views are reached through small helpers that click cells and menu
 * entries and then run the main looper.
 */
package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.biz.emojis.CustomEmojiItem;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.mq.msgparser.MessageDeserializer;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.EmojiContent;
import com.sellelor.uc.thrift.MediaContent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.uc.ReceivedMessage;
import stubserver.uc.UcServer;

/**
 * 表情：聊天表情面板里“管理”进入表情管理，从相册添加的图片存到服务器、回到面板可发送；动画表情发给对方；
 * 编辑状态下只删选中的表情，服务器拒绝删除时表情和选中状态都留着。
 */
@RunWith(RobolectricTestRunner.class)
public class ExpressionManagerActivityTest {

    /** The device's media store holding the pictures of one album. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so it outlives a single test; each test that uses the album clears it before
         * adding files.
         */
        static final List<File> pictures = new ArrayList<File>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Builds rows in exactly the projection asked for, one per file, so any column order
            // the album requests is served.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < pictures.size(); i++) {
                File file = pictures.get(i);
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        // Ids are positions counted from 1.
                        case "_id": row[c] = i + 1; break;
                        case "media_type": row[c] = 1; break;
                        case "_size": row[c] = file.length(); break;
                        case "_display_name": row[c] = file.getName(); break;
                        case "duration": row[c] = 0; break;
                        case "_data": row[c] = file.getAbsolutePath(); break;
                        case "bucket_id": row[c] = 7; break;
                        case "bucket_display_name": row[c] = "Camera"; break;
                        // Unknown columns get null, except aggregate count( columns, which get the
                        // number of pictures.
                        default: row[c] = projection[c].startsWith("count(") ? pictures.size() : null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /** The media scan a camera intent's file output goes through: the file becomes a media item. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Returns the same content URI whatever method or argument is passed.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private UcServer server;
    private int peer;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        UcSession.logInWithChannel("me@test");
        // Registers free-space figures for the app data directory's parent and for the root, so
        // storage checks on those paths see space available.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), 100000, 100000, 100000);
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Permissions are granted up front, so no screen stops to request them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a 64x48 JPEG into the cache directory and returns the file, ready to be listed by the
     * provider.
     */
    private static File picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private ChatRoomActivity openChatWithPanel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        idle();
        // The smiley button opens the emoji panel; idling lets its pages attach.
        chat.findViewById(R.id.chat_smiley_btn).performClick();
        idle();
        return chat;
    }

    private static GridView currentPage(ChatRoomActivity chat) {
        ViewPager pager = (ViewPager) chat.findViewById(R.id.common_view_pager);
        // Finds the pager child tagged with the current item's position; it throws if that page is
        // not attached yet.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(pager.getCurrentItem()).equals(pager.getChildAt(i).getTag())) {
                return (GridView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    private static void click(GridView grid, int position) {
        // Builds the cell view for the position before clicking, then idles so the click's posted
        // work runs.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    /** Picks the entry with this title in the menu the screen shows. */
    private static void pick(int titleId) {
        // Matches entries by item id equal to the title's string resource id, so the menu adapter
        // must use those ids.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.msg_menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == titleId) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.menu_item_btn).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + RuntimeEnvironment.getApplication().getString(titleId));
    }

    private List<Object> sentToPeer() {
        List<Object> list = new ArrayList<>();
        for (ReceivedMessage m : server.received()) {
            if (m.appId == AppId.AppChat.getValue() && m.toId == peer) {
                // Decoding failures become AssertionError, so waitFor lambdas can call this
                // without handling checked exceptions.
                try {
                    list.add(MessageDeserializer.deserialize(m.record).content);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return list;
    }

    /** Opens the manager from the chat's panel once the panel shows the given number of custom cells. */
    private ExpressionManagerActivity openManager(int cells) throws Exception {
        // The custom tab's first cell opens the manager; the cell count includes that cell, so it
        // is one more than the saved expressions.
        ChatRoomActivity chat = openChatWithPanel();
        chat.findViewById(R.id.custom_emoji_ly).performClick();
        idle();
        UcSession.waitFor(() -> currentPage(chat).getAdapter().getCount() == cells);
        click(currentPage(chat), 0);
        Intent manage = shadowOf(chat).getNextStartedActivity();
        return Robolectric.buildActivity(ExpressionManagerActivity.class, manage).setup().get();
    }

    @Test
    public void aPictureAddedThroughManageIsSavedAndSentFromThePanel() throws Exception {
        ChatRoomActivity chat = openChatWithPanel();
        chat.findViewById(R.id.custom_emoji_ly).performClick();
        idle();
        click(currentPage(chat), 0);
        // Taken as a result intent, so its request code can be used when the result is handed back
        // by hand.
        ShadowActivity.IntentForResult manage = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ExpressionManagerActivity.class.getName(), manage.intent.getComponent().getClassName());
        ActivityController<ExpressionManagerActivity> controller =
                Robolectric.buildActivity(ExpressionManagerActivity.class, manage.intent).setup();
        ExpressionManagerActivity manager = controller.get();

        // The add button opens a menu; the album entry then starts the album screen for a result.
        manager.findViewById(R.id.add_rl).performClick();
        pick(R.string.chatmedia_photo_label);
        Intent albumIntent = shadowOf(manager).getNextStartedActivityForResult().intent;
        // The provider is filled and registered under the media authority before the album screen
        // is built, because the album queries it on setup.
        MediaStoreProvider.pictures.clear();
        MediaStoreProvider.pictures.add(picture("IMG_1.jpg"));
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class, albumIntent).setup().get();
        GridView media = (GridView) albums.findViewById(R.id.albums_media_list);
        // Waits for the album to list the single picture.
        UcSession.waitFor(() -> media.getAdapter().getCount() == 1);
        click(media, 0);
        albums.findViewById(R.id.common_select_confirm_btn).performClick();
        UcSession.waitFor(albums::isFinishing);
        // Confirming finishes the album and starts the manager again; newIntent delivers that
        // intent to the manager already open.
        controller.newIntent(shadowOf(albums).getNextStartedActivity());

        GridView grid = (GridView) manager.findViewById(R.id.gridview);
        // One saved picture appears once the upload and save finish.
        UcSession.waitFor(() -> grid.getAdapter().getCount() == 1);
        // The server holds exactly one expression, with an https download url.
        List<JSONObject> saved = server.expressions("me@test");
        assertEquals(1, saved.size());
        String url = saved.get(0).getString("url");
        assertTrue(url, url.startsWith("https://"));

        // 返回键：Robolectric 的返回处理不经过界面自己的 finish()，这里按系统的做法直接结束界面
        manager.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        // 结果按请求码交回聊天界面（相册回到管理界面用的意图与它相同，Robolectric 按意图找请求码会找错）
        chat.onActivityResult(manage.requestCode, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
        // The panel then has two cells: the manage cell and the new picture.
        UcSession.waitFor(() -> currentPage(chat).getAdapter() != null && currentPage(chat).getAdapter().getCount() == 2);
        click(currentPage(chat), 1);
        UcSession.waitFor(() -> sentToPeer().size() == 1);
        // The sent media carries the same url the server saved.
        assertEquals(url, ((MediaContent) sentToPeer().get(0)).media_down_url);
    }

    @Test
    public void anAnimatedEmojiOnTheSecondPageOfItsPackageGoesToThePeer() throws Exception {
        ChatRoomActivity chat = openChatWithPanel();
        ((ViewGroup) chat.findViewById(R.id.dynamic_emoji_ly)).getChildAt(0).performClick();
        idle();
        ViewPager pager = (ViewPager) chat.findViewById(R.id.common_view_pager);
        // Moves to the package's second page before clicking its first cell.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        click(currentPage(chat), 0);
        UcSession.waitFor(() -> sentToPeer().size() == 1);
        EmojiContent emoji = (EmojiContent) sentToPeer().get(0);
        assertEquals("default", emoji.getPackageId());
        assertEquals("09", emoji.getEmIndex());
    }

    @Test
    public void aPhotoTakenWithTheCameraIsAdded() throws Exception {
        // Registered before the camera flow, which passes the shot through the provider's call
        // method.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        // With no saved expressions the panel has only the manage cell.
        ExpressionManagerActivity manager = openManager(1);
        manager.findViewById(R.id.add_rl).performClick();
        pick(R.string.chatmedia_shoot_label);
        ShadowActivity.IntentForResult camera = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        // 相机把照片写进界面事先建好的文件
        File[] shots = new File(Configuration.getTempDirectoryPath()).listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, shots.length);
        try (FileOutputStream out = new FileOutputStream(shots[0])) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Null data: the result is read from that pre-created file, not from the intent.
        manager.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);

        GridView grid = (GridView) manager.findViewById(R.id.gridview);
        UcSession.waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals(1, server.expressions("me@test").size());
    }

    @Test
    public void onlyTheEmojiSelectedInEditModeAreDeleted() throws Exception {
        // 在另一台设备上存了两个表情
        String thumb = ImageUtil.convertThumbToBase64Data(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 10);
        // Saved straight through the client; errorCode 0 means the server accepted it.
        assertEquals(0, UCClient.getInstance().saveExpression("a.jpg", null, "https://localhost/a.jpg", thumb, 0).errorCode);
        assertEquals(0, UCClient.getInstance().saveExpression("b.jpg", null, "https://localhost/b.jpg", thumb, 0).errorCode);
        // Three cells: the manage cell plus the two saved expressions.
        ExpressionManagerActivity manager = openManager(3);
        GridView grid = (GridView) manager.findViewById(R.id.gridview);
        UcSession.waitFor(() -> grid.getAdapter().getCount() == 2);
        TextView edit = (TextView) manager.findViewById(R.id.common_option_tv);
        View delete = manager.findViewById(R.id.delete_tv);

        click(grid, 0); // 不在编辑状态时点表情不选中
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.selected_rl).getVisibility());
        // Entering edit mode turns the button into cancel and hides the add button.
        edit.performClick();
        assertEquals(manager.getString(R.string.msg_cancel_menu_title), edit.getText().toString());
        assertEquals(View.GONE, manager.findViewById(R.id.add_rl).getVisibility());
        click(grid, 0);
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.selected_rl).getVisibility());
        assertTrue(delete.isEnabled());
        // The selected item's url is kept to check below that this one, not the other, was
        // removed.
        String deleted = ((CustomEmojiItem) grid.getAdapter().getItem(0)).url;
        delete.performClick();

        // Once the delete succeeds, one expression is left both in the grid and on the server.
        UcSession.waitFor(() -> grid.getAdapter().getCount() == 1);
        List<JSONObject> left = server.expressions("me@test");
        assertEquals(1, left.size());
        assertTrue(!deleted.equals(left.get(0).getString("url")));
        // Edit mode ends after the delete: add is shown again and the button reads edit.
        assertEquals(View.VISIBLE, manager.findViewById(R.id.add_rl).getVisibility());
        assertEquals(manager.getString(R.string.uc_common_edit), edit.getText().toString());
        manager.finish();
        // A deletion counts as a change, so the manager returns RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
    }

    @Test
    public void anEmojiAlreadyDeletedElsewhereStaysSelectedWithAFailureNotice() throws Exception {
        String thumb = ImageUtil.convertThumbToBase64Data(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 10);
        assertEquals(0, UCClient.getInstance().saveExpression("a.jpg", null, "https://localhost/a.jpg", thumb, 0).errorCode);
        ExpressionManagerActivity manager = openManager(2);
        GridView grid = (GridView) manager.findViewById(R.id.gridview);
        UcSession.waitFor(() -> grid.getAdapter().getCount() == 1);
        // 另一台设备已把它删了
        assertEquals(0, UCClient.getInstance().deleteExpression("[1]").errorCode);

        manager.findViewById(R.id.common_option_tv).performClick();
        manager.findViewById(R.id.select_all_tv).performClick();
        // After select all, the control's alpha is checked to be 0.4 within the tolerance.
        assertEquals(0.4f, manager.findViewById(R.id.select_all_tv).getAlpha(), 0.001f);
        manager.findViewById(R.id.delete_tv).performClick();

        // Waits for the delete-failure toast from the server's refusal.
        UcSession.waitFor(() -> manager.getString(R.string.meeting_record_delete_failure)
                .equals(ShadowToast.getTextOfLatestToast()));
        // On failure the item stays listed and selected, and the edit bar stays open.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.selected_rl).getVisibility());
        assertEquals(View.VISIBLE, manager.findViewById(R.id.edit_rl).getVisibility());
        manager.finish();
        // Nothing changed, so the manager returns RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(manager).getResultCode());
    }
}
