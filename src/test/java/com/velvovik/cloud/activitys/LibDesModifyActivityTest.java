/*
 * Robolectric tests for LibDesModifyActivity, which edits a library's description and saves it to
 * the stub cloud server. setUp builds a library with a known old description, owned by one member,
 * with a second member added as editor. open() logs in as the given account and starts the
 * activity with the current description and the library's org id as extras. save() types text and
 * clicks the save menu item. The tests then check the store object, the toasts and whether the
 * activity finished. They cover a successful save, the save item's enabled state, a refusal by the
 * server, an unreachable server and no network.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.testing.CloudUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class LibDesModifyActivityTest {
    private CloudServer server;
    private CloudStore store;
    private CloudStore.Library lib;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id);
        lib = store.addLibrary(ent.id, "项目资料", me.id);
        // Set directly on the store object. Tests read lib.description afterwards to tell whether
        // a save reached the server.
        lib.description = "旧的描述";
        // The second member is an editor only; the refusal test logs in with this account.
        lib.members.put(store.addMember("李四", "ls@example.com", "pw", "12").id, CloudStore.TYPE_EDITOR);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Repoints YKConfig and YKHttpEngine at the stub and logs in as account with the shared
     * password "pw". The activity is built only after login, so its save request carries that
     * account's token. It returns after setup(), with the menu and the seeded text in place.
     */
    private LibDesModifyActivity open(String account) {
        Application app = RuntimeEnvironment.getApplication();
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        assertFalse(YKHttpEngine.getInstance().getOauthToken(account, "pw").isEmpty());
        Intent intent = new Intent(app, LibDesModifyActivity.class);
        intent.putExtra("describe", lib.description);
        intent.putExtra("org_id", lib.orgId);
        return Robolectric.buildActivity(LibDesModifyActivity.class, intent).setup().get();
    }

    /**
     * Returns null while the toolbar's menu has no save item yet; callers poll until it is
     * non-null.
     */
    private static MenuItem saveItem(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.btn_menu_lib);
    }

    private static void save(LibDesModifyActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_libdescribe)).setText(text);
        // Goes through the activity's menu handling as a real tap would, so whatever checks that
        // handler makes run as well.
        shadowOf(activity).clickMenuItem(R.id.btn_menu_lib);
    }

    @Test
    public void changedDescriptionIsSavedAndReturned() throws Exception {
        LibDesModifyActivity activity = open("zs@example.com");
        assertEquals("旧的描述", ((EditText) activity.findViewById(R.id.et_libdescribe)).getText().toString());

        // The text is padded with spaces; the next assertions expect it trimmed, both in the store
        // and in the result intent.
        save(activity, "  二期项目的全部资料  ");

        // Finishing is the sign that the save completed, so it is polled before the store is read.
        assertTrue(CloudUi.waitFor(activity::isFinishing));
        assertEquals("二期项目的全部资料", lib.description);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("二期项目的全部资料", shadowOf(activity).getResultIntent().getStringExtra("describe"));
    }

    @Test
    public void saveIsEnabledOnlyAfterAnEdit() throws Exception {
        LibDesModifyActivity activity = open("zs@example.com");
        assertTrue(CloudUi.waitFor(() -> saveItem(activity) != null));
        // Save starts disabled while the field still holds the text passed in through the
        // "describe" extra.
        assertFalse(saveItem(activity).isEnabled());

        ((EditText) activity.findViewById(R.id.et_libdescribe)).append("。");

        // Checked right after append, without polling, so the item is expected to switch as soon
        // as the text changes.
        assertTrue(saveItem(activity).isEnabled());
    }

    @Test
    public void refusalOfServerIsShownAndScreenStays() throws Exception {
        // 编辑者不能修改库信息
        LibDesModifyActivity activity = open("ls@example.com");

        save(activity, "编辑者写的描述");

        assertTrue(CloudUi.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        // This toast is compared with a literal message, while the two network cases compare with
        // string resources.
        assertEquals("no permission", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The refused edit must leave both the screen and the stored description unchanged.
        assertEquals("旧的描述", lib.description);
    }

    @Test
    public void unreachableServerIsShown() throws Exception {
        LibDesModifyActivity activity = open("zs@example.com");
        // The server is stopped after login, so only the save request meets a dead host.
        server.stop();

        save(activity, "新描述");

        assertTrue(CloudUi.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(activity.getString(R.string.tip_connect_server_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noNetworkIsShownWithoutCallingServer() throws Exception {
        LibDesModifyActivity activity = open("zs@example.com");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the activity.
        shadowOf(cm).setActiveNetworkInfo(null);

        save(activity, "新描述");

        assertTrue(CloudUi.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(activity.getString(R.string.tip_net_is_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The description is unchanged and no other message appeared, so the activity is expected
        // to stop before contacting the server.
        assertEquals("旧的描述", lib.description);
    }
}
