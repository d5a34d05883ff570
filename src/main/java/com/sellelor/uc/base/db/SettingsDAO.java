/*
 * Stores and reads per-user settings as key/value rows in the SQLite table "settings", reached
 * through a DeviceDBHelper. Each method opens a writable database from the helper, checks
 * isDBNotLock, works on rows, and hands the database back to dbHelper.close in a finally block, so
 * no connection is held between calls. Most methods take the user id from MyApplication's current
 * app user, so the same key can hold a separate row per user; getAllValues and setAllValues
 * instead carry the user id inside each SettingInfo. Writers report through
 * ReturnMessage.errorCode: 0 when the statements ran, 155 when the database was null or reported
 * locked, 156 when an exception was thrown, and -1 from setAllValues for a null list. Readers
 * report nothing and fall back to a default value instead.
 */
package com.sellelor.uc.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state besides dbHelper, and the current user id is read anew on every call, so a user
 * switch in MyApplication takes effect on the next call without creating a new SettingsDAO.
 */
@NBSInstrumented
public class SettingsDAO {

    private static final String TAG = SettingsDAO.class.getSimpleName();

    /**
     * Set once in the constructor and shared by every method; each method opens and closes its own
     * database through it.
     */
    protected DeviceDBHelper dbHelper;

    /**
     * Only fetches the helper via DeviceDBHelper.getInstance(context); no database is opened until
     * the first read or write.
     */
    public SettingsDAO(Context context) {
        dbHelper = DeviceDBHelper.getInstance(context);

        LogUtil.i(TAG, "SettingsDAO Constructor->create dbHelper");
    }

