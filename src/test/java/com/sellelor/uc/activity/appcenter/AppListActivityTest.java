package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.sellelor.external.pulltorefresh.library.PullToRefreshGridView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.common.WebViewUi;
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
        assertEquals("报销", app.name);
        assertTrue(server.calls().contains("POST /extapi/app/list"));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewUi.class.getName(), next.getComponent().getClassName());
        assertEquals("https://localhost/expense", next.getStringExtra("extra_detail_content"));
        assertEquals(7, next.getIntExtra("extra_app_id", 0));
    }
}
