/*
 * Reads and writes the transfer queue through a content provider, one row per download or upload,
 * each tagged with the current account id. Adding a task inserts a pending row and calls
 * PoolManager.start so the worker threads are alive to pick it up. The workers take the oldest
 * pending row via getNextPendingItem and report back through the status and progress setters.
 * Delete methods stop any running task for the affected ids in PoolManager before removing rows,
 * and returned cursors belong to the caller, who must close them.
 */
package com.velvovik.cloud.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.database.DatabaseColumns;
import com.velvovik.library.CustomApplication;
import com.velvovik.library.util.Util;

/**
 * 传输队列（netinfo 表，经 DownloadProvider 读写）。查询返回全部列，调用方按列序号读取
 */
public class NetManager extends BaseDataBaseManager {

    /**
     * Type constants are kept as strings because selection arguments are bound as text.
     */
    private static final String TYPE_DOWNLOAD = String.valueOf(DatabaseColumns.NetColumns.TYPE_DOWNLOAD);
    private static final String TYPE_UPLOAD = String.valueOf(DatabaseColumns.NetColumns.TYPE_UPLOAD);
    /**
     * Ascending _id makes the queue first-in, first-out: the oldest row comes first.
     */
    private static final String ORDER = "_id ASC";

    private static final NetManager INSTANCE = new NetManager();

    private NetManager() {
    }

    public static NetManager getInstance() {
        return INSTANCE;
    }

    private static Uri contentUri() {
        return DatabaseColumns.NetColumns.CONTENT_URI;
    }

    private static Uri itemUri(long id) {
        // A row URI is the table URI plus "/" and the id, so id 5 gives ".../5". update, delete
        // and getItemCursor act on that single row.
        return Uri.parse(contentUri() + "/" + id);
    }

    private static String account(Context context) {
        // Each inserted row stores this value, and the queries that include account=? return only
        // the current account's rows.
        return String.valueOf(YKConfig.getAccountId(context));
    }

    private Cursor query(Context context, String selection, String[] args) {
        return context.getContentResolver().query(contentUri(), null, selection, args, ORDER);
    }

    // ---------------- 新增任务 ----------------

    /**
     * 加入下载任务；下载完成后按 operation 打开、分享或预览
     *
     * @param dataType 0 按路径下载，1 按 filehash 下载，2 预览文件
     */
    public long addDownloadInfo(Context context, int mountId, String fullPath, String filehash, long size,
                                int operation, int dataType, String hid,
                                DownloadRunnable.DownloadProgressListener listener) {
        // The insert and the listener registration are done under the lock inherited from the base
        // class, so concurrent adds are serialised.
        synchronized (mLock) {
            ContentValues values = new ContentValues();
            // For downloads, uri and server_path both hold the remote path, while _data is the
            // local file path derived from the file hash.
            values.put("uri", fullPath);
            values.put("_data", YKConfig.getLocalFilePath(filehash));
            values.put("status", DatabaseColumns.NetColumns.STATUS_PENDING);
            values.put("title", Util.getNameFromPath(fullPath));
            values.put("filehash", filehash);
            values.put("total", size);
            values.put("operation", operation);
            values.put("mount_id", mountId);
            values.put("server_path", fullPath);
            values.put("type", DatabaseColumns.NetColumns.TYPE_DOWNLOAD);
            values.put("account", account(context));
            values.put("data_type", dataType);
            Uri uri = context.getContentResolver().insert(contentUri(), values);
            // The new row id is the last segment of the returned URI, and a null URI gives -1. The
            // listener is then registered under that id.
            long id = uri == null ? -1 : Long.parseLong(uri.getLastPathSegment());
            DownloadRunnable.setProgressListener(id, listener);
            PoolManager.getInstance().start(context);
            return id;
        }
    }

