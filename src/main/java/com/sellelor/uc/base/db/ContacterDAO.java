/*
 * Keeps the contact directory in the local SQLite database: contacter rows with their detail
 * columns, per-user tags in user_detail_tags and user_detail_extend, departments, organization
 * staff and department-to-staff links. Most public methods follow one pattern: take a handle from
 * the shared DBHelper, stop with 155 if it is null or locked, run the statements, turn exceptions
 * into numeric error codes on a ReturnMessage, and release the handle in finally. Batch writes run
 * inside one transaction that commits only after setTransactionSuccessful, so a failure midway
 * leaves the earlier state in place. Reads turn cursor rows into objects through private builders
 * that read columns by position, which ties each builder to the column array its query selects.
 */
package com.sellelor.uc.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterDetail;
import com.sellelor.uc.biz.contact.CustomTag;
import com.sellelor.uc.biz.contact.Department;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;

/**
 * Contacter data access object.
 *
 */
@NBSInstrumented
public class ContacterDAO {

    /**
     * Log tag passed to every LogUtil call in this class, so its log lines can be filtered by the
     * simple class name.
     */
    private static String TAG = ContacterDAO.class.getSimpleName();

    /**
     * Seven placeholders bound by saveOrUpdateCustomTags in this exact order: tagId to _id,
     * tagName to label, then state, userId, tagValue to value, tagScope and tagType. With insert
     * or replace, a row that conflicts with an existing unique or key constraint is deleted and
     * the new row takes its place instead of the statement failing.
     */
    private static final String CONTACTER_EXTEND_INSERT_SQL = new StringBuilder("insert or replace into ")
            .append("user_detail_extend")
            .append("(").append("_id").append(',').append("label")
            .append(',').append("state").append(',').append("userid")
            .append(',').append("value").append(',').append("scope")
            .append(',').append("type").append(") values(?, ?, ?, ?, ?, ?, ?)").toString();

