/*
 * Checks that the folder picker lists only folders the user created and returns the tapped one as
 * its result. setUp and tearDown wire the SDK to a stub server the same way as the other direct
 * SDK tests. The test first waits for at least two synced folders and then creates one more
 * through the folder service. It opens the picker and expects exactly one data row, no visible 收件箱
 * title, and a finish with RESULT_OK carrying the folder in extra_folder.
 */
package com.sellelor.tasksdk.ui.mf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Folder;
import android.widget.ListView;
import org.robolectric.shadows.ShadowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubserver.task.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class FolderSelectActivityTest {
    private static final long USER = 214;
    private TaskServer server;

    /**
     * Unlike a clock-advancing poll, idle() runs only main-looper tasks already due. The real 20
     * ms sleep lets background work progress, for at most 1500 passes.
     */
    private static boolean loop(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    /**
     * A TextView whose text equals the target yields its own isShown, so a hidden match does not
     * count. The parent then keeps searching its other children.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        server = new TaskServer();
        server.start(0);
        server.getStore().addUser(USER, "folder", "文件夹");
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(USER), 1, 1, new HashMap<String, String>());
        assertTrue(loop(() -> ServiceFactory.instance().getUserService().isLogined()));
    }

    @After
    public void tearDown() throws Exception {
        loop(() -> !ServiceFactory.instance().getSyncService().isSyncDown());
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TaskAPI.getInstance().logout();
        server.stop();
    }

    private boolean hasFolder(String name) {
        for (Folder folder : DBManager.instance().getFolderDAO().getFolderList().getData()) {
            if (name.equals(folder.folderName)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pickedFolderIsReturnedAndSystemFoldersAreHidden() throws Exception {
        // Waits until at least two folders have synced before creating one, so the picker later
        // sees both the synced folders and the new one.
        assertTrue(loop(() -> DBManager.instance().getFolderDAO().getFolderList().getData().size() >= 2));
        Folder folder = new Folder();
        folder.folderName = "研发";
        ServiceFactory.instance().getFolderService().createFolder(folder, null);
        // Folder creation finishes asynchronously, so the local folder list is polled until 研发
        // appears.
        assertTrue(loop(() -> hasFolder("研发")));

        FolderSelectActivity activity = Robolectric.buildActivity(FolderSelectActivity.class, new Intent()).setup().get();
        ListView list = activity.findViewById(R.id.ts_common_list_view);
        // Header and footer rows are subtracted, so exactly one data row means only 研发 is listed
        // and the synced folders are filtered out.
        assertTrue(loop(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1));
        assertFalse(shows(activity.getWindow().getDecorView(), "收件箱"));

        // The first data row sits right after the headers; no view is passed and the id is 0.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // Finishing is checked right after the click without polling, so the picker must finish
        // synchronously on a tap.
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("研发", ((Folder) shadow.getResultIntent().getParcelableExtra("extra_folder")).folderName);
    }
}
