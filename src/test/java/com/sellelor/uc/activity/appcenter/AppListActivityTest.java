/*
 * Logs a user into a local test UC server that offers app 7, then opens the app list grid and
 * waits for the server's app to load. The first test taps that app and checks that it opens the
 * web view with the app's URL and id, and that the list came from POST /extapi/app/list. The
 * second revokes the cloud-disk permission in the user config and broadcasts a refresh. It then
 * pulls the grid down by touch and checks that the server app returns while the built-in
 * cloud-disk entry stays gone.
 */
package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.sellelor.external.pulltorefresh.library.PullToRefreshGridView;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.common.WebViewUi;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.biz.settings.AppInfo;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.uc.UcServer;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
    private UcServer server;

    @After
    public void tearDown() {
        // server is assigned inside each test, so it can still be null if a test fails before
        // startServer.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void showsTheServersAppsAndOpensOneInTheWebView() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        server.addApp(7, "报销", "https://localhost/expense");
        UcSession.logIn("me@x");

        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        GridView grid = ((PullToRefreshGridView) activity.findViewById(R.id.gridView)).getRefreshableView();
        ListAdapter adapter = grid.getAdapter();
        AppInfo app = null;
        // Polls for up to 600 × 50 ms (about 30 s), idling the looper each time and scanning the
        // adapter for app id 7. It clicks the item as soon as it is found, which ends the loop.
        // The adapter is read once before the loop, so items must arrive in that same adapter.
        for (int i = 0; i < 600 && app == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (int p = 0; p < adapter.getCount(); p++) {
                if (((AppInfo) adapter.getItem(p)).appId == 7) {
                    app = (AppInfo) adapter.getItem(p);
                    grid.performItemClick(null, p, p);
                }
            }
        }
        // app is null only when the loop timed out, and this line then fails.
        assertEquals("报销", app.name);
        assertTrue(server.calls().contains("POST /extapi/app/list"));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewUi.class.getName(), next.getComponent().getClassName());
        assertEquals("https://localhost/expense", next.getStringExtra("extra_detail_content"));
        assertEquals(7, next.getIntExtra("extra_app_id", 0));
    }

    @Test
    public void aRevokedCloudEntryStaysOffAfterAPullToRefresh() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        server.addApp(7, "报销", "https://localhost/expense");
        UcSession.logIn("me@x");
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        PullToRefreshGridView pull = (PullToRefreshGridView) activity.findViewById(R.id.gridView);
        UcSession.waitFor(() -> shows(pull.getRefreshableView(), 7, 0));
        assertTrue(shows(pull.getRefreshableView(), 0, R.drawable.yunpan_item_icon));

        // 云盘权限被收回，再下拉刷新
        MyApplication.getInstance().getUserInfo().config.cloudDiskType = 0;
        BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.cloudAuthRefresh"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shows(pull.getRefreshableView(), 0, R.drawable.yunpan_item_icon));
        long t = SystemClock.uptimeMillis();
        // Down at y 100, moves to 150 and 400, then up at 400, each 20 ms apart at x 100, making a
        // 300 px downward pull that starts a refresh.
        int[] ys = {100, 150, 400, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0));
        }
        // The refresh is already running when the up event returns, and the test then waits for it
        // to end.
        assertTrue(pull.isRefreshing());
        UcSession.waitFor(() -> !pull.isRefreshing());
        assertTrue(shows(pull.getRefreshableView(), 7, 0));
        assertFalse(shows(pull.getRefreshableView(), 0, R.drawable.yunpan_item_icon));
    }

    /** Whether the grid holds a server app of the given id, or a built-in entry of the given icon. */
    private static boolean shows(GridView grid, int appId, int imgId) {
        ListAdapter adapter = grid.getAdapter();
        for (int p = 0; p < adapter.getCount(); p++) {
            AppInfo app = (AppInfo) adapter.getItem(p);
            // An imgId of 0 means "look for a server app with this appId"; any other value means
            // "look for a built-in entry with this icon" and ignores appId. For example,
            // shows(grid, 0, R.drawable.yunpan_item_icon) matches only a local entry with that
            // icon.
            if (imgId == 0 ? !app.isLocal && app.appId == appId : app.isLocal && app.imgId == imgId) {
                return true;
            }
        }
        return false;
    }
}
