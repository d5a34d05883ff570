/*
 * Keeps a local SQLite cache of storage mounts, enterprises, the user's shortcut list and
 * per-folder permission JSON, all in one database obtained through DataBaseHelper. Each public
 * method runs its query or write inside a synchronized block on the inherited mLock, and the
 * private helpers open their own blocks as well; Java monitors are reentrant, so nested calls such
 * as addShortCuts into saveShortCuts do not deadlock. Cursor rows are turned into CompareMount and
 * EntData objects by column position, so the column arrays and the reader methods must stay in
 * step. The bulk saves upsert every incoming row and then delete the rows the server no longer
 * lists.
 */
package com.velvovik.cloud.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.EntData;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.ShortCutsData;
import com.velvovik.cloud.data.ShortCutsList;
import com.velvovik.cloud.database.DataBaseHelper;
import com.velvovik.library.CustomApplication;
import com.velvovik.library.util.DebugFlag;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * mounts.db：库（compare_mounts）、企业（compare_ent）、常用库（compare_short_cuts）与文件夹权限缓存
 */
public class MountDataBaseManager extends BaseDataBaseManager {

    private static final String LOG_TAG = "MountDataBaseManager";

    /**
     * compare_sync 表的列
     */
    public static final String[] SYNC_COLS = {"path", "parent", "filename", "dir", "filehash", "filesize", "uuidhash",
            "lasttime", "lastid", "lastname", "creatortime", "creatorid", "creatorname", "lock", "locktime", "lockid",
            "lockname", "status", "version", "diskversion", "actlast", "share", "publish", "type", "file_url",
            "photo_dateline", "property", "isupdate"};

    /**
     * Column order is load-bearing: readMount reads these by index 0 to 19, so adding or
     * reordering a name here means changing the matching getInt/getString calls as well.
     */
    private static final String[] MOUNT_COLS = {"mountid", "name", "orgid", "entid", "orgname", "use", "total", "orguse",
            "orgtotal", "orglogurl", "orgdescription", "membertype", "property", "orgtype", "adddateline",
            "membercount", "ownmemberid", "groupcount", "storagepoint", "roleids"};

    /**
     * Read by index in readEnt (0 to 12); any change to the order must be mirrored there.
     */
    private static final String[] ENT_COLS = {"entid", "entname", "property", "addtime", "adddateline", "roles",
            "enablemanagemember", "enablecreateorg", "enablepublishnotice", "entadmin", "entsuperadmin", "membercount",
            "membername"};

    /**
     * Selects how changeEntRole edits the roles JSON: ADD appends, UPDATE replaces in place, DEL
     * removes.
     */
    public enum EntRoleAct {
        ADD, UPDATE, DEL
    }

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares one object and
     * therefore one mLock.
     */
    private static final MountDataBaseManager INSTANCE = new MountDataBaseManager();

    private MountDataBaseManager() {
    }

    public static MountDataBaseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Called anew for each operation rather than held in a field; every statement in this class
     * goes through the writable handle, reads included.
     */
    private SQLiteDatabase db() {
        return DataBaseHelper.getMountsDB(CustomApplication.getInstance()).getWritableDatabase();
    }

    // ---------------- 库 ----------------

    private static CompareMount readMount(Cursor cursor) {
        // Indexes follow MOUNT_COLS; for example index 5 is "use" and index 18 is "storagepoint".
        CompareMount mount = new CompareMount(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
                cursor.getString(4), cursor.getLong(5), cursor.getLong(6), cursor.getLong(7), cursor.getLong(8),
                cursor.getString(9), cursor.getString(10), cursor.getInt(11), cursor.getString(12), cursor.getInt(13),
                cursor.getLong(14), cursor.getInt(15), cursor.getInt(16), cursor.getInt(17), cursor.getString(18));
        // roleids can be NULL in the table; the setter is only called when a value is present, so
        // a mount without roles keeps whatever the constructor set.
        String roleIds = cursor.getString(19);
        if (roleIds != null) {
            mount.setRoleString(roleIds);
        }
        return mount;
    }

