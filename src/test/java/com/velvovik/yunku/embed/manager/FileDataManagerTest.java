/*
 * Builds a server store holding one member with UC id "11", an enterprise, a library and one file,
 * then logs YKHttpEngine in and loads its mounts. The tests call CloudFileManager, CloudFileUtil
 * and FileDataManager and compare their JSON replies with the store's entries. The order in setUp
 * matters: the library and file are created before getAccountMountsInfo, so the mounts loaded at
 * login already contain lib.mountId. setUp also marks CloudFileManager as authorized.
 */
package com.velvovik.yunku.embed.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.sellelor.uc.biz.yunku.CloudFileManager;
import com.sellelor.uc.biz.yunku.CloudFileUtil;
import com.sellelor.uc.base.common.ReturnMessage;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.tansinterface.YKHttpEngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class FileDataManagerTest {
    private CloudServer server;
    private CloudStore store;
    private CloudStore.Library lib;
    private CloudStore.Entry entry;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id);
        lib = store.addLibrary(ent.id, "项目资料", me.id);
        // putFile fills in entry.hash, entry.filehash and entry.filesize. The tests compare the
        // managers' replies against these values.
        entry = store.putFile(lib.mountId, "方案.docx", "v1".getBytes(StandardCharsets.UTF_8), me.id);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        // setUp fails here, before any test body runs, if the login returns an empty token or the
        // mount list cannot be loaded.
        assertFalse(YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw").isEmpty());
        assertTrue(YKHttpEngine.getInstance().getAccountMountsInfo());
        CloudFileManager.getInstance().setIsAuthrized(true, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the request JSON that checkCloudFileExist and checkPermission take. check_permission
     * is always 1 here.
     */
    private String fileJson(int mountId, String hash) throws Exception {
        JSONObject json = new JSONObject();
        json.put("mount_id", mountId);
        json.put("hash", hash);
        json.put("check_permission", 1);
        return json.toString();
    }

    @Test
    public void chatAsksForFileInfoAndGetsCreatorAsUcMember() throws Exception {
        JSONObject info = new JSONObject(CloudFileManager.getInstance().getFileInfo(entry.hash, lib.mountId));

        assertEquals("方案.docx", info.getString("filename"));
        assertEquals(entry.filehash, info.getString("filehash"));
        assertEquals("张三", info.getString("create_member_name"));
        // member_id is the fourth argument given to addMember ("11"), read back as a number.
        assertEquals(11, info.getInt("member_id"));
        ReturnMessage rm = CloudFileUtil.checkCloudFileExist(fileJson(lib.mountId, entry.hash));
        assertEquals(0, rm.errorCode);
    }

    @Test
    public void missingFileGivesErrorToChat() throws Exception {
        // "0000" is not a hash that putFile handed out. The lookup must therefore come back with a
        // nonzero error code and a message that is not empty.
        ReturnMessage rm = CloudFileUtil.checkCloudFileExist(fileJson(lib.mountId, "0000"));

        assertNotEquals(0, rm.errorCode);
        assertFalse(rm.errorMessage.isEmpty());
    }

    @Test
    public void fileUrlsNameTheFileContent() throws Exception {
        JSONObject json = new JSONObject(FileDataManager.getInstance().getFileUrls(entry.hash, entry.filehash, lib.mountId));

        assertEquals(entry.filehash, json.getString("filehash"));
        assertEquals(entry.filesize, json.getLong("filesize"));
        // 给出的地址能下载到文件内容
        try (java.io.InputStream in = new java.net.URL(json.getJSONArray("urls").getString(0)).openStream()) {
            // store.blobs is keyed by filehash, so the bytes read from the first URL are compared
            // with the "v1" that putFile stored.
            assertArrayEquals(store.blobs.get(entry.filehash), in.readAllBytes());
        }
    }

    @Test
    public void mountInfoOfOwnLibraryAndErrorForUnknown() throws Exception {
        JSONObject mount = new JSONObject(CloudFileManager.getInstance().getMountInfo(lib.mountId));
        assertEquals("项目资料", mount.getString("org_name"));

        JSONObject unknown = new JSONObject(CloudFileManager.getInstance().getMountInfo(99999));
        // 99999 is no mount id created in setUp. The reply is still JSON, carrying an error field
        // of 40402, and no exception is thrown.
        assertEquals(40402, unknown.getInt("error"));
    }

    @Test
    public void permissionCheckPassesForMemberAndFailsForStranger() throws Exception {
        String ok = CloudFileManager.getInstance().checkPermission(fileJson(lib.mountId, entry.hash));
        assertFalse(new JSONObject(ok).has("error"));
        // A passing check returns JSON with neither an error field nor a check_permission field.
        assertFalse(new JSONObject(ok).has("check_permission"));

        CloudStore.Member other = store.addMember("王五", "ww@example.com", "pw", "13");
        // The foreign library belongs to a separate enterprise owned by another member, so the
        // logged-in member 11 is expected to have no rights to it.
        CloudStore.Library foreign = store.addLibrary(store.addEnt("别家", other.id).id, "别人的库", other.id);
        CloudStore.Entry hidden = store.putFile(foreign.mountId, "机密.txt", "x".getBytes(StandardCharsets.UTF_8), other.id);
        ReturnMessage rm = CloudFileUtil.parsePermissionJson(
                CloudFileManager.getInstance().checkPermission(fileJson(foreign.mountId, hidden.hash)));
        assertFalse(rm.isSuccessFul());
    }
}
