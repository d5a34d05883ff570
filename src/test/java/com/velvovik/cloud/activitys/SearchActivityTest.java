/*
 * Drives the search screen end to end against an in-process stub cloud server. setUp starts the
 * server, seeds one member, an enterprise, a library and two files, points the app config at the
 * server, resets the HTTP engine and logs in. It asserts that a token and the mount list come
 * back, so a later failure points at the search rather than the login. The test opens
 * SearchActivity on that library, types a term into the action-bar search field and walks the
 * window's view tree with showsText to check that only the matching file is shown.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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

import java.nio.charset.StandardCharsets;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private CloudServer server;
    private CloudStore.Library lib;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        // Port 0 lets the server pick a free port, and getHost later hands the real address to the
        // app config.
        server.start(0);
        CloudStore store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id);
        lib = store.addLibrary(ent.id, "项目资料", me.id);
        // The first file sits in a subfolder and its name contains the search term; the second
        // does not, so it is the negative case.
        store.putFile(lib.mountId, "合同/采购合同.pdf", "1".getBytes(StandardCharsets.UTF_8), me.id);
        store.putFile(lib.mountId, "周报.docx", "2".getBytes(StandardCharsets.UTF_8), me.id);

        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted on the shadow application before any activity is
        // built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        YKConfig.setServerHost(app, server.getHost(), false);
        // The config is released and the engine singleton dropped after the host changes, so the
        // next getInstance builds an engine for this server rather than reusing one from an
        // earlier test.
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        assertFalse(YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw").isEmpty());
        assertTrue(YKHttpEngine.getInstance().getAccountMountsInfo());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Depth-first search for a TextView whose text equals the given string. EditTexts are skipped,
     * so the query typed into the search field never counts as a match; only result rows can
     * satisfy it.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && !(view instanceof EditText) && text.contentEquals(((TextView) view).getText())) {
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

    @Test
    public void searchInLibraryListsMatchingFiles() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        intent.putExtra("mount_id", lib.mountId);
        intent.putExtra("org_id", lib.orgId);
        intent.putExtra("search_limits", 1);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // The search field lives in the action bar's custom view, not in the content layout, so it
        // is reached through getSupportActionBar.
        EditText edit = (EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.search_stick_edit);
        edit.setText("合同");

        View root = activity.getWindow().getDecorView();
        // The positive check goes through CloudUi.waitFor, and the other file's absence is
        // asserted only after it passes, so the negative check runs against the list that was
        // actually shown.
        assertTrue(CloudUi.waitFor(() -> showsText(root, "采购合同.pdf")));
        assertFalse(showsText(root, "周报.docx"));
    }
}