    /**
     * 加入上传任务
     */
    public long addUploadInfo(Context context, int mountId, String fullPath, Uri fileUri, long size, int isSync,
                              String filehash, long createDateline, String dialogId) {
        synchronized (mLock) {
            ContentValues values = new ContentValues();
            // For uploads, uri holds the local source URI and _data the remote path, the reverse
            // of the download layout.
            values.put("uri", fileUri.toString());
            values.put("_data", fullPath);
            values.put("status", DatabaseColumns.NetColumns.STATUS_PENDING);
            values.put("title", Util.getNameFromPath(fullPath));
            values.put("filehash", filehash);
            values.put("total", size);
            values.put("mount_id", mountId);
            values.put("server_path", fullPath);
            values.put("type", DatabaseColumns.NetColumns.TYPE_UPLOAD);
            values.put("sync", isSync);
            values.put("account", account(context));
            values.put("createdateline", createDateline);
            values.put("dialogid", dialogId);
            Uri uri = context.getContentResolver().insert(contentUri(), values);
            PoolManager.getInstance().start(context);
            return uri == null ? -1 : Long.parseLong(uri.getLastPathSegment());
        }
    }

    // ---------------- 查询 ----------------

    public Cursor getItemCursor(long id) {
        // Uses the application instance as context, so callers need not pass one.
        Context context = CustomApplication.getInstance();
        return context.getContentResolver().query(itemUri(id), null, null, null, null);
    }

    /**
     * Matches downloads by remote path and data type for the current account.
     */
    public Cursor getSpecialItem(Context context, String fullPath, int dataType) {
        return query(context, "type=? AND server_path=? AND data_type=? AND account=?",
                new String[]{TYPE_DOWNLOAD, fullPath, String.valueOf(dataType), account(context)});
    }

    public Cursor getDownloadingItem(Context context, String fullPath, int mountId) {
        return query(context, "type=? AND server_path=? AND mount_id=? AND account=?",
                new String[]{TYPE_DOWNLOAD, fullPath, String.valueOf(mountId), account(context)});
    }

    public Cursor getUploadingItem(Context context, String fullPath, int mountId, String filehash) {
        return query(context, "type=? AND server_path=? AND mount_id=? AND filehash=? AND account=?",
                new String[]{TYPE_UPLOAD, fullPath, String.valueOf(mountId), filehash, account(context)});
    }

    public Cursor getDialogUploadingItem(Context context, String dialogId, String filehash) {
        return query(context, "type=? AND dialogid=? AND filehash=? AND account=?",
                new String[]{TYPE_UPLOAD, dialogId, filehash, account(context)});
    }

    /**
     * 未完成的下载（等待、进行中、出错）
     */
    public Cursor getDownloadCursor(Context context) {
        // Every status except success counts, so pending, running, failed and canceled rows all
        // appear. Rows whose visible column holds another value are left out.
        return query(context, "type=? AND status!=? AND visible=? AND account=?",
                new String[]{TYPE_DOWNLOAD, String.valueOf(DatabaseColumns.NetColumns.STATUS_SUCCESS),
                        String.valueOf(DatabaseColumns.NetColumns.VISIBLE_YES), account(context)});
    }

    public Cursor getUploadCursor(Context context) {
        return query(context, "type=? AND status!=? AND visible=? AND account=?",
                new String[]{TYPE_UPLOAD, String.valueOf(DatabaseColumns.NetColumns.STATUS_SUCCESS),
                        String.valueOf(DatabaseColumns.NetColumns.VISIBLE_YES), account(context)});
    }

    /**
     * Not filtered by type, so finished downloads and uploads come back together.
     */
    public Cursor getCompleteCursor(Context context) {
        return query(context, "status=? AND visible=? AND account=?",
                new String[]{String.valueOf(DatabaseColumns.NetColumns.STATUS_SUCCESS),
                        String.valueOf(DatabaseColumns.NetColumns.VISIBLE_YES), account(context)});
    }

