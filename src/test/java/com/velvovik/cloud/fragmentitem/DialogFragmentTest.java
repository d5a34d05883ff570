/*
 * Drives the main screen under Robolectric against a local CloudServer seeded with one member, one
 * enterprise and one library, and checks the dialog tab's menu actions. setUp starts the server,
 * points YKConfig at its host, rebuilds the HTTP engine and requests a token with the member's
 * credentials before any screen opens; tearDown stops the server. startMainScreen builds the
 * activity, runs any CompareService it asked for, and waits for the pager. The three tests then
 * use that screen to create a dialog, open search, and deliver a message after the screen is
 * destroyed.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.CreateDialogActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.SearchActivity;
import com.velvovik.cloud.net.ChatDataBaseManager;
import com.velvovik.cloud.services.CompareService;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.testing.CloudUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentTest {
    private CloudServer server;
    private Application app;
    private CloudStore.Ent ent;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        // Port 0 lets the server choose its port, so the host handed to YKConfig must come from
        // getHost afterwards rather than a fixed value.
        server.start(0);
        CloudStore store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        ent = store.addEnt("测试企业", me.id);
        store.addLibrary(ent.id, "项目资料", me.id);
        app = RuntimeEnvironment.getApplication();
        YKConfig.setServerHost(app, server.getHost(), false);
        // Releasing the config and the engine singleton after the host changes makes getInstance
        // below build a new engine instead of reusing one from an earlier test.
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainViewActivity openMainScreen() throws Exception {
        return startMainScreen().get();
    }

    /**
     * Returns the controller rather than the activity so a test can drive the lifecycle further,
     * as the closed-screen test does with pause, stop and destroy.
     */
    private ActivityController<MainViewActivity> startMainScreen() throws Exception {
        Intent intent = new Intent(app, MainViewActivity.class).putExtra("is_login", true);
        ActivityController<MainViewActivity> controller = Robolectric.buildActivity(MainViewActivity.class, intent).setup();
        // Robolectric only records started services, so this loop drains that queue and runs each
        // CompareService start by hand with startId 1; other services are skipped and the loop
        // ends when the queue returns null.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (CompareService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(CompareService.class, started).create().startCommand(0, 1);
            }
        }
        // The pager is polled for instead of assumed right after setup, and the test fails if the
        // wait gives up.
        assertTrue(CloudUi.waitFor(() -> controller.get().findViewById(R.id.pager) != null));
        return controller;
    }

    @Test
    public void newDialogIsStartedInTheChosenEnterprise() throws Exception {
        MainViewActivity main = openMainScreen();
        DialogFragment dialogs = (DialogFragment) MainViewActivity.getCurrentFragment(0);
        // The store holds no dialogs, so the dialog tab's list starts empty.
        assertEquals(0, dialogs.mListView.getAdapter().getCount());

        shadowOf(main).clickMenuItem(R.id.btn_menu_create_dialog);
        Dialog sheet = ShadowDialog.getLatestDialog();
        AdapterView<?> items = CloudUi.findAdapterView(sheet.getWindow().getDecorView());
        // Exactly one row, because the store holds exactly one enterprise.
        assertEquals(1, items.getAdapter().getCount());
        View row = items.getAdapter().getView(0, null, items);
        // Passes if the row is itself a TextView or if text anywhere in its view tree contains the
        // enterprise name; the row's toString is the failure message.
        assertTrue(row.toString(), row instanceof TextView || findText(row).contains("测试企业"));
        items.performItemClick(row, 0, items.getAdapter().getItemId(0));

        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateDialogActivity.class.getName(), create.getComponent().getClassName());
        // The chosen enterprise's id must reach CreateDialogActivity as ent_id; a missing extra
        // reads as 0 and fails.
        assertEquals(ent.id, create.getIntExtra("ent_id", 0));
    }

    @Test
    public void searchOpensLimitedToDialogs() throws Exception {
        MainViewActivity main = openMainScreen();
        shadowOf(main).clickMenuItem(R.id.btn_menu_search);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(2, search.getIntExtra("search_limits", 0));
    }

    @Test
    public void newMessageAfterTheMainScreenClosedIsIgnored() throws Exception {
        ActivityController<MainViewActivity> controller = startMainScreen();
        // Destroys the screen before a message insert so any listener left registered would run
        // against a dead activity; there is no assertion, so the test passes when nothing throws
        // while the main looper runs 400 ms of posted work.
        controller.pause().stop().destroy();

        ChatDataBaseManager.getInstance().insertDialogMessageData(new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Depth-first concatenation of every TextView's text in the tree, parent before children;
     * returns an empty string when the tree holds no text.
     */
    private static String findText(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(findText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
