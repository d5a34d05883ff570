/*
 * Calls YKHttpEngine's synchronous requests against an in-process cloud server and checks the
 * parsed results. The cases are folder and file listing, file info, locking, changes since a time,
 * token refresh and a refused library. setUp seeds two members in one enterprise and a library
 * owned by the first, with the second added as editor. It then points the config at the server and
 * signs in as the first member. Each test sets server-side state by editing the store directly,
 * then reads it through the engine or the store.
 */
package com.velvovik.cloud.tansinterface;

import static org.junit.Assert.*;

import android.app.Application;

import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.CompareListData;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FileListData;
import com.velvovik.cloud.data.FileOperationData;
import com.velvovik.library.data.BaseData;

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
public class YKHttpEngineTest {
    private CloudServer server;
    private CloudStore store;
    private CloudStore.Member me;
    private CloudStore.Member other;
    private CloudStore.Library lib;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        store = server.getStore();
        me = store.addMember("张三", "zs@example.com", "pw", "11");
        other = store.addMember("李四", "ls@example.com", "pw", "12");
        CloudStore.Ent ent = store.addEnt("测试企业", me.id, other.id);
        lib = store.addLibrary(ent.id, "项目资料", me.id);
        // Makes the second member an editor, so files and a lock owned by them can exist in a
        // library both members belong to.
        lib.members.put(other.id, CloudStore.TYPE_EDITOR);

        Application app = RuntimeEnvironment.getApplication();
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        assertFalse(YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw").isEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void folderAndFileListOfLibrary() {
        YKHttpEngine engine = YKHttpEngine.getInstance();
        // Creating folder 合同/2024 also makes its parent 合同 exist, which the root listing below
        // relies on.
        FileOperationData folder = engine.addLibraryFile(false, lib.mountId, "合同/2024", "", 0);
        assertEquals(200, folder.getCode());
        store.putFile(lib.mountId, "合同/说明.txt", "abc".getBytes(StandardCharsets.UTF_8), other.id);

        // The root holds one entry, 合同, reported as a directory by getDir 1, though nothing was
        // created at the root directly.
        FileListData root = engine.getFileListSync(lib.mountId, "");
        assertEquals(200, root.getCode());
        assertEquals(1, root.getFileList().size());
        assertEquals("合同", root.getFileList().get(0).getFilename());
        assertEquals(1, root.getFileList().get(0).getDir());

        FileListData sub = engine.getFileListSync(lib.mountId, "合同");
        // Two entries under 合同: the folder 2024 and the file 说明.txt put by the second member.
        assertEquals(2, sub.getFileList().size());
        FileData file = engine.getFileInfoSync("合同/说明.txt", lib.mountId, "");
        // Size 3 is the three bytes of abc. The last member is whoever put the file, here the
        // second member, not the signed-in one.
        assertEquals(3, file.getFilesize());
        assertEquals("李四", file.getLastMemberName());
        // A missing path comes back with error code 40402 instead of an empty FileData.
        assertEquals(40402, engine.getFileInfoSync("合同/没有.txt", lib.mountId, "").getErrorCode());
    }

    @Test
    public void lockTogglesAndOthersLockIsKept() {
        YKHttpEngine engine = YKHttpEngine.getInstance();
        store.putFile(lib.mountId, "a.doc", new byte[]{1}, me.id);
        store.putFile(lib.mountId, "b.doc", new byte[]{2}, other.id);
        store.lock(other.id, lib.mountId, "b.doc", true);

        FileData mine = engine.getFileInfoSync("a.doc", lib.mountId, "");
        // The file is unlocked, so the request locks it for the signed-in member, as the store's
        // lockMemberId shows below.
        BaseData locked = engine.lock("a.doc", lib.mountId, mine);
        assertEquals(200, locked.getCode());
        // 调用方（FileFragment）按请求前的状态提示并自行翻转，引擎不改 fileData
        assertEquals(0, mine.getLock());
        assertEquals(me.id, store.getEntry(lib.mountId, "a.doc").lockMemberId);

        FileData theirs = engine.getFileInfoSync("b.doc", lib.mountId, "");
        assertTrue(theirs.getLock() > 0);
        // A file locked by another member is refused with 403, and both the FileData and the store
        // keep that member's lock.
        BaseData refused = engine.lock("b.doc", lib.mountId, theirs);
        assertEquals(403, refused.getCode());
        assertTrue(theirs.getLock() > 0);
        assertEquals(other.id, store.getEntry(lib.mountId, "b.doc").lockMemberId);
    }

    @Test
    public void compareSinceDatelineListsFileChangedAfterIt() {
        CloudStore.Entry entry = store.putFile(lib.mountId, "合同/说明.txt", "abc".getBytes(StandardCharsets.UTF_8), other.id);
        // since lies 120 before the store's now, and the entry's lastDateline is set to 60 after
        // since, 60 before now, so the change falls after since.
        long since = store.now() - 120;
        entry.lastDateline = since + 60;

        CompareListData changes = YKHttpEngine.getInstance().compareSync("", lib.mountId, 0, since, 0, 0);
        assertEquals(200, changes.getCode());
        boolean listed = false;
        // Other entries may be listed too, so the test only looks for the file by its full path.
        for (FileData f : changes.getList()) {
            listed |= "合同/说明.txt".equals(f.getFullpath());
        }
        assertTrue(listed);
    }

    @Test
    public void expiredTokenIsRefreshedOnce() {
        YKHttpEngine engine = YKHttpEngine.getInstance();
        String old = engine.getToken();
        // After the store forgets the token, the next list call must still return 200 with the
        // engine holding a new token.
        store.expireToken(old);

        FileListData list = engine.getFileListSync(lib.mountId, "");
        assertEquals(200, list.getCode());
        assertNotEquals(old, engine.getToken());
        // The refreshed token is also what YKConfig holds, so the config and the engine agree.
        assertEquals(engine.getToken(), YKConfig.getToken(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void notAMemberOfLibrary() {
        // A library owned by the second member only. The signed-in member is not in it, so listing
        // gives 403 with error code 40301.
        CloudStore.Library closed = store.addLibrary(lib.entId, "李四的库", other.id);
        FileListData list = YKHttpEngine.getInstance().getFileListSync(closed.mountId, "");
        assertEquals(403, list.getCode());
        assertEquals(40301, list.getErrorCode());
    }
}
