/*
 * Stands in for the data behind the cloud-disk server (com.velvovik): members and their tokens,
 * enterprises, libraries (org/mount) with their members and roles, the files and folders of each
 * library with versions and locks, favourites, stored file contents by SHA-1, and upload sessions.
 * CloudServer turns the REST calls of YKHttpEngine / UploadRunnable into calls on this store.
 */
package stubserver.cloud;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Keeps members, enterprises, departments, libraries, files, tokens and upload sessions in memory,
 * and its public instance methods are all synchronized on the one store. Counters hand out member,
 * group, enterprise and org ids starting at 1, and each library's mount id is 1000 plus its org
 * id. Access checks go through role(), where a lower member_type number means more rights, so
 * checkWrite lets types 0 to 2 through and checkManage lets 0 and 1 through. Uploads must go in
 * order: createFile stores the file at once when a blob with the same SHA-1 and length already
 * exists, and otherwise parks an Upload under pathHash. initUpload then registers that Upload as a
 * session, and finishUpload checks the length and SHA-1 before storing the file. Failures are
 * thrown as CloudException, which carries an HTTP status and an error code.
 */
public class CloudStore {

    /** CompareMount.MemberType 的序号 */
    public static final int TYPE_SUPER_MANAGER = 0;
    public static final int TYPE_MANAGER = 1;
    public static final int TYPE_EDITOR = 2;
    public static final int TYPE_VIEWER = 4;

    public static class Member {
        public final int id;
        public String name;
        public String email;
        public String password;
        public String outId;
        public String phone = "";
        public int enablePublishNotice;
        public int enableCreateOrg = 1;

