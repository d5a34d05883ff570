/*
 * Keeps a SQLite queue of local files waiting to be synced in the file_sync table and feeds new
 * files into the upload path. addSyncFileToDB asks media providers for items newer than a
 * watermark time. addSyncInfo inserts or updates each row by uriPath and hands the file to
 * FileDataBaseManager.preUploadFile, and the status helpers move rows between states. The
 * watermark lives in the static mDateline: it is seeded from the newest dateline in the table and
 * advanced after a complete image scan. All SQL is built by string concatenation, with text values
 * passed through escapeSql.
 */
package com.velvovik.cloud.net;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.database.DataBaseHelper;
import com.velvovik.cloud.database.UtilSQLite;
import com.velvovik.cloud.provider.AudioProvider;
import com.velvovik.cloud.provider.ImageProvider;
import com.velvovik.cloud.provider.VideoProvider;
import com.velvovik.library.Config;
import com.velvovik.library.CustomApplication;
import com.velvovik.library.data.AudioData;
import com.velvovik.library.data.ImageData;
import com.velvovik.library.data.VideoData;
import com.velvovik.library.provider.AbstractProvider;
import com.velvovik.library.util.DebugFlag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务器同步缓存文件管理
 */
public class SyncManager {

    /**
     * 读取同步文件时，文件唯一标识：uriPath
     */
    public static final int COLUMNS_URIPATH = 0;
    /**
     * 读取同步文件时，公司标识：memberId
     */
    public static final int COLUMNS_MEMBER_ID = 1;
    /**
     * 读取同步文件时，同步文件库标识：mountId
     */
    public static final int COLUMNS_MOUNT_ID = 2;
    /**
     * 读取同步文件时，文件全路径名：path
     */
    public static final int COLUMNS_PATH = 3;
    /**
     * 读取同步文件时，文件日期：filedate
     */
    public static final int COLUMNS_FILEDATE = 4;
    /**
     * 读取同步文件时，文件大小：filesize
     */
    public static final int COLUMNS_FILESIZE = 5;
    /**
     * 读取同步文件时，同步状态：status
     */
    public static final int COLUMNS_STATUS = 6;
    /**
     * 同步状态-待同步
     */
    public static final int STATUS_PENDING = 1;
    /**
     * 同步状态-同步中
     */
    public static final int STATUS_RUNNING = 2;
    /**
     * 同步状态-同步成功
     */
    public static final int STATUS_SUCCESS = 3;
    /**
     * 同步状态-同步失败
     */
    public static final int STATUS_ERROR = 4;
    /**
     * 本类名称标签
     */
    private final static String LOG_TAG = "SyncManager";
    /**
     * 本地同步目录
     */
    public static String mSyncPath = "";
    /**
     * Cached watermark used as the lower bound for provider scans; zero means not loaded, so
     * getDateline reads the table again.
     */
    private static long mDateline;

    /**
     * 转义SQL字符串中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote, so it's becomes it''s inside a quoted literal; a null value
        // becomes the text null through String.valueOf.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 根据状态查询需要同步文件列表
     *
     * @param status 同步状态
     * @param limit  查询结果限制
     * @return 数据库游标
     */
    public static Cursor getSyncInfos(final int status, String limit) {
        SQLiteDatabase database = DataBaseHelper.getFileSyncDB(CustomApplication.getInstance()).getReadableDatabase();
        // The status is concatenated into the where clause and limit is passed through; the caller
        // owns the returned cursor and must close it.
        return UtilSQLite.getInstance().openQuery("file_sync", null, "status=" + status, null, limit, database, null, null);
    }

    /**
     * 根据本地文件全路径查询在同步队列中是否存在
     *
     * @param uriPath 本地文件uri
     * @return 数据库游标
     */
    public static Cursor getSyncInfo(String uriPath) {
        SQLiteDatabase sqLiteDatabase = DataBaseHelper.getFileSyncDB(CustomApplication.getInstance()).getReadableDatabase();
        // Matches the exact escaped uriPath and asks for at most one row; the caller owns and must
        // close the returned cursor.
        Cursor cursor = UtilSQLite.getInstance().openQuery("file_sync", null, "uriPath='" + escapeSql(uriPath) + "'"
                , null, "1", sqLiteDatabase, null, null);

        return cursor;
    }

