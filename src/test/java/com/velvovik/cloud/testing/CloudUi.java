/*
 * Shared helpers for Robolectric UI tests. openLibrary prepares config, engine and provider for
 * one server and then starts the file list the way the embed API does. The other helpers find
 * adapter rows, press controls and walk view trees so tests can drive and read screens. Helpers
 * that click idle the main looper before returning, so work the click posted to the main thread
 * has run. waitFor also sleeps real time so background threads can finish.
 */
package com.velvovik.cloud.testing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.provider.DownloadProvider;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.yunku.embed.activitys.LibraryListActivity;
import com.velvovik.yunku.embed.manager.LibraryManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.cloud.CloudServer;

/**
 * Test helper for the cloud-disk screens: signing in and opening a library, waiting on the main looper, file rows of a file list, the bottom
 * sheet menus and text shown on a screen.
 */
public final class CloudUi {
    private CloudUi() {
    }

    /** Signs in to the cloud server stand-in and opens the library's file list as the embed API does. */
    public static FileListActivity openLibrary(CloudServer server, String account, String password, int mountId)
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted before any screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Points the config at this server and drops the cached engine so the sign-in below goes
        // to this server.
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        // 传输线程在两个测试之间查下载库时，Robolectric 给它建出没有 Context 的 DownloadProvider 并留到下一个测试；换成本测试的
        Robolectric.setupContentProvider(DownloadProvider.class, Constants.DATA_BASE_AUTHORITY);
        // Sign-in and the mount list are loaded before the library is opened.
        assertFalse(YKHttpEngine.getInstance().getOauthToken(account, password).isEmpty());
        assertTrue(YKHttpEngine.getInstance().getAccountMountsInfo());

        // LibraryListActivity only serves as the caller of viewLibrary. The activity start it
        // records is taken from its shadow and used to build FileListActivity directly.
        Activity host = Robolectric.buildActivity(LibraryListActivity.class).setup().get();
        LibraryManager.getInstance().viewLibrary(host, mountId, null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
    }

    /**
     * Up to 1500 rounds of 20 ms looper time plus a 20 ms sleep, about 30 seconds; returns false
     * on timeout.
     */
    public static boolean waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Linear search of the adapter for a FileData with exactly that name; items of other types are
     * skipped. Returns -1 when none matches or there is no adapter.
     */
    public static int positionOf(ListView list, String filename) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileData && filename.equals(((FileData) item).getFilename())) {
                return i;
            }
        }
        return -1;
    }

    /** 选库列表里名为 name 的库所在的行，没有时 -1 */
    public static int libraryPosition(ListView mounts, String name) {
        // Matches on the org name of CompareMount items only; other item types are skipped.
        ListAdapter adapter = mounts.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof CompareMount && name.equals(((CompareMount) item).getOrgName())) {
                return i;
            }
        }
        return -1;
    }

    /** 点击文件行内 id 为 viewId 的控件 */
    public static void clickInRow(ListView list, String filename, int viewId) {
        // Builds the row view from the adapter instead of finding one on screen, so the row need
        // not be visible or laid out.
        View row = list.getAdapter().getView(positionOf(list, filename), null, list);
        row.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 在最近弹出的底部菜单里点 itemId */
    public static void chooseInSheet(int itemId) {
        // Takes the most recent dialog Robolectric recorded and uses the first AdapterView found
        // in its window as the list of menu items.
        Dialog sheet = ShadowDialog.getLatestDialog();
        AdapterView<?> items = findAdapterView(sheet.getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                // Passes itemId as the row id, the same id the matched menu item carries.
                items.performItemClick(items.getAdapter().getView(i, null, (ViewGroup) items), i, itemId);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no item in the sheet has that id.
        fail("no sheet item " + itemId);
    }

    /**
     * Depth-first search that returns the view itself if it is an AdapterView, otherwise the first
     * one among its descendants, or null.
     */
    public static AdapterView<?> findAdapterView(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = findAdapterView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly; contentEquals
     * compares characters, so styled text matches too. Visibility is not checked, so hidden views
     * count.
     */
    public static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