        Member(int id, String name, String email, String password, String outId) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.password = password;
            this.outId = outId;
        }
    }

    public static class Ent {
        public final int id;
        public String name;
        public final Set<Integer> members = new LinkedHashSet<>();
        /** 管理员：创建企业的成员 */
        public int adminId;

        Ent(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** 企业的部门（/1/ent/groups），parentId 0 为顶层 */
    public static class Group {
        public final int id;
        public final int entId;
        public final int parentId;
        public String name;
        public final Set<Integer> members = new LinkedHashSet<>();

        Group(int id, int entId, int parentId, String name) {
            this.id = id;
            this.entId = entId;
            this.parentId = parentId;
            this.name = name;
        }
    }

    public static class Library {
        public final int orgId;
        public final int mountId;
        public final int entId;
        public String name;
        public String description = "";
        public String logo = "";
        public int ownerId;
        /** 20 为个人空间 */
        public int orgType;
        public final long addDateline;
        /** 加入库的部门：groupId -> 角色 */
        public final Map<Integer, Integer> groups = new LinkedHashMap<>();
        /** memberId -> member_type */
        public final Map<Integer, Integer> members = new LinkedHashMap<>();
        /** fullpath -> file or folder */
        public final TreeMap<String, Entry> files = new TreeMap<>();

        Library(int orgId, int mountId, int entId, String name, long addDateline) {
            this.orgId = orgId;
            this.mountId = mountId;
            this.entId = entId;
            this.name = name;
            this.addDateline = addDateline;
        }
    }

    public static class Version {
        public final String hid;
        public final String filehash;
        public final long filesize;
        public final int memberId;
        public final long dateline;

        Version(String hid, String filehash, long filesize, int memberId, long dateline) {
            this.hid = hid;
            this.filehash = filehash;
            this.filesize = filesize;
            this.memberId = memberId;
            this.dateline = dateline;
        }
    }

    public static class Entry {
        public final int mountId;
        public String fullpath;
        public final boolean dir;
        public final String hash;
        public String filehash = "";
        public long filesize;
        public int createMemberId;
        public long createDateline;
        public int lastMemberId;
        public long lastDateline;
        /** 加锁的成员，0 为未锁 */
        public int lockMemberId;
        public final List<Version> versions = new ArrayList<>();

        Entry(int mountId, String fullpath, boolean dir) {
            this.mountId = mountId;
            this.fullpath = fullpath;
            this.dir = dir;
            this.hash = UUID.randomUUID().toString().replace("-", "");
        }

        public String filename() {
            int i = fullpath.lastIndexOf('/');
            return i < 0 ? fullpath : fullpath.substring(i + 1);
        }
    }

    /** 上传会话：create_file 登记，upload_init 开始，upload_part 按序追加，upload_finish 校验后入库 */
    public static class Upload {
        public final String session = UUID.randomUUID().toString().replace("-", "");
        public final int memberId;
        public final int mountId;
        public final String fullpath;
        public final String filehash;
        public final long filesize;
        public final boolean overwrite;
        public java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
        public boolean started;

        Upload(int memberId, int mountId, String fullpath, String filehash, long filesize, boolean overwrite) {
            this.memberId = memberId;
            this.mountId = mountId;
            this.fullpath = fullpath;
            this.filehash = filehash;
            this.filesize = filesize;
            this.overwrite = overwrite;
        }
    }

    /** 错误：HTTP 状态码 + error_code / error_msg */
    public static class CloudException extends RuntimeException {
        public final int status;
        public final int errorCode;

        public CloudException(int status, int errorCode, String msg) {
            super(msg);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    public final Map<Integer, Member> members = new LinkedHashMap<>();
    public final Map<Integer, Ent> ents = new LinkedHashMap<>();
    public final Map<Integer, Library> libraries = new LinkedHashMap<>();
    public final Map<String, Integer> tokens = new LinkedHashMap<>();
    public final Map<String, Integer> refreshTokens = new LinkedHashMap<>();
    public final Map<String, byte[]> blobs = new LinkedHashMap<>();
    /** pathhash -> 登记了但还没传完的文件 */
    public final Map<String, Upload> pending = new LinkedHashMap<>();
    public final Map<String, Upload> sessions = new LinkedHashMap<>();
    /** memberId -> 收藏类型(1..6) -> "mountId:hash" */
    public final Map<Integer, Map<Integer, Set<String>>> favorites = new LinkedHashMap<>();
    /** memberId -> 快捷方式（库的 org_id） */
    public final Map<Integer, Set<Integer>> shortcuts = new LinkedHashMap<>();
    /** "mountId:文件夹路径" -> memberId -> 单独给该成员设的文件夹权限 */
    public final Map<String, Map<Integer, List<String>>> folderPermissions = new LinkedHashMap<>();

    public final Map<Integer, Group> groups = new LinkedHashMap<>();
    /** 可选的库图标（/1/org/logos 的 value） */
    public final List<String> logos = new ArrayList<>(java.util.Arrays.asList("blue", "green", "orange"));

    private int nextMemberId = 1;
    private int nextGroupId = 1;
    private int nextEntId = 1;
    private int nextOrgId = 1;

    public synchronized long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---------------- 测试用：预置数据 ----------------

    public synchronized Member addMember(String name, String email, String password, String outId) {
        Member m = new Member(nextMemberId++, name, email, password, outId);
        members.put(m.id, m);
        return m;
    }

    public synchronized Ent addEnt(String name, int... memberIds) {
        Ent e = new Ent(nextEntId++, name);
        e.adminId = memberIds.length > 0 ? memberIds[0] : 0;
        for (int id : memberIds) {
            e.members.add(id);
        }
        ents.put(e.id, e);
        return e;
    }

    public synchronized Library addLibrary(int entId, String name, int ownerId) {
        int orgId = nextOrgId++;
        Library lib = new Library(orgId, 1000 + orgId, entId, name, now());
        lib.ownerId = ownerId;
        lib.members.put(ownerId, TYPE_SUPER_MANAGER);
        libraries.put(orgId, lib);
        return lib;
    }

    /** 成员的个人空间（org_type 20） */
    public synchronized Library addPersonalLibrary(int entId, int ownerId) {
        Library lib = addLibrary(entId, "个人空间", ownerId);
        lib.orgType = 20;
        return lib;
    }

    public synchronized Group addGroup(int entId, int parentId, String name, int... memberIds) {
        Group g = new Group(nextGroupId++, entId, parentId, name);
        for (int id : memberIds) {
            g.members.add(id);
        }
        groups.put(g.id, g);
        return g;
    }

    /** 部门及其下各级部门的成员 */
    public synchronized Set<Integer> groupMembers(int groupId, boolean withChildren) {
        Set<Integer> ids = new LinkedHashSet<>(group(groupId).members);
        for (Group g : groups.values()) {
            if (withChildren && g.parentId == groupId) {
                ids.addAll(groupMembers(g.id, true));
            }
        }
        return ids;
    }

    public synchronized Group group(int groupId) {
        Group g = groups.get(groupId);
        if (g == null) {
            throw new CloudException(404, 40406, "group not found");
        }
        return g;
    }

    /** 删除企业成员：退出部门与该企业的库，其拥有的库交给 transferTo */
    public synchronized void removeEntMember(int memberId, int entId, int targetId, int transferTo) {
        Ent ent = ents.get(entId);
        if (ent == null || !ent.members.contains(memberId)) {
            throw new CloudException(403, 40301, "no permission");
        }
        if (!ent.members.contains(targetId) || targetId == memberId) {
            throw new CloudException(400, 40001, "bad member");
        }
        ent.members.remove(targetId);
        for (Group g : groups.values()) {
            if (g.entId == entId) {
                g.members.remove(targetId);
            }
        }
        for (Library lib : libraries.values()) {
            if (lib.entId == entId && lib.ownerId == targetId && ent.members.contains(transferTo)) {
                lib.ownerId = transferTo;
                lib.members.put(transferTo, TYPE_SUPER_MANAGER);
            }
            if (lib.entId == entId) {
                lib.members.remove(targetId);
            }
        }
    }

    public synchronized Entry putFile(int mountId, String fullpath, byte[] content, int memberId) {
        Library lib = mount(mountId);
        String filehash = sha1(content);
        blobs.put(filehash, content);
        makeParents(lib, fullpath, memberId);
        Entry e = lib.files.get(fullpath);
        if (e == null) {
            e = new Entry(mountId, fullpath, false);
            e.createMemberId = memberId;
            e.createDateline = now();
            lib.files.put(fullpath, e);
        }
        setContent(e, filehash, content.length, memberId);
        return e;
    }

    public synchronized Entry getEntry(int mountId, String fullpath) {
        Library lib = libraryByMount(mountId);
        return lib == null ? null : lib.files.get(fullpath);
    }

    public synchronized Library libraryByMount(int mountId) {
        for (Library lib : libraries.values()) {
            if (lib.mountId == mountId) {
                return lib;
            }
        }
        return null;
    }

    // ---------------- 登录 ----------------

    public synchronized String[] issueToken(int memberId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, memberId);
        refreshTokens.put(refresh, memberId);
        return new String[]{token, refresh};
    }

    public synchronized Member memberByPassword(String email, String password) {
        for (Member m : members.values()) {
            // 登录界面发来密码的 MD5（32 位小写十六进制）
            if (m.email != null && m.email.equalsIgnoreCase(email) && m.password != null
                    && (m.password.equals(password) || md5(m.password).equals(password))) {
                return m;
            }
        }
        return null;
    }

    public synchronized Member memberByOutId(String outId) {
        for (Member m : members.values()) {
            if (m.outId != null && m.outId.equals(outId)) {
                return m;
            }
        }
        return null;
    }

    public synchronized Member memberByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : members.get(id);
    }

    /** 让一个 token 失效（测试 401 后刷新 token） */
    public synchronized void expireToken(String token) {
        tokens.remove(token);
    }

    // ---------------- 库与权限 ----------------

    public synchronized Library mount(int mountId) {
        Library lib = libraryByMount(mountId);
        if (lib == null) {
            throw new CloudException(404, 40401, "library not found");
        }
        return lib;
    }

    public synchronized Library org(int orgId) {
        Library lib = libraries.get(orgId);
        if (lib == null) {
            throw new CloudException(404, 40401, "library not found");
        }
        return lib;
    }

    /** 库成员的角色；不是成员时 403 */
    public synchronized int role(Library lib, int memberId) {
        Integer type = lib.members.get(memberId);
        if (type == null) {
            throw new CloudException(403, 40301, "no permission");
        }
        return type;
    }

    public static List<String> permissions(int type) {
        List<String> list = new ArrayList<>();
        list.add("file_preview");
        list.add("file_read");
        if (type <= TYPE_EDITOR) {
            list.add("file_write");
            list.add("file_delete");
            list.add("file_link");
            list.add("file_history");
        }
        return list;
    }

    /** 成员在文件夹上的权限：单独设过的为准，否则按库内角色 */
    public synchronized List<String> folderPermission(Library lib, String fullpath, int memberId) {
        Map<Integer, List<String>> set = folderPermissions.get(lib.mountId + ":" + normalize(fullpath));
        if (set != null && set.containsKey(memberId)) {
            return set.get(memberId);
        }
        return permissions(role(lib, memberId));
    }

    public synchronized void setFolderPermission(int memberId, int mountId, String fullpath,
                                                 Map<Integer, List<String>> byMember) {
        Library lib = mount(mountId);
        checkManage(lib, memberId);
        Entry e = require(lib, normalize(fullpath));
        if (!e.dir) {
            throw new CloudException(400, 40001, "not a folder");
        }
        folderPermissions.computeIfAbsent(mountId + ":" + e.fullpath, k -> new LinkedHashMap<>()).putAll(byMember);
    }

    public synchronized void checkWrite(Library lib, int memberId) {
        if (role(lib, memberId) > TYPE_EDITOR) {
            throw new CloudException(403, 40301, "no permission");
        }
    }

    public synchronized void checkManage(Library lib, int memberId) {
        if (role(lib, memberId) > TYPE_MANAGER) {
            throw new CloudException(403, 40301, "no permission");
        }
    }

    public synchronized List<Library> librariesOf(int memberId) {
        List<Library> list = new ArrayList<>();
        for (Library lib : libraries.values()) {
            if (lib.members.containsKey(memberId)) {
                list.add(lib);
            }
        }
        return list;
    }

    public synchronized List<Ent> entsOf(int memberId) {
        List<Ent> list = new ArrayList<>();
        for (Ent e : ents.values()) {
            if (e.members.contains(memberId)) {
                list.add(e);
            }
        }
        return list;
    }

    public synchronized Library createLibrary(int memberId, int entId, String name) {
        Ent ent = ents.get(entId);
        if (ent == null || !ent.members.contains(memberId)) {
            throw new CloudException(403, 40301, "no permission");
        }
        if (name == null || name.trim().isEmpty()) {
            throw new CloudException(400, 40001, "name empty");
        }
        return addLibrary(entId, name.trim(), memberId);
    }

    public synchronized long usedSize(Library lib) {
        long size = 0;
        for (Entry e : lib.files.values()) {
            size += e.dir ? 0 : e.filesize;
        }
        return size;
    }

    // ---------------- 文件 ----------------

    static String parent(String fullpath) {
        int i = fullpath.lastIndexOf('/');
        return i < 0 ? "" : fullpath.substring(0, i);
    }

    static String normalize(String fullpath) {
        String p = fullpath == null ? "" : fullpath.trim();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private void makeParents(Library lib, String fullpath, int memberId) {
        String p = parent(fullpath);
        while (!p.isEmpty()) {
            Entry e = lib.files.get(p);
            if (e == null) {
                e = new Entry(lib.mountId, p, true);
                e.createMemberId = e.lastMemberId = memberId;
                e.createDateline = e.lastDateline = now();
                lib.files.put(p, e);
            } else if (!e.dir) {
                throw new CloudException(409, 40901, "parent is a file");
            }
            p = parent(p);
        }
    }

    private void setContent(Entry e, String filehash, long filesize, int memberId) {
        e.filehash = filehash;
        e.filesize = filesize;
        e.lastMemberId = memberId;
        e.lastDateline = now();
        e.versions.add(0, new Version(UUID.randomUUID().toString().replace("-", ""), filehash, filesize, memberId,
                e.lastDateline));
    }

    public synchronized List<Entry> list(Library lib, String dir) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : lib.files.values()) {
            if (parent(e.fullpath).equals(dir)) {
                list.add(e);
            }
        }
        return list;
    }

    public synchronized Entry require(Library lib, String fullpath) {
        Entry e = lib.files.get(fullpath);
        if (e == null) {
            throw new CloudException(404, 40402, "file not found");
        }
        return e;
    }

    public synchronized Entry createFolder(int memberId, int mountId, String fullpath) {
        Library lib = mount(mountId);
        checkWrite(lib, memberId);
        String p = normalize(fullpath);
        if (p.isEmpty()) {
            throw new CloudException(400, 40001, "fullpath empty");
        }
        Entry e = lib.files.get(p);
        if (e != null) {
            if (!e.dir) {
                throw new CloudException(409, 40901, "file exists");
            }
            return e;
        }
        makeParents(lib, p, memberId);
        e = new Entry(mountId, p, true);
        e.createMemberId = e.lastMemberId = memberId;
        e.createDateline = e.lastDateline = now();
        lib.files.put(p, e);
        return e;
    }

    private void checkLock(Entry e, int memberId) {
        if (e != null && e.lockMemberId != 0 && e.lockMemberId != memberId) {
            throw new CloudException(403, 40302, "file locked");
        }
    }

    /**
     * 登记上传：内容已在库中（同 filehash）时直接写入，返回 null；否则返回待传的会话
     */
    public synchronized Object createFile(int memberId, int mountId, String fullpath, String filehash, long filesize,
                                          boolean overwrite) {
        Library lib = mount(mountId);
        checkWrite(lib, memberId);
        String p = normalize(fullpath);
        Entry e = lib.files.get(p);
        if (e != null) {
            if (e.dir) {
                throw new CloudException(409, 40901, "folder exists");
            }
            checkLock(e, memberId);
        }
        byte[] blob = blobs.get(filehash);
        if (blob != null && blob.length == filesize) {
            return storeFile(lib, p, filehash, filesize, memberId);
        }
        Upload upload = new Upload(memberId, mountId, p, filehash, filesize, overwrite);
        pending.put(pathHash(mountId, p), upload);
        return upload;
    }

    public static String pathHash(int mountId, String fullpath) {
        return sha1((mountId + ":" + fullpath).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private Entry storeFile(Library lib, String p, String filehash, long filesize, int memberId) {
        makeParents(lib, p, memberId);
        Entry e = lib.files.get(p);
        if (e == null) {
            e = new Entry(lib.mountId, p, false);
            e.createMemberId = memberId;
            e.createDateline = now();
            lib.files.put(p, e);
        }
        setContent(e, filehash, filesize, memberId);
        return e;
    }

    public synchronized Upload initUpload(Member member, String pathHash, String filehash, long filesize, int mountId) {
        Upload upload = pending.get(pathHash);
        if (upload == null || upload.memberId != member.id || upload.mountId != mountId
                || !upload.filehash.equals(filehash) || upload.filesize != filesize) {
            throw new CloudException(400, 40002, "upload not registered");
        }
        upload.started = true;
        sessions.put(upload.session, upload);
        return upload;
    }

    public synchronized Upload session(String session) {
        Upload upload = session == null ? null : sessions.get(session);
        if (upload == null) {
            throw new CloudException(404, 40403, "session not found");
        }
        return upload;
    }

    /** 完成：长度与 SHA-1 都对才入库 */
    public synchronized Entry finishUpload(String session) {
        Upload upload = session(session);
        byte[] content = upload.received.toByteArray();
        if (content.length != upload.filesize || !sha1(content).equals(upload.filehash)) {
            throw new CloudException(400, 40003, "upload incomplete");
        }
        blobs.put(upload.filehash, content);
        sessions.remove(session);
        pending.remove(pathHash(upload.mountId, upload.fullpath));
        return storeFile(mount(upload.mountId), upload.fullpath, upload.filehash, upload.filesize, upload.memberId);
    }

    public synchronized void abortUpload(String session) {
        Upload upload = sessions.remove(session);
        if (upload != null) {
            pending.remove(pathHash(upload.mountId, upload.fullpath));
        }
    }

    public synchronized Entry rename(int memberId, int mountId, String fullpath, String newName) {
        Library lib = mount(mountId);
        checkWrite(lib, memberId);
        Entry e = require(lib, normalize(fullpath));
        checkLock(e, memberId);
        if (newName == null || newName.isEmpty() || newName.contains("/")) {
            throw new CloudException(400, 40001, "bad name");
        }
        String parent = parent(e.fullpath);
        String target = parent.isEmpty() ? newName : parent + "/" + newName;
        if (lib.files.containsKey(target)) {
            throw new CloudException(409, 40901, "file exists");
        }
        moveTree(lib, lib, e.fullpath, target);
        return lib.files.get(target);
    }

    private void moveTree(Library from, Library to, String src, String target) {
        List<String> keys = new ArrayList<>();
        for (String k : from.files.keySet()) {
            if (k.equals(src) || k.startsWith(src + "/")) {
                keys.add(k);
            }
        }
        for (String k : keys) {
            Entry e = from.files.remove(k);
            e.fullpath = target + k.substring(src.length());
            to.files.put(e.fullpath, e);
        }
    }

    private List<Entry> tree(Library lib, String p) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : lib.files.values()) {
            if (e.fullpath.equals(p) || e.fullpath.startsWith(p + "/")) {
                list.add(e);
            }
        }
        return list;
    }

    public synchronized void delete(int memberId, int mountId, List<String> fullpaths) {
        Library lib = mount(mountId);
        checkWrite(lib, memberId);
        for (String fp : fullpaths) {
            Entry e = require(lib, normalize(fp));
            for (Entry child : tree(lib, e.fullpath)) {
                checkLock(child, memberId);
            }
        }
        for (String fp : fullpaths) {
            for (Entry child : tree(lib, normalize(fp))) {
                lib.files.remove(child.fullpath);
            }
        }
    }

    public synchronized List<Entry> copyOrMove(int memberId, boolean move, int fromMountId, List<String> fullpaths,
                                               int toMountId, String target) {
        Library from = mount(fromMountId);
        Library to = mount(toMountId);
        role(from, memberId);
        checkWrite(to, memberId);
        if (move) {
            checkWrite(from, memberId);
        }
        String dir = normalize(target);
        if (!dir.isEmpty()) {
            Entry d = require(to, dir);
            if (!d.dir) {
                throw new CloudException(409, 40901, "target is a file");
            }
        }
        List<Entry> result = new ArrayList<>();
        for (String fp : fullpaths) {
            Entry e = require(from, normalize(fp));
            String dest = (dir.isEmpty() ? "" : dir + "/") + e.filename();
            if (to.files.containsKey(dest)) {
                throw new CloudException(409, 40901, "file exists");
            }
            if (move) {
                for (Entry child : tree(from, e.fullpath)) {
                    checkLock(child, memberId);
                }
                if (from == to && (dest.equals(e.fullpath) || dest.startsWith(e.fullpath + "/"))) {
                    throw new CloudException(400, 40001, "move into itself");
                }
                moveTree(from, to, e.fullpath, dest);
            } else {
                for (Entry child : tree(from, e.fullpath)) {
                    Entry copy = new Entry(toMountId, dest + child.fullpath.substring(e.fullpath.length()), child.dir);
                    copy.filehash = child.filehash;
                    copy.filesize = child.filesize;
                    copy.createMemberId = copy.lastMemberId = memberId;
                    copy.createDateline = copy.lastDateline = now();
                    if (!child.dir) {
                        copy.versions.add(new Version(UUID.randomUUID().toString().replace("-", ""), child.filehash,
                                child.filesize, memberId, copy.lastDateline));
                    }
                    to.files.put(copy.fullpath, copy);
                }
            }
            result.add(to.files.get(dest));
        }
        return result;
    }

    public synchronized Entry lock(int memberId, int mountId, String fullpath, boolean lock) {
        Library lib = mount(mountId);
        checkWrite(lib, memberId);
        Entry e = require(lib, normalize(fullpath));
        if (e.dir) {
            throw new CloudException(400, 40001, "folder can't be locked");
        }
        checkLock(e, memberId);
        e.lockMemberId = lock ? memberId : 0;
        return e;
    }

    public synchronized void revert(int memberId, int mountId, String fullpath, String hid) {
        Library lib = mount(mountId);
        checkWrite(lib, memberId);
        Entry e = require(lib, normalize(fullpath));
        checkLock(e, memberId);
        for (Version v : e.versions) {
            if (v.hid.equals(hid)) {
                setContent(e, v.filehash, v.filesize, memberId);
                return;
            }
        }
        throw new CloudException(404, 40404, "version not found");
    }

    public synchronized List<Entry> search(int memberId, int mountId, String keyword) {
        Library lib = mount(mountId);
        role(lib, memberId);
        List<Entry> list = new ArrayList<>();
        String k = keyword == null ? "" : keyword.toLowerCase();
        for (Entry e : lib.files.values()) {
            if (!k.isEmpty() && e.filename().toLowerCase().contains(k)) {
                list.add(e);
            }
        }
        return list;
    }

    public synchronized Entry byHash(int mountId, String hash) {
        Library lib = mount(mountId);
        for (Entry e : lib.files.values()) {
            if (e.hash.equals(hash)) {
                return e;
            }
        }
        throw new CloudException(404, 40402, "file not found");
    }

    // ---------------- 收藏 ----------------

    public synchronized Set<String> favorites(int memberId, int type) {
        if (type < 1 || type > 6) {
            throw new CloudException(400, 40001, "bad type");
        }
        return favorites.computeIfAbsent(memberId, k -> new LinkedHashMap<>())
                .computeIfAbsent(type, k -> new LinkedHashSet<>());
    }

    public synchronized void favorite(int memberId, int mountId, String fullpath, int type, boolean add) {
        Library lib = mount(mountId);
        role(lib, memberId);
        Entry e = require(lib, normalize(fullpath));
        Set<String> set = favorites(memberId, type);
        if (add) {
            set.add(mountId + ":" + e.hash);
        } else {
            set.remove(mountId + ":" + e.hash);
        }
    }

    /** 文件被收藏在哪些类型里 */
    public synchronized List<Integer> favoriteTypes(int memberId, Entry e) {
        List<Integer> list = new ArrayList<>();
        Map<Integer, Set<String>> map = favorites.get(memberId);
        if (map != null) {
            for (Map.Entry<Integer, Set<String>> f : map.entrySet()) {
                if (f.getValue().contains(e.mountId + ":" + e.hash)) {
                    list.add(f.getKey());
                }
            }
        }
        return list;
    }

    public synchronized List<Entry> favoriteEntries(int memberId, int type) {
        List<Entry> list = new ArrayList<>();
        for (String key : favorites(memberId, type)) {
            int mountId = Integer.parseInt(key.substring(0, key.indexOf(':')));
            String hash = key.substring(key.indexOf(':') + 1);
            Library lib = libraryByMount(mountId);
            if (lib == null || !lib.members.containsKey(memberId)) {
                continue;
            }
            for (Entry e : lib.files.values()) {
                if (e.hash.equals(hash)) {
                    list.add(e);
                }
            }
        }
        return list;
    }

    static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha1(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