    /**
     * Inserts one row of key, value and current user id. The boolean goes through ContentValues,
     * which Android binds as the integer 1 or 0, so getValue reads it back by comparing with 1. A
     * rejected insert is only logged; errorCode is still 0 in that case, so only the log tells the
     * two apart.
     */
    public ReturnMessage setValue(String key, boolean value) {

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // A null database, or one that isDBNotLock rejects, skips the write and yields 155;
            // the finally block still closes a non-null db.
            if (db != null && dbHelper.isDBNotLock(db)) {
                int userId = MyApplication.getInstance().getAppUserId();
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("value", value);
                values.put("user_id", userId);
                // Starts at -1, the same value insert reports when no row was written, so the
                // check below treats both alike.
                long ret = -1;
                // Both branches run the same insert into settings with the same values; the
                // instrumented wrapper is chosen when db is a SQLiteDatabase.
                if (!(db instanceof SQLiteDatabase)) {
                    ret = db.insert("settings", null, values);
                } else {
                    ret = NBSSQLiteInstrumentation.insert((SQLiteDatabase) db, "settings", null, values);
                }
                rm.errorCode = 0;
                if (ret == -1) {
                    LogUtil.w(TAG, "setValue fail ,key = " + key + " ,value= " + value + "user_id = " + userId);
                }
                else {
                    LogUtil.i(TAG, "setValue succ ,key = " + key + " ,value= " + value + "user_id = " + userId);
                }
            } else {
                LogUtil.w(TAG, "setValue failed-->, db locked");
                rm.errorCode = 155;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "setValue->sqlite exception", e);
            rm.errorCode = 156;
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * Same flow as the boolean overload, but the insert result is not checked, so errorCode is 0
     * whenever no exception is thrown. No conflict strategy is given, so a second write of the
     * same key for the same user is handled by the settings table's own constraints, unlike
     * setAllValues, which replaces.
     */
    public ReturnMessage setValue(String key, String value) {

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                int userId = MyApplication.getInstance().getAppUserId();
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("value", value);
                values.put("user_id", userId);
                if (!(db instanceof SQLiteDatabase)) {
                    db.insert("settings", null, values);
                } else {
                    NBSSQLiteInstrumentation.insert((SQLiteDatabase) db, "settings", null, values);
                }
                rm.errorCode = 0;
            } else {
                LogUtil.d(TAG, "setValue failed-->, db locked");
                rm.errorCode = 155;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "setValue->sqlite exception", e);
            rm.errorCode = 156;
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * Stores the value as an integer; getVoiceValue reads it back with getInt, and getNumValue
     * returns it as text, e.g. 3 comes back as "3".
     */
    public ReturnMessage setValue(String key, int value) {

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                int userId = MyApplication.getInstance().getAppUserId();
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("value", value);
                values.put("user_id", userId);
                long ret = -1;
                if (!(db instanceof SQLiteDatabase)) {
                    ret = db.insert("settings", null, values);
                } else {
                    ret = NBSSQLiteInstrumentation.insert((SQLiteDatabase) db, "settings", null, values);
                }
                rm.errorCode = 0;
                if (ret == -1) {
                    LogUtil.w(TAG, "setValue fail ,key = " + key + " ,value= " + value + "user_id = " + userId);
                }
                else {
                    LogUtil.i(TAG, "setValue succ ,key = " + key + " ,value= " + value + "user_id = " + userId);
                }
            } else {
                LogUtil.d(TAG, "setValue failed-->, db locked");
                rm.errorCode = 155;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "setValue->sqlite exception", e);
            rm.errorCode = 156;
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * Shortcut for getValue(key, false), so a missing row and every failure both give false.
     */
    public boolean getValue(String key) {
        return getValue(key, false);
    }

    public boolean getValue(String key, boolean defaultValue) {
        // defaultValue is only used when no row exists for the key; other failures yield false
        boolean value = false;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                int userId = MyApplication.getInstance().getAppUserId();
                final String[] columns = new String[]{"value", "user_id"};
                String whereClause = "key = ? and user_id = ?";
                final String[] whereArgs = new String[]{key, userId + ""};
                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.query("settings", columns, whereClause, whereArgs, null, null, null);
                } else {
                    cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) db, "settings", columns, whereClause, whereArgs,
                            null, null, null);
                }
                if (cursor != null) {
                    // Only the first matching row is read; if several rows share the key and user,
                    // which one comes first is not fixed, since the query has no ORDER BY.
                    if (cursor.moveToFirst()) {
                        // Only a stored 1 reads as true; 0 or any other integer reads as false.
                        value = (cursor.getInt(0) == 1);
                        LogUtil.i(TAG, "getValue-> " + key + " : "
                                + value + " user_id = " + userId);
                    } else {
                        LogUtil.w(TAG, "getValue->no value found of key = %s user_id = " + userId, key);
                        value = defaultValue;
                    }
                } else {
                    LogUtil.e(TAG, "getValue->cursor is null, key = %s user_id = " + userId, key);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getValue->sqlite exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return value;
    }

    /**
     * Returns column 0 of the first row for key and the current user, or null when there is no
     * row, the database is null or locked, or an exception is thrown.
     */
    public String getStringValue(String key) {

        String value = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                int userId = MyApplication.getInstance().getAppUserId();
                final String[] columns = new String[]{"value", "user_id"};
                String whereClause = "key = ? and user_id = ?";
                final String[] whereArgs = new String[]{key, userId + ""};

                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.query("settings", columns, whereClause, whereArgs, null, null, null);
                } else {
                    cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) db, "settings", columns, whereClause, whereArgs,
                            null, null, null);
                }
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        value = cursor.getString(0);
                        // Returning from inside try still runs the finally block, so the cursor
                        // and database are closed before the caller gets the string.
                        return value;
                    } else {
                        LogUtil.w(TAG, "getStringValue->no value found of key = %s user_id = " + userId, key);
                    }
                } else {
                    LogUtil.e(TAG, "getStringValue->cursor is null, key = %s user_id = " + userId, key);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getStringValue->sqlite exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return value;
    }

    /**
     * Reads the stored integer inverted: 0 gives true and any other value gives false, e.g. a row
     * written by setValue(key, true), bound as 1, returns false. With no row, a null or locked
     * database, or an exception, the starting value true is returned.
     */
    public boolean getAccessTypeValue(String key) {
        boolean value = true;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                int userId = MyApplication.getInstance().getAppUserId();
                final String[] columns = new String[]{"value"};
                String whereClause = "key = ? and user_id = ?";
                final String[] whereArgs = new String[]{key, userId + ""};

                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.query("settings", columns, whereClause, whereArgs, null, null, null);
                } else {
                    cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) db, "settings", columns, whereClause, whereArgs,
                            null, null, null);
                }
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        value = (cursor.getInt(0) == 0);
                    } else {
                        LogUtil.d(TAG, "getAccessTypeValue->no value found of key = %s", key);
                    }
                } else {
                    LogUtil.e(TAG, "getAccessTypeValue->cursor is null, key = %s user_id = " + userId, key);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getAccessTypeValue->sqlite exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return value;
    }

    /**
     * Same lookup as getStringValue but without the early return; a number stored by setValue(key,
     * int) comes back as its decimal text, e.g. 42 as "42", and null means no row or a failure.
     */
    public String getNumValue(String key) {
        SQLiteDatabase db = null;
        String value = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                int userId = MyApplication.getInstance().getAppUserId();
                final String[] columns = new String[]{"value"};
                String whereClause = "key=? and user_id = ?";
                final String[] whereArgs = new String[]{key, userId + ""};

                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.query("settings", columns, whereClause, whereArgs, null, null, null);
                } else {
                    cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) db, "settings", columns, whereClause, whereArgs,
                            null, null, null);
                }
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        value = cursor.getString(0);
                    } else {
                        LogUtil.d(TAG, "getValue->no value found of key = %s", key);
                    }
                } else {
                    LogUtil.e(TAG, "getValue->cursor is null, key = %s user_id = " + userId, key);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "delMsg->sqlite exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return value;
    }

    /**
     * Reads every row of settings for all users, not only the current one. The list is never null:
     * on a null or locked database it is empty, and on an exception it holds whatever rows were
     * collected before the throw.
     */
    public List<SettingInfo> getAllValues() {

        SQLiteDatabase db = null;

        List<SettingInfo> data = new ArrayList<SettingInfo>();
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {

                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.rawQuery("select * from settings", null);
                } else {
                    cursor = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, "select * from settings", null);
                }
                // moveToFirst is false for an empty table, so the do-while body runs only when at
                // least one row exists.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Columns are read by position from select *, so this relies on the
                        // table's column order being key, value, user_id; getString on column 1
                        // turns an integer value such as 1 into "1".
                        SettingInfo info = new SettingInfo(cursor.getString(0), cursor.getString(1), cursor.getInt(2));
                        data.add(info);
                    } while (cursor.moveToNext());
                }
            } else {
                LogUtil.e(TAG, "getAllValues->cursor is null");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getAllValues->sqlite exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return data;
    }

    /**
     * Writes every SettingInfo in one transaction with CONFLICT_REPLACE, so a row that clashes
     * with an existing one on a unique constraint replaces it. Each row keeps the user id carried
     * in its SettingInfo, which lets a list from getAllValues be written back unchanged. Null data
     * returns -1 without opening the database; an empty list writes nothing and returns 0.
     */
    public ReturnMessage setAllValues(List<SettingInfo> data) {
        ReturnMessage rm = new ReturnMessage();

        SQLiteDatabase db = null;
        if (data == null) {
            rm.errorCode = -1;
            return rm;
        }
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {

                // From here on, any exception skips setTransactionSuccessful, so endTransaction in
                // finally rolls back every row written so far; e.g. a null element in data throws
                // on s.key, nothing is kept, and errorCode becomes 156.
                db.beginTransaction();
                for (SettingInfo s : data) {
                    ContentValues values = new ContentValues();
                    values.put("key", s.key);
                    values.put("value", s.value);
                    values.put("user_id", s.userId);

                    if (!(db instanceof SQLiteDatabase)) {
                        db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    } else {
                        NBSSQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) db, "settings", null, values,
                                SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                rm.errorCode = 0;
                // Only marks the work for commit; the commit itself happens in endTransaction in
                // the finally block.
                db.setTransactionSuccessful();
            } else {
                LogUtil.i(TAG, "setValue failed-->, db locked");
                rm.errorCode = 155;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "delMsg->sqlite exception", e);
            rm.errorCode = 156;
        } finally {
            if (db != null) {
                try {
                    // endTransaction is needed whenever a transaction was begun, even after a
                    // failure. Otherwise the connection would be closed with the transaction still
                    // open. An error raised while ending the transaction sets 156; errors raised
                    // while closing are swallowed.
                    if (db.inTransaction())
                    {
                        try {
                            db.endTransaction();
                        } catch (Exception e) {
                            LogUtil.e(TAG, "setAllValues->endTransaction exception", e);
                            rm.errorCode = 156;
                        }
                    }
                    dbHelper.close(db);
                } catch (Exception e) {
                }
            }
        }
        return rm;
    }

    /**
     * Returns the integer stored for key and the current user. The result is boxed from an int, so
     * it is never null.
     */
    public Integer getVoiceValue(String key, boolean checkIls) {
        SQLiteDatabase db = null;
        // Default chosen before any query: 1, or 11 when checkIls is true. It is returned
        // unchanged when there is no row, the database is null or locked, or an exception occurs;
        // e.g. checkIls true with no row gives 11.
        int value = 1;
        if (checkIls) {
            value = 11;
        }
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                int userId = MyApplication.getInstance().getAppUserId();
                final String[] columns = new String[]{"value"};
                String whereClause = "key=? and user_id = ?";
                final String[] whereArgs = new String[]{key, userId + ""};

                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.query("settings", columns, whereClause, whereArgs, null, null, null);
                } else {
                    cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) db, "settings", columns, whereClause, whereArgs,
                            null, null, null);
                }
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        value = cursor.getInt(0);
                    } else {
                        LogUtil.i(TAG, "getVoiceValue->no value found of key = %s user_id = " + userId, key);
                    }
                } else {
                    LogUtil.e(TAG, "getVoiceValue->cursor is null, key = %s user_id = " + userId, key);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getVoiceValue->sqlite exception", e);
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Turns each entry of values into its own row for the current user, with the entry name as key
     * and the entry value's toString() as value, all in one transaction. For example {"a": 5, "b":
     * true} inserts ("a", "5") and ("b", "true"). A null entry value throws on toString, which
     * rolls back every row of the call and returns 156.
     */
    public ReturnMessage setValue(ContentValues values) {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                int userId = MyApplication.getInstance().getAppUserId();
                db.beginTransaction();
                Set<Map.Entry<String, Object>> vSet = values.valueSet();
                // One ContentValues is reused for all rows; the clear at the end of each pass
                // empties it before the next entry's three puts.
                ContentValues value = new ContentValues();
                for (Map.Entry<String, Object> entry : vSet) {
                    value.put("key", entry.getKey());
                    value.put("value", entry.getValue().toString());
                    value.put("user_id", userId);
                    if (!(db instanceof SQLiteDatabase)) {
                        db.insert("settings", null, value);
                    } else {
                        NBSSQLiteInstrumentation.insert((SQLiteDatabase) db, "settings", null, value);
                    }
                    value.clear();
                }
                rm.errorCode = 0;
                db.setTransactionSuccessful();
            } else {
                LogUtil.i(TAG, "setValue failed-->, db locked");
                rm.errorCode = 155;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "setValue->sqlite exception", e);
            rm.errorCode = 156;
        } finally {
            if (db != null) {
                try {
                    // When the database was null or locked, beginTransaction never ran, so
                    // inTransaction is false and only close runs; a failing endTransaction turns
                    // the result into 156 even after a successful loop.
                    if (db.inTransaction()) {
                        try {
                            db.endTransaction();
                        } catch (Exception e) {
                            LogUtil.e(TAG, "setValue->endTransaction exception", e);
                            rm.errorCode = 156;
                        }
                    }
                    dbHelper.close(db);
                } catch (Exception e) {
                }
            }
        }
        return rm;
    }

    /**
     * One row of settings as built by getAllValues and written by setAllValues. Fields are
     * package-private and set only by the constructor. As a non-static inner class, an instance
     * can only be created through an enclosing SettingsDAO.
     */
    public class SettingInfo {
        String key;
        String value;
        int    userId;

        public SettingInfo(String key, String value, int userId) {
            super();
            this.key = key;
            this.value = value;
            this.userId = userId;
        }
    }
}
