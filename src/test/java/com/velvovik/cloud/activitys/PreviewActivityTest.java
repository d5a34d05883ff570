/*
 * Tests the preview screen against a stub server. An image opened from a folder's listing must
 * show in a gallery of that folder's images, with its index. A text note edited in preview must
 * ask before back closes the screen. setUp seeds a library with a folder of two generated PNG
 * images, signs in, opens the folder by clicking its row and waits for its listing.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.fragmentitem.NotePreviewFragment;
import com.velvovik.cloud.net.FileHelper;
import com.velvovik.cloud.testing.CloudUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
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
        store.putFile(lib.mountId, "图/a.png", png(), me.id);
        store.putFile(lib.mountId, "图/b.png", png(), me.id);
        store.putFile(lib.mountId, "合同/采购.pdf", "pdf".getBytes(StandardCharsets.UTF_8), me.id);

        activity = CloudUi.openLibrary(server, "zs@example.com", "pw", lib.mountId);
        list = (ListView) activity.findViewById(R.id.list);
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(list, "方案.docx") >= 0));
        // Clicks the folder row's inner layout to open the folder; the wait then sees the folder's
        // second image in the list.
        list.getAdapter().getView(CloudUi.positionOf(list, "图"), null, list).findViewById(R.id.file_item_rl).performClick();
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(list, "b.png") >= 0));
    }

    /**
     * Writes a real 8 by 8 RGB image as PNG with ImageIO, so the stored files decode as images.
     */
    private static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void imageOpensInGalleryOfItsFolder() throws Exception {
        FileData data = (FileData) list.getAdapter().getItem(CloudUi.positionOf(list, "b.png"));
        // openFile is called directly with the file data taken from the adapter; the start happens
        // asynchronously, so peek waits for it before the intent is taken.
        FileHelper.getInstance().openFile(activity, data, true, 1, 0, 0);
        assertTrue(CloudUi.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The preview must be started with request code 1204 and the image preview type.
        assertEquals(1204, started.requestCode);
        assertEquals("image", started.intent.getStringExtra("preview_file_type"));

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, started.intent).setup().get();
        View title = preview.getSupportActionBar().getCustomView();
        assertTrue(CloudUi.waitFor(() -> "b.png".contentEquals(((android.widget.TextView) title.findViewById(R.id.gallery_title_tv)).getText())));
        // b.png is the second of the folder's two images, so the indexer must read 2 of 2.
        assertEquals("2 of 2", ((android.widget.TextView) title.findViewById(R.id.gallery_indexer_tv)).getText().toString());
    }

    @Test
    public void backAfterPreviewOfEditedTextAsksBeforeLeaving() throws Exception {
        // Adds a text file to the folder and builds its FileData by hand from the stored entry, so
        // the preview opens without going through the list.
        CloudStore.Entry entry = store.putFile(lib.mountId, "图/说明.txt", "第一版".getBytes(StandardCharsets.UTF_8), me.id);
        FileData data = new FileData();
        data.setMountId(lib.mountId);
        data.setFullpath(entry.fullpath);
        data.setUpFullpath("图/");
        data.setFilename("说明.txt");
        data.setFilehash(entry.filehash);
        data.setFilesize(entry.filesize);
        data.setUuidHash(entry.hash);
        android.content.Intent intent = new android.content.Intent(activity, PreviewActivity.class);
        intent.putExtra("filedata", data);
        intent.putExtra("preview_file_type", "txt");

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        NotePreviewFragment note = (NotePreviewFragment) preview.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        // Waits until the note fragment reports it is initialised before its edit menu is used.
        assertTrue(CloudUi.waitFor(note::isInited));
        // Switches to the editor, replaces the text, then returns to preview without saving, which
        // leaves unsaved changes.
        shadowOf(preview).clickMenuItem(R.id.btn_menu_edit_md);
        ((android.widget.EditText) preview.findViewById(R.id.md_editor_et)).setText("第二版");
        shadowOf(preview).clickMenuItem(R.id.btn_menu_preview_md);

        preview.onBackPressed();
        // 改过的内容没保存，返回时要先问，不能直接关掉
        assertFalse(preview.isFinishing());
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
