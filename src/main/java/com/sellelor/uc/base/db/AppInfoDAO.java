/*
 * Stores and reads app entries in the app_info SQLite table, with each row mapped to or from an
 * AppInfo (id, title, description, logo URL, URL). Every public method gets a database from the
 * shared DBHelper and continues only when it is non-null and isDBNotLock accepts it. Each method
 * passes the database back through dbHelper.close in a finally block. Results come back in a
 * ReturnMessage: errorCode is 0 on success and a fixed code per failure path otherwise, and
 * queries put their result in body. Writes run inside a transaction, so a failure part way through
 * is rolled back.
 */
package com.sellelor.uc.base.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.settings.AppInfo;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据访问对象类
 */
@NBSInstrumented
public class AppInfoDAO {
    private static final String TAG = AppInfoDAO.class.getSimpleName();

    /**
     * 持有该DAO的DBHelper实例
     */
    protected DBHelper dbHelper;

    /**
     * The order matters because createAppInfoFromCursor reads by position 0 to 4, so these must
     * stay appId, title, desc, logoUrl, url.
     */
    private static final String[] APPINFO_QUERY_COLUMNS = new String[]{
            "appId", "title", "desc", "logoUrl", "url"};

    /**
     * With "insert or replace", SQLite removes any existing row that the new row conflicts with on
     * a unique or primary key before inserting. Re-saving a stored key therefore overwrites the
     * row instead of raising a constraint error.
     */
    private static final  String INSERT_APPINFO_SQL = "insert or replace into " + "app_info"
            + "(" + "appId" + "," + "title" + "," + "desc" + "," + "logoUrl" + "," + "url"+ ")"
            + " values(?,?,?,?,?)";

    public AppInfoDAO(Context context) {
        dbHelper = DBHelper.getInstance(context);
        LogUtil.i(TAG, "Constructor->create AppInfoDAO instance for db: %s", dbHelper);
    }

