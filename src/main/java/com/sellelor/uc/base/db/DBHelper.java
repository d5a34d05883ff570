/*
 * Holds one SQLiteOpenHelper for the current user's database file, named by the global user
 * database name or, when that is empty, by the last user's name. getInstance builds the helper on
 * first use and replaces it through recycle() when the global name changes; both methods
 * synchronize on the class. DAOs pass each handle back through close(SQLiteDatabase), which only
 * remembers the latest handle, and recycle() is what closes that handle and the helper. The create
 * and upgrade callbacks only log, so table setup depends on the doubleCheckDB step.
 */
package com.sellelor.uc.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.biz.settings.SystemInit;
import com.sellelor.uc.biz.settings.UserInfo;

/**
 * Database helper holding one instance for the current user's database.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = DBHelper.class.getSimpleName();
    /**
     * Read and replaced only while holding the DBHelper.class lock in getInstance and recycle.
     */
    private static DBHelper instance; // 静态实例
    /**
     * Last handle passed to close(SQLiteDatabase); recycle() closes it.
     */
    private SQLiteDatabase db;
    /**
     * Compared with the global user database name to detect a user switch.
     */
    private String dbName;

    private DBHelper(Context context, String dbName, int dbVersion) {
        super(context, dbName, null, dbVersion);
        this.dbName = dbName;
        LogUtil.i(TAG, "Constructor->create dbHelper, dbName = %s, dbVersion = %d", dbName, dbVersion);
    }

    /**
     * 创建实例
     * @param context 应用程序上下文
     * @return 返回实例
     */
    public static DBHelper getInstance(Context context) {
        synchronized (DBHelper.class) {
            if (instance == null) {
                String dbName = null;
                // Schema version passed to SQLiteOpenHelper when the file exists; the user-switch
                // path below uses the same value.
                int dbVersion = 59;
                dbName = MyApplication.getInstance().getGlobalParams().getAsString("global_user_dbname");
                if (TextUtils.isEmpty(dbName)) {
                    String lastUserKey = PreferenceMgr.getLastUserKey();
                    dbName = UserInfo.getUserDBName(lastUserKey);
                    LogUtil.w(TAG, "getInstance->userDbName not exist, will use lastUser dbName: %s", dbName);
                }
                // Runs before the file-existence check below, so its effect on the file decides
                // the version; its failures are only logged.
                doubleCheckDB(context, dbName, dbVersion);
                // 数据库文件不存在时使用版本1
                if(!FileUtil.fileExists(context.getDatabasePath(dbName).getAbsolutePath())) {
                    // A missing file makes SQLiteOpenHelper create a new database at version 1; no
                    // tables are created in this class.
                    dbVersion = 1;
                }
                instance = new DBHelper(context, dbName, dbVersion);
            }
            else {
                // 如果用户切换了，则需要重新创建一个新的DBHelper实例对象
                String userName = MyApplication.getInstance().getGlobalParams().getAsString("global_user_dbname");
                // A null global name keeps the current instance. A different name recycles it and
                // opens the new user's database at version 59, without doubleCheckDB or the
                // version-1 fallback.
                if ((userName != null) && !userName.equals(instance.dbName)) {
                    LogUtil.i(TAG, "getInstance->the instance is not current user's db: %s ，create new one : %s", instance.dbName, userName);
                    recycle();
                    instance = new DBHelper(context, userName, 59);
                }
            }

            return instance;
        }

    }

    private static void doubleCheckDB(Context context, String dbName, int dbVersion) {
        // An empty name skips initDB entirely.
        if (!TextUtils.isEmpty(dbName)) {
            try {
                LogUtil.w(TAG, "doubleCheckDB -> ");
                SystemInit.initDB(dbName, dbVersion, R.raw.uc);
            } catch (Exception e) {
                LogUtil.w(TAG, "doubleCheckDB -> ", e);
            }
        }
    }

    /**
     * Called when the database is first created; only logs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.d(TAG, "onCreate");
    }

    /**
     * Called when the database version is raised; only logs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.i(TAG, "onUpgrade->oldVersion = %d, new Version = %d", oldVersion, newVersion);
    }

    // 等待其他线程释放数据库锁
    public boolean isDBNotLock(SQLiteDatabase db) {
        // Polls every 10 ms with no time limit until no other thread holds the lock; an interrupt
        // is printed and polling continues. The method only ever returns true.
        while (db.isDbLockedByOtherThreads()) {
            Log.w("dblock", "db is locked by other threads!");
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return this.getDatabaseName();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    /**
     * Called when the database version is lowered; only logs.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(TAG, "onDowngrade->old version = %d, newVersion = %d", oldVersion, newVersion);
    }

    /**
     * Keeps the database so that recycle() can close it later.
     */
    public void close(SQLiteDatabase db) {
        // Nothing is closed here; the remembered handle is overwritten so that recycle() closes
        // the most recent one.
        this.db = db;

    }

    /**
     * 关闭数据库并释放单例实例
     */
    public static void recycle() {
        synchronized (DBHelper.class) {
            if (instance != null) {
                // Closes the last remembered handle, then the helper itself, and clears the
                // instance so that the next getInstance builds a new one.
                if (instance.db != null) {
                    instance.db.close();
                }
                instance.close();
                instance = null;
            }
            LogUtil.i(TAG, "recycle->close db");
        }
    }
}
