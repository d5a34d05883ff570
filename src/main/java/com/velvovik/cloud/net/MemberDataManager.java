/*
 * Singleton that stores enterprise contact data in the member database. It holds members,
 * departments (groups), department membership, library membership for members and for departments,
 * and a list of frequent contacts. Every database access happens inside synchronized(mLock), and
 * multi-row saves run in one transaction with CONFLICT_REPLACE. Reads map cursors to MemberData or
 * GroupData through readers tied to fixed column orders. Library queries join the link tables to
 * the member and group tables. Member lists are sorted by letter and then name, group lists by
 * name.
 */
package com.velvovik.cloud.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.velvovik.cloud.data.DialogMemberData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberFilterData;
import com.velvovik.cloud.data.RelativeGroupData;
import com.velvovik.cloud.data.RelativeMemberData;
import com.velvovik.cloud.database.DataBaseHelper;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.CustomApplication;
import com.velvovik.library.util.Util;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * member.db：企业成员、部门、部门成员、库成员、库部门与常用联系人
 */
public class MemberDataManager extends BaseDataBaseManager {

    /**
     * Each array's order is the index contract for its reader: MEMBER_COLS for readMember,
     * GROUP_COLS for readGroup and COMMON_COLS for readCommon. Reordering an array breaks the
     * matching reader.
     */
    private static final String[] MEMBER_COLS = {"entid", "id", "name", "title", "letter", "email", "phone", "state", "outid"};
    private static final String[] GROUP_COLS = {"entid", "id", "name", "parentid", "code", "count", "child"};
    private static final String[] COMMON_COLS = {"entid", "memberid", "outid", "membername", "membertitle", "memberemail",
            "memberphone", "memberletter", "state"};

    /**
     * Created eagerly. db() asks DataBaseHelper for the writable database on each call instead of
     * holding a reference.
     */
    private static final MemberDataManager INSTANCE = new MemberDataManager();

    private MemberDataManager() {
    }

    public static MemberDataManager getInstance() {
        return INSTANCE;
    }

    /**
     * 按首字母、再按名称排序
     */
    public static class MemberComparator implements Comparator<MemberFilterData> {
        @Override
        public int compare(MemberFilterData lhs, MemberFilterData rhs) {
            // The letter comparison ignores case but the name tie-break does not. For example,
            // letters "a" and "A" tie, and then "Bob" sorts before "bob" because 'B' is below 'b'.
            int result = lhs.getMemberLetter().compareToIgnoreCase(rhs.getMemberLetter());
            return result != 0 ? result : lhs.getName().compareTo(rhs.getName());
        }
    }

    private SQLiteDatabase db() {
        return DataBaseHelper.getMemberDB(CustomApplication.getInstance()).getWritableDatabase();
    }

    /**
     * Turns mixed values into selection arguments with String.valueOf; for example, args(3, 17)
     * gives {"3", "17"} and a null value becomes "null".
     */
    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    // ---------------- 企业成员 ----------------

    private static MemberData readMember(Cursor cursor) {
        MemberData data = new MemberData();
        data.setEntId(cursor.getInt(0));
        data.setMemberId(cursor.getInt(1));
        data.setName(cursor.getString(2));
        data.setMemberTitle(cursor.getString(3));
        data.setMemberLetter(cursor.getString(4));
        data.setEmail(cursor.getString(5));
        data.setPhone(cursor.getString(6));
        data.setState(cursor.getInt(7));
        data.setOutId(cursor.getString(8));
        // Rows from contact_member are flagged as enterprise members; readCommon does not set this
        // flag.
        data.setEntMember(true);
        return data;
    }

    private static ContentValues memberValues(int entId, MemberData data) {
        ContentValues values = new ContentValues();
        values.put("entid", entId);
        values.put("id", data.getMemberId());
        values.put("name", data.getName());
        values.put("title", data.getMemberTitle());
        values.put("letter", data.getMemberLetter());
        values.put("email", data.getEmail());
        values.put("phone", data.getPhone());
        values.put("state", data.getState());
        values.put("outid", data.getOutId());
        return values;
    }

