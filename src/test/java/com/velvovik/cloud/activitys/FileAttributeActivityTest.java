/*
 * Checks that the More menu on a row of a library's file list opens the attribute screen, and that
 * this screen shows the file's name, path, creator and size. setUp seeds a library with two
 * members, two root files and one file in a subfolder. It then opens the library through
 * CloudUi.openLibrary and waits until a file is listed. The shows helper scans the whole view tree
 * for a TextView whose text matches exactly.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.testing.CloudUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class FileAttributeActivityTest {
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

        // openLibrary is given the server and credentials, so this setUp has no host or login
        // steps of its own.
        activity = CloudUi.openLibrary(server, "zs@example.com", "pw", lib.mountId);
        list = (ListView) activity.findViewById(R.id.list);
        // The list fills asynchronously; rows are clicked only after this wait.
        assertTrue(CloudUi.waitFor(() -> CloudUi.positionOf(list, "方案.docx") >= 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void moreMenuShowsNameLocationSizeAndCreator() throws Exception {
        CloudUi.clickInRow(list, "纪要.txt", R.id.file_item_drop_down_control_more);
        CloudUi.chooseInSheet(R.id.action_attribute);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileAttributeActivity.class.getName(), intent.getComponent().getClassName());

        FileAttributeActivity attr = Robolectric.buildActivity(FileAttributeActivity.class, intent).setup().get();
        View root = attr.getWindow().getDecorView();
        assertTrue(shows(root, "纪要.txt"));
        // The location is the path from the library root with a leading slash.
        assertTrue(shows(root, "/纪要.txt"));
        assertTrue(shows(root, "张三"));
        // 12 is the UTF-8 byte length of 周五开会: 4 characters × 3 bytes; the expected text comes
        // from the app's own formatter so the unit format matches.
        assertTrue(shows(root, com.velvovik.library.util.Util.formatFileSize(attr, 12)));
    }

    /**
     * Depth-first over the view tree; contentEquals compares against any CharSequence, such as a
     * Spanned, without turning it into a String.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
