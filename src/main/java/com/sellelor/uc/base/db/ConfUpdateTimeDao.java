/*
 * Keeps, for each user, rows of [start_time, end_time] ranges in the conf_update_time table and
 * answers whether a point or a whole range is already covered by a stored row. Each public method
 * gets a handle from the shared DBHelper, waits on isDBNotLock, runs one query or write, and
 * passes the handle back through dbHelper.close, which in the shown helper only remembers it.
 * Results come back in a ReturnMessage: errorCode is -1 on failure, and on a query hit the body
 * holds the first matching ConfUpdateTime. insertConfUpdateTime first reads the rows that overlap
 * the new range, then in one transaction deletes them and writes a single merged range.
 */
package com.sellelor.uc.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.conf.ConfUpdateTime;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * -----------------db table columns's index -------------------- user_id = 0;
 * start_time = 1; end_time = 2;
 */
@NBSInstrumented
public class ConfUpdateTimeDao {

    private String TAG = ConfUpdateTimeDao.class.getSimpleName();

    /**
     * createConfUpdateTime reads columns by position, so every query that uses this projection
     * must keep this order.
     */
    private String[] conf_update_time_columns = { "user_id", "start_time", "end_time" };

    protected DBHelper dbHelper;

    public ConfUpdateTimeDao(Context context) {
        // The helper is captured once here; later getInstance calls that switch to another user's
        // database do not change this field.
        this.dbHelper = DBHelper.getInstance(context);

    }

    private ConfUpdateTime createConfUpdateTime(Cursor c) {
        ConfUpdateTime confUpdateTime = new ConfUpdateTime();

        // The post-increment walks indexes 0, 1 and 2, so this works only on cursors built with
        // conf_update_time_columns.
        int columnIndex = 0;
        confUpdateTime.userId = c.getInt(columnIndex++);
        confUpdateTime.startTime = c.getLong(columnIndex++);
        confUpdateTime.endTime = c.getLong(columnIndex++);

        return confUpdateTime;
    }

