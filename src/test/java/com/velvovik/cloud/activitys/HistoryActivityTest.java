/*
 * Robolectric tests for HistoryActivity, run against an in-process stub cloud server. setUp seeds
 * one member, one enterprise and one library, and stores the same file name twice. It then points
 * YKConfig at the stub and logs in through YKHttpEngine. Each test fetches that file's FileData
 * from the server, starts the activity with it as the "filedata" extra, and polls the activity's
 * list until the adapter reaches the expected row count. One test only checks that both versions
 * are listed; the other reverts one of them and expects a third entry.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.FileData;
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
public class HistoryActivityTest {
    private CloudServer server;
    private CloudStore.Library lib;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        CloudStore store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id);
        lib = store.addLibrary(ent.id, "项目资料", me.id);
        store.putFile(lib.mountId, "方案.docx", "v1".getBytes(StandardCharsets.UTF_8), me.id);
        // Storing the same name a second time is what gives the file the two entries that both
        // tests wait for in the history list.
        store.putFile(lib.mountId, "方案.docx", "v2 更新".getBytes(StandardCharsets.UTF_8), me.id);

        Application app = RuntimeEnvironment.getApplication();
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        // setUp stops here if the token comes back empty, so a failure in the tests below is not a
        // failed login.
        assertFalse(YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw").isEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void versionsOfFileAreListed() throws Exception {
        FileData fileData = YKHttpEngine.getInstance().getFileInfoSync("方案.docx", lib.mountId, "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class);
        intent.putExtra("filedata", fileData);
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);

        // The list is filled after setup() returns, so the count is polled. The assertion fails if
        // waitFor gives up before the adapter exists and holds exactly two rows.
        assertTrue(CloudUi.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
    }

    @Test
    public void fileWithoutOwnPermissionsCanBeReverted() throws Exception {
        // Mount info is loaded before the file is fetched; the next assertion then pins down the
        // case under test, a file whose FileData carries no permission data of its own.
        assertTrue(YKHttpEngine.getInstance().getAccountMountsInfo());
        FileData fileData = YKHttpEngine.getInstance().getFileInfoSync("方案.docx", lib.mountId, "");
        assertNull(fileData.getPermissionPropertyData());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class);
        intent.putExtra("filedata", fileData);
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertTrue(CloudUi.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));

        // getView builds a row for position 1, the second listed version, and clicks its revert
        // control; the click handler is whatever the adapter binds to that row.
        list.getAdapter().getView(1, null, list).findViewById(R.id.file_item_drop_down_control_revert).performClick();

        // A revert is expected to add a new entry rather than replace one, so the count goes from
        // 2 to 3.
        assertTrue(CloudUi.waitFor(() -> list.getAdapter().getCount() == 3));
    }
}