    /**
     * {@link Contacter}
     */
    private static final String CONTACTER_LIST_INSERT_UPDATE_SQL = new StringBuilder("insert or replace into ")
            .append("contacter")
            .append("(").append("userid").append(',').append("user_account").append(',')
            .append("real_name").append(',').append("real_name_en").append(',')
            .append("dept_id").append(',').append("dept_name").append(',')
            .append("position").append(',').append("card_version").append(',')
            .append("description").append(',').append("personal_sign").append(',')
            .append("fellow_num").append(',').append("avatar_local_path").append(',')
            .append("avatar_url").append(',').append("workphone").append(',')
            .append("mobilephone").append(',').append("email").append(',')
            .append("superior_id").append(',').append("superior_name").append(',')
            .append("birthday").append(',').append("employed_date").append(',')
            .append("sex").append(',').append("role").append(',')
            .append("ldap_flag").append(',').append("site_id").append(',')
            .append("pbx_number").append(',').append("pbx_status").append(',')
            .append("todo_task_status").append(",").append("real_name_en_full")
            .append(") values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
            .toString();

    /**
     * Eleven columns of organization_staff. saveOrUpdateStaffList binds userID, userAccount,
     * realName, position, detail.mobile, isAdmin, cardVersion, avatarUrl, siteID, detail.email and
     * deptID in this order, so realName lands in display_name and deptID in org_id. A row that
     * conflicts with an existing key is replaced.
     */
    private static final String STAFF_LIST_INSERT_UPDATE_SQL = new StringBuilder("insert or replace into ")
            .append("organization_staff").append("(")
            .append("user_id").append(',').append("user_account").append(',')
            .append("display_name").append(',').append("position").append(',')
            .append("mobile").append(',').append("is_admin").append(',')
            .append("card_version").append(',').append("avatar").append(',')
            .append("site_id").append(',').append("email").append(',')
            .append("org_id").append(") values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();

    private static final String[] CONTACTER_EXTEND_QUERY_COLUMNS = { "_id", "label", "state", "value", "scope",
            "type" };

    /**
     * Basic contacter columns that createContacterFromCursor reads purely by position, userid at
     * index 0 through site_id at 13. Reordering, adding or removing an entry here requires the
     * same change in that builder and in createContacterFullFromCursor, or fields would be filled
     * from the wrong columns.
     */
    private static final String[] CONTACTER_QUERY_COLUMNS = { "userid", "user_account",
            "real_name", "real_name_en", "dept_id",
            "dept_name", "position", "card_version",
            "description", "personal_sign", "my_contacter",
            "avatar_local_path", "avatar_url", "site_id" };

    /**
     * Detail columns read by createContacterDetailFromCursor in this order, workphone at index 0
     * to real_name_en_full at 12; queryContacterDetail selects only these, so that builder starts
     * at column 0.
     */
    private static final String[] CONTACTER_DETAIL_QUERY_COLUMNS = { "workphone",
            "mobilephone", "email", "superior_id",
            "superior_name", "fellow_num", "birthday",
            "employed_date", "sex", "pbx_number",
            "pbx_status", "todo_task_status", "real_name_en_full" };

    /**
     * ArrayUtils.addAll places the 14 basic columns first and the 13 detail columns after them, 27
     * in all; createContacterFullFromCursor depends on that order and reads the detail fields from
     * index 14 onward.
     */
    private static final String[] CONTACTER_QUERY_ALL_COLUMNS = (String[]) ArrayUtils.addAll(
            CONTACTER_QUERY_COLUMNS, CONTACTER_DETAIL_QUERY_COLUMNS);

    /**
     * Binds deptid then userid. Insert or ignore makes a pair that would break a unique or key
     * constraint be skipped rather than throwing and rolling back the transaction in
     * saveDeptStaffRelation.
     */
    private static final String INSERT_DEPT_STAFF_RELATION_SQL = new StringBuilder()
            .append("insert or ignore into ").append("dept_staff_relation").append("(")
            .append("deptid").append(",")
            .append("userid").append(") values(?,?)").toString();

    /**
     * Removes every relation row of one department; saveDeptStaffRelation runs it before
     * reinserting, so the stored links end up equal to the ids passed in rather than a union with
     * older ones.
     */
    private static final String DELETE_DEPT_STAFF_RELATION_SQL = new StringBuilder("DELETE FROM ")
            .append("dept_staff_relation").append(" WHERE ").append("deptid")
            .append(" = ?").toString();

    /**
     * Shared helper from DBHelper.getInstance; each method asks it for a readable or writable
     * handle, checks isDBNotLock, and gives the handle back through dbHelper.close in its finally
     * block.
     */
    protected DBHelper dbHelper;

    /**
     * Only resolves the shared helper; no database handle is opened until a method runs.
     */
    public ContacterDAO(Context context) {
        this.dbHelper = DBHelper.getInstance(context);
        LogUtil.i(TAG, "Constructor->create ContacterDAO instance for db: %s", dbHelper);
    }

    /**
     * 保存或更新联系人.
     *
     * @param contacter
     *          {@link Contacter}
     * @return {@link ReturnMessage}
     */
    public ReturnMessage saveOrUpdateContacter(Contacter contacter) {
        // A null contacter or an empty realName is rejected with 101 before any database work, so
        // a contacter without a display name is never written here.
        if (contacter == null || TextUtils.isEmpty(contacter.realName)) {
            LogUtil.w(TAG, "saveOrUpdateContacter->displayName of this user is empty, not save");
            return new ReturnMessage(101);
        }
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try {
            // A null or locked handle yields 155; the early return still passes through finally,
            // which releases a non-null handle.
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = 155;
                return rm;
            }
            // getContentValues puts only the fields that are set, so the update changes just the
            // columns this contacter carries and leaves the rest of an existing row as stored.
            ContentValues values = getContentValues(contacter);
            // userID is an int, so the clause is a plain numeric comparison such as userid=1024.
            String whereClause = "userid=" + contacter.userID;
            int updateRows;
            // Both branches issue the same update; one calls the database directly and the other
            // routes the call through NBSSQLiteInstrumentation. The same pair of branches
            // surrounds every statement in this class.
            if (!(db instanceof SQLiteDatabase)) {
                updateRows = db.update("contacter", values, whereClause, null);
            } else {
                updateRows = NBSSQLiteInstrumentation.update(db, "contacter", values, whereClause, null);
            }
            // A row count of zero means no contacter with this userid exists yet, so the same
            // values are inserted. CONFLICT_REPLACE makes a key clash replace the old row;
            // insertWithOnConflict returns the new row id, or -1 on failure, which maps to -1
            // here.
            if (updateRows <= 0) {
                long insertId;
                if (!(db instanceof SQLiteDatabase)) {
                    insertId = db.insertWithOnConflict("contacter", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    insertId = NBSSQLiteInstrumentation.insertWithOnConflict(db, "contacter", null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                if (insertId > 0) {
                    rm.errorCode = 0;
                } else {
                    rm.errorCode = -1;
                }
            } else {
                // Tags are written only on this update branch, when the contacter already existed.
                // saveTags opens and closes its own handle and transaction, and its ReturnMessage
                // is not read, so rm reports 0 whatever the tag save returns.
                if (contacter.detail != null && !VerifyUtil.isNullOrEmpty(contacter.detail.user_tags)) {
                    saveTags(contacter.userID, contacter.detail.user_tags);
                }
                rm.errorCode = 0;
            }
        } catch (SQLiteConstraintException e) {
            // The two SQLite subclasses are caught ahead of the broader handlers so each keeps its
            // own code: 154 for a constraint failure, 151 for a full database, 150 for
            // IllegalStateException and 156 for anything else. Later methods reuse this mapping.
            LogUtil.e(TAG, "saveOrUpdateContacter-> constraint exception:", e);
            rm.errorCode = 154;
        } catch (SQLiteFullException e) {
            LogUtil.e(TAG, "saveOrUpdateContacter-> sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.w(TAG, "saveOrUpdateContacterIllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveOrUpdateContacter-> db exception: %s", e.getMessage());
            rm.errorCode = 156;
        } finally {
            // Runs on every exit, including the early 155 return, so a non-null handle is handed
            // back to the helper once obtained.
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * Sets superior_id and superior_name on a single contacter. count is the number of rows
     * changed, so a userid with no local row yields -1 rather than success.
     */
    public ReturnMessage updateContacterLeader(int leadId, String leadname, int userid) {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        ContentValues values = new ContentValues();
        values.put("superior_id", leadId);
        values.put("superior_name", leadname);
        // %d on an int gives a numeric clause; userid 42 becomes "userid = 42".
        String whereClause = String.format("%s = %d", "userid", userid);
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = 155;
                return rm;
            }
            int count;
            if (!(db instanceof SQLiteDatabase)) {
                count = db.update("contacter", values, whereClause, null);
            } else {
                count = NBSSQLiteInstrumentation.update(db, "contacter", values, whereClause, null);
            }
            if (count > 0) {
                LogUtil.d(TAG, "updateContacterLeader->update lead info success");
                rm.errorCode = 0;
            } else {
                LogUtil.e(TAG, "updateContacterLeader->update lead info failure");
                rm.errorCode = -1;
            }
        } catch (SQLiteConstraintException e) {
            LogUtil.e(TAG, "updateContacterLeader-> constraint exception:", e);
            rm.errorCode = 154;
        } catch (SQLiteFullException e) {
            LogUtil.e(TAG, "updateContacterLeader-> sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.w(TAG, "updateContacterLeaderIllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "updateContacterLeader-> db exception: %s", e.getMessage());
            rm.errorCode = 156;
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * Propagates a leader to a department: every contacter whose dept_id equals deptId, apart from
     * the leader's own row, gets superior_id and superior_name. Only an update runs, so members
     * missing locally are not created.
     */
    public ReturnMessage saveOrUpdateContacter(int leadId, String leadname, int deptId) {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        ContentValues values = new ContentValues();
        values.put("superior_id", leadId);
        values.put("superior_name", leadname);
        // Example: leadId 7 and deptId 3 give "dept_id = 3 and userid != 7", so the leader is not
        // made their own superior; if 7 is the department's only local member, count is 0 and the
        // result is -1.
        String whereClause = String.format("%s = %d and %s != %d", "dept_id", deptId,
                "userid", leadId);
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = 155;
                return rm;
            }
            int count;
            if (!(db instanceof SQLiteDatabase)) {
                count = db.update("contacter", values, whereClause, null);
            } else {
                count = NBSSQLiteInstrumentation.update(db, "contacter", values, whereClause, null);
            }
            if (count > 0) {
                LogUtil.d(TAG, "saveOrUpdateContacter->update lead info success");
                rm.errorCode = 0;
            } else {
                LogUtil.e(TAG, "saveOrUpdateContacter->update lead info failure");
                rm.errorCode = -1;
            }
        } catch (SQLiteConstraintException e) {
            LogUtil.e(TAG, "saveOrUpdateContacter-> constraint exception:", e);
            rm.errorCode = 154;
        } catch (SQLiteFullException e) {
            LogUtil.e(TAG, "saveOrUpdateContacter-> sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "saveOrUpdateContacterIllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveOrUpdateContacter-> db exception: %s", e.getMessage());
            rm.errorCode = 156;
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 批量保存/更新联系人.
     *
     * @param contacterList
     *          {@link Contacter}
     * @return {@link ReturnMessage}
     */
    public ReturnMessage saveOrUpdateContacterList(List<Contacter> contacterList) {
        // Writes a batch of contacters in one transaction: each entry is first updated by userid
        // and, when no row matched, inserted through CONTACTER_LIST_INSERT_UPDATE_SQL. Any
        // exception ends the loop, and the finally block rolls back everything written so far in
        // the batch.
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        int row = 0;
        try {
            db = dbHelper.getWritableDatabase();
            // With a null or locked handle nothing is written and the else branch below returns
            // 155.
            if (db != null && dbHelper.isDBNotLock(db)) {
                /*数据库事物形式插入数据*/
                db.beginTransaction();
                // A null contacterList makes the for-each throw NullPointerException, which the
                // generic handler maps to 156 while the open transaction is rolled back.
                for (Contacter contacter : contacterList) {
                    // Entries with an empty realName are skipped and not counted in row, while the
                    // rest of the batch goes on.
                    if (TextUtils.isEmpty(contacter.realName)) {
                        LogUtil.w(TAG, "saveOrUpdateContacterList->displayName of this user[%d] is empty, not save",
                                contacter.userID);
                        continue;
                    }
                    // The update keeps stored values for anything this entry leaves null or zero,
                    // since getContentValues omits those fields; the insert path below writes
                    // every column instead.
                    ContentValues values = getContentValues(contacter);
                    String whereClause = "userid=" + contacter.userID;
                    int updateRows;
                    if (!(db instanceof SQLiteDatabase)) {
                        updateRows = db.update("contacter", values, whereClause, null);
                    } else {
                        updateRows = NBSSQLiteInstrumentation.update(db, "contacter", values, whereClause, null);
                    }
                    // No existing row: bindArgs supplies 28 values, one per column of
                    // CONTACTER_LIST_INSERT_UPDATE_SQL and in the same order, userid through
                    // real_name_en_full. It reads contacter.detail directly, so an entry reaching
                    // this point needs a non-null detail; otherwise the NullPointerException rolls
                    // back the whole batch with 156. A null namePinyinFull is stored as an empty
                    // string, not NULL.
                    if (updateRows <= 0) {
                        Object[] bindArgs = new Object[] { contacter.userID,
                                contacter.userAccount, contacter.realName, contacter.realNameEn, contacter.deptID,
                                contacter.deptName, contacter.position, contacter.cardVersion, contacter.description,
                                contacter.personal_sign, contacter.detail.fellowNum, contacter.avatarLocalPath,
                                contacter.avatarUrl, contacter.detail.workPhone, contacter.detail.mobile,
                                contacter.detail.email, contacter.detail.superiorID, contacter.detail.superiorName,
                                contacter.detail.birthday, contacter.detail.employedDate, contacter.detail.sex,
                                contacter.detail.role, contacter.detail.isLDAP, contacter.siteID,
                                contacter.detail.pbxNumber, contacter.detail.pbxStatus,
                                contacter.detail.todoTaskStatus,
                                contacter.detail.namePinyinFull == null ? "" : contacter.detail.namePinyinFull };
                        if (!(db instanceof SQLiteDatabase)) {
                            db.execSQL(CONTACTER_LIST_INSERT_UPDATE_SQL, bindArgs);
                        } else {
                            NBSSQLiteInstrumentation.execSQL(db, CONTACTER_LIST_INSERT_UPDATE_SQL, bindArgs);
                        }
                    }
                    // row counts updated and inserted entries alike and only feeds the log line
                    // below.
                    row++;
                }
                // Marks the transaction for commit; the commit itself happens in endTransaction in
                // finally, and without this call endTransaction would roll everything back.
                db.setTransactionSuccessful();
                rm.errorCode = 0;
                LogUtil.d(TAG, "saveOrUpdateContacterList -> insert rows = %d", row);
            } else {
                LogUtil.d(TAG, "saveOrUpdateContacterList->db is null or locked");
                rm.errorCode = 155;
            }
        } catch (SQLiteConstraintException e) {
            LogUtil.e(TAG, "saveOrUpdateContacterList-> constraint exception:", e);
            rm.errorCode = 154;
        } catch (SQLiteFullException e) {
            LogUtil.e(TAG, "saveOrUpdateContacterList-> sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "saveOrUpdateContacterListIllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveOrUpdateContacterList-> exception", e);
            rm.errorCode = 156;
        } finally {
            // inTransaction is checked because the null-or-locked path never began one.
            // endTransaction then commits if setTransactionSuccessful ran and rolls back
            // otherwise; failures while ending or closing are swallowed so the computed rm is
            // still returned.
            try {
                if (db != null) {
                    /*关闭数据库事物支持*/
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    dbHelper.close(db);
                }
            } catch (Exception e) {
            }
        }
        return rm;
    }

    /**
     * Replaces the stored staff of one organization: rows whose org_id equals the first entry's
     * deptID are deleted, then each named entry is inserted through STAFF_LIST_INSERT_UPDATE_SQL,
     * all in one transaction so an error leaves the previous staff rows in place.
     */
    public ReturnMessage saveOrUpdateStaffList(List<Contacter> staffList) {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        int row = 0;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                /*数据库事物形式插入数据*/
                db.beginTransaction();
                // The delete key comes from element 0 only, so the list is expected to hold the
                // staff of a single organization. An empty list deletes nothing and commits with
                // 0; a null list skips this block but then throws in the for-each and ends with
                // 156.
                if (staffList != null && staffList.size() > 0) {
                    String whereClause = "org_id=" + staffList.get(0).deptID;
                    if (!(db instanceof SQLiteDatabase)) {
                        db.delete("organization_staff", whereClause, null);
                    } else {
                        NBSSQLiteInstrumentation.delete(db, "organization_staff", whereClause, null);
                    }
                }
                for (Contacter contacter : staffList) {
                    if (TextUtils.isEmpty(contacter.realName)) {
                        LogUtil.w(TAG, "saveOrUpdateStaffList->displayName of this user[%d] is empty, not save",
                                contacter.userID);
                        continue;
                    }
                    // Order follows the staff SQL column list: realName goes to display_name,
                    // isAdmin to is_admin and deptID to org_id. detail.mobile and detail.email are
                    // read, so each named entry needs a non-null detail.
                    Object[] bindArgs = new Object[] { contacter.userID,
                            contacter.userAccount, contacter.realName, contacter.position, contacter.detail.mobile,
                            contacter.isAdmin, contacter.cardVersion, contacter.avatarUrl, contacter.siteID,
                            contacter.detail.email, contacter.deptID };
                    if (!(db instanceof SQLiteDatabase)) {
                        db.execSQL(STAFF_LIST_INSERT_UPDATE_SQL, bindArgs);
                    } else {
                        NBSSQLiteInstrumentation.execSQL(db, STAFF_LIST_INSERT_UPDATE_SQL, bindArgs);
                    }
                    row++;
                }
                db.setTransactionSuccessful();
                rm.errorCode = 0;
                LogUtil.d(TAG, "saveOrUpdateStaffList -> insert rows = %d", row);
            } else {
                LogUtil.d(TAG, "saveOrUpdateStaffList->db is null or locked");
                rm.errorCode = 155;
            }
        } catch (SQLiteConstraintException e) {
            LogUtil.e(TAG, "saveOrUpdateStaffList-> constraint exception:", e);
            rm.errorCode = 154;
        } catch (SQLiteFullException e) {
            LogUtil.e(TAG, "saveOrUpdateStaffList-> sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "saveOrUpdateStaffList->IllegalStateException=>", e);

        } catch (Exception e) {
            LogUtil.e(TAG, "saveOrUpdateStaffList-> exception", e);
            rm.errorCode = 156;
        } finally {
            try {
                if (db != null) {
                    /*关闭数据库事物支持*/
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    dbHelper.close(db);
                }
            } catch (Exception e) {
            }
        }
        return rm;
    }

    /**
     * Reads staff rows for the given user ids. A null or empty array returns -1 without opening
     * the database; when none of the ids has a row the result is 157.
     */
    public ReturnMessage queryStaffListByIds(int[] ids) {
        if (ids == null || ids.length <= 0) {
            return new ReturnMessage(-1);
        }

        // The text placed inside IN ( ... ) is built from the id array by
        // StringUtil.parseIntArrayToStr.
        String selection = String.format("%s IN (%s)", "user_id", StringUtil.parseIntArrayToStr(ids));
        // Same columns and order as querySonStaffList, because createStaffFromCursor reads them by
        // index.
        String[] queryColumns = { "user_id", "user_account", "display_name",
                "position", "mobile", "is_admin", "card_version",
                "avatar", "site_id", "email", "org_id" };

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.w(TAG, "queryStaffListByIds->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("organization_staff", queryColumns, selection, null, null, null, null);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "organization_staff", queryColumns, selection, null, null,
                        null, null);
            }
            // moveToFirst fails on an empty result, so no matching rows is reported as 157 rather
            // than as an empty list.
            if (c == null || !c.moveToFirst()) {
                LogUtil.w(TAG, "queryStaffListByIds->cursor is null or move to first fail");
                rm.errorCode = 157;
                return rm;
            }
            List<Contacter> staffList = new ArrayList<Contacter>(c.getCount());
            // do-while because moveToFirst already put the cursor on the first row; testing
            // moveToNext first would skip that row.
            do {
                Contacter con = createStaffFromCursor(c);
                staffList.add(con);
            } while (c.moveToNext());
            rm.errorCode = 0;
            rm.body = staffList;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryStaffListByIds->IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "queryStaffListByIds->exception", e);
            rm.errorCode = 156;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 保存/更新联系人.
     * 
     * @param contacterList
     *          {@link Contacter}
     * @return {@link ReturnMessage}
     */
    public ReturnMessage saveContacterList(List<Contacter> contacterList) {
        // Inserts contacters with CONFLICT_IGNORE, so an entry whose row conflicts with an
        // existing key leaves the stored row unchanged; such inserts return a non-positive id and
        // are only logged. Unlike saveOrUpdateContacterList, no entry is skipped for an empty name
        // and nothing is updated.
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                /*数据库事物形式插入数据*/
                db.beginTransaction();
                for (Contacter contacter : contacterList) {
                    ContentValues contentValues = getContentValues(contacter);
                    long updateId;
                    if (!(db instanceof SQLiteDatabase)) {
                        updateId = db.insertWithOnConflict("contacter", null, contentValues,
                                SQLiteDatabase.CONFLICT_IGNORE);
                    } else {
                        updateId = NBSSQLiteInstrumentation.insertWithOnConflict(db, "contacter", null, contentValues,
                                SQLiteDatabase.CONFLICT_IGNORE);
                    }
                    if (updateId <= 0) {
                        LogUtil.w(TAG, "saveContacterList->save contacter failure: %s", contacter);
                    }
                }
                // All entries commit together, including ones that were ignored, and the result is
                // 0 even if some were logged as failures.
                db.setTransactionSuccessful();
                rm.errorCode = 0;
            } else {
                LogUtil.d(TAG, "saveContacterList->db is null or locked");
                rm.errorCode = 155;
            }
        } catch (SQLiteConstraintException e) {
            LogUtil.e(TAG, "saveContacterList-> constraint exception:", e);
            rm.errorCode = 154;
        } catch (SQLiteFullException e) {
            LogUtil.e(TAG, "saveContacterList-> sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "saveContacterListIllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveContacterList-> exception", e);
            rm.errorCode = 156;
        } finally {
            try {
                if (db != null) {
                    /*关闭数据库事物支持*/
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    dbHelper.close(db);
                }
            } catch (Exception e) {
            }
        }
        return rm;
    }

    /**
     * 查询联系人userId列表集.
     *
     * @return {@link ReturnMessage}
     */
    public ReturnMessage queryContacterUserIds() {
        // Collects the userid of every contacter flagged my_contacter = 1 into an int array in
        // cursor order; no flagged rows gives 158, not an empty array.
        ReturnMessage rm = new ReturnMessage();
        String selection = String.format("%s = 1", "my_contacter");
        String[] queryColumns = { "userid" };
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = 155;
                return rm;
            }
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("contacter", queryColumns, selection, null, null, null, null);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "contacter", queryColumns, selection, null, null, null, null);
            }
            if (c == null || !c.moveToFirst()) {
                rm.errorCode = 158;
                LogUtil.w(TAG, "queryContacterUserIds->query Contacter Ids failure, cursor is null or move to first failure");
                return rm;
            }
            // The array is sized from getCount and filled one slot per row from column 0, the only
            // column selected.
            int[] local_userIds = new int[c.getCount()];
            int index = 0;
            do {
                local_userIds[index] = c.getInt(0);
                index++;
            } while (c.moveToNext());
            rm.errorCode = 0;
            rm.body = local_userIds;
            LogUtil.d(TAG, "queryContacterUserIds->query Contacter Ids success");
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryContacterUserIdsIllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "queryContacterUserIds->exception: %s", e.getMessage());
            rm.errorCode = 156;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * Loads the basic fields of one contacter by userid; detail is not read here. Only the first
     * matching row is used, and no row gives 157.
     */
    public ReturnMessage queryContacter(int userID) {
        String selection = String.format("%s = %d", "userid", userID);
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.w(TAG, "queryContacter->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("contacter", CONTACTER_QUERY_COLUMNS, selection, null, null, null, null);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "contacter", CONTACTER_QUERY_COLUMNS, selection, null, null,
                        null, null);
            }
            if (c == null || !c.moveToFirst()) {
                LogUtil.w(TAG, "queryContacter->cursor is null or move to first fail");
                rm.errorCode = 157;
                return rm;
            }
            // createContacterFromCursor reads by position, which works because the query selected
            // CONTACTER_QUERY_COLUMNS in the order it expects.
            Contacter Contacter = createContacterFromCursor(c);
            rm.errorCode = 0;
            rm.body = Contacter;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryContacterIllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "queryContacter->exception", e);
            rm.errorCode = 156;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 查询部门内员工Id列表集.
     *
     * @param depid 部门Id
     * @return {@link ReturnMessage}
     */
    public ReturnMessage queryStaffUserIds(int depid) {
        // Returns the user ids linked to a department in dept_staff_relation, as written by
        // saveDeptStaffRelation; a department with no links gives 158.
        ReturnMessage rm = new ReturnMessage();
        String selection = String.format("%s = %d", "deptid", depid);
        String[] queryColumns = { "userid" };
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = 155;
                return rm;
            }
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("dept_staff_relation", queryColumns, selection, null, null, null, null);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "dept_staff_relation", queryColumns, selection, null, null,
                        null, null);
            }
            if (c == null || !c.moveToFirst()) {
                rm.errorCode = 158;
                LogUtil.w(TAG, "queryStaffUserIds->query staff Ids failure, cursor is null or move to first failure");
                return rm;
            }
            int[] staff_userIds = new int[c.getCount()];
            int index = 0;
            do {
                staff_userIds[index] = c.getInt(0);
                index++;
            } while (c.moveToNext());
            rm.errorCode = 0;
            rm.body = staff_userIds;
            LogUtil.d(TAG, "queryStaffUserIds->query staff Ids success");
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryStaffUserIds->IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "queryStaffUserIds->exception: %s", e.getMessage());
            rm.errorCode = 156;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 查询联系人详情
     *
     * @param userID
     *          联系人Id
     * @return {@link ReturnMessage}
     */
    public ReturnMessage queryContacterDetail(int userID) {
        // Ids of zero or below are rejected with 101 before the database is opened.
        if (userID <= 0) {
            return new ReturnMessage(101);
        }
        String selection = String.format("%s = %d", "userid", userID);
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = 155;
                return rm;
            }
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("contacter", CONTACTER_DETAIL_QUERY_COLUMNS, selection, null, null, null, null);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "contacter", CONTACTER_DETAIL_QUERY_COLUMNS, selection, null,
                        null, null, null);
            }
            if (c == null || !c.moveToFirst()) {
                rm.errorCode = 157;
                return rm;
            }
            // Only the 13 detail columns were selected, so the builder starts at column 0 with
            // workphone.
            ContacterDetail cDetail = createContacterDetailFromCursor(c);
            rm.errorCode = 0;
            rm.body = cDetail;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryContacterDetail IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "queryConacterDetail->exception", e);
            rm.errorCode = 156;
        } finally {
            // Closing the cursor and the handle each sit in their own try, so a failure in one
            // neither skips the other nor replaces rm.
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
            if (db != null) {
                try {
                    dbHelper.close(db);
                } catch (Exception e) {
                }
            }
        }
        return rm;
    }

    /**
     * Assembles a full contacter from three separate reads, each opening and closing its own
     * handle: basic fields, then detail, then tags. A failure of either of the first two is
     * returned unchanged; a tag failure is tolerated.
     */
    public ReturnMessage queryUserInfo(int userID) {
        if (userID <= 0) {
            return new ReturnMessage(101);
        }
        ReturnMessage rm = queryContacter(userID);
        if (!rm.isSuccessFul()) {
            return rm;
        }

        ReturnMessage rmDetail = queryContacterDetail(userID);
        if (!rmDetail.isSuccessFul()) {
            return rmDetail;
        }

        // queryUserTags returns 157 when the user has no tags, in which case user_tags stays null
        // and the overall result is still 0.
        ReturnMessage rm_tags = queryUserTags(userID);
        List<CustomTag> user_tags = null;
        if (rm_tags.isSuccessFul()) {
            user_tags = (List<CustomTag>) rm_tags.body;
        }
        ReturnMessage result = new ReturnMessage();
        result.errorCode = 0;
        Contacter contacter = (Contacter) rm.body;
        // Attaches the detail from the second read to the contacter from the first; user_tags is
        // null whenever the tag query did not succeed.
        contacter.detail = (ContacterDetail) rmDetail.body;
        contacter.detail.user_tags = user_tags;
        result.body = contacter;
        return result;
    }

    /**查询我的联系人列表
     *
     * @return
     */
    public ReturnMessage queryContacterList() {
        // Lists my contacters (my_contacter = 1) sorted by real_name_en ascending, leaving out the
        // row whose id matches MyApplication's app user id.
        String selection = String.format("%s = 1", "my_contacter");
        String orderby = String.format("%s asc", "real_name_en");
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.w(TAG, "queryContacterList->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("contacter", CONTACTER_QUERY_COLUMNS, selection, null, null, null, orderby);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "contacter", CONTACTER_QUERY_COLUMNS, selection, null, null,
                        null, orderby);
            }
            // No flagged rows gives 157; the list can still come back empty with code 0 when the
            // only flagged row is the app user's own.
            if (c == null || !c.moveToFirst()) {
                LogUtil.d(TAG, "queryContacterList->cursor access error");
                rm.errorCode = 157;
                return rm;
            }
            List<Contacter> contacterList = new ArrayList<Contacter>(c.getCount());
            // Read once before the loop; each row whose userID equals it is dropped, so that user
            // does not appear in their own contact list.
            int userId = MyApplication.getInstance().getAppUserId();
            do {
                Contacter contacter = createContacterFromCursor(c);
                if(userId != contacter.userID) {
                    contacterList.add(contacter);
                }
            } while (c.moveToNext());
            rm.errorCode = 0;
            rm.body = contacterList;
            LogUtil.i(TAG, "queryContacterList->contacterList count:" + contacterList.size());
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryContacterListIllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.d(TAG, "queryContacterList->exception", e);
            rm.errorCode = 156;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**更新个性签名内容
     *
     * @param userId
     * @param pSignContent
     * @return
     */
    public ReturnMessage updatePersonSign(int userId, String pSignContent) {
        // Replaces personal_sign for one userid. A null pSignContent is put as null, so the column
        // becomes NULL rather than keeping its old text.
        ReturnMessage rm = new ReturnMessage();
        ContentValues values = new ContentValues();
        String whereClause = String.format("%s = %d", "userid", userId);
        values.put("personal_sign", pSignContent);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = 155;
                return rm;
            }
            int row;
            if (!(db instanceof SQLiteDatabase)) {
                row = db.update("contacter", values, whereClause, null);
            } else {
                row = NBSSQLiteInstrumentation.update(db, "contacter", values, whereClause, null);
            }
            if (row >= 0) {
                rm.errorCode = 0;
            } else {
                LogUtil.e(TAG, "updatePersonSign-> update row: %d ", row);
                rm.errorCode = 159;
            }
        } catch (SQLiteConstraintException e) {
            LogUtil.e(TAG, "updatePersonSign-> constraint exception", e);
            rm.errorCode = 154;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "updatePersonSign=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "updatePersonSign-> db exception", e);
            rm.errorCode = 156;
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**设置我的联系人
     *
     * @param userId
     * @param isMycontacter
     */
    public void setMyContacter(int userId, boolean isMycontacter) {
        // Sets my_contacter to 1 or 0 for one user. Nothing is returned: a null or locked handle,
        // an exception or a missing row are only logged or passed over silently.
        ContentValues values = new ContentValues();
        values.put("my_contacter", isMycontacter ? 1 : 0);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                String whereClause = String.format("%s = %d", "userid", userId).toString();
                int row;
                if (!(db instanceof SQLiteDatabase)) {
                    row = db.update("contacter", values, whereClause, null);
                } else {
                    row = NBSSQLiteInstrumentation.update(db, "contacter", values, whereClause, null);
                }
                if (row >= 0) {
                    LogUtil.i(TAG, "setMyContacter-> update row: %d ", row);
                }
            }
        } catch (SQLiteConstraintException e) {
            LogUtil.e(TAG, "setMyContacter-> constraint exception", e);
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "setMyContacter=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "setMyContacter-> db exception", e);
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }
    }

    /**
     * 设置我的联系人标识状态
     *
     * @param contacterIds
     */
    public void setMyContacter(int[] contacterIds, boolean isMycontacter) {
        // Same flag update for several users in one statement; a null or empty array returns
        // before any work.
        if (contacterIds == null || contacterIds.length <= 0) {
            LogUtil.e(TAG, "setMyContacterFlag->param of contacterIds is null");
            return;
        }
        ReturnMessage rm = new ReturnMessage();
        ContentValues values = new ContentValues();
        values.put("my_contacter", isMycontacter ? 1 : 0);
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("userid").append(" in (");
        // Example: {5, 9} builds "userid in (5,9," and the trailing comma is then replaced with
        // ')' to give "userid in (5,9)". The early return guarantees there is a comma to replace.
        for (int contacterId : contacterIds) {
            whereClause.append(contacterId).append(',');
        }
        whereClause.setCharAt(whereClause.length() - 1, ')');
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = 155;
                return;
            }
            String whereString = whereClause.toString();
            int row;
            if (!(db instanceof SQLiteDatabase)) {
                row = db.update("contacter", values, whereString, null);
            } else {
                row = NBSSQLiteInstrumentation.update(db, "contacter", values, whereString, null);
            }
            if (row >= 0) {
                rm.errorCode = 0;
                LogUtil.i(TAG, "setMyContacterFlag-> update row: %d ", row);
            } else {
                rm.errorCode = 159;
            }
        } catch (SQLiteConstraintException e) {
            LogUtil.e(TAG, "setMyContacterFlag-> constraint exception", e);
            rm.errorCode = 154;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "setMyContacterFlag->", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "setMyContacterFlag-> db exception", e);
            rm.errorCode = 156;
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }
    }

    /**
     * 更新联系人头像
     *
     * @param userID
     *          联系人Id
     * @param avatarUrl
     *          联系人头像URL
     * @return {@link ReturnMessage}
     */
    public ReturnMessage updateHeadPortrait(int userID, String avatarUrl) {
        // Needs a positive id and a non-empty value, else 101. The value is written to the
        // avatar_local_path column, and success needs at least one matched row; otherwise the
        // result is -1.
        if (userID <= 0 || TextUtils.isEmpty(avatarUrl)) {
            LogUtil.d(TAG, "updateHeadPortrait->userId = %d, avatarUrl = %s", userID, avatarUrl);
            return new ReturnMessage(101);
        }
        ReturnMessage rm = new ReturnMessage();
        String whereClause = String.format("%s = %d", "userid", userID);
        ContentValues values = new ContentValues();
        values.put("avatar_local_path", avatarUrl);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.d(TAG, "updateHeadPortrait->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            int result;
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update("contacter", values, whereClause, null);
            } else {
                result = NBSSQLiteInstrumentation.update(db, "contacter", values, whereClause, null);
            }
            if (result > 0) {
                rm.errorCode = 0;
            } else {
                LogUtil.d(TAG, "updateHeadPortrait->error count = %d", result);
                rm.errorCode = -1;
            }
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "updateHeadPortraitIllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "updateHeadPortrait-> db exception", e);
            rm.errorCode = 156;
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * Same shape as updateHeadPortrait for mobilephone: 101 for a non-positive id or empty number,
     * -1 when no row has this userid. android.database.SQLException is caught first and maps to
     * 156, the code the generic handler also uses.
     */
    public ReturnMessage updateMobileNumber(int userID, String mobileNumber) {
        ReturnMessage rm = new ReturnMessage();
        if (userID <= 0 || TextUtils.isEmpty(mobileNumber)) {
            LogUtil.w(TAG, "updateMobileNumber->param not invalid, userId = %d, number = %s", userID, mobileNumber);
            rm.errorCode = 101;
            return rm;
        }
        ContentValues values = new ContentValues();
        values.put("mobilephone", mobileNumber);
        String whereClause = String.format("%s = %d", "userid", userID);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.e(TAG, "updateMobileNumber->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            int result;
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update("contacter", values, whereClause, null);
            } else {
                result = NBSSQLiteInstrumentation.update(db, "contacter", values, whereClause, null);
            }
            if (result > 0) {
                rm.errorCode = 0;
            } else {
                rm.errorCode = -1;
            }
        } catch (SQLException e) {
            LogUtil.e(TAG, "updateMobileNumber->exception", e);
            rm.errorCode = 156;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "updateMobileNumberIllegalStateException=>", e);
        } catch (Exception e) {
            rm.errorCode = 156;
            LogUtil.e(TAG, "updateMobileNumberException=>", e);
        } finally {
            values.clear();
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /** Query contacter by user account.
     *
     * @param userAccount
     * @return
     */
    public ReturnMessage queryContacterByAccount(String userAccount) {
        // Looks up one account by delegating to queryContactersByAccount and unwrapping the first
        // contacter; error codes from the delegate, such as 155 or 157, pass through unchanged.
        ReturnMessage rm = null;
        if (TextUtils.isEmpty(userAccount)) {
            LogUtil.w(TAG, "queryContacterByAccount-> param of userAccount is null");
            rm = new ReturnMessage(101);
        } else {
            rm = queryContactersByAccount(new String[] { userAccount });
            if (rm.isSuccessFul()) {
                @SuppressWarnings("unchecked")
                List<Contacter> result = (List<Contacter>) rm.body;
                // A successful delegate whose list has no element becomes -1 with a null body, so
                // callers of this method get a single Contacter or nothing.
                if (result != null && result.size() > 0) {
                    rm.body = result.get(0);
                } else {
                    rm.errorCode = -1;
                    rm.body = null;
                }
            }
        }
        return rm;
    }

    /** Query contacters by User accounts.
     *
     * @param accounts
     * @return
     */
    public ReturnMessage queryContactersByAccount(String[] accounts) {
        // Looks up contacters whose user_account is in the array, sorted by real_name_en. Each
        // account is trimmed and wrapped in single quotes: {"ann", " o'neil "} gives user_account
        // in ('ann','o''neil').
        if (accounts == null || accounts.length <= 0) {
            LogUtil.w(TAG, "queryContactersByAccount-> param of accounts is null or length less than 0");
            return new ReturnMessage(101);
        }
        StringBuilder selection = new StringBuilder();
        selection.append("user_account").append(" in (");
        for (String account : accounts) {
            // quotes are doubled so an account can't break out of the string literal
            selection.append('\'').append(account.trim().replace("'", "''")).append('\'').append(',');
        }
        // Drops the comma after the last account before closing the list; the length check above
        // ensures at least one comma is there.
        selection.deleteCharAt(selection.length() - 1);
        selection.append(')');
        String orderby = String.format("%s asc", "real_name_en");
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.w(TAG, "queryContacterList->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            String whereString = selection.toString();
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("contacter", CONTACTER_QUERY_COLUMNS, whereString, null, null, null, orderby);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "contacter", CONTACTER_QUERY_COLUMNS, whereString, null, null,
                        null, orderby);
            }
            if (c == null || !c.moveToFirst()) {
                LogUtil.d(TAG, "queryContacterList->cursor access error");
                rm.errorCode = 157;
                return rm;
            }
            // Every matching row is returned in real_name_en order; no match gives 157.
            List<Contacter> contacterList = new ArrayList<Contacter>(c.getCount());
            do {
                Contacter contacter = createContacterFromCursor(c);
                contacterList.add(contacter);
            } while (c.moveToNext());
            rm.errorCode = 0;
            rm.body = contacterList;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryContacterListIllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.d(TAG, "queryContacterList->exception", e);
            rm.errorCode = 156;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /** Query contacters by User ids.
     *
     * @param userIds
     * @return
     */
    public ReturnMessage queryContactersByUserIds(int[] userIds) {
        // Same as queryContactersByAccount but keyed on int user ids, which need no quoting: {3,
        // 8} gives userid in (3,8).
        if (userIds == null || userIds.length <= 0) {
            LogUtil.w(TAG, "queryContactersByUserIds-> param of userIds is null or length less than 0");
            return new ReturnMessage(101);
        }
        StringBuilder selection = new StringBuilder();
        selection.append("userid").append(" in (");
        for (int memberId : userIds) {
            selection.append(memberId).append(',');
        }
        selection.deleteCharAt(selection.length() - 1);
        selection.append(')');
        String orderby = String.format("%s asc", "real_name_en");
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.w(TAG, "queryContacterList->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            String whereString = selection.toString();
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("contacter", CONTACTER_QUERY_COLUMNS, whereString, null, null, null, orderby);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "contacter", CONTACTER_QUERY_COLUMNS, whereString, null, null,
                        null, orderby);
            }
            if (c == null || !c.moveToFirst()) {
                LogUtil.d(TAG, "queryContacterList->cursor access error");
                rm.errorCode = 157;
                return rm;
            }
            List<Contacter> contacterList = new ArrayList<Contacter>(c.getCount());
            do {
                Contacter contacter = createContacterFromCursor(c);
                contacterList.add(contacter);
            } while (c.moveToNext());
            rm.errorCode = 0;
            rm.body = contacterList;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryContacterListIllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.d(TAG, "queryContacterList->exception", e);
            rm.errorCode = 156;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 根据联系人的PBX分机号查询联系人信息
     *
     * @param pbxNumber
     * @return {@link ReturnMessage} body->{@link Contacter}
     */
    public ReturnMessage queryContacterByPBXNumber(String pbxNumber) {
        // Finds one contacter together with its detail by PBX extension. A null or locked handle
        // returns 150 here, unlike the 155 used by most methods, and no match returns 158.
        if (TextUtils.isEmpty(pbxNumber)) {
            LogUtil.w(TAG, "queryContacterByPBXNumber->invalid param of pbxNumber empty");
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.w(TAG, "queryContacterByPBXNumber->db is null or locked, pbxNumber = %s", pbxNumber);
                rm.errorCode = 150;
                return rm;
            }
            // The number is bound through selectionArgs rather than written into the clause, so it
            // needs no quoting.
            String selection = new StringBuilder("pbx_number").append("=?").toString();
            String[] selectionArgs = new String[] { pbxNumber };
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("contacter", CONTACTER_QUERY_ALL_COLUMNS, selection, selectionArgs, null, null, null,
                        null);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "contacter", CONTACTER_QUERY_ALL_COLUMNS, selection,
                        selectionArgs, null, null, null, null);
            }
            if (c == null || !c.moveToFirst()) {
                LogUtil.w(TAG, "queryContacterByPBXNumber->not found contacter by pbxNumber: %s", pbxNumber);
                rm.errorCode = 158;
                return rm;
            }
            // All 27 columns were selected, so the full builder fills both the basic fields and
            // detail; if several rows share the number only the first is used.
            Contacter contacter = createContacterFullFromCursor(c);
            rm.errorCode = 0;
            rm.body = contacter;
        } catch (Exception e) {
            LogUtil.e(TAG, "queryContacterByPBXNumber->exception: %s", e.getMessage());
            rm.errorCode = 156;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 根据联系人的手机号码查询联系人信息
     *
     * @param phoneNumber
     * @return {@link ReturnMessage} body->{@link Contacter}
     */
    public ReturnMessage queryContacterByMobileNumber(String phoneNumber) {
        // Same lookup as queryContacterByPBXNumber, keyed on an exact match of mobilephone, with
        // the same 150 and 158 codes.
        if (TextUtils.isEmpty(phoneNumber)) {
            LogUtil.w(TAG, "queryContacterByMobileNumber->invalid param of pbxNumber empty");
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.w(TAG, "queryContacterByMobileNumber->db is null or locked, pbxNumber = %s", phoneNumber);
                rm.errorCode = 150;
                return rm;
            }
            String selection = new StringBuilder("mobilephone").append("=?").toString();
            String[] selectionArgs = new String[] { phoneNumber };
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("contacter", CONTACTER_QUERY_ALL_COLUMNS, selection, selectionArgs, null, null, null,
                        null);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "contacter", CONTACTER_QUERY_ALL_COLUMNS, selection,
                        selectionArgs, null, null, null, null);
            }
            if (c == null || !c.moveToFirst()) {
                LogUtil.w(TAG, "queryContacterByMobileNumber->not found contacter by pbxNumber: %s", phoneNumber);
                rm.errorCode = 158;
                return rm;
            }
            Contacter contacter = createContacterFullFromCursor(c);
            rm.errorCode = 0;
            rm.body = contacter;
        } catch (Exception e) {
            LogUtil.e(TAG, "queryContacterByMobileNumber->exception: %s", e.getMessage());
            rm.errorCode = 156;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * Changes tag_value of one tag identified by user_id and tag_id; a null tag returns 101. The
     * single update runs in a transaction that is committed by endTransaction in finally.
     */
    public ReturnMessage updateTag(CustomTag tag) {
        if (tag == null) {
            LogUtil.d(TAG, "updateTags->param is empty, tag = null");
            return new ReturnMessage(101);
        }
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.e(TAG, "updateTags->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("tag_value", tag.tagValue);
            // Both keys are ints: userId 12 and tagId 4 give "user_id = 12 and tag_id = 4".
            String whereClause = String.format("%s = %d and %s = %d", "user_id", tag.userId,
                    "tag_id", tag.tagId);
            int row;
            if (!(db instanceof SQLiteDatabase)) {
                row = db.update("user_detail_tags", values, whereClause, null);
            } else {
                row = NBSSQLiteInstrumentation.update(db, "user_detail_tags", values, whereClause, null);
            }
            if (row >= 0) {
                rm.errorCode = 0;
            }
            db.setTransactionSuccessful();
            LogUtil.i(TAG, "updateTags->update custom tag successful,user_id = %d,tagValue =%s", tag.userId,
                    tag.tagValue);
            rm.errorCode = 0;
        } catch (SQLException e) {
            LogUtil.e(TAG, "updateTags->sql exception", e);
            rm.errorCode = 156;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "updateTags->IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "updateTags->exception", e);
            rm.errorCode = 156;
        } finally {
            try {
                if (db != null) {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    dbHelper.close(db);
                }
            } catch (Exception e) {
            }
        }
        return rm;
    }

    /**
     * Replaces all tags of a user: deletes the user's rows in user_detail_tags, then inserts every
     * tag, in one transaction so an error restores the previous set. A non-positive id or a null
     * or empty list returns 101.
     */
    public ReturnMessage saveTags(int userId, List<CustomTag> data) {
        if (userId <= 0 || data == null || data.size() <= 0) {
            LogUtil.d(TAG, "saveOrUpdateTags->param is empty, userId = " + userId + ",data = " + data);
            return new ReturnMessage(101);
        }
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.e(TAG, "saveOrUpdateTags->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            db.beginTransaction();
            // The delete uses the userId parameter while each inserted row takes tag.userId, so
            // callers pass tags whose userId equals it for the replacement to be complete.
            String deleteClause = "user_id=" + userId;
            if (!(db instanceof SQLiteDatabase)) {
                db.delete("user_detail_tags", deleteClause, null);
            } else {
                NBSSQLiteInstrumentation.delete(db, "user_detail_tags", deleteClause, null);
            }

            // Plain insert into: a row that clashes with a unique or key constraint throws, which
            // is caught as SQLException with 156 and rolls back the delete too. bindArgs below
            // follows this column order.
            String sql = new StringBuilder("insert into ").append("user_detail_tags")
                    .append("(").append("tag_id").append(',').append("tag_name")
                    .append(',').append("tag_value").append(',').append("is_edit")
                    .append(',').append("tag_order").append(',').append("user_id")
                    .append(',').append("tag_value_length").append(',').append("tag_code")
                    .append(") values(?, ?, ?, ?, ?, ?, ?, ?)").toString();
            for (CustomTag tag : data) {
                Object[] bindArgs = new Object[] { tag.tagId, tag.tagName, tag.tagValue, tag.is_edit,
                        tag.tag_order, tag.userId, tag.value_length, tag.tag_code};
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL(sql, bindArgs);
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, sql, bindArgs);
                }
            }
            db.setTransactionSuccessful();
            rm.errorCode = 0;
        } catch (SQLException e) {
            LogUtil.e(TAG, "saveOrUpdateTags->sql exception", e);
            rm.errorCode = 156;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "saveOrUpdateTags->IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveOrUpdateTags->exception", e);
            rm.errorCode = 156;
        } finally {
            try {
                if (db != null) {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    dbHelper.close(db);
                }
            } catch (Exception e) {
            }
        }
        return rm;
    }


    /**
     * Writes tags to user_detail_extend through CONTACTER_EXTEND_INSERT_SQL in one transaction, so
     * a tag whose key already exists replaces the old row. Any Collection is accepted; a null or
     * empty one returns 101.
     */
    public ReturnMessage saveOrUpdateCustomTags(Collection<CustomTag> data) {
        if (data == null || data.size() <= 0) {
            LogUtil.d(TAG, "saveOrUpdateCustomTags->param is empty, data = " + data);
            return new ReturnMessage(101);
        }
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.e(TAG, "saveCustomTags->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            db.beginTransaction();
            for (CustomTag tag : data) {

                // Order matches CONTACTER_EXTEND_INSERT_SQL: tagId to _id, tagName to label, then
                // state, userId, tagValue to value, tagScope and tagType.
                Object[] bindArgs = new Object[] { tag.tagId, tag.tagName,
                                                   tag.state, tag.userId,
                                                   tag.tagValue, tag.tagScope,
                                                   tag.tagType };
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL(CONTACTER_EXTEND_INSERT_SQL, bindArgs);
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, CONTACTER_EXTEND_INSERT_SQL, bindArgs);
                }
            }
            db.setTransactionSuccessful();
            rm.errorCode = 0;
        } catch (SQLException e) {
            LogUtil.e(TAG, "saveCustomTags->sql exception", e);
            rm.errorCode = 156;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "saveCustomTagsIllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveCustomTags->exception", e);
            rm.errorCode = 156;
        } finally {
            try {
                if (db != null) {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    dbHelper.close(db);
                }
            } catch (Exception e) {
            }
        }
        return rm;
    }

    /**
     * According custom tag code and value to find CustomTag object
     *
     * @param tagCode
     * @param tagValue
     * @return {@link ReturnMessage} body->CustomTag
     */
    public ReturnMessage queryTagByTagValue(String tagCode, String tagValue) {
        // Finds the first tag with the given tag_code and tag_value. Unlike most readers it checks
        // only for a null handle, not the lock, and reports that case as 157.
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "queryTagByTagValue->db is null");
                rm.errorCode = 157;
                return rm;
            }
            // Read back by position below in this order, so user_id sits at index 6.
            String[] columns = new String[] { "tag_id", "tag_name", "tag_value",
                                              "is_edit", "tag_value_length", "tag_code",
                                              "user_id" };
            // quotes are doubled so the values can't break out of the string literals
            String selection = new StringBuilder().append("tag_code").append("='")
                    .append(String.valueOf(tagCode).replace("'", "''")).append("'").append(" AND ").append("tag_value")
                    .append("='").append(String.valueOf(tagValue).replace("'", "''")).append("'").toString();
            // String.valueOf turns a null argument into the text null, so a null code or value
            // matches the literal 'null' rather than SQL NULL.
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("user_detail_tags", columns, selection, null, null, null, null);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "user_detail_tags", columns, selection, null, null, null,
                        null);
            }
            // No matching tag gives 157; otherwise only the first row is read.
            if (c == null || !c.moveToFirst()) {
                LogUtil.d(TAG, "queryTagByTagValue->cursor access error");
                rm.errorCode = 157;
                return rm;
            }
            CustomTag tag = new CustomTag();
            int position = 0;
            tag.tagId = c.getInt(position++);
            tag.tagName = c.getString(position++);
            tag.tagValue = c.getString(position++);
            tag.is_edit = c.getInt(position++);
            tag.value_length = c.getInt(position++);
            tag.tag_code = c.getString(position++);
            tag.userId = c.getInt(position++);
            rm.errorCode = 0;
            rm.body = tag;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryTagByTagValue IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.d(TAG, "queryTagByTagValue->exception", e);
            rm.errorCode = 156;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /** Query user all tags
     *
     * @param userId
     * @return
     */
    public ReturnMessage queryUserTags(int userId) {
        // Lists every tag of a user sorted by tag_order ascending; a null or locked handle and an
        // empty result both give 157.
        String selection = String.format("%s = %d", "user_id", userId);
        String orderby = String.format("%s asc", "tag_order");
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.w(TAG, "queryUserTags->db is null");
                rm.errorCode = 157;
                return rm;
            }
            String[] columns = new String[] { "tag_id", "tag_name", "tag_value",
                                              "is_edit", "tag_value_length", "tag_code",
                                              "tag_order" };
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("user_detail_tags", columns, selection, null, null, null, orderby);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "user_detail_tags", columns, selection, null, null, null,
                        orderby);
            }
            if (c == null || !c.moveToFirst()) {
                LogUtil.d(TAG, "queryUserTags->cursor access error");
                rm.errorCode = 157;
                return rm;
            }
            List<CustomTag> tagList = new ArrayList<CustomTag>(c.getCount());
            int position = 0;
            do {
                // position is reset for each row so every tag reads from column 0; the first six
                // columns are copied into the tag.
                position = 0;
                CustomTag tag = new CustomTag();
                tag.tagId = c.getInt(position++);
                tag.tagName = c.getString(position++);
                tag.tagValue = c.getString(position++);
                tag.is_edit = c.getInt(position++);
                tag.value_length = c.getInt(position++);
                tag.tag_code = c.getString(position++);
                tagList.add(tag);
            } while (c.moveToNext());
            rm.errorCode = 0;
            rm.body = tagList;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryUserTags IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.d(TAG, "queryUserTags->exception", e);
            rm.errorCode = 156;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * Returns those of the given user ids that have no local contacter record.
     *
     * @param userIds
     * @return the ids not found locally, or null on failure
     */
    public int[] queryLocalNotExistsIds(int[] userIds) {
        // Returns the subset of userIds that has no row in contacter. A null or empty input is
        // returned as given; null is returned for a null or locked handle, a null cursor or an
        // exception.
        if (userIds == null || userIds.length <= 0) {
            LogUtil.w(TAG, "queryLocalNotExistsIds->invalid param of userids null");
            return userIds;
        }
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            String selection = "userid" + " in ("
                    + StringUtil.parseIntArrayToStr(userIds) + ")";
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.w(TAG, "queryLocalNotExistsIds->db is null");
                return null;
            }

            String[] columns = new String[] { "userid" };
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("contacter", columns, selection, null, null, null, null);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "contacter", columns, selection, null, null, null, null);
            }
            if (c == null) {
                LogUtil.w(TAG, "queryLocalNotExistsIds->cursor is null");
                return null;
            }

            // No matching row means none of the ids exists locally, so the whole input is
            // returned.
            if (!c.moveToFirst()) {
                LogUtil.w(TAG, "queryLocalNotExistsIds->cursor move to first fail");
                 return userIds;
            }

            do {
                // ArrayUtils.removeElement returns a new array without the first occurrence of the
                // value: {1, 2, 3} with only 2 stored yields {1, 3}. An id given twice but stored
                // once keeps one copy.
                userIds = ArrayUtils.removeElement(userIds, c.getInt(0));
            } while (c.moveToNext());
        } catch (Exception e) {
            LogUtil.e(TAG, "queryLocalNotExistsIds->exception: %s", e.getMessage());
            userIds = null;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return userIds;
    }

    /**
     * Create contacter from db cursor.
     *
     * @param c
     *          Cursor
     * @return {@link Contacter}
     */
    private Contacter createContacterFromCursor(Cursor c) {
        // Reads the columns of CONTACTER_QUERY_COLUMNS by position, so the cursor must come from a
        // query that selected that array.
        int position = 0;
        Contacter contacter = new Contacter();
        contacter.userID = c.getInt(position++);
        contacter.userAccount = c.getString(position++);
        contacter.realName = c.getString(position++);
        contacter.realNameEn = c.getString(position++);

        // realPinyin is the upper-cased first letter of realNameEn when it is A to Z, else "#":
        // "zhang" gives Z, while "3d", an empty or a null name give #. Locale.ENGLISH keeps the
        // upper-casing independent of the device locale.
        if (contacter.realNameEn != null && (!"".equals(contacter.realNameEn))
                && contacter.realNameEn.substring(0, 1).toUpperCase(Locale.ENGLISH).matches("[A-Z]")) {
            contacter.realPinyin = contacter.realNameEn.substring(0, 1).toUpperCase(Locale.ENGLISH);
        } else {
            contacter.realPinyin = "#";
        }
        contacter.deptID = c.getInt(position++);
        contacter.deptName = c.getString(position++);
        contacter.position = c.getString(position++);
        contacter.cardVersion = c.getLong(position++);
        contacter.description = c.getString(position++);
        contacter.personal_sign = c.getString(position++);
        // Any value other than 1 in my_contacter maps to false.
        contacter.isMyContacter = c.getInt(position++) == 1;
        contacter.avatarLocalPath = c.getString(position++);
        contacter.avatarUrl = c.getString(position++);
        contacter.siteID = c.getInt(position++);
        return contacter;
    }

    /**
     * Create contacter detail from db cursor.
     *
     * @param c
     *          Cursor
     * @return {@link ContacterDetail}
     */
    private ContacterDetail createContacterDetailFromCursor(Cursor c) {
        // Reads CONTACTER_DETAIL_QUERY_COLUMNS by position from column 0; birthday and
        // employed_date come back as long, the status fields as int.
        int position = 0;
        ContacterDetail cDetail = new ContacterDetail();
        cDetail.workPhone = c.getString(position++);
        cDetail.mobile = c.getString(position++);
        cDetail.email = c.getString(position++);
        cDetail.superiorID = c.getInt(position++);
        cDetail.superiorName = c.getString(position++);
        cDetail.fellowNum = c.getInt(position++);
        cDetail.birthday = c.getLong(position++);
        cDetail.employedDate = c.getLong(position++);
        cDetail.sex = c.getInt(position++);
        cDetail.pbxNumber = c.getString(position++);
        cDetail.pbxStatus = c.getInt(position++);
        cDetail.todoTaskStatus = c.getInt(position++);
        cDetail.namePinyinFull = c.getString(position++);
        return cDetail;
    }

    /**
     * Create ful contacter  information from db cursor.
     *
     * @param c
     *          Cursor
     * @return {@link Contacter} with detail
     */
    private static Contacter createContacterFullFromCursor(Cursor c) {
        // Reads the 27 columns of CONTACTER_QUERY_ALL_COLUMNS: the first 14 exactly as
        // createContacterFromCursor does, then position, by now 14, continues into the detail
        // columns.
        int position = 0;
        Contacter contacter = new Contacter();
        contacter.userID = c.getInt(position++);
        contacter.userAccount = c.getString(position++);
        contacter.realName = c.getString(position++);
        contacter.realNameEn = c.getString(position++);

        if (contacter.realNameEn != null && (!"".equals(contacter.realNameEn))
                && contacter.realNameEn.substring(0, 1).toUpperCase(Locale.ENGLISH).matches("[A-Z]")) {
            contacter.realPinyin = contacter.realNameEn.substring(0, 1).toUpperCase(Locale.ENGLISH);
        } else {
            contacter.realPinyin = "#";
        }
        contacter.deptID = c.getInt(position++);
        contacter.deptName = c.getString(position++);
        contacter.position = c.getString(position++);
        contacter.cardVersion = c.getLong(position++);
        contacter.description = c.getString(position++);
        contacter.personal_sign = c.getString(position++);
        contacter.isMyContacter = c.getInt(position++) == 1;
        contacter.avatarLocalPath = c.getString(position++);
        contacter.avatarUrl = c.getString(position++);
        contacter.siteID = c.getInt(position++);

        // position is 14 here, the index of workphone in CONTACTER_QUERY_ALL_COLUMNS.
        ContacterDetail cDetail = new ContacterDetail();
        cDetail.workPhone = c.getString(position++);
        cDetail.mobile = c.getString(position++);
        cDetail.email = c.getString(position++);
        cDetail.superiorID = c.getInt(position++);
        cDetail.superiorName = c.getString(position++);
        cDetail.fellowNum = c.getInt(position++);
        cDetail.birthday = c.getLong(position++);
        cDetail.employedDate = c.getLong(position++);
        cDetail.sex = c.getInt(position++);
        cDetail.pbxNumber = c.getString(position++);
        cDetail.pbxStatus = c.getInt(position++);
        cDetail.todoTaskStatus = c.getInt(position++);
        cDetail.namePinyinFull = c.getString(position++);
        contacter.detail = cDetail;
        return contacter;
    }

    /**
     * Builds the values used both to update and to insert contacter rows. Returns null for a null
     * contacter or a userID of zero or below.
     */
    private ContentValues getContentValues(Contacter contacter) {
        if (contacter == null || contacter.userID <= 0) {
            LogUtil.e(TAG, "contacter is null or userID equal or less than 0");
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("userid", contacter.userID);
        // user_account is always put, even when null, so an update can set it to NULL.
        values.put("user_account", contacter.userAccount);
        // siteID, deptID and cardVersion are put only when positive and strings only when
        // non-null, so zero or null leaves the stored value alone on update.
        if (contacter.siteID > 0) {
         values.put("site_id", contacter.siteID);
        }
        if (contacter.realName != null) {
            values.put("real_name", contacter.realName);
        }
        if (contacter.realNameEn != null) {
            values.put("real_name_en", contacter.realNameEn);
        }
        if (contacter.deptID > 0) {
            values.put("dept_id", contacter.deptID);
        }
        if (contacter.deptName != null) {
            values.put("dept_name", contacter.deptName);
        }
        if (contacter.position != null) {
            values.put("position", contacter.position);
        }
        if (contacter.cardVersion > 0) {
            values.put("card_version", contacter.cardVersion);
        }
        if (contacter.description != null) {
            values.put("description", contacter.description);
        }
        if (contacter.personal_sign != null) {
            values.put("personal_sign", contacter.personal_sign);
        }
        if (contacter.avatarLocalPath != null) {
            values.put("avatar_local_path", contacter.avatarLocalPath);
        }
        if (contacter.avatarUrl != null) {
            values.put("avatar_url", contacter.avatarUrl);
        }

        if (contacter.detail != null) {
            if (contacter.detail.workPhone != null) {
                values.put("workphone", contacter.detail.workPhone);
            }
            if (contacter.detail.mobile != null) {
                values.put("mobilephone", contacter.detail.mobile);
            }
            if (contacter.detail.email != null) {
                values.put("email", contacter.detail.email);
            }
            values.put("superior_id", contacter.detail.superiorID);
            if (contacter.detail.superiorName != null) {
                values.put("superior_name", contacter.detail.superiorName);
            }
            values.put("fellow_num", contacter.detail.fellowNum);
            if (contacter.detail.birthday > 0) {
                values.put("birthday", contacter.detail.birthday);
            }

            if (contacter.detail.employedDate > 0) {
                values.put("employed_date", contacter.detail.employedDate);
            }
            if (!TextUtils.isEmpty(contacter.detail.pbxNumber)) {
                values.put("pbx_number", contacter.detail.pbxNumber);
            }
            values.put("pbx_status", contacter.detail.pbxStatus);
            values.put("role", contacter.detail.role);
            values.put("sex", contacter.detail.sex);
            values.put("todo_task_status", contacter.detail.todoTaskStatus);
            if (!TextUtils.isEmpty(contacter.detail.namePinyinFull)) {
                values.put("real_name_en_full", contacter.detail.namePinyinFull);
            }
        }
        return values;
    }

    /**
     * Replaces the child departments of one parent in a transaction: rows whose parent_id equals
     * the last element's parentID are deleted, then each department is inserted, falling back to
     * an update by dept_id when the insert is ignored.
     */
    public ReturnMessage saveOrUpdateDeptList(List<Department> deplist) {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        int row = 0;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                db.beginTransaction();
                // The parent comes from the last element, so the list is expected to share one
                // parentID. An empty list throws IndexOutOfBoundsException at get(-1), which ends
                // as 156 with nothing changed.
                int deptId = deplist.get(deplist.size() - 1).parentID;
                String deletewhereClause = "parent_id=" + deptId;
                if (!(db instanceof SQLiteDatabase)) {
                    db.delete("department", deletewhereClause, null);
                } else {
                    NBSSQLiteInstrumentation.delete(db, "department", deletewhereClause, null);
                }
                for (Department dept : deplist) {
                    ContentValues values = new ContentValues();
                    values.put("dept_id", dept.deptID);
                    values.put("dept_name", dept.deptName);
                    values.put("parent_id", dept.parentID);
                    values.put("staff_number", dept.totalNum);
                    values.put("cache_time", dept.cacheTime);
                    long insertId;
                    if (!(db instanceof SQLiteDatabase)) {
                        insertId = db.insertWithOnConflict("department", null, values,
                                SQLiteDatabase.CONFLICT_IGNORE);
                    } else {
                        insertId = NBSSQLiteInstrumentation.insertWithOnConflict(db, "department", null, values,
                                SQLiteDatabase.CONFLICT_IGNORE);
                    }
                    // An ignored insert, a unique or key conflict with a row the delete did not
                    // remove, becomes an update by dept_id. cache_time is removed first so the
                    // stored cache time survives; row counts only these updates.
                    if (insertId <= 0) {
                        values.remove("cache_time");
                        String whereClause = "dept_id=" + dept.deptID;
                        int uCount;
                        if (!(db instanceof SQLiteDatabase)) {
                            uCount = db.update("department", values, whereClause, null);
                        } else {
                            uCount = NBSSQLiteInstrumentation.update(db, "department", values, whereClause,
                                    null);
                        }
                        if (uCount > 0) {
                            row++;
                        }
                    }
                }
                db.setTransactionSuccessful();
                rm.errorCode = 0;
                LogUtil.d(TAG, "saveOrUpdateDeptList -> insert rows = %d", row);
            } else {
                LogUtil.d(TAG, "saveOrUpdateDeptList->db is null or locked");
                rm.errorCode = 155;
            }
        } catch (SQLiteConstraintException e) {
            LogUtil.e(TAG, "saveOrUpdateDeptList-> constraint exception:", e);
            rm.errorCode = 154;
        } catch (SQLiteFullException e) {
            LogUtil.e(TAG, "saveOrUpdateDeptList-> sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "saveOrUpdateDeptList->IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveOrUpdateDeptList-> exception", e);
            rm.errorCode = 156;
        } finally {
            try {
                if (db != null) {
                    /*关闭数据库事物支持*/
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    dbHelper.close(db);
                }
            } catch (Exception e) {
            }
        }
        return rm;
    }

    /**
     * 更新部门缓存时间
     * @param depId 部门ID
     * @param cacheTime 部门缓存时间
     * @return
     */
    public ReturnMessage updateDeptCacheTime(int depId, long cacheTime) {
        // Stores a department's cache time; -1 when no row has this dept_id. Only SQLException is
        // caught, so any other exception leaves the method after finally releases the handle.
        ReturnMessage rm = new ReturnMessage();
        String whereClause = String.format("%s = %d", "dept_id", depId);
        ContentValues values = new ContentValues();
        values.put("cache_time", cacheTime);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.e(TAG, "updateDeptCacheTime->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            int result;
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update("department", values, whereClause, null);
            } else {
                result = NBSSQLiteInstrumentation.update(db, "department", values, whereClause, null);
            }
            if (result > 0) {
                rm.errorCode = 0;
                LogUtil.i(TAG, "updateDeptCacheTime->update depid = %d success, cacheTime = %d", depId, cacheTime);
            } else {
                LogUtil.w(TAG, "updateDeptCacheTime->Error result = %d", result);
                rm.errorCode = -1;
            }
        } catch (SQLException e) {
            LogUtil.e(TAG, "updateDeptCacheTime-> sql exception", e);
            rm.errorCode = 156;
        } finally {
            values.clear();
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 查询指定部门的子部门列表
     * @param depID 部门Id
     * @return
     */
    public ReturnMessage querySonDepartmentList(int depID) {
        // Lists departments whose parent_id is depID; none gives 157. The five columns match the
        // index order of createDepartmentFromCursor.
        String selection = String.format("%s = %d", "parent_id", depID);
        String[] queryColumns = { "dept_id",
                "dept_name", "parent_id",
                "staff_number", "cache_time" };
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.w(TAG, "querySonDepartmentList->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("department", queryColumns, selection, null, null, null, null);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "department", queryColumns, selection, null, null, null, null);
            }
            if (c == null || !c.moveToFirst()) {
                LogUtil.w(TAG, "querySonDepartmentList->cursor is null or move to first fail");
                rm.errorCode = 157;
                return rm;
            }
            List<Department> depList = new ArrayList<Department>(c.getCount());
            do {
                Department dep = createDepartmentFromCursor(c);
                depList.add(dep);
            } while (c.moveToNext());
            rm.errorCode = 0;
            rm.body = depList;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "querySonDepartmentList->IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "querySonDepartmentList->exception", e);
            rm.errorCode = 156;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**查询部门信息
     *
     * @param depID 部门Id
     * @return
     */
    public ReturnMessage queryDepartmentInfo(int depID) {
        // Loads the single department with dept_id equal to depID, using the same columns and
        // builder as querySonDepartmentList.
        String selection = String.format("%s = %d", "dept_id", depID);
        String[] queryColumns = { "dept_id",
                "dept_name", "parent_id",
                "staff_number", "cache_time" };

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.w(TAG, "queryDepartmentInfo->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("department", queryColumns, selection, null, null, null, null);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "department", queryColumns, selection, null, null, null, null);
            }
            if (c == null || !c.moveToFirst()) {
                LogUtil.w(TAG, "queryDepartmentInfo->cursor is null or move to first fail");
                rm.errorCode = 157;
                return rm;
            }
            Department dep = createDepartmentFromCursor(c);
            rm.errorCode = 0;
            rm.body = dep;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryDepartmentInfo->IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "queryDepartmentInfo->exception", e);
            rm.errorCode = 156;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**查询指定部门内的员工列表
     *
     * @param depID 部门Id
     * @return
     */
    public ReturnMessage querySonStaffList(int depID) {
        // Lists staff rows whose org_id is depID, as saved by saveOrUpdateStaffList; none gives
        // 157.
        String selection = String.format("%s = %d", "org_id", depID);
        String[] queryColumns = { "user_id", "user_account",
                "display_name", "position",
                "mobile", "is_admin",
                "card_version", "avatar",
                "site_id", "email", "org_id" };

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                LogUtil.w(TAG, "querySonStaffList->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("organization_staff", queryColumns, selection, null, null, null, null);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "organization_staff", queryColumns, selection, null, null,
                        null, null);
            }
            if (c == null || !c.moveToFirst()) {
                LogUtil.w(TAG, "querySonStaffList->cursor is null or move to first fail");
                rm.errorCode = 157;
                return rm;
            }
            List<Contacter> staffList = new ArrayList<Contacter>(c.getCount());
            do {
                Contacter con = createStaffFromCursor(c);
                staffList.add(con);
            } while (c.moveToNext());
            rm.errorCode = 0;
            rm.body = staffList;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "querySonStaffList->IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "querySonStaffList->exception", e);
            rm.errorCode = 156;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * Create department from db cursor.
     *
     * @param c
     *          {@link Cursor}
     * @return {@link Department}
     */
    private Department createDepartmentFromCursor(Cursor c) {
        // Indexes 0 to 4 follow the order dept_id, dept_name, parent_id, staff_number, cache_time;
        // the last read needs no increment.
        Department dep = new Department();
        int index = 0;
        dep.deptID = c.getInt(index++);
        dep.deptName = c.getString(index++);
        dep.parentID = c.getInt(index++);
        dep.totalNum = c.getInt(index++);
        dep.cacheTime = c.getLong(index);
        return dep;
    }

    /**
     * Create staff from db cursor.
     *
     * @param c
     *          {@link Cursor}
     * @return {@link Contacter}
     */
    private Contacter createStaffFromCursor(Cursor c) {
        // Maps the 11 organization_staff columns in query order: display_name becomes realName,
        // mobile and email go into a fresh ContacterDetail, and org_id becomes deptID.
        Contacter contacter = new Contacter();
        ContacterDetail detail = new ContacterDetail();
        int index = 0;
        contacter.userID = c.getInt(index++);
        contacter.userAccount = c.getString(index++);
        contacter.realName = c.getString(index++);
        contacter.position = c.getString(index++);
        detail.mobile = c.getString(index++);
        contacter.isAdmin = c.getInt(index++);
        contacter.cardVersion = c.getLong(index++);
        contacter.avatarUrl = c.getString(index++);
        contacter.siteID = c.getInt(index++);
        detail.email = c.getString(index++);
        contacter.deptID = c.getInt(index);
        contacter.detail = detail;
        return contacter;
    }

    /**
     * 保存部门与员工的关系列表
     *
     * @param deptId        部门Id
     * @param staffIds      员工Id数组
     * @return
     */
    public ReturnMessage saveDeptStaffRelation(int deptId, int[] staffIds) {
        // Replaces the staff links of a department: deletes its dept_staff_relation rows, then
        // inserts one per id, in one transaction. A null or locked handle gives 155; a null
        // staffIds throws in the loop and rolls back with 156.
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = 155;
                return rm;
            }
            db.beginTransaction();

            // delete the relation if exists.
            Object[] deleteArgs = new Object[] {deptId};
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(DELETE_DEPT_STAFF_RELATION_SQL, deleteArgs);
            } else {
                NBSSQLiteInstrumentation.execSQL(db, DELETE_DEPT_STAFF_RELATION_SQL, deleteArgs);
            }
            // An empty staffIds still commits the delete, leaving the department with no links.
            for (int userId : staffIds) {
                Object[] insertArgs = new Object[] {deptId, userId};
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL(INSERT_DEPT_STAFF_RELATION_SQL, insertArgs);
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, INSERT_DEPT_STAFF_RELATION_SQL, insertArgs);
                }
            }

            // No error code is assigned on success, so rm keeps the value set by new
            // ReturnMessage().
            db.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
            LogUtil.e(TAG, "saveDeptStaffRelation-> constraint exception:", e);
            rm.errorCode = 154;
        } catch (SQLiteFullException e) {
            LogUtil.e(TAG, "saveDeptStaffRelation-> sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        } catch (Exception e) {
            LogUtil.e(TAG, "saveDeptStaffRelation-> db exception: %s", e.getMessage());
            rm.errorCode = 156;
        } finally {
            try {
                if (db != null) {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    dbHelper.close(db);
                }
            } catch (Exception e) {
                // ignore it
            }
        }

        return rm;
    }

}