    /**
     * 清除本地数据库中存储的时间段
     * @param realUserId 用户ID
     * @return ReturnMessage
     */
    public ReturnMessage clearConfUpdateTimeByUserId(int realUserId) {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = -1;
                return rm;
            }
            // Only this user's rows are removed; an int formats as a plain number, so realUserId
            // 42 gives the clause user_id=42.
            String whereSql = String.format("%s=%d", "user_id", realUserId);
            if (!(db instanceof SQLiteDatabase)) {
                db.delete("conf_update_time", whereSql, null);
            } else {
                NBSSQLiteInstrumentation.delete(db, "conf_update_time", whereSql, null);
            }

        } catch (Exception e) {
            LogUtil.e(TAG, " deleteConfUpdateTime-> exception! " + e.getMessage());
            rm.errorCode = -1;
        } finally {
            if (db != null) {
                // The helper only records this handle for recycle(); the database is not closed
                // here.
                dbHelper.close(db);
                db = null;
            }
        }
        return rm;
    }

    /**
     * 判断时间节点startTime是否被已有的记录包含
     * 
     * @param startTime 开始时间节点
     * @param userId 用户ID
     * @return ReturnMessage
     */
    public ReturnMessage queryExistUpdateTime(long startTime, int userId) {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = dbHelper.getReadableDatabase();

            if (db == null || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = -1;
                return rm;
            }

            // Point-in-range test with inclusive bounds: for startTime 150, stored rows [100,
            // 200], [150, 150] and [100, 150] match, but [151, 300] does not; no end bound is
            // checked.
            String sql = String.format("start_time <= %d  and end_time >= %d  and user_id = %d ", startTime, startTime, userId);

            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("conf_update_time", conf_update_time_columns, sql, null, null, null, null);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "conf_update_time", conf_update_time_columns, sql, null, null, null, null);
            }
            // There is no ORDER BY, so when several rows match, SQLite's row order decides which
            // one is returned.
            if (c != null && c.moveToFirst()) {
                rm.body = createConfUpdateTime(c);
                rm.errorCode = 0;
            } else {
                // No match and a missing cursor give the same -1 as a database error.
                rm.errorCode = -1;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, " queryExistUpdateTime-> exception: " + e.getMessage());
            rm.errorCode = -1;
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
     * 判断时间段[startTime, endTime]是否被已有的记录包含
     * @param startTime 开始时间节点
     * @param endTime 结束时间节点
     * @param userId 用户ID
     * @return ReturnMessage
     */
    public ReturnMessage queryUpdateTime(long startTime, long endTime, int userId) {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = dbHelper.getReadableDatabase();

            if (db == null || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = -1;
                return rm;
            }

            // Containment test: a row covers [startTime, endTime] only if it starts at or before
            // startTime and ends at or after endTime. Stored [100, 400] covers [150, 350]; stored
            // [100, 300] does not, even if another row [300, 400] covers the rest.
            String sql = String.format("start_time <= %d  and end_time >= %d  and user_id = %d ", startTime, endTime, userId);

            if (!(db instanceof SQLiteDatabase)) {
                c = db.query("conf_update_time", conf_update_time_columns, sql, null, null, null, null);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "conf_update_time", conf_update_time_columns, sql, null, null, null, null);
            }
            if (c != null && c.moveToFirst()) {
                rm.body = createConfUpdateTime(c);
                rm.errorCode = 0;
            } else {
                rm.errorCode = -1;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, " queryUpdateTime-> exception: " + e.getMessage());
            rm.errorCode = -1;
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
     * 把新拉取数据的时间段记录至本地数据库，与已有的重叠时间段合并
     * 
     * @param startTime 开始时间节点
     * @param endTime 结束时间节点
     * @param userId 拉取数目的用户ID
     * @return ReturnMessage
     */
    public ReturnMessage insertConfUpdateTime(long startTime, long endTime, int userId) {
        ReturnMessage rm = new ReturnMessage();

        // Reversed or negative ranges and non-positive user ids are rejected before any database
        // access; a zero-length range with startTime equal to endTime is allowed.
        if (endTime < startTime || userId <=0 || endTime <0 || startTime <0) {
            LogUtil.e(TAG, " insertConfUpdateTime-> paras error ! startTime = %d, endTime = %d, userId = %d ", startTime,
                    endTime, userId);
            rm.errorCode = -1;
            return rm;
        }

        // Matches every row of this user that touches [startTime, endTime]: one that starts inside
        // it, ends inside it, or contains it. Bounds are inclusive, so a new [150, 300] picks up
        // [100, 150] but not [100, 149], which stays a separate row.
        String selectSql = String.format(
                "user_id = %d and ((start_time >= %d  and start_time <= %d ) or (end_time >= %d  and end_time <= %d ) or (start_time <= %d  and end_time >= %d ))",
                userId, startTime, endTime, startTime, endTime, startTime, endTime);

        SQLiteDatabase db = null;
        Cursor c = null;

        // ------------- 查询数据---------------
        List<ConfUpdateTime> confUpdateTimeList = new ArrayList<ConfUpdateTime>();

        try {
            db = dbHelper.getReadableDatabase();

            // The read phase closes its cursor and passes its handle back in finally before the
            // write phase opens a writable database.
            if (db != null && dbHelper.isDBNotLock(db)) {
                if (!(db instanceof SQLiteDatabase)) {
                    c = db.query("conf_update_time", conf_update_time_columns, selectSql, null, null, null, null);
                } else {
                    c = NBSSQLiteInstrumentation.query(db, "conf_update_time", conf_update_time_columns, selectSql, null, null, null, null);
                }
                if (c != null && c.moveToFirst()) {
                    do {

                        ConfUpdateTime confUpdateTime = createConfUpdateTime(c);
                        if (confUpdateTime != null) {
                            confUpdateTimeList.add(confUpdateTime);
                        }

                    } while (c.moveToNext());
                }
            } else {
                rm.errorCode = -1;
                return rm;
            }
        } catch (Exception e) {
            // A failed read ends the insert with -1, so no row is deleted or added.
            LogUtil.e(TAG, " insertConfUpdateTime-> query exception! " + e.getMessage());
            rm.errorCode = -1;
            return rm;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
                db = null;
            }
        }

        // --------------------- 更新数据----------------------

        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = -1;
                return rm;
            }

            // Delete and insert share one transaction: if the insert throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back the delete, so the
            // old rows remain.
            db.beginTransaction();

            long remStartTime = startTime;
            long reEndTime = endTime;

            if (confUpdateTimeList.size() > 0) {
                if (!(db instanceof SQLiteDatabase)) {
                    // The delete reuses selectSql, so the overlap condition is evaluated again at
                    // delete time.
                    db.delete("conf_update_time", selectSql, null);
                } else {
                    NBSSQLiteInstrumentation.delete(db, "conf_update_time", selectSql, null);
                }

                // Widens the new range to span every overlapping row. Example: stored [100, 200]
                // and [300, 400] with new [150, 350]; both rows match and are deleted, and one row
                // [100, 400] is written.
                for (ConfUpdateTime confUpdateTime : confUpdateTimeList) {
                    remStartTime = Math.min(remStartTime, confUpdateTime.startTime);
                    reEndTime = Math.max(reEndTime, confUpdateTime.endTime);
                }
            }

            // When nothing overlapped, remStartTime and reEndTime still equal the arguments, so
            // the range is stored as given.
            ContentValues contentValues = new ContentValues();
            contentValues.put("start_time", remStartTime);
            contentValues.put("end_time", reEndTime);
            contentValues.put("user_id", userId);

            if (!(db instanceof SQLiteDatabase)) {
                db.insert("conf_update_time", null, contentValues);
            } else {
                NBSSQLiteInstrumentation.insert(db, "conf_update_time", null, contentValues);
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            LogUtil.e(TAG, " insertConfUpdateTime-> exception! " + e.getMessage());
            rm.errorCode = -1;
        } finally {
            if (db != null) {
                try {
                    // endTransaction commits only if setTransactionSuccessful was reached;
                    // otherwise the delete and insert are rolled back.
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    dbHelper.close(db);
                    db = null;
                } catch (Exception e) {
                    // Errors while ending the transaction or handing back the handle are only
                    // logged and leave errorCode unchanged.
                    LogUtil.w(TAG, "insertConfUpdateTime->finally exception: %s", e.getMessage());
                }
            }
        }

        // Runs after a successful write and after one that threw inside the try; only the early
        // returns skip it.
        traceUserConfUpdateTime(userId);

        return rm;
    }

    /**
     * 调试
     */
    private void traceUserConfUpdateTime(int userId) {
        // Dumps every stored range for the user to the error log through its own read handle, and
        // swallows all exceptions so the caller's result is not affected.
        LogUtil.e(TAG, " ------------------traceUserConfUpdateTime-----------------");

        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = dbHelper.getReadableDatabase();

            if (db != null && dbHelper.isDBNotLock(db)) {
                String sql = String.format("user_id = %d ", userId);

                if (!(db instanceof SQLiteDatabase)) {
                    c = db.query("conf_update_time", conf_update_time_columns, sql, null, null, null, null);
                } else {
                    c = NBSSQLiteInstrumentation.query(db, "conf_update_time", conf_update_time_columns, sql, null, null, null, null);
                }
                if (c != null && c.moveToFirst()) {
                    do {
                        ConfUpdateTime tm = createConfUpdateTime(c);

                        // Stored values are multiplied by 1000 before building a Date, so they are
                        // formatted as seconds since the epoch, in the default time zone.
                        LogUtil.e(TAG, " %s ------  %s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(tm.startTime * 1000)), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(tm.endTime * 1000)));
                    } while (c.moveToNext());
                }
            }

        } catch (Exception e) {
            LogUtil.e(TAG, " traceUserConfUpdateTime-> exception: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        LogUtil.e(TAG, " ---------------------------------------------------------");
    }

    /**
     * Rewrites the one row that matches all three old values; if no row matches exactly, execSQL
     * changes nothing and errorCode is not set to -1.
     */
    public ReturnMessage updateConfUpdateTimeDao(ConfUpdateTime oldConfUpdate, ConfUpdateTime newConfUpdateTime) {
        ReturnMessage rm = new ReturnMessage();
        if (oldConfUpdate == null || newConfUpdateTime == null) {
            rm.errorCode = -1;
            return rm;
        }

        SQLiteDatabase db = null;

        StringBuffer sql = new StringBuffer();
        // The values are concatenated straight into the statement, e.g. update conf_update_time
        // set user_id = 7,start_time = 100,end_time = 400 where user_id = 7 and start_time = 100
        // and end_time = 200.
        sql.append("update conf_update_time").append(" set ").append("user_id = " + newConfUpdateTime.userId + ",").append("start_time = " + newConfUpdateTime.startTime + ",").append("end_time = " + newConfUpdateTime.endTime).append(" where ").append("user_id = " + oldConfUpdate.userId + " and ").append("start_time = " + oldConfUpdate.startTime + " and ").append("end_time = " + oldConfUpdate.endTime);

        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = -1;
                return rm;
            }

            // The statement is committed only when setTransactionSuccessful is reached before
            // endTransaction runs in finally.
            db.beginTransaction();
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sql.toString());
            } else {
                NBSSQLiteInstrumentation.execSQL(db, sql.toString());
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            // The exception is not logged; errorCode -1 is the only sign of failure.
            rm.errorCode = -1;
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                dbHelper.close(db);
                db = null;
            }
        }

        return rm;
    }

}