    /**
     * Runs member SQL whose first nine columns follow MEMBER_COLS, as readMember expects; the
     * whole read happens under mLock.
     */
    private ArrayList<MemberData> queryMembers(String sql, String[] selectionArgs) {
        synchronized (mLock) {
            ArrayList<MemberData> list = new ArrayList<MemberData>();
            Cursor cursor = db().rawQuery(sql, selectionArgs);
            try {
                while (cursor.moveToNext()) {
                    list.add(readMember(cursor));
                }
            } finally {
                cursor.close();
            }
            return list;
        }
    }

    /**
     * Builds "SELECT m.entid,m.id,...,m.outid" for a given alias, so joins can prefix the member
     * columns and append extra ones starting at index 9.
     */
    private static String memberSelect(String alias) {
        StringBuilder sb = new StringBuilder("SELECT ");
        for (int i = 0; i < MEMBER_COLS.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(alias).append(".").append(MEMBER_COLS[i]);
        }
        return sb.toString();
    }

    public void saveMemberData(int entId, ArrayList<MemberData> list) {
        synchronized (mLock) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            // If anything throws before setTransactionSuccessful, endTransaction rolls back the
            // whole batch instead of keeping part of it.
            try {
                for (MemberData data : list) {
                    db.insertWithOnConflict("contact_member", null, memberValues(entId, data),
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void saveMemberData(int entId, MemberData data) {
        synchronized (mLock) {
            // A single save needs no transaction; CONFLICT_REPLACE lets a row that clashes with a
            // unique key in the table replace the old one.
            db().insertWithOnConflict("contact_member", null, memberValues(entId, data), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public void addMember(int entId, MemberData data) {
        // Delegates to the single-member save with no further work.
        saveMemberData(entId, data);
    }

    public ArrayList<MemberData> getEntMemberDataList(int entId) {
        // The SQL has no ORDER BY, so sorting happens in Java after the read, by letter and then
        // name.
        ArrayList<MemberData> list = queryMembers(memberSelect("m") + " FROM contact_member m WHERE m.entid=?", args(entId));
        Collections.sort(list, new MemberComparator());
        return list;
    }

    public SparseArray<DialogMemberData> getEntMembersForDialog(int entId) {
        SparseArray<DialogMemberData> result = new SparseArray<DialogMemberData>();
        for (MemberData data : getEntMemberDataList(entId)) {
            // Entries are keyed by member id, and SparseArray.put keeps the last entry for a
            // repeated id.
            result.put(data.getMemberId(), new DialogMemberData(data));
        }
        return result;
    }

    /**
     * 本地没有时，fetchIfMissing 为 true 且有网络则从服务器取并保存；仍取不到时返回只有 id 的成员
     */
    public MemberData getMemberDataById(int entId, int mountId, int memberId, boolean fetchIfMissing) {
        ArrayList<MemberData> list = queryMembers(memberSelect("m") + " FROM contact_member m WHERE m.entid=? AND m.id=?",
                args(entId, memberId));
        // A local row is returned first. mountId is not a contact_member column, so it is set on
        // the returned object only.
        if (!list.isEmpty()) {
            MemberData data = list.get(0);
            data.setMountId(mountId);
            return data;
        }
        // The remote fetch runs outside mLock, so other database work is not held up while it
        // waits.
        if (fetchIfMissing && Util.isNetworkAvailableEx()) {
            MemberData data = YKHttpEngine.getInstance().getMemberInfo(entId, memberId);
            // Only a 200 result is saved locally; other codes fall through to the id-only
            // placeholder.
            if (data != null && data.getCode() == 200) {
                saveMemberData(entId, data);
                data.setMountId(mountId);
                return data;
            }
        }
        // The placeholder carries ids but no name, so getName on it returns whatever MemberData
        // leaves unset.
        MemberData data = new MemberData();
        data.setEntId(entId);
        data.setMountId(mountId);
        data.setMemberId(memberId);
        return data;
    }

    public String getMemberNameFromEnt(int entId, int memberId) {
        // A mount id of -1 and fetchIfMissing false make this a local-only name lookup.
        return getMemberDataById(entId, -1, memberId, false).getName();
    }

    public void delContactMember(int entId, MemberData data) {
        synchronized (mLock) {
            SQLiteDatabase db = db();
            // The member is removed from contact_member and from the group, library and
            // frequent-contact tables, so no link rows remain for that id in this enterprise.
            db.delete("contact_member", "entid=? AND id=?", args(entId, data.getMemberId()));
            db.delete("contact_member_in_group", "entid=? AND memberid=?", args(entId, data.getMemberId()));
            db.delete("contact_member_in_library", "entid=? AND memberid=?", args(entId, data.getMemberId()));
            db.delete("common_contact", "entid=? AND memberid=?", args(entId, data.getMemberId()));
        }
    }

    public void deleteAllDataByEnt(int entId) {
        synchronized (mLock) {
            SQLiteDatabase db = db();
            String[] a = args(entId);
            // The six deletes for one enterprise run without a transaction, so each commits on its
            // own.
            db.delete("contact_member", "entid=?", a);
            db.delete("contact_group", "entid=?", a);
            db.delete("contact_member_in_group", "entid=?", a);
            db.delete("contact_member_in_library", "entid=?", a);
            db.delete("contact_group_in_library", "entid=?", a);
            db.delete("common_contact", "entid=?", a);
        }
    }

    // ---------------- 部门 ----------------

    private static GroupData readGroup(Cursor cursor) {
        GroupData data = new GroupData();
        data.setEntId(cursor.getInt(0));
        data.setId(cursor.getInt(1));
        data.setName(cursor.getString(2));
        data.setParentId(cursor.getInt(3));
        data.setGroupCode(cursor.getString(4));
        data.setCount(cursor.getInt(5));
        data.setChild(cursor.getInt(6));
        // hasChild is derived from the child count rather than stored; for example, child 3 gives
        // true and 0 gives false.
        data.setHasChild(cursor.getInt(6) > 0);
        return data;
    }

    private static ContentValues groupValues(int entId, GroupData data) {
        ContentValues values = new ContentValues();
        values.put("entid", entId);
        values.put("id", data.getId());
        values.put("name", data.getName());
        values.put("parentid", data.getParentId());
        values.put("code", data.getGroupCode());
        values.put("count", data.getCount());
        values.put("child", data.getChild());
        return values;
    }

    private ArrayList<GroupData> queryGroups(String selection, String[] selectionArgs) {
        synchronized (mLock) {
            ArrayList<GroupData> list = new ArrayList<GroupData>();
            // Groups read here come back sorted by name ascending.
            Cursor cursor = db().query("contact_group", GROUP_COLS, selection, selectionArgs, null, null, "name ASC");
            try {
                while (cursor.moveToNext()) {
                    list.add(readGroup(cursor));
                }
            } finally {
                cursor.close();
            }
            return list;
        }
    }

    /**
     * Callers must already hold mLock, because this helper takes no lock of its own; the inserts
     * share one transaction.
     */
    private void insertGroups(int entId, ArrayList<GroupData> list) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (GroupData data : list) {
                db.insertWithOnConflict("contact_group", null, groupValues(entId, data), SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveGroups(int entId, ArrayList<GroupData> list) {
        synchronized (mLock) {
            insertGroups(entId, list);
        }
    }

    /**
     * 整个企业的部门表
     */
    public void saveGroupTable(int entId, ArrayList<GroupData> list) {
        synchronized (mLock) {
            // Holding mLock across the delete and the inserts keeps other callers of this manager
            // from reading the enterprise between the two steps.
            db().delete("contact_group", "entid=?", args(entId));
            insertGroups(entId, list);
        }
    }

    /**
     * 清除某部门下的子部门
     */
    public void clearGroupData(int entId, int groupId) {
        synchronized (mLock) {
            // Deletes only direct children whose parentid equals groupId; deeper descendants and
            // the group itself stay.
            db().delete("contact_group", "entid=? AND parentid=?", args(entId, groupId));
        }
    }

    public ArrayList<GroupData> getGroupsByEntId(int entId) {
        return queryGroups("entid=?", args(entId));
    }

    public GroupData getGroupFromGroupId(int groupId, int entId) {
        // The parameters are (groupId, entId), reversed from the entId-first methods around it,
        // while the query binds entId first.
        ArrayList<GroupData> list = queryGroups("entid=? AND id=?", args(entId, groupId));
        return list.isEmpty() ? null : list.get(0);
    }

    // ---------------- 部门成员 ----------------

    public void saveMemberInGroup(int entId, ArrayList<MemberData> list, int groupId) {
        synchronized (mLock) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                for (MemberData data : list) {
                    ContentValues values = new ContentValues();
                    values.put("entid", entId);
                    // In contact_member_in_group, the id column holds the group id and is paired
                    // with memberid.
                    values.put("id", groupId);
                    values.put("memberid", data.getMemberId());
                    db.insertWithOnConflict("contact_member_in_group", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void addGroupMember(int entId, int groupId, MemberData data) {
        ArrayList<MemberData> list = new ArrayList<MemberData>();
        list.add(data);
        // One member is wrapped in a list so the batch save and its transaction can be reused.
        saveMemberInGroup(entId, list, groupId);
    }

    public void delGroupMember(int entId, int groupId, int memberId) {
        synchronized (mLock) {
            db().delete("contact_member_in_group", "entid=? AND id=? AND memberid=?", args(entId, groupId, memberId));
        }
    }

    public void clearMemberDataInGroup(int entId, int groupId) {
        synchronized (mLock) {
            // Drops the group's membership rows; the members themselves stay in contact_member.
            db().delete("contact_member_in_group", "entid=? AND id=?", args(entId, groupId));
        }
    }

    // ---------------- 库成员 ----------------

    private void insertLibraryMembers(int entId, ArrayList<RelativeMemberData> list) {
        // Callers must hold mLock. Roles are stored as a single roleid and as the roleids string
        // that getCompleteMemberDataList later parses as a JSON array.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (RelativeMemberData data : list) {
                ContentValues values = new ContentValues();
                values.put("entid", entId);
                values.put("mountid", data.getMountId());
                values.put("memberid", data.getMemberId());
                values.put("membertype", data.getMemberType());
                values.put("roleid", data.getRoleId());
                values.put("roleids", data.getRoleString());
                values.put("state", data.getState());
                values.put("addtime", data.getAddTime());
                db.insertWithOnConflict("contact_member_in_library", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveMemberInLibrary(int entId, ArrayList<RelativeMemberData> list) {
        synchronized (mLock) {
            insertLibraryMembers(entId, list);
        }
    }

    /**
     * 库成员连同成员信息一起保存
     */
    public void saveMemberDataWithInfo(int entId, ArrayList<RelativeMemberData> list) {
        synchronized (mLock) {
            // Writes only the member rows derived from the list; the library link rows are saved
            // separately through saveMemberInLibrary.
            saveMemberData(entId, RelativeMemberData.createMemberList(list));
        }
    }

    public void clearMemberInLibrary(int entId, int mountId) {
        synchronized (mLock) {
            // Removes every member link for one library; member rows are kept.
            db().delete("contact_member_in_library", "entid=? AND mountid=?", args(entId, mountId));
        }
    }

    public ArrayList<MemberData> getCompleteMemberDataList(int entId, int mountId) {
        synchronized (mLock) {
            ArrayList<MemberData> list = new ArrayList<MemberData>();
            // The inner join keeps only library links whose member also has a contact_member row.
            // The library columns follow the nine member columns.
            Cursor cursor = db().rawQuery(memberSelect("m") + ",l.membertype,l.roleids,l.state FROM contact_member_in_library l"
                    + " INNER JOIN contact_member m ON m.entid=l.entid AND m.id=l.memberid"
                    + " WHERE l.entid=? AND l.mountid=?", args(entId, mountId));
            try {
                while (cursor.moveToNext()) {
                    MemberData data = readMember(cursor);
                    data.setMountId(mountId);
                    // Extra columns start right after MEMBER_COLS: index 9 is membertype, 10 is
                    // roleids and 11 is state.
                    data.setMemberType(cursor.getInt(MEMBER_COLS.length));
                    data.setRoleArr(parseIds(cursor.getString(MEMBER_COLS.length + 1)));
                    // The library state replaces the enterprise state that readMember set.
                    data.setState(cursor.getInt(MEMBER_COLS.length + 2));
                    list.add(data);
                }
            } finally {
                cursor.close();
            }
            Collections.sort(list, new MemberComparator());
            return list;
        }
    }

    /**
     * Parses a JSON array of ids; for example, "[1,3]" gives [1, 3]. Null, empty or invalid text
     * gives an empty list.
     */
    private static ArrayList<Integer> parseIds(String json) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.optInt(i));
            }
        } catch (Exception e) {
            // 没有角色
        }
        return ids;
    }

    public SparseArray<DialogMemberData> getOrgMembersForDialog(int entId, int mountId) {
        SparseArray<DialogMemberData> result = new SparseArray<DialogMemberData>();
        // Built from the joined library list, so only library members with a saved member row
        // appear.
        for (MemberData data : getCompleteMemberDataList(entId, mountId)) {
            result.put(data.getMemberId(), new DialogMemberData(data));
        }
        return result;
    }

    public int getLibMemberCount(int entId, int mountId) {
        synchronized (mLock) {
            Cursor cursor = db().rawQuery("SELECT COUNT(*) FROM contact_member_in_library WHERE entid=? AND mountid=?",
                    args(entId, mountId));
            try {
                // COUNT(*) yields one row; the 0 fallback covers a cursor that has none.
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        }
    }

    public void delLibMember(MemberData data) {
        synchronized (mLock) {
            // Uses the ids carried by data, so data must have entId and mountId set, as rows from
            // getCompleteMemberDataList do.
            db().delete("contact_member_in_library", "entid=? AND mountid=? AND memberid=?",
                    args(data.getEntId(), data.getMountId(), data.getMemberId()));
        }
    }

    // ---------------- 库部门 ----------------

    private void insertLibraryGroups(int entId, ArrayList<RelativeGroupData> list) {
        // Callers must hold mLock. Each item's own role id is stored; changeLibGroupRole changes
        // it afterwards.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (RelativeGroupData data : list) {
                db.insertWithOnConflict("contact_group_in_library", null, libraryGroupValues(entId, data, data.getRoleId()),
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static ContentValues libraryGroupValues(int entId, RelativeGroupData data, int roleId) {
        ContentValues values = new ContentValues();
        values.put("entid", entId);
        values.put("mountid", data.getMountId());
        values.put("groupid", data.getGroupId());
        values.put("roleid", roleId);
        values.put("path", data.getPath());
        return values;
    }

    public void saveGroupInLibrary(int entId, ArrayList<RelativeGroupData> list) {
        synchronized (mLock) {
            insertLibraryGroups(entId, list);
        }
    }

    /**
     * 库部门连同部门信息一起保存
     */
    public void saveGroupsWithInfo(int entId, ArrayList<RelativeGroupData> list) {
        synchronized (mLock) {
            ArrayList<GroupData> groups = new ArrayList<GroupData>();
            for (RelativeGroupData data : list) {
                // For each library group, the stored group row is loaded, re-entering mLock, which
                // Java allows. A bare group with only id and enterprise is made when none exists.
                // Name and count then come from the library data, while the parent, code and child
                // of an existing row are kept.
                GroupData group = getGroupFromGroupId(data.getGroupId(), entId);
                if (group == null) {
                    group = new GroupData();
                    group.setId(data.getGroupId());
                    group.setEntId(entId);
                }
                group.setName(data.getName());
                group.setCount(data.getCount());
                groups.add(group);
            }
            insertGroups(entId, groups);
        }
    }

    public void clearGroupInLibrary(int entId, int mountId) {
        synchronized (mLock) {
            // Removes every group link for one library; group rows are kept.
            db().delete("contact_group_in_library", "entid=? AND mountid=?", args(entId, mountId));
        }
    }

    public ArrayList<GroupData> getCompleteGroupDataList(int entId, int mountId) {
        synchronized (mLock) {
            ArrayList<GroupData> list = new ArrayList<GroupData>();
            // Groups are joined to their library links. roleid and path come at indexes 7 and 8,
            // after the seven group columns that readGroup reads.
            Cursor cursor = db().rawQuery("SELECT g.entid,g.id,g.name,g.parentid,g.code,g.count,g.child,l.roleid,l.path"
                    + " FROM contact_group_in_library l INNER JOIN contact_group g ON g.entid=l.entid AND g.id=l.groupid"
                    + " WHERE l.entid=? AND l.mountid=? ORDER BY g.name ASC", args(entId, mountId));
            try {
                while (cursor.moveToNext()) {
                    GroupData data = readGroup(cursor);
                    data.setRoleId(cursor.getInt(7));
                    data.setPath(cursor.getString(8));
                    list.add(data);
                }
            } finally {
                cursor.close();
            }
            return list;
        }
    }

    public void delLibGroup(int entId, int mountId, int groupId) {
        synchronized (mLock) {
            // Removes one group's link to a library; the group row stays.
            db().delete("contact_group_in_library", "entid=? AND mountid=? AND groupid=?", args(entId, mountId, groupId));
        }
    }

    public void changeLibGroupRole(RelativeGroupData data, int roleId) {
        synchronized (mLock) {
            ContentValues values = new ContentValues();
            values.put("roleid", roleId);
            // Changes only the role, leaving path untouched; data must carry entId, mountId and
            // groupId.
            db().update("contact_group_in_library", values, "entid=? AND mountid=? AND groupid=?",
                    args(data.getEntId(), data.getMountId(), data.getGroupId()));
        }
    }

    // ---------------- 常用联系人 ----------------

    private static MemberData readCommon(Cursor cursor) {
        // Column order follows COMMON_COLS. Unlike readMember, this reader leaves the
        // enterprise-member flag and mount id unset.
        MemberData data = new MemberData();
        data.setEntId(cursor.getInt(0));
        data.setMemberId(cursor.getInt(1));
        data.setOutId(cursor.getString(2));
        data.setName(cursor.getString(3));
        data.setMemberTitle(cursor.getString(4));
        data.setEmail(cursor.getString(5));
        data.setPhone(cursor.getString(6));
        data.setMemberLetter(cursor.getString(7));
        data.setState(cursor.getInt(8));
        return data;
    }

    public void saveCommonContact(ArrayList<MemberData> list) {
        synchronized (mLock) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                // The list is replaced wholesale across every enterprise. Delete and inserts share
                // one transaction, so a failure keeps the old list.
                db.delete("common_contact", null, null);
                for (MemberData data : list) {
                    ContentValues values = new ContentValues();
                    values.put("entid", data.getEntId());
                    values.put("memberid", data.getMemberId());
                    values.put("outid", data.getOutId());
                    values.put("membername", data.getName());
                    values.put("membertitle", data.getMemberTitle());
                    values.put("memberemail", data.getEmail());
                    values.put("memberphone", data.getPhone());
                    values.put("memberletter", data.getMemberLetter());
                    values.put("state", data.getState());
                    db.insertWithOnConflict("common_contact", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private ArrayList<MemberData> queryCommon(String selection, String[] selectionArgs, String limit) {
        synchronized (mLock) {
            ArrayList<MemberData> list = new ArrayList<MemberData>();
            // Results are sorted by letter only. The limit string becomes SQL LIMIT, and null
            // means no limit.
            Cursor cursor = db().query("common_contact", COMMON_COLS, selection, selectionArgs, null, null,
                    "memberletter ASC", limit);
            try {
                while (cursor.moveToNext()) {
                    list.add(readCommon(cursor));
                }
            } finally {
                cursor.close();
            }
            return list;
        }
    }

    /**
     * @param entId 大于 0 时只取该企业的常用联系人，0 或 -1 取全部
     */
    public ArrayList<MemberData> getCommonContact(int entId) {
        return entId > 0 ? queryCommon("entid=?", args(entId), null) : queryCommon(null, null, null);
    }

    public ArrayList<MemberData> searchCommonContact(String keyword, int limit, int entId) {
        // The keyword becomes a substring pattern; for example, "li" turns into "%li%", and any %
        // or _ inside it act as LIKE wildcards. The match covers name, letter and email within one
        // enterprise, capped at limit rows.
        String like = "%" + keyword + "%";
        return queryCommon("entid=? AND (membername LIKE ? OR memberletter LIKE ? OR memberemail LIKE ?)",
                args(entId, like, like, like), String.valueOf(limit));
    }
}