    /**
     * 下一条等待中的任务
     */
    public FileSyncDBItemInfo getNextPendingItem(Context context, int type) {
        // Takes the first row in _id order, which is the oldest pending task of that type for this
        // account. The cursor is closed in finally whether or not a row was found, and null means
        // nothing is waiting.
        Cursor cursor = query(context, "type=? AND status=? AND account=?",
                new String[]{String.valueOf(type), String.valueOf(DatabaseColumns.NetColumns.STATUS_PENDING),
                        account(context)});
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? new FileSyncDBItemInfo(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    // ---------------- 修改 ----------------

    private void update(Context context, long id, ContentValues values) {
        context.getContentResolver().update(itemUri(id), values, null, null);
    }

    private void setStatus(Context context, long id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        update(context, id, values);
    }

    /**
     * Sets current and total to the final size so progress reads complete, and stores the hash
     * known at completion.
     */
    public void setItemSuccess(Context context, long id, long size, String filehash) {
        ContentValues values = new ContentValues();
        values.put("status", DatabaseColumns.NetColumns.STATUS_SUCCESS);
        values.put("current", size);
        values.put("total", size);
        values.put("filehash", filehash);
        update(context, id, values);
    }

    public void setItemError(Context context, long id) {
        setStatus(context, id, DatabaseColumns.NetColumns.STATUS_ERROR);
    }

    public void setItemCanceled(Context context, long id) {
        setStatus(context, id, DatabaseColumns.NetColumns.STATUS_CANCELED);
    }

    public void setItemRunning(Context context, long id) {
        setStatus(context, id, DatabaseColumns.NetColumns.STATUS_RUNNING);
    }

    /**
     * Changes only the counters; the status stays as setItemRunning left it.
     */
    public void setItemProgress(Context context, long id, long current, long total) {
        ContentValues values = new ContentValues();
        values.put("current", current);
        values.put("total", total);
        update(context, id, values);
    }

    /**
     * 重新排队
     */
    public void setItemReload(Context context, long id) {
        ContentValues values = new ContentValues();
        values.put("status", DatabaseColumns.NetColumns.STATUS_PENDING);
        values.put("current", 0);
        values.putNull("error_description");
        update(context, id, values);
        // Progress was reset to 0 and the old error text cleared; start then makes sure a worker
        // is alive to take the row again.
        PoolManager.getInstance().start(context);
    }

    public void setItemReload(Context context, String fullPath, int mountId) {
        ContentValues values = new ContentValues();
        values.put("status", DatabaseColumns.NetColumns.STATUS_PENDING);
        values.put("current", 0);
        values.putNull("error_description");
        // Matches every upload row with this path and mount rather than a single id, and requeues
        // all of them.
        context.getContentResolver().update(contentUri(), values, "type=? AND server_path=? AND mount_id=?",
                new String[]{TYPE_UPLOAD, fullPath, String.valueOf(mountId)});
        PoolManager.getInstance().start(context);
    }

    public void updateOperation(Context context, long id, int operation) {
        ContentValues values = new ContentValues();
        values.put("operation", operation);
        update(context, id, values);
    }

    // ---------------- 删除 ----------------

    public void deleteNetItem(Context context, long id) {
        // Any running task for this id is told to stop before its row is deleted.
        PoolManager.getInstance().stop(id);
        context.getContentResolver().delete(itemUri(id), null, null);
    }

    public void deleteSpecialItem(Context context, String fullPath, int dataType) {
        stopMatching(context, "type=? AND server_path=? AND data_type=?",
                new String[]{TYPE_DOWNLOAD, fullPath, String.valueOf(dataType)});
    }

    public void deleteUploadingItem(Context context, String fullPath, int mountId) {
        stopMatching(context, "type=? AND server_path=? AND mount_id=?",
                new String[]{TYPE_UPLOAD, fullPath, String.valueOf(mountId)});
    }

    public void deleteCompleteItemAll(Context context) {
        // Removes finished rows of both types for this account. Only successful rows match, so no
        // running task needs stopping.
        context.getContentResolver().delete(contentUri(), "status=? AND account=?",
                new String[]{String.valueOf(DatabaseColumns.NetColumns.STATUS_SUCCESS), account(context)});
    }

    /**
     * Queries only _id using the same selection as the delete and stops each matching running
     * task. The rows are then deleted, so tasks running at query time are stopped before their
     * rows disappear.
     */
    private void stopMatching(Context context, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(contentUri(), new String[]{"_id"}, selection, args, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PoolManager.getInstance().stop(cursor.getLong(0));
            }
            cursor.close();
        }
        context.getContentResolver().delete(contentUri(), selection, args);
    }
}
