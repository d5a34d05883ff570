/*
 * Stores and reads timestamps in the SQLite table key_timestamp, one row per key string, time
 * value (utime) and type byte. Each public method builds the key string from a character and a
 * number, obtains a database from DBHelper, checks isDBNotLock before touching it, and reports
 * failure as false or 0 rather than throwing. insert, query, delete and update close the database
 * through DBHelper in a finally block, whether or not the work succeeded. update falls back to
 * insert when nothing matched, and queryMax is query with fixed arguments.
 */
package com.sellelor.uc.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.uc.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class TimestampDAO {
    private static final String TAG = "TimestampDAO";
    /**
     * Obtained from DBHelper.getInstance(ctx) in the constructor; every operation goes through
     * this helper.
     */
    private DBHelper dbHelper;

    public TimestampDAO(Context ctx) {
        dbHelper = DBHelper.getInstance(ctx);
        LogUtil.i(TAG, "Constructor->create TimestampDAO instance for db: %s", dbHelper);
    }

    /**
     * Rejects zero or negative timestamps before opening the database. The key string is keyType
     * followed by key only when key is positive: 'g' with 42 gives "g42", and 'g' with 0 gives
     * "g". Returns true only when SQLite reports a positive row id; a null or locked database, or
     * any exception, yields false.
     */
    public boolean insert(char keyType, long key, long timestamp, byte stampType) {
        if (timestamp <= 0) {
            LogUtil.w(TAG, "insert->invalid param timestamp: %d", timestamp);
            return false;
        }
        String skey = String.valueOf(keyType);
        if (key > 0) {
            skey += key;
        }

        LogUtil.d(TAG, "insert->skey = %s, timestamp = %d, stampType = %d", skey, timestamp, stampType);

        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("key", skey);
            values.put("utime", timestamp);
            values.put("type", stampType);

            if ((db != null) && dbHelper.isDBNotLock(db)) {
                long rowId = db.insert("key_timestamp", null, values);

                LogUtil.i(TAG, "insert->result = %d, skey = %s, timestamp = %d, stampType = %d", rowId, skey, timestamp,
                        stampType);

                result = (rowId > 0);
            } else {
                LogUtil.w(TAG, "insert->db is null, skey = %s, timestamp = %d, stampType = %d", skey, timestamp,
                        stampType);
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "insert->failed,skey = %s, timestamp = %d, stampType = %d", skey, timestamp, stampType);
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }

        return result;
    }

    /**
     * Returns the utime of the sequence-th newest row (1 = newest) whose key and type match and
     * whose utime lies strictly between startTime and endTime; a bound of zero or less is not
     * applied. Rows are sorted by utime descending and limited to sequence rows, then the cursor
     * jumps to index sequence-1. Example: sequence 2 over times 50, 40, 30 reads 40. Returns 0
     * when fewer rows exist, when sequence is below 1, or on any error.
     */
    public long query(char keyType, long key, long startTime, long endTime, byte stampType, int sequence) {
        String skey = String.valueOf(keyType);
        if (key > 0) {
            skey += key;
        }

        long result = 0;

        StringBuffer selection = new StringBuffer();
        selection.append("key").append("='").append(skey).append("'");
        selection.append(" AND ");
        selection.append("type").append("=").append(stampType);
        // Strict comparison: a row whose utime equals startTime is excluded here, whereas delete
        // uses inclusive bounds.
        if (startTime > 0) {
            selection.append(" AND ").append("utime").append('>').append(startTime);
        }

        if (endTime > 0) {
            selection.append(" AND ").append("utime").append('<').append(endTime);
        }

        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if ((db != null) && dbHelper.isDBNotLock(db)) {

                String[] selectedColumns = new String[] {"utime"};
                String selectionStr = selection.toString();
                String sequenceStr = String.valueOf(sequence);
                c = db.query("key_timestamp", selectedColumns, selectionStr, null, null, null,
                        "utime DESC", sequenceStr);

                if ((c != null) && c.moveToPosition(sequence - 1)) {
                    result = c.getLong(0);
                    LogUtil.i(TAG, "query result is " + result);
                } else {
                    LogUtil.w(TAG, "queryFirst->cursor is null or empty");
                }
            } else {
                LogUtil.w(TAG, "queryFirst->db object is null");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "insert->skey = %s, seq = %d, selection = %s", skey, sequence, selection.toString());
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * Deletes every row of the key, of any type, whose utime lies within startTime..endTime
     * inclusive. A bound of zero or less leaves that side open, so passing zero for both removes
     * all rows of the key. Returns true only if at least one row was removed.
     */
    public boolean delete(char keyType, long key, long startTime, long endTime) {
        String skey = String.valueOf(keyType);
        if (key > 0) {
            skey += key;
        }
        StringBuffer selection = new StringBuffer();
        selection.append("key").append("='").append(skey).append("'");
        if (startTime > 0) {
            selection.append(" AND ").append("utime").append(">=").append(startTime);
        }

        if (endTime > 0) {
            selection.append(" AND ").append("utime").append("<=").append(endTime);
        }

        LogUtil.d(TAG, "delete->skey = %s, selection = %s", skey, selection.toString());

        SQLiteDatabase db = null;
        boolean result = false;
        try {
            db = dbHelper.getWritableDatabase();
            if ((db != null) && dbHelper.isDBNotLock(db)) {
                String selectionStr = selection.toString();
                long count = db.delete("key_timestamp", selectionStr, null);

                LogUtil.i(TAG, "delete->count = %d, skey = %s, startTime = %d, endTime = %d", count, skey, startTime,
                        endTime);

                result = (count > 0);
            } else {
                LogUtil.w(TAG, "delete->invalid db null, skey = %s, startTime = %d, endTime = %d", skey, startTime,
                        endTime);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "delete->skey = %s, selection = %s", skey, selection.toString());
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }

        return result;
    }

    /**
     * Sets utime to newTime on all rows of the key, whatever their type; if none matched, inserts
     * a new type-0 row. Here the key number is always appended, so key 0 gives "g0", while insert
     * and query build "g" for the same input. Any exception returns false.
     */
    public boolean insertOrUpdate(char keyType, long key, long newTime) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if ((db != null) && dbHelper.isDBNotLock(db)) {
                ContentValues contents = new ContentValues();
                contents.put("utime", newTime);
                String id = String.valueOf(keyType) + key;
                String whereClause = "key= ?";
                String[] whereArgs = new String[] {id};
                int count = db.update("key_timestamp", contents, whereClause, whereArgs);
                if (count > 0) {
                    return true;
                }

                // create new key if not exist
                ContentValues values = new ContentValues();
                values.put("key", id);
                values.put("type", (byte) 0);
                values.put("utime", newTime);
                // With CONFLICT_REPLACE, a row that violates a uniqueness constraint is replaced
                // instead of the insert failing.
                long rowId =
                        db.insertWithOnConflict("key_timestamp", null, values,
                                SQLiteDatabase.CONFLICT_REPLACE);
                if (rowId > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, " insertOrUpdate-> Exception!");
        }

        return false;
    }

    /**
     * Latest utime stored for the key with type 0 and no time bounds, or 0 if there is none.
     */
    public long queryMax(char keyType, long key) {
        return query(keyType, key, 0, 0, (byte)0, 1);
    }

    /**
     * Changes utime from oldTime to newTime on rows matching the key, the exact oldTime and
     * stampType. When nothing matched it writes newTime as a fresh row through insert. The return
     * value still reflects only the update, so it is false in that case even if the insert
     * succeeded.
     */
    public boolean update(char keyType, long key, long oldTime, long newTime, byte stampType) {
        String skey = String.valueOf(keyType);
        if (key > 0) {
            skey += key;
        }
        StringBuffer selection = new StringBuffer();
        selection.append("key").append("='").append(skey).append("'");
        selection.append(" AND ").append("utime").append('=').append(oldTime);
        selection.append(" AND ").append("type").append('=').append(stampType);

        LogUtil.d(TAG, "delete->skey = %s, selection = %s", skey, selection.toString());

        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if ((db != null) && dbHelper.isDBNotLock(db)) {
                ContentValues values = new ContentValues();
                values.put("utime", newTime);
                String selectionStr = selection.toString();
                int count = db.update("key_timestamp", values, selectionStr, null);
                LogUtil.i(TAG, "update->count = %d, skey = %s, oldTime = %d, newTime = %d, stampType = %d", count,
                        skey, oldTime, newTime, stampType);
                result = (count > 0);
                if (!result) {
                    // if timestamp not exist, we create it.
                    insert(keyType, key, newTime, stampType);
                }
            } else {
                LogUtil.i(TAG, "update->invalid db null, skey = %s, oldTime = %d, newTime = %d, stampType = %d", skey,
                        oldTime, newTime, stampType);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "update->skey = %s, selection = %s, oldTime = %d, newTime = %d", skey, selection.toString(),
                    oldTime, newTime);
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }

        return result;
    }
}