    /**
     * Writes every entry in one transaction, so either all rows are stored or none are. The
     * success mark is set only after the loop, and if any statement throws, the finally block ends
     * the unmarked transaction, which rolls it back. An empty list commits nothing and still
     * returns 0. A null list throws inside the transaction and yields 156.
     */
    public ReturnMessage saveOrUpdateAppList(List<AppInfo> applist) {
        ReturnMessage rm = new ReturnMessage();

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                int count = 0;
                db.beginTransaction();
                for(AppInfo app: applist) {
                    String sql = INSERT_APPINFO_SQL;
                    // Parameters bind in the column order of INSERT_APPINFO_SQL: name goes into
                    // the title column and androidUrl into the url column.
                    Object[] params = new Object[]{app.appId, app.name, app.desc, app.logoUrl, app.androidUrl };
                    if(!(db instanceof SQLiteDatabase)) {
                        db.execSQL(sql, params);
                    } else {
                        NBSSQLiteInstrumentation.execSQL((SQLiteDatabase)db, sql, params);
                    }
                    // count is used only for the debug log and equals applist.size() once the loop
                    // completes.
                    count++;
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                rm.errorCode = 0;
                LogUtil.d(TAG, "saveOrUpdateAppList -> insert rows = %d", count);
            } else {
                LogUtil.d(TAG, "saveOrUpdateAppList->db is null or locked");
                rm.errorCode = 155;
            }
        } catch (SQLiteConstraintException e) {
            LogUtil.e(TAG, "saveOrUpdateAppList-> constraint exception:", e);
            rm.errorCode = 154;
        } catch (SQLiteFullException e) {
            LogUtil.e(TAG, "saveOrUpdateAppList-> sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "saveOrUpdateAppList->IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveOrUpdateAppList-> exception", e);
            rm.errorCode = 156;
        } finally {
            try {
                if (db != null) {
                    // A transaction is still open here only if beginTransaction ran and the commit
                    // in the try block did not. Otherwise endTransaction is skipped. It has to run
                    // before the database is closed.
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
     * Returns every app_info row as a List<AppInfo> in body, in whatever order SQLite yields,
     * since no orderBy is passed. An empty table does not produce an empty list: moveToFirst
     * returns false, errorCode becomes 157 and body is not set.
     */
    public ReturnMessage queryAppListFromLocal() {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                String[] columns = APPINFO_QUERY_COLUMNS;
                if(!(db instanceof SQLiteDatabase)) {
                    c = db.query("app_info", columns, null, null, null, null, null);
                } else {
                    c = NBSSQLiteInstrumentation.query((SQLiteDatabase)db, "app_info", columns, null, null, null, null, null);
                }
                if (c != null && c.moveToFirst()) {
                    // getCount gives the row total, so the list is created at its final size
                    // before the rows are copied.
                    List<AppInfo> applist = new ArrayList<>(c.getCount());
                    do {
                        AppInfo appInfo = createAppInfoFromCursor(c);
                        applist.add(appInfo);
                    } while (c.moveToNext());

                    rm.errorCode = 0;
                    rm.body = applist;
                } else {
                    LogUtil.d(TAG, "queryAppListFromLocal->cursor access error");
                    rm.errorCode = 157;
                }
            } else {
                LogUtil.w(TAG, "queryAppListFromLocal->db is null or locked");
                rm.errorCode = 155;
            }
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryAppListFromLocal->IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.d(TAG, "queryAppListFromLocal->exception", e);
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
     * Looks up one entry by id and puts it in body. The id is formatted straight into the
     * selection, so appId 42 gives "appId = 42" and no selection arguments are needed.
     */
    public ReturnMessage queryAppInfo(int appId) {
        String selection = String.format("%s = %d", "appId", appId);

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                String[] columns = APPINFO_QUERY_COLUMNS;
                if(!(db instanceof SQLiteDatabase)) {
                    c = db.query("app_info", columns, selection, null, null, null, null);
                } else {
                    c = NBSSQLiteInstrumentation.query((SQLiteDatabase)db, "app_info", columns, selection, null, null, null, null);
                }
                // Only the first matching row is used. When no row matches, moveToFirst fails and
                // the result is 157.
                if (c != null && c.moveToFirst()) {
                    AppInfo app = createAppInfoFromCursor(c);
                    rm.errorCode = 0;
                    rm.body = app;
                } else {
                    LogUtil.w(TAG, "queryAppInfo->cursor is null or move to first fail");
                    rm.errorCode = 157;
                }
            } else {
                LogUtil.w(TAG, "queryAppInfo->db is null or locked");
                rm.errorCode = 155;
            }
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryAppInfo->IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "queryAppInfo->exception", e);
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
     * Reads by column position rather than by name, so it depends on the cursor having been built
     * from APPINFO_QUERY_COLUMNS. The title column goes to name and url goes to androidUrl.
     */
    private AppInfo createAppInfoFromCursor(Cursor c) {
        int i = 0;
        AppInfo appinfo = new AppInfo();
        appinfo.appId = c.getInt(i++);
        appinfo.name = c.getString(i++);
        appinfo.desc = c.getString(i++);
        appinfo.logoUrl = c.getString(i++);
        appinfo.androidUrl = c.getString(i++);
        return appinfo;
    }


    /**
     * Saves one entry the same way as the list version. A failure before setTransactionSuccessful
     * leaves the transaction unmarked for the finally block to roll back, and a null app throws
     * after beginTransaction and yields 156.
     */
    public ReturnMessage saveOrUpdateApp(AppInfo app) {
        ReturnMessage rm = new ReturnMessage();

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {
                db.beginTransaction();

                String sql = INSERT_APPINFO_SQL;
                Object[] params = new Object[]{app.appId, app.name, app.desc, app.logoUrl, app.androidUrl };
                if(!(db instanceof SQLiteDatabase)) {
                    db.execSQL(sql, params);
                } else {
                    NBSSQLiteInstrumentation.execSQL((SQLiteDatabase)db, sql, params);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                rm.errorCode = 0;
            } else {
                LogUtil.d(TAG, "saveOrUpdateAppList->db is null or locked");
                rm.errorCode = 155;
            }
        } catch (SQLiteConstraintException e) {
            LogUtil.e(TAG, "saveOrUpdateAppList-> constraint exception:", e);
            rm.errorCode = 154;
        } catch (SQLiteFullException e) {
            LogUtil.e(TAG, "saveOrUpdateAppList-> sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "saveOrUpdateAppList->IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveOrUpdateAppList-> exception", e);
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
     * Deletes the row or rows whose appId equals app.appId. An id that is not stored deletes
     * nothing and still returns 0.
     */
    public ReturnMessage removeApp(AppInfo app) {
        ReturnMessage rm = new ReturnMessage();

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db)) {

                db.beginTransaction();

                // The id is joined into the SQL text, so appId 7 gives "delete from app_info where
                // appId = 7".
                String sql = "delete from " + "app_info" +  " where " + "appId" + " = " + app.appId;
                if(!(db instanceof SQLiteDatabase)) {
                    db.execSQL(sql);
                } else {
                    NBSSQLiteInstrumentation.execSQL((SQLiteDatabase)db, sql);
                }
                // Unlike the save methods, the try block never calls endTransaction. The finally
                // block finds the transaction still open and ends it, and because it was marked
                // successful the delete is committed. If the statement throws, the mark is never
                // set and the delete rolls back.
                db.setTransactionSuccessful();
                rm.errorCode = 0;
            } else {
                LogUtil.d(TAG, "saveOrUpdateAppList->db is null or locked");
                rm.errorCode = 155;
            }
        } catch (SQLiteConstraintException e) {
            LogUtil.e(TAG, "saveOrUpdateAppList-> constraint exception:", e);
            rm.errorCode = 154;
        } catch (SQLiteFullException e) {
            LogUtil.e(TAG, "saveOrUpdateAppList-> sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        } catch (IllegalStateException e) {
            rm.errorCode = 150;
            LogUtil.e(TAG, "saveOrUpdateAppList->IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveOrUpdateAppList-> exception", e);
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
}
