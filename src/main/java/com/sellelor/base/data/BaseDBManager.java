/*
 * Owns the app's single SQLite helper for task_base.db at schema version 3, created lazily from
 * the context in ContextHolder. Creation runs the statements in BaseDBConfig.BASE_DB_INIT_SQL. An
 * upgrade drops file_summary_info and runs those statements again, and a downgrade leaves the data
 * as it is. The helper also builds and hands out the FileUrlPathDAO that reads and writes through
 * it.
 */
package com.sellelor.base.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

/**
 * base db manager
 */
@NBSInstrumented
public class BaseDBManager extends SQLiteOpenHelper {

    private static volatile BaseDBManager instance;

    private static final String TAG = BaseDBManager.class.getSimpleName();

    private FileUrlPathDAO fileDAO;

    private BaseDBManager(Context context, String dbName, int version) {
        super(context, dbName, null, version);
        LogUtil.i(TAG, "constructor, dbName = %s, version = %d", dbName, version);
        this.fileDAO = new FileUrlPathDAO(this);
    }

    private static final String DB_NAME = "task_base.db";

    private static final int DATABASE_VERSION = 3;

    public static BaseDBManager instance() {
        if (null != instance) {
            return instance;
        }

        // The lock is taken only while no instance exists yet. The null check is repeated inside
        // it so that two racing threads still build one helper, and the volatile field lets the
        // unlocked read see a fully built one.
        synchronized (TAG) {
            if (null == instance) {
                instance = new BaseDBManager(ContextHolder.getContext(), DB_NAME, DATABASE_VERSION);
            }
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initDB(db, BaseDBConfig.BASE_DB_INIT_SQL);
        LogUtil.i(TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.i(TAG, "db upgrade, oldVer = %d, newVer = %d", oldVersion, newVersion);
        // Dropping file_summary_info discards every url-to-path record, and onCreate then rebuilds
        // the schema from the init statements.
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("drop table file_summary_info");
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,"drop table file_summary_info");
        }

        // 删除旧表后重新建表
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding this replaces SQLiteOpenHelper's default downgrade behaviour, which throws,
        // so a lower version number can still open this database.
        LogUtil.i(TAG, "db downgrade, oldVer = %d, newVer = %d, do nothing", oldVersion, newVersion);
    }

    private void initDB(SQLiteDatabase db, String[] sqlArray) {
        try {
            // All statements share one transaction. A SQLException from any of them skips
            // setTransactionSuccessful, so endTransaction rolls them all back, and the failure is
            // only logged, not rethrown.
            db.beginTransaction();
            for (String sql : sqlArray) {
                // Null or empty entries in the array are skipped.
                if (!TextUtils.isEmpty(sql)) {
                    if (!(db instanceof SQLiteDatabase)) {
                        db.execSQL(sql);
                    } else {
                        NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sql);
                    }
                }
            }
            db.setTransactionSuccessful();
            LogUtil.i(TAG, "init db successful");
        } catch (SQLException e) {
            LogUtil.e(TAG, "init db failure: ", e);
        } finally {
            db.endTransaction();
        }
    }

    public FileUrlPathDAO getFileDAO() {
        return fileDAO;
    }

    public void clear() {
        // After clear, getFileDAO returns null for the rest of this instance's life, because only
        // the constructor creates a DAO.
        fileDAO = null;
        LogUtil.i(TAG, "clear");
    }

    public void close(SQLiteDatabase db) {
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
