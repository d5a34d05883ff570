/*
 * Opens a library's file list through CloudUi against a local CloudServer and drives each row's
 * more, cache, share and discuss controls, checking both the list and the server store. setUp
 * seeds an enterprise library with two members, two top-level files and a file inside 合同, opens
 * the library and waits until 方案.docx shows before any test runs. Most tests click a row control,
 * choose an action in the bottom sheet, answer any dialog, then poll with CloudUi.waitFor until
 * the store and the list reflect the change. tearDown stops the server after each test.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sellelor.uc.activity.msgmgr.DocReviewActivity;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.cloud.testing.CloudUi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class FileFragmentTest {
    private CloudServer server;
    private CloudStore store;
    private CloudStore.Library lib;
    private CloudStore.Member me;
    private FileListActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        store = server.getStore();
        me = store.addMember("张三", "zs@example.com", "pw", "11");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id);
        lib = store.addLibrary(ent.id, "项目资料", me.id);
        // 两人以上的企业库才有讨论
        lib.members.put(store.addMember("李四", "ls@example.com", "pw", "12").id, CloudStore.TYPE_EDITOR);
        // The third path puts 采购.pdf under 合同, which is why 合同 shows as a folder row that the move
        // and copy tests rely on.
        store.putFile(lib.mountId, "方案.docx", "v1".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "纪要.txt", "周五开会".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "合同/采购.pdf", "pdf".getBytes(StandardCharsets.UTF_8), me.id);

        activity = CloudUi.openLibrary(server, "zs@example.com", "pw", lib.mountId);
        list = (ListView) activity.findViewById(R.id.list);
        // Waiting here means every test starts with the list already filled from the server.
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(list, "方案.docx") >= 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void renameFromMoreMenuRenamesOnServerAndInList() throws Exception {
        CloudUi.clickInRow(list, "方案.docx", R.id.file_item_drop_down_control_more);
        CloudUi.chooseInSheet(R.id.action_rename);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit)).setText("终稿.docx");
        // Pressing the positive button sends the new name; the checks below require the list to
        // show it and the store to hold the new entry and no longer the old one.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(list, "终稿.docx") >= 0));
        assertNotNull(store.getEntry(lib.mountId, "终稿.docx"));
        assertNull(store.getEntry(lib.mountId, "方案.docx"));
    }

    @Test
    public void deleteFromMoreMenuAsksThenRemovesOnServer() throws Exception {
        CloudUi.clickInRow(list, "方案.docx", R.id.file_item_drop_down_control_more);
        CloudUi.chooseInSheet(R.id.action_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // The row is only gone after the confirmation button was pressed; a negative position
        // means the name is no longer in the list.
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(list, "方案.docx") < 0));
        assertNull(store.getEntry(lib.mountId, "方案.docx"));
    }

    @Test
    public void lockFromMoreMenuLocksOnServerAndMenuOffersUnlock() throws Exception {
        CloudUi.clickInRow(list, "方案.docx", R.id.file_item_drop_down_control_more);
        CloudUi.chooseInSheet(R.id.action_lock);

        // The lock is checked on both sides: the server entry's lockMemberId turns nonzero and the
        // adapter's FileData reports a positive lock value.
        assertTrue(CloudUi.waitFor(() -> store.getEntry(lib.mountId, "方案.docx").lockMemberId != 0));
        assertTrue(CloudUi.waitFor(() -> ((FileData) list.getAdapter().getItem(CloudUi.positionOf(list, "方案.docx"))).getLock() > 0));
        assertEquals("锁定成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moveFromMoreMenuGoesThroughFolderPicker() throws Exception {
        CloudUi.clickInRow(list, "方案.docx", R.id.file_item_drop_down_control_more);
        CloudUi.chooseInSheet(R.id.action_move);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits are compared because a request started from a fragment carries
        // extra bits above them.
        assertEquals(1013, started.requestCode & 0xffff);
        assertEquals(FolderActivity.class.getName(), started.intent.getComponent().getClassName());

        // Robolectric does not launch the picker itself, so it is built from the recorded intent.
        FolderActivity picker = Robolectric.buildActivity(FolderActivity.class, started.intent).setup().get();
        ListView folders = (ListView) picker.findViewById(R.id.list);
        assertTrue(CloudUi.waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getCount() > 0));
        // The library root has one folder, 合同, so row 0 is that folder and OK moves the file to
        // 合同/方案.docx.
        folders.getAdapter().getView(0, null, folders).performClick();
        picker.findViewById(R.id.folder_ok_btn).performClick();

        // The picker finishing marks the move as done before the store is checked for the new path
        // and the absence of the old one.
        assertTrue(CloudUi.waitFor(picker::isFinishing));
        assertNotNull(store.getEntry(lib.mountId, "合同/方案.docx"));
        assertNull(store.getEntry(lib.mountId, "方案.docx"));
    }

    @Test
    public void copyEntersTheSameFolderPathInAnotherLibrary() throws Exception {
        // A second library in the same enterprise with 合同/2023 gives the picker a folder sharing
        // the copied folder's name.
        CloudStore.Library archive = store.addLibrary(lib.entId, "归档", me.id);
        store.putFile(archive.mountId, "合同/2023/旧.pdf", "old".getBytes(StandardCharsets.UTF_8), me.id);
        CloudUi.clickInRow(list, "合同", R.id.file_item_drop_down_control_more);
        CloudUi.chooseInSheet(R.id.action_copy);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        FolderActivity picker = Robolectric.buildActivity(FolderActivity.class, started.intent).setup().get();
        ListView folders = (ListView) picker.findViewById(R.id.list);

        // 复制先选库：另一个库里有同名的文件夹，可以进去
        ListView mounts = (ListView) picker.findViewById(R.id.pinned_list);
        assertTrue(CloudUi.waitFor(() -> CloudUi.libraryPosition(mounts, "归档") >= 0));
        int pos = CloudUi.libraryPosition(mounts, "归档");
        // Library rows are clicked with their position passed as the item id.
        mounts.performItemClick(mounts.getAdapter().getView(pos, null, mounts), pos, pos);
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(folders, "合同") >= 0));
        folders.getAdapter().getView(CloudUi.positionOf(folders, "合同"), null, folders).performClick();

        // Seeing 2023 proves the picker entered 合同 inside 归档, because the source library's 合同
        // holds no such folder.
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(folders, "2023") >= 0));
    }

    @Test
    public void favouriteFromMoreMenuAddsChosenColour() throws Exception {
        CloudUi.clickInRow(list, "方案.docx", R.id.file_item_drop_down_control_more);
        CloudUi.chooseInSheet(R.id.action_favor);

        assertTrue(CloudUi.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list) != null));
        ListView colours = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        // Chooses the colour at position 1; the check below looks for the file's mountId:hash key
        // among the member's favourites fetched with 2.
        colours.performItemClick(colours.getAdapter().getView(1, null, colours), 1, 1);

        String key = lib.mountId + ":" + store.getEntry(lib.mountId, "方案.docx").hash;
        assertTrue(CloudUi.waitFor(() -> store.favorites(me.id, 2).contains(key)));
    }

    @Test
    public void favouriteWithServerGoneClosesLoadingAndSaysSo() throws Exception {
        // Stopping the server first makes the favourite request fail, so the test expects the
        // connection-failure toast and the loading dialog no longer showing.
        server.stop();
        CloudUi.clickInRow(list, "方案.docx", R.id.file_item_drop_down_control_more);
        CloudUi.chooseInSheet(R.id.action_favor);

        assertTrue(CloudUi.waitFor(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cacheFromRowKeepsLocalCopy() throws Exception {
        // The FileData is read before the click so its hash, size and name can be used to look up
        // the cached copy.
        FileData data = (FileData) list.getAdapter().getItem(CloudUi.positionOf(list, "纪要.txt"));
        CloudUi.clickInRow(list, "纪要.txt", R.id.file_item_drop_down_control_cache);

        // Passes once YKUtil finds a cache file matching all three of hash, size and name.
        assertTrue(CloudUi.waitFor(() -> YKUtil.isCacheFileExist(data.getFilehash(), data.getFilesize(), data.getFilename())));
    }

    @Test
    public void shareToContactsOpensUcPickerWithTheFile() throws Exception {
        CloudUi.clickInRow(list, "方案.docx", R.id.file_item_drop_down_control_share);
        CloudUi.chooseInSheet(R.id.action_uc_contacts);

        assertTrue(CloudUi.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sellelor.uc.action.cloudFileShare", intent.getAction());
        assertEquals(10, intent.getIntExtra("extra_select_from_type", 0));
        // Resolving the intent through the package manager checks that the action reaches
        // SelectContacterActivity, not only that the action string matches.
        assertEquals(SelectContacterActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // The file travels as a JSON string extra whose hash and filename must match the server
        // entry.
        JSONObject json = new JSONObject(intent.getStringExtra("extra_file_data"));
        assertEquals(store.getEntry(lib.mountId, "方案.docx").hash, json.getString("hash"));
        assertEquals("方案.docx", json.getString("filename"));
    }

    @Test
    public void discussOpensUcCommentScreen() throws Exception {
        View row = list.getAdapter().getView(CloudUi.positionOf(list, "方案.docx"), null, list);
        // The discuss control must be visible before it is clicked; it depends on the second
        // library member added in setUp.
        assertEquals(View.VISIBLE, row.findViewById(R.id.file_item_drop_down_control_discuss).getVisibility());
        CloudUi.clickInRow(list, "方案.docx", R.id.file_item_drop_down_control_discuss);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sellelor.uc.action.fileComment", intent.getAction());
        assertEquals(2, intent.getIntExtra("extra_comment_file_type", 0));
        assertEquals(DocReviewActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // getInt throws if check_permission or mount_id is missing from the JSON, so both keys
        // must be present as well as equal.
        JSONObject json = new JSONObject(intent.getStringExtra("extra_file_data"));
        assertEquals(1, json.getInt("check_permission"));
        assertEquals(lib.mountId, json.getInt("mount_id"));
    }
}
