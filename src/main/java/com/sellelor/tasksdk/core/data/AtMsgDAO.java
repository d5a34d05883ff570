/*
 * Stores and reads at-message rows in the at_msg table, where each row holds seq, from_id and
 * to_id, and to_id is the key for lookup and deletion. Each public method gets a database from the
 * shared DBManager and runs one query, delete or insert. It reports through ReturnData: code 0
 * with data on success, 602 when no database is returned and 603 on any exception, and it closes
 * the cursor and database in finally. getInternal reads columns by position, so it depends on the
 * order that getQueryColumns returns. insertAtMsgByToId replaces the whole set for one to_id
 * inside one transaction.
 */
package com.sellelor.tasksdk.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.AtMsg;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class AtMsgDAO {
    private static final String TAG = AtMsgDAO.class.getSimpleName();
    /**
     * The DBManager hands out a database and closes it again on every call, and the table name is
     * fixed to at_msg in the constructor.
     */
    private DBManager dbHelper;
    private String tableName;

    public AtMsgDAO(DBManager dbHelper) {
        this.dbHelper = dbHelper;
        tableName = "at_msg";
    }

    /**
     * This column order is the order in which getInternal reads, so adding or moving a column
     * means changing both together.
     */
    protected String[] getQueryColumns() {
        return new String[]{
                "seq",
                "from_id",
                "to_id",
        };
    }

    /**
     * Reads by increasing index from zero, so the cursor must be built from getQueryColumns; seq
     * and from_id are read as long and to_id as text.
     */
    protected AtMsg getInternal(Cursor cursor) {
        int index = 0;
        AtMsg atMsg = new AtMsg();
        atMsg.seq = cursor.getLong(index++);
        atMsg.fromId = cursor.getLong(index++);
        atMsg.toId = cursor.getString(index++);

        return atMsg;
    }

    /**
     * Returns every row for one to_id with the highest seq first, as code 0 with a list that is
     * empty when nothing matches.
     */
    public ReturnData<List<AtMsg>> queryAtMessageByToId(String toId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ReturnData<List<AtMsg>> rtnData = new ReturnData<>();
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                rtnData.setCode(602);
                return rtnData;
            }
            String selection = "to_id= ?";
            String[] selectionArgs = new String[] { toId };
            String sortOrder = "seq DESC";
            cursor = NBSSQLiteInstrumentation.query(db, tableName, getQueryColumns(), selection, selectionArgs,
                    null, null, sortOrder);
            List<AtMsg> atMsgList = new ArrayList<>();
            // On an empty cursor, moveToFirst leaves the position after the last row, so the loop
            // never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AtMsg atMsg = getInternal(cursor);
                atMsgList.add(atMsg);
                cursor.moveToNext();
            }
            rtnData.setCode(0).setData(atMsgList);
        } catch (Exception e) {
            LogUtil.e(TAG, "query Exception: %s", e.getMessage());
            rtnData.setCode(603);
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                dbHelper.close(db);
        }

        return rtnData;
    }

    /**
     * Deletes every row for toId and returns the number removed as data; zero matches still gives
     * code 0.
     */
    public ReturnData delAtMsgByToId(String toId) {
        SQLiteDatabase db = null;
        ReturnData rtnData = new ReturnData();
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                rtnData.setCode(602);
                return rtnData;
            }

            String whereClause = "to_id = ?";
            String[] whereArgs = new String[]{ toId };
            int deleteCount = NBSSQLiteInstrumentation.delete(db, tableName, whereClause, whereArgs);
            LogUtil.i(TAG, "del atMsg count: %d, toId = %s", deleteCount, toId);
            rtnData.setCode(0).setData(deleteCount);
        } catch (Exception e) {
            LogUtil.e(TAG, "del atmsg by toId[%s] exception: %s", toId, e.getMessage());
            rtnData.setCode(603);
        } finally {
            if (db != null)
                dbHelper.close(db);
        }

        return rtnData;
    }

    /**
     * Deletes only the rows whose seq is in seqArr and whose to_id equals toId, and returns the
     * deleted count as data.
     */
    public ReturnData delAtMsgBySeq(String toId, long[] seqArr) {
        SQLiteDatabase db = null;
        ReturnData rtnData = new ReturnData();
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                rtnData.setCode(602);
                return rtnData;
            }

            // This string form is built only for the log line; the delete binds each value on its
            // own.
            String seqStr = StrUtil.longArrayToStr(seqArr);
            // one placeholder per seq so that every value is bound separately
            int seqCount = seqArr == null ? 0 : seqArr.length;
            StringBuilder placeholders = new StringBuilder();
            // The array is one slot longer than the seq count so that the last slot carries toId
            // for the to_id placeholder at the end of the clause. For seqArr {5, 9} the clause is
            // seq in (?,?) and to_id=?, with args 5, 9 and toId.
            String[] whereArgs = new String[seqCount + 1];
            for (int i = 0; i < seqCount; i++) {
                placeholders.append(i == 0 ? "?" : ",?");
                whereArgs[i] = String.valueOf(seqArr[i]);
            }
            whereArgs[seqCount] = toId;
            String whereClause = "seq in (" + placeholders + ")"
                    + " and " + "to_id=?";
            int deleteCount = NBSSQLiteInstrumentation.delete(db, tableName, whereClause, whereArgs);
            LogUtil.i(TAG, "del atMsg count: %d, toId = %s, seqArr = %s", deleteCount, toId, seqStr);
            rtnData.setCode(0).setData(deleteCount);
        } catch (Exception e) {
            LogUtil.e(TAG, " del atmsg by seq exception: %s", e.getMessage());
            rtnData.setCode(603);
        } finally {
            if (db != null)
                dbHelper.close(db);
        }

        return rtnData;
    }

    /**
     * Replaces all rows for toId with atMsgList and returns the number of rows inserted as data;
     * an empty list returns code 11 before any database access.
     */
    public ReturnData insertAtMsgByToId(String toId, List<AtMsg> atMsgList) {
        SQLiteDatabase db = null;
        ReturnData rtnData = new ReturnData();

        if (TxtUtil.isEmpty(atMsgList)) {
            rtnData = rtnData.setCode(11);
            return rtnData;
        }
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                rtnData.setCode(602);
                return rtnData;
            }
            // The delete and the inserts share one transaction. If an exception comes before
            // setTransactionSuccessful, endTransaction rolls everything back and the old rows
            // stay.
            db.beginTransaction();
            String whereClause = "to_id= ?";
            String[] whereArgs = new String[]{toId};
            int deleteCount = NBSSQLiteInstrumentation.delete(db, tableName, whereClause, whereArgs);
            LogUtil.i(TAG, "delete before insert count: %d, toId = %s", deleteCount, toId);
            int insertSuccessCount = 0;
            for (AtMsg atMsg : atMsgList) {
                // Overwrites toId on each message passed in, so the caller's objects change too.
                atMsg.toId = toId;
                // CONFLICT_REPLACE puts the new row in place of a clashing one. A row id that is
                // not above zero is logged and not counted, but it neither stops the loop nor
                // rolls back the transaction.
                long rowId = NBSSQLiteInstrumentation.insertWithOnConflict(db, tableName, null,
                        createContentValues(atMsg), SQLiteDatabase.CONFLICT_REPLACE);
                if (rowId > 0) {
                    insertSuccessCount++;
                } else {
                    LogUtil.d(TAG, "insert at msg failed, invalid rowId: %d, atMsg: %s", rowId, atMsg);
                }
            }
            db.setTransactionSuccessful();
            rtnData.setCode(0).setData(insertSuccessCount);
        } catch (Exception e) {
            LogUtil.e(TAG, "insert atmsg list db exception: %s", e.getMessage());
            rtnData.setCode(603);
        } finally {
            // endTransaction is reached only when a database was obtained, which is also the only
            // case in which beginTransaction ran.
            if (db != null) {
                db.endTransaction();
                dbHelper.close(db);
            }
        }

        return rtnData;
    }

    private ContentValues createContentValues(AtMsg atMsg) {
        ContentValues initVal = new ContentValues();
        initVal.put("from_id", atMsg.fromId);
        initVal.put("seq", atMsg.seq);
        initVal.put("to_id", atMsg.toId);

        return initVal;
    }
}