    /**
     * 获得最后一次同步文件的添加时间
     *
     * @return 时间戳
     */
    public static long getLastItemDateline() {
        Cursor cursor;
        SQLiteDatabase db = DataBaseHelper.getFileSyncDB(CustomApplication.getInstance())
                .getReadableDatabase();
        // Selects only the dateline column, newest first, limited to one row, so the first row
        // holds the largest value.
        cursor = UtilSQLite.getInstance()
                .openQuery(
                        "file_sync",
                        new String[]{"dateline"},
                        null,
                        null,
                        "1",
                        db,
                        "dateline DESC",
                        null);

        long dateline;
        // An empty table or a null cursor yields 0, which getDateline treats as not yet loaded;
        // the cursor is closed on both paths.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            dateline = cursor.getInt(cursor.getColumnIndexOrThrow("dateline"));
            cursor.close();
        } else {
            dateline = 0;
            if (cursor != null) {
                cursor.close();
            }
        }

        return dateline;

    }

    /**
     * 将指定状态的记录恢复为待同步状态
     */
    public static void setSyncInfoToPending(int status) {
        DataBaseHelper databaseHelper = DataBaseHelper.getFileSyncDB(CustomApplication.getInstance());
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
        // Moves every row whose status equals the argument back to STATUS_PENDING; for example,
        // argument 2 turns all STATUS_RUNNING rows pending.
        String selection = "UPDATE file_sync SET status=" + STATUS_PENDING + " where status='" + status + "'";
        UtilSQLite.getInstance().execQuery(selection, sqLiteDatabase);
    }

    /**
     * 更改同步中的文件状态
     *
     * @param uriPath 本地文件uri
     * @param status  同步状态；1待同步，2同步中，3已完成
     */
    public static void setSyncInfoStatus(String uriPath, int status) {
        DataBaseHelper databaseHelper = DataBaseHelper.getFileSyncDB(CustomApplication.getInstance());
        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
        // Updates every row with this uriPath; no row changes when the path is absent.
        String selection = "UPDATE file_sync SET status=" + status + " where uriPath='" + escapeSql(uriPath) + "'";
        UtilSQLite.getInstance().execQuery(selection, sqLiteDatabase);
    }

    /**
     * 根据本地文件全路径从同步队列中删除
     *
     * @param uriPath 本地文件uri
     */
    public static void delSyncInfo(String uriPath) {
        SQLiteDatabase sqLiteDatabase = DataBaseHelper.getFileSyncDB(CustomApplication.getInstance()).getWritableDatabase();
        String sql = "DELETE FROM file_sync WHERE uriPath='" + escapeSql(uriPath) + "'";
        UtilSQLite.getInstance().execQuery(sql, sqLiteDatabase);

    }

    /**
     * 删除同步队列中所有记录
     */
    public static void delSyncInfoAll() {
        DataBaseHelper databaseHelper = DataBaseHelper.getFileSyncDB(CustomApplication.getInstance());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Removes every queued row but keeps the table itself.
        UtilSQLite.getInstance().execQuery("DELETE FROM file_sync", db);
    }

    /**
     * 获取本地同步目录
     *
     * @return 本地同步目录
     */
    public static String getSyncPath() {
        // Loaded from YKConfig on first use and then reused; an empty string counts as unset and
        // triggers another read.
        if (TextUtils.isEmpty(mSyncPath)) {
            mSyncPath = YKConfig.getSyncPath();
        }

        return mSyncPath;
    }

    /**
     * 添加待同步文件到队列中
     *
     * @param path     本地文件路径
     * @param uriPath  本地文件uri
     * @param filedate 本地文件日期
     * @param filesize 本地文件大小
     * @param dateline 本地文件加入时间
     * @param mountId  指定同步库ID
     */
    public static void addSyncInfo(String path, String uriPath, String filedate, long filesize, long dateline, int mountId) {
        // A null uriPath is ignored because uriPath is the row key.
        if (uriPath == null) {
            return;
        }
        DebugFlag.logBugTracer("addSyncInfo:" + uriPath);
        // Three outcomes follow. An existing row with the same size and date, or a null incoming
        // date, is left as is and nothing is uploaded. An existing row that differs is updated and
        // queued for upload. A missing row is inserted and queued.
        Cursor cursor = getSyncInfo(uriPath);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                // Columns are read by fixed index, so COLUMNS_FILESIZE and COLUMNS_FILEDATE must
                // match the table's column order.
                long fileSize = cursor.getLong(COLUMNS_FILESIZE);
                if (fileSize == filesize) {
                    String fileDate = cursor.getString(COLUMNS_FILEDATE);
                    // Example: stored size 1024 with date text d1 and incoming size 1024 with date
                    // d1 returns early; incoming size 2048 falls through to the update.
                    if (filedate == null || fileDate.equals(filedate)) {
                        cursor.close();
                        return;
                    }
                }
                cursor.close();
                SQLiteDatabase db = DataBaseHelper.getFileSyncDB(CustomApplication.getInstance())
                        .getWritableDatabase();
                // Rewrites path, date, size and dateline but not status, so the row keeps whatever
                // status it had.
                String sql = "UPDATE file_sync SET path='" + escapeSql(path) + "', filedate='" +
                        escapeSql(filedate) + "', filesize=" + filesize + ",dateline=" + dateline +
                        " WHERE uriPath='" + escapeSql(uriPath) + "'";
                UtilSQLite.getInstance().execQuery(sql, db);

                // Queues the file for upload under the sync directory with a trailing slash, using
                // a file URI built from uriPath.
                FileDataBaseManager.getInstance().preUploadFile(CustomApplication.getInstance(),
                        Uri.parse("file://" + uriPath),
                        mountId, YKConfig.getSyncPath() + "/", true, dateline, "");
            } else {
                cursor.close();

                SQLiteDatabase db = DataBaseHelper.getFileSyncDB(CustomApplication.getInstance())
                        .getWritableDatabase();
                UtilSQLite.getInstance()
                        .execQuery(
                                "INSERT INTO file_sync (uripath,path,filedate,filesize,status,dateline) VALUES " +
                                        "('" + escapeSql(uriPath) + "','" + escapeSql(path) + "','" + escapeSql(filedate) + "'," + filesize +
                                        ",0," + dateline + ")"
                                , db);

                FileDataBaseManager.getInstance().preUploadFile(CustomApplication.getInstance(),
                        Uri.parse("file://" + uriPath),
                        mountId, YKConfig.getSyncPath() + "/", true, dateline, "");
            }
        } else {
            // A null cursor is handled like a missing row: the row is inserted and the file is
            // queued for upload.
            SQLiteDatabase db = DataBaseHelper.getFileSyncDB(CustomApplication.getInstance())
                    .getWritableDatabase();
            UtilSQLite.getInstance()
                    .execQuery(
                            "INSERT INTO file_sync (uripath,path,filedate,filesize,status,dateline) VALUES " +
                                    "('" + escapeSql(uriPath) + "','" + escapeSql(path) + "','" + escapeSql(filedate) + "'," + filesize +
                                    ",0," + dateline + ")"
                            , db);

            FileDataBaseManager.getInstance().preUploadFile(CustomApplication.getInstance(),
                    Uri.parse("file://" + uriPath),
                    mountId, YKConfig.getSyncPath() + "/", true, dateline, "");
        }
    }

    /**
     * 获取下一次同步的时间点
     *
     * @return 时间戳
     */
    public static long getDateline() {
        // The first call reads the newest dateline from the table; if that gives 0, the next call
        // reads it again.
        if (mDateline == 0) {
            mDateline = SyncManager.getLastItemDateline();
        }
        return mDateline;
    }

    /**
     * 添加需要同步的文件
     */
    public static void addSyncFileToDB() {
        try {
            Context context = CustomApplication.getInstance();
            // Nothing is scanned without a positive sync mount id or without configured
            // directories.
            int mountId = YKConfig.getSyncMountId(context);

            if (mountId <= 0) {
                return;
            }

            String syncDirs = YKConfig.getSyncMountDirs(context);
            DebugFlag.logBugTracer("addSyncFileToDB:" + mountId + ":" + syncDirs);

            if (syncDirs == null || syncDirs.length() == 0) {
                return;
            }

            // syncDirs is handed to each provider together with this separator and the current
            // watermark.
            String separator = ":";
            AbstractProvider provider;
            List<?> items;
            // Each media type is scanned only when its check flag is set, in the order video,
            // image, audio.
            if (YKConfig.getSyncMountCheck(context, "SyncMovie")) {
                provider = new VideoProvider(context);
                items = provider.getList(syncDirs, separator, getDateline());

                if (!items.isEmpty()) {
                    for (Object obj : items) {
                        // The sync status flag is read again for every item, so turning sync off
                        // stops the loop partway through.
                        if (YKConfig.getSyncStatus(context)) {
                            VideoData item = (VideoData) obj;
                        } else {
                            break;
                        }
                    }
                }
            }
            if (YKConfig.getSyncMountCheck(context, "SyncImage")) {
                DebugFlag.logBugTracer("SP_SYNC_KEY_IMAGE:true");

                provider = new ImageProvider(context);
                items = provider.getList(syncDirs, separator, getDateline());

                if (!items.isEmpty()) {
                    // Starts from the current watermark, so an older item cannot move the mark
                    // backwards; for example, mark 100 with items 120 and 110 gives 120.
                    long newest = getDateline();
                    boolean completed = true;
                    for (Object obj : items) {
                        if (YKConfig.getSyncStatus(context)) {
                            ImageData item = (ImageData) obj;
                            // Each image is queued under the local sync path with its own date,
                            // size and dateline.
                            addSyncInfo(getSyncPath(), item.getPath(), item.getFiledate(), item.getFilesize(),
                                    item.getDateline(), mountId);
                            newest = Math.max(newest, item.getDateline());
                        } else {
                            completed = false;
                            break;
                        }
                    }
                    // The new mark is the newest dateline among the items, and it only advances
                    // when the loop handled every item. The next scan starts from it.
                    if (completed) {
                        mDateline = newest;
                    }
                    DebugFlag.logBugTracer("mDateline:" + mDateline);
                }
            }
            if (YKConfig.getSyncMountCheck(context, "SyncMusic")) {
                provider = new AudioProvider(context);
                items = provider.getList(syncDirs, separator, getDateline());
                if (!items.isEmpty()) {
                    for (Object obj : items) {
                        if (YKConfig.getSyncStatus(context)) {
                            AudioData item = (AudioData) obj;
                        } else {
                            // Returning here ends the whole scan rather than only this loop.
                            return;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception from the scan is logged and not rethrown, so callers see no failure
            // and mDateline keeps whatever value it had reached.
            DebugFlag.logUI(LOG_TAG, "addSyncFileToDB(): error:" + e.getMessage());
        }

    }


    /**
     * 检查远程文件在本地是否已存在（同步功能）
     *
     * @param updateFileList 文件列表
     */
    public static void downloadSyncFileFromServer(ArrayList<FileData> updateFileList) {
        for (FileData fileData : updateFileList) {
            // Builds the expected local path from the SD card root and the file's full path, for
            // example root plus /docs/a.txt; entries whose getDir equals 1 fail the condition
            // below.
            String pathStr = Config.SDCARD_PATH + "/" + fileData.getFullpath();
            File file = new File(pathStr);

            if (file.exists() && fileData.getDir() != 1) {
                fileData.getFilesize();
            }
        }
    }
}
