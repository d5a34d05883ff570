/*
 * Tests the create-library screen as reached through LibraryManager.createLibrary from the
 * embedded library list, against a stub server seeded with one member and one enterprise but no
 * library. setUp points the app at the stub, logs in and loads mounts, asserting both so that
 * later failures are not login problems. A valid name leads to a new library in the server store
 * and in the local mount database, and opens its file list. An empty name is rejected before any
 * request reaches the server.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.testing.CloudUi;
import com.velvovik.yunku.embed.activitys.LibraryListActivity;
import com.velvovik.yunku.embed.manager.LibraryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;


import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class CreateLibraryActivityTest {
    private CloudServer server;
    private CloudStore store;
    /**
     * Kept so openCreateScreen can check the enterprise id handed to the create screen.
     */
    private CloudStore.Ent ent;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        ent = store.addEnt("测试企业", me.id);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        // A blank token or a false from mount loading would make every later step fail for an
        // unrelated reason, so setUp fails here first.
        assertFalse(YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw").isEmpty());
        assertTrue(YKHttpEngine.getInstance().getAccountMountsInfo());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Goes through createLibrary on a host activity rather than building the intent by hand, so
     * the ent_id extra the real caller adds is under test; getIntExtra falls back to 0 when the
     * extra is absent.
     */
    private CreateLibraryActivity openCreateScreen() {
        Activity host = Robolectric.buildActivity(LibraryListActivity.class).setup().get();
        LibraryManager.getInstance().createLibrary(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(CreateLibraryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ent.id, intent.getIntExtra("ent_id", 0));
        return Robolectric.buildActivity(CreateLibraryActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search in child order, returning the first EditText or null; nameEdit depends on
     * the name field being the first EditText under the content view.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText edit = findEdit(((ViewGroup) view).getChildAt(i));
                if (edit != null) {
                    return edit;
                }
            }
        }
        return null;
    }

    private static EditText nameEdit(Activity activity) {
        return findEdit(activity.findViewById(android.R.id.content));
    }

    @Test
    public void createdLibraryOpensItsFileList() throws Exception {
        CreateLibraryActivity activity = openCreateScreen();
        nameEdit(activity).setText("新项目");
        // Calls onOptionsItemSelected directly with a fake menu item, as tapping the OK action
        // would.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.btn_menu_ok));

        // Creation goes through the server, so the test waits for the screen to finish.
        assertTrue(CloudUi.waitFor(() -> activity.isFinishing()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), next.getComponent().getClassName());
        // The mount_id extra of the next intent is looked up in the store to find the created
        // library; 0 would mean the extra is missing.
        CloudStore.Library created = store.libraryByMount(next.getIntExtra("mount_id", 0));
        assertEquals("新项目", created.name);
        // The new library must also be in the local mount database under the same mount id and
        // name.
        assertEquals("新项目", MountDataBaseManager.getInstance().getMountByMountId(created.mountId).getOrgName());
    }

    @Test
    public void emptyNameIsRefusedWithoutRequest() throws Exception {
        CreateLibraryActivity activity = openCreateScreen();
        // Request count before the click; an equal count afterwards proves no request went out for
        // the empty name.
        int before = server.getRequests().size();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.btn_menu_ok));
        // Flushes posted main-looper work so that a deferred request or finish would show in the
        // checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(nameEdit(activity).getError());
        assertFalse(activity.isFinishing());
        assertEquals(before, server.getRequests().size());
    }
}