    /**
     * Builds the full row except memberinitflag, which never appears here; an update with these
     * values therefore leaves that flag untouched.
     */
    private static ContentValues mountValues(CompareMount mount) {
        ContentValues values = new ContentValues();
        values.put("mountid", mount.getMountId());
        values.put("name", mount.getCreaterName());
        values.put("orgid", mount.getOrgId());
        values.put("entid", mount.getEntId());
        values.put("orgname", mount.getOrgName());
        values.put("use", mount.getUse());
        values.put("total", mount.getTotal());
        values.put("orguse", mount.getOrgUse());
        values.put("orgtotal", mount.getOrgTotal());
        values.put("orglogurl", mount.getOrgLogUrl());
        values.put("orgdescription", mount.getOrgDesc());
        values.put("membertype", mount.getType());
        values.put("property", mount.getProperty());
        values.put("orgtype", mount.getOrgType());
        values.put("adddateline", mount.getAddDateline());
        values.put("membercount", mount.getMemberCount());
        values.put("ownmemberid", mount.getOwnerMemerId());
        values.put("groupcount", mount.getGroupCount());
        values.put("storagepoint", mount.getStoragePoint());
        values.put("roleids", mount.getRoleString());
        return values;
    }

    /**
     * selection and selectionArgs are passed straight to SQLiteDatabase.query; null for both
     * returns the whole table. Rows come back oldest adddateline first.
     */
    public ArrayList<CompareMount> getAllMounts(String selection, String[] selectionArgs) {
        synchronized (mLock) {
            ArrayList<CompareMount> list = new ArrayList<CompareMount>();
            Cursor cursor = db().query("compare_mounts", MOUNT_COLS, selection, selectionArgs, null, null,
                    "adddateline ASC");
            try {
                while (cursor.moveToNext()) {
                    list.add(readMount(cursor));
                }
            } finally {
                cursor.close();
            }
            return list;
        }
    }

