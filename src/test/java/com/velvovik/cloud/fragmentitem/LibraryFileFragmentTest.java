package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellelor.uc.activity.chat.CommonLoadingActivity;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.FileUploadActivity;
import com.velvovik.cloud.activitys.PictureConfirmActivity;
import com.velvovik.cloud.testing.CloudUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class LibraryFileFragmentTest {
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
        store.putFile(lib.mountId, "方案.docx", "v1".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "纪要.txt", "周五开会".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "合同/采购.pdf", "pdf".getBytes(StandardCharsets.UTF_8), me.id);

        activity = CloudUi.openLibrary(server, "zs@example.com", "pw", lib.mountId);
        list = (ListView) activity.findViewById(R.id.list);
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(list, "方案.docx") >= 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void addFileOpensPickerAndPickedFileIsUploadedHere() throws Exception {
        activity.findViewById(R.id.filelist_add_btn).performClick();
        CloudUi.chooseInSheet(R.id.action_file);
        MaterialDialog types = (MaterialDialog) ShadowDialog.getLatestDialog();
        types.getListView().performItemClick(types.getListView().getAdapter().getView(3, null, types.getListView()), 3, 3);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileUploadActivity.class.getName(), intent.getComponent().getClassName());
        FileUploadActivity upload = Robolectric.buildActivity(FileUploadActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals("application/*", ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "周报.doc");
        Files.write(local.toPath(), "周报内容".getBytes(StandardCharsets.UTF_8));
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));

        assertTrue(CloudUi.waitFor(() -> store.getEntry(lib.mountId, "周报.doc") != null));
        assertTrue(upload.isFinishing());
    }

    @Test
    public void confirmedPicturesAreUploadedToTheFolder() throws Exception {
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "现场.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", pic);
        ArrayList<String> pics = new ArrayList<>();
        pics.add(pic.getAbsolutePath());
        Intent intent = new Intent(activity, PictureConfirmActivity.class)
                .putExtra("pic_array_list", pics)
                .putExtra("mount_id", lib.mountId)
                .putExtra("fullpath", "合同/");
        PictureConfirmActivity confirm = Robolectric.buildActivity(PictureConfirmActivity.class, intent).setup().get();

        shadowOf(confirm).clickMenuItem(R.id.menu_btn_send);

        assertTrue(CloudUi.waitFor(() -> store.getEntry(lib.mountId, "合同/现场.jpg") != null));
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void discussionMenuOpensTheLibraryGroupChat() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.btn_menu_view_discussion);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sellelor.uc.action.externalChat", intent.getAction());
        assertEquals(lib.mountId, intent.getIntExtra("extra_mount_id", 0));
        assertEquals(2, intent.getIntExtra("extra_chat_from_type", 0));
        assertEquals(4, intent.getIntExtra("extra_chat_type", 0));
        assertEquals(CommonLoadingActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }
}