    /**
     * Because it reuses getAllMounts, the "first" match is the one with the smallest adddateline,
     * not the lowest mountid.
     */
    private CompareMount getFirstMount(String selection, String[] selectionArgs) {
        ArrayList<CompareMount> list = getAllMounts(selection, selectionArgs);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return 本地的库；不存在时返回 mountId 为 0 的空对象
     */
    public CompareMount getMountByMountId(int mountId) {
        // A missing row never yields null here; callers that must tell absence apart should use
        // isMountExistFromMountId or getMount instead.
        CompareMount mount = getFirstMount("mountid=?", new String[]{String.valueOf(mountId)});
        return mount == null ? new CompareMount() : mount;
    }

    public CompareMount getMountByOrgId(int orgId) {
        CompareMount mount = getFirstMount("orgid=?", new String[]{String.valueOf(orgId)});
        return mount == null ? new CompareMount() : mount;
    }

    /**
     * 把库的数据填到 mount 中
     *
     * @return 库是否存在
     */
    public boolean getMount(int mountId, CompareMount mount) {
        // Copies field by field into the caller's object instead of returning a new one, so a
        // caller-held instance is refreshed in place; on a miss the object is left unchanged.
        CompareMount data = getFirstMount("mountid=?", new String[]{String.valueOf(mountId)});
        if (data == null) {
            return false;
        }
        mount.setMountId(data.getMountId());
        mount.setCreaterName(data.getCreaterName());
        mount.setOrgId(data.getOrgId());
        mount.setEntId(data.getEntId());
        mount.setOrgName(data.getOrgName());
        mount.setUse(data.getUse());
        mount.setTotal(data.getTotal());
        mount.setOrgUse(data.getOrgUse());
        mount.setOrgTotal(data.getOrgTotal());
        mount.setOrgLogUrl(data.getOrgLogUrl());
        mount.setOrgDesc(data.getOrgDesc());
        mount.setType(data.getType());
        mount.setProperty(data.getProperty(), true);
        mount.setOrgType(data.getOrgType());
        mount.setAddDateline(data.getAddDateline());
        mount.setMemberCount(data.getMemberCount());
        mount.setOwnerMemerId(data.getOwnerMemerId());
        mount.setGroupCount(data.getGroupCount());
        mount.setStoragePoint(data.getStoragePoint());
        if (data.getRoleString() != null) {
            mount.setRoleString(data.getRoleString());
        }
        return true;
    }

    public boolean isMountExistFromMountId(int mountId) {
        return getFirstMount("mountid=?", new String[]{String.valueOf(mountId)}) != null;
    }

    /**
     * If no mount has this orgId, the result is the entId of a freshly constructed CompareMount.
     */
    public int getEntIdFromOrgId(int orgId) {
        return getMountByOrgId(orgId).getEntId();
    }

    public int getEntIdFromMountId(int mountId) {
        return getMountByMountId(mountId).getEntId();
    }

    /**
     * Tries an update first so an existing row keeps its memberinitflag; only when no row has this
     * mountid does it insert, with REPLACE resolving any unique-key clash.
     */
    public void addMountData(CompareMount mount) {
        synchronized (mLock) {
            ContentValues values = mountValues(mount);
            if (db().updateWithOnConflict("compare_mounts", values, "mountid=?",
                    new String[]{String.valueOf(mount.getMountId())}, SQLiteDatabase.CONFLICT_REPLACE) == 0) {
                db().insertWithOnConflict("compare_mounts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * 用服务器的库列表替换本地库，保留成员初始化标志
     */
    public void saveMounts(ArrayList<CompareMount> mounts) {
        // The upserts and the pruning run in one transaction, so a failure part way leaves the
        // table as it was; an empty list deletes every mount.
        synchronized (mLock) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                ArrayList<String> ids = new ArrayList<String>();
                // Updating rather than replacing existing rows is what keeps memberinitflag, since
                // that column is absent from the values.
                for (CompareMount mount : mounts) {
                    ids.add(String.valueOf(mount.getMountId()));
                    ContentValues values = mountValues(mount);
                    if (db.update("compare_mounts", values, "mountid=?",
                            new String[]{String.valueOf(mount.getMountId())}) == 0) {
                        db.insert("compare_mounts", null, values);
                    }
                }
                // Reads every stored id back as text; an integer column read with getString gives
                // "12", which matches String.valueOf(12) in ids, so rows sent by the server
                // survive and all others are removed.
                Cursor cursor = db.query("compare_mounts", new String[]{"mountid"}, null, null, null, null, null);
                try {
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(0);
                        if (!ids.contains(id)) {
                            db.delete("compare_mounts", "mountid=?", new String[]{id});
                        }
                    }
                } finally {
                    cursor.close();
                }
                // Without this call endTransaction rolls back every update, insert and delete
                // above.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void deleteMountDataByOrgId(int orgId) {
        synchronized (mLock) {
            db().delete("compare_mounts", "orgid=?", new String[]{String.valueOf(orgId)});
        }
    }

    public void deleteAllMountByEntId(int entId) {
        synchronized (mLock) {
            db().delete("compare_mounts", "entid=?", new String[]{String.valueOf(entId)});
        }
    }

    /**
     * Only Integer and String values are handled; any other type reaches the String cast and
     * throws ClassCastException. Example: updateMountMemberCount(7, 30) runs UPDATE compare_mounts
     * SET membercount=30 WHERE mountid=7.
     */
    private void updateMount(String column, Object value, String where, int id) {
        synchronized (mLock) {
            ContentValues values = new ContentValues();
            if (value instanceof Integer) {
                values.put(column, (Integer) value);
            } else {
                values.put(column, (String) value);
            }
            db().update("compare_mounts", values, where + "=?", new String[]{String.valueOf(id)});
        }
    }

    public void changeMountName(int orgId, String name) {
        updateMount("orgname", name, "orgid", orgId);
    }

    public void changeMountLogo(int orgId, String logoUrl) {
        updateMount("orglogurl", logoUrl, "orgid", orgId);
    }

    public void updateMountMemberCount(int mountId, int count) {
        updateMount("membercount", count, "mountid", mountId);
    }

    public boolean getMemberInitStatusFromMount(int mountId) {
        // Returns false both when the mount row is missing and when the flag is anything other
        // than 1.
        return readFlag("compare_mounts", "memberinitflag", "mountid", mountId);
    }

    public void updateMountMemberInitFlag(int mountId, boolean init) {
        // The boolean is stored as 1 or 0 so that readFlag's comparison with 1 reads it back
        // correctly.
        updateMount("memberinitflag", init ? 1 : 0, "mountid", mountId);
    }

    /**
     * table, column and where are joined into the SQL text directly, so they must be fixed names
     * from this class; only id is bound as an argument.
     */
    private boolean readFlag(String table, String column, String where, int id) {
        synchronized (mLock) {
            Cursor cursor = db().query(table, new String[]{column}, where + "=?", new String[]{String.valueOf(id)},
                    null, null, null);
            try {
                // Only the first matching row is checked.
                return cursor.moveToFirst() && cursor.getInt(0) == 1;
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * 按企业分组的库，个人库在 key 0
     */
    public SparseArray<ArrayList<CompareMount>> getMountsGroupByEntName() {
        // Each key is the mount's entId; mounts within a list keep the ascending adddateline order
        // of getAllMounts.
        SparseArray<ArrayList<CompareMount>> map = new SparseArray<ArrayList<CompareMount>>();
        for (CompareMount mount : getAllMounts(null, null)) {
            ArrayList<CompareMount> list = map.get(mount.getEntId());
            if (list == null) {
                list = new ArrayList<CompareMount>();
                map.put(mount.getEntId(), list);
            }
            list.add(mount);
        }
        return map;
    }

    public ArrayList<CompareMount> searchMount(String keyword, int limit) {
        synchronized (mLock) {
            ArrayList<CompareMount> list = new ArrayList<CompareMount>();
            // The keyword is wrapped in % on both sides, so "doc" with limit 10 matches any
            // orgname containing "doc", sorted by name, at most 10 rows. % or _ inside the keyword
            // act as wildcards, and a null keyword becomes the literal text "null".
            Cursor cursor = db().query("compare_mounts", MOUNT_COLS, "orgname LIKE ?",
                    new String[]{"%" + keyword + "%"}, null, null, "orgname ASC", String.valueOf(limit));
            try {
                while (cursor.moveToNext()) {
                    list.add(readMount(cursor));
                }
            } finally {
                cursor.close();
            }
            return list;
        }
    }

    // ---------------- 企业 ----------------

    private static EntData readEnt(Cursor cursor) {
        // Columns 6 to 10 are stored as integers and read back as booleans by comparing with 1,
        // mirroring the 1/0 written in entValues.
        EntData data = new EntData(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getInt(4), cursor.getString(5), cursor.getInt(6) == 1, cursor.getInt(7) == 1,
                cursor.getInt(8) == 1, cursor.getInt(9) == 1, cursor.getInt(10) == 1, cursor.getInt(11));
        data.setMemberName(cursor.getString(12));
        return data;
    }

    /**
     * entmemberinitflag is deliberately absent, so updates through these values keep the stored
     * flag.
     */
    private static ContentValues entValues(EntData ent) {
        ContentValues values = new ContentValues();
        values.put("entid", ent.getEntId());
        values.put("entname", ent.getEntName());
        values.put("property", ent.getProperty());
        values.put("addtime", ent.getAddTime());
        values.put("adddateline", ent.getAddDateline());
        values.put("roles", ent.getRoles());
        values.put("enablemanagemember", ent.isEnableManageMember() ? 1 : 0);
        values.put("enablecreateorg", ent.isEnableCreateOrg() ? 1 : 0);
        values.put("enablepublishnotice", ent.isEnablePublishNotice() ? 1 : 0);
        values.put("entadmin", ent.isEntAdmin() ? 1 : 0);
        values.put("entsuperadmin", ent.isEntSuperAdmin() ? 1 : 0);
        values.put("membercount", ent.getMemberCount());
        values.put("membername", ent.getMemberName());
        return values;
    }

    /**
     * @param containPersonal 为 true 时包含 entId 为 0 的个人项
     */
    public ArrayList<EntData> getAllEnts(boolean containPersonal) {
        synchronized (mLock) {
            ArrayList<EntData> list = new ArrayList<EntData>();
            // With containPersonal false the filter entid!=0 drops the entry whose id is 0; rows
            // are ordered by adddateline.
            Cursor cursor = db().query("compare_ent", ENT_COLS, containPersonal ? null : "entid!=0", null, null, null,
                    "adddateline ASC");
            try {
                while (cursor.moveToNext()) {
                    list.add(readEnt(cursor));
                }
            } finally {
                cursor.close();
            }
            return list;
        }
    }

    /**
     * Built on getAllEnts(false), so entId 0 is never in the result.
     */
    public ArrayList<Integer> getAllEntIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (EntData data : getAllEnts(false)) {
            ids.add(data.getEntId());
        }
        return ids;
    }

    public EntData getEntDataFromEntId(int entId) {
        synchronized (mLock) {
            Cursor cursor = db().query("compare_ent", ENT_COLS, "entid=?", new String[]{String.valueOf(entId)},
                    null, null, null);
            try {
                // Returns null when the enterprise is not cached, unlike the mount lookups which
                // return an empty object.
                return cursor.moveToFirst() ? readEnt(cursor) : null;
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Same transactional upsert-then-prune pattern as saveMounts: ids are compared as strings, an
     * empty list clears compare_ent, and existing rows keep entmemberinitflag because the update
     * does not name it.
     */
    public void saveEnts(ArrayList<EntData> ents) {
        synchronized (mLock) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                ArrayList<String> ids = new ArrayList<String>();
                for (EntData ent : ents) {
                    ids.add(String.valueOf(ent.getEntId()));
                    ContentValues values = entValues(ent);
                    if (db.update("compare_ent", values, "entid=?", new String[]{String.valueOf(ent.getEntId())}) == 0) {
                        db.insert("compare_ent", null, values);
                    }
                }
                Cursor cursor = db.query("compare_ent", new String[]{"entid"}, null, null, null, null, null);
                try {
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(0);
                        if (!ids.contains(id)) {
                            db.delete("compare_ent", "entid=?", new String[]{id});
                        }
                    }
                } finally {
                    cursor.close();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Update-or-insert for a single enterprise without pruning others.
     */
    public void updateEntData(EntData ent) {
        synchronized (mLock) {
            ContentValues values = entValues(ent);
            if (db().update("compare_ent", values, "entid=?", new String[]{String.valueOf(ent.getEntId())}) == 0) {
                db().insert("compare_ent", null, values);
            }
        }
    }

    public void deleteEntData(int entId) {
        synchronized (mLock) {
            db().delete("compare_ent", "entid=?", new String[]{String.valueOf(entId)});
        }
    }

    public boolean getMemberInitStatusFromEnt(int entId) {
        // False for a missing enterprise or any value other than 1.
        return readFlag("compare_ent", "entmemberinitflag", "entid", entId);
    }

    /**
     * Only updates; if no row has this entId nothing is written and the flag cannot be set until
     * the enterprise is saved.
     */
    public void updateEntMemberInitFlag(int entId, boolean init) {
        synchronized (mLock) {
            ContentValues values = new ContentValues();
            values.put("entmemberinitflag", init ? 1 : 0);
            db().update("compare_ent", values, "entid=?", new String[]{String.valueOf(entId)});
        }
    }

    /**
     * Never returns null: a missing enterprise or missing role list both give an empty list.
     */
    public ArrayList<EntRoleData> getRoleDatasFromEnt(int entId) {
        EntData data = getEntDataFromEntId(entId);
        ArrayList<EntRoleData> list = data == null ? null : data.getRoleList();
        return list == null ? new ArrayList<EntRoleData>() : list;
    }

    /**
     * @return 角色 id -> 角色名
     */
    public SparseArray<String> getRoleNamesFromEnt(int entId, Context context) {
        // If two roles share an id, the later one in the list overwrites the earlier name.
        SparseArray<String> map = new SparseArray<String>();
        for (EntRoleData role : getRoleDatasFromEnt(entId)) {
            map.put(role.getId(), role.getName());
        }
        return map;
    }

    /**
     * 企业角色增、改、删后更新 compare_ent.roles
     */
    public void changeEntRole(EntRoleData roleData, int entId, EntRoleAct act) {
        synchronized (mLock) {
            // Read inside the lock so the roles read here cannot be changed by another writer
            // before the update below.
            EntData ent = getEntDataFromEntId(entId);
            if (ent == null || roleData == null) {
                return;
            }
            try {
                // A null or empty roles string starts from an empty array; malformed JSON throws
                // and lands in the catch, leaving the row unchanged.
                JSONArray roles = ent.getRoles() == null || ent.getRoles().isEmpty() ? new JSONArray()
                        : new JSONArray(ent.getRoles());
                JSONArray result = new JSONArray();
                // Rebuilds the array so that every element whose id equals roleData's id is
                // dropped, except that UPDATE puts the new JSON in its old position. Example:
                // roles [{id:1},{id:2}]; UPDATE id 2 gives [{id:1},{new 2}], DEL id 1 gives
                // [{id:2}].
                for (int i = 0; i < roles.length(); i++) {
                    JSONObject role = roles.optJSONObject(i);
                    if (role != null && role.optInt("id") == roleData.getId()) {
                        if (act == EntRoleAct.UPDATE) {
                            result.put(roleJson(roleData));
                        }
                        continue;
                    }
                    result.put(role);
                }
                // ADD appends at the end after any existing entry with the same id was removed in
                // the loop, so adding an id twice leaves a single entry, now last.
                if (act == EntRoleAct.ADD) {
                    result.put(roleJson(roleData));
                }
                ContentValues values = new ContentValues();
                values.put("roles", result.toString());
                db().update("compare_ent", values, "entid=?", new String[]{String.valueOf(entId)});
            } catch (Exception e) {
                DebugFlag.logException(LOG_TAG, "changeEntRole:" + e.getMessage());
            }
        }
    }

    /**
     * The keys written here are the ones changeEntRole matches on ("id") and are presumably read
     * back by EntData.getRoleList.
     */
    private static JSONObject roleJson(EntRoleData roleData) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", roleData.getId());
        json.put("name", roleData.getName());
        json.put("member_type", roleData.getMemberType());
        json.put("property", roleData.getProperty());
        return json;
    }

    // ---------------- 常用库 ----------------

    private ShortCutsList getShortCutsList() {
        synchronized (mLock) {
            // Only the first row's list column is used; saveShortCuts keeps the table to a single
            // row.
            Cursor cursor = db().query("compare_short_cuts", new String[]{"list"}, null, null, null, null, null);
            try {
                String list = cursor.moveToFirst() ? cursor.getString(0) : null;
                return list == null ? null : ShortCutsList.createShortCutsList(list);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Clears the table then inserts one row, outside a transaction, so a failure between the two
     * steps leaves no shortcut list.
     */
    public void saveShortCuts(String jsonList) {
        synchronized (mLock) {
            SQLiteDatabase db = db();
            db.delete("compare_short_cuts", null, null);
            ContentValues values = new ContentValues();
            values.put("list", jsonList);
            db.insert("compare_short_cuts", null, values);
        }
    }

    private ArrayList<ShortCutsData> getShortCutsDatas() {
        ShortCutsList list = getShortCutsList();
        // Never returns null, so callers can iterate and add without checks.
        return list == null || list.getList() == null ? new ArrayList<ShortCutsData>() : list.getList();
    }

    private void saveShortCutsDatas(ArrayList<ShortCutsData> datas) {
        JSONArray array = new JSONArray();
        try {
            // If a put throws, the entries already added to the array are still saved, and the
            // rest are dropped.
            for (ShortCutsData data : datas) {
                JSONObject json = new JSONObject();
                json.put("type", data.getType());
                json.put("value", data.getValue());
                json.put("hash", data.getHash());
                json.put("dateline", data.getDateline());
                array.put(json);
            }
        } catch (Exception e) {
            DebugFlag.logException(LOG_TAG, "saveShortCuts:" + e.getMessage());
        }
        saveShortCuts(array.toString());
    }

    public ArrayList<CompareMount> getShortCutsMounts() {
        ArrayList<CompareMount> list = new ArrayList<CompareMount>();
        for (ShortCutsData data : getShortCutsDatas()) {
            // Every entry whose type is not 1 is treated as a mount shortcut and its value as a
            // mountId; entries pointing to mounts no longer cached are skipped because getMount
            // returns false.
            if (data.getType() != 1) {
                CompareMount mount = new CompareMount();
                if (getMount(data.getValue(), mount)) {
                    list.add(mount);
                }
            }
        }
        return list;
    }

    public void addShortCuts(ShortCutsData shortCutsData) {
        synchronized (mLock) {
            // Holding mLock across the read, the change and the write keeps concurrent adds from
            // losing each other's entries; the nested synchronized calls re-enter the same
            // monitor.
            ArrayList<ShortCutsData> datas = getShortCutsDatas();
            // No duplicate check: adding the same type and value twice stores two entries, and
            // deleteShortCuts later removes both.
            datas.add(shortCutsData);
            saveShortCutsDatas(datas);
        }
    }

    public void deleteShortCuts(ShortCutsData shortCutsData) {
        synchronized (mLock) {
            ArrayList<ShortCutsData> datas = getShortCutsDatas();
            ArrayList<ShortCutsData> result = new ArrayList<ShortCutsData>();
            for (ShortCutsData data : datas) {
                // Keeps an entry unless both type and value equal the given shortcut's, so every
                // exact match is removed.
                if (data.getType() != shortCutsData.getType() || data.getValue() != shortCutsData.getValue()) {
                    result.add(data);
                }
            }
            saveShortCutsDatas(result);
        }
    }

    private boolean isShortCut(int type, int value) {
        for (ShortCutsData data : getShortCutsDatas()) {
            // Types are compared only as "1" versus "not 1". Example: isTopMount(5) passes type 2,
            // so a stored entry with type 2 or 3 and value 5 both count; isTopCollection needs a
            // stored type of exactly 1.
            if ((type == 1) == (data.getType() == 1) && data.getValue() == value) {
                return true;
            }
        }
        return false;
    }

    public boolean isTopMount(int mountId) {
        return isShortCut(2, mountId);
    }

    public boolean isTopCollection(int collectType) {
        return isShortCut(1, collectType);
    }

    // ---------------- 文件夹权限缓存 ----------------

    private void saveFolderPermission(String table, String idColumn, int mountId, String fullPath, String json) {
        // The id column is always written as 0, and REPLACE overwrites any existing row that
        // collides on the table's unique constraint instead of failing.
        synchronized (mLock) {
            ContentValues values = new ContentValues();
            values.put("mountid", mountId);
            values.put("fullpath", fullPath);
            values.put(idColumn, 0);
            values.put("permission", json);
            db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private String getFolderPermission(String table, int mountId, String fullPath) {
        synchronized (mLock) {
            Cursor cursor = db().query(table, new String[]{"permission"}, "mountid=? AND fullpath=?",
                    new String[]{String.valueOf(mountId), fullPath}, null, null, null);
            try {
                // Returns null when nothing is cached for this mount and path; the path must match
                // exactly, with no prefix or parent lookup.
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }
    }

    public void saveMemberFolderPermission(int mountId, String fullPath, String json) {
        // Member and group permissions share the same helpers and differ only in table name and id
        // column.
        saveFolderPermission("member_folder_permission", "memberid", mountId, fullPath, json);
    }

    public String getMemberFolderPermission(int mountId, String fullPath) {
        return getFolderPermission("member_folder_permission", mountId, fullPath);
    }

    public void saveGroupFolderPermission(int mountId, String fullPath, String json) {
        // "groudid" must match the column name in group_folder_permission exactly, or the insert
        // fails.
        saveFolderPermission("group_folder_permission", "groudid", mountId, fullPath, json);
    }

    public String getGroupFolderPermission(int mountId, String fullPath) {
        return getFolderPermission("group_folder_permission", mountId, fullPath);
    }
}
