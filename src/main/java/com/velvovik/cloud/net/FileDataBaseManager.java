/*
 * Keeps each mount's compare_sync table, the local record of a mount's files and their sync state,
 * in step with server listings, local edits and the upload queue. Most methods open the mount's
 * database through DataBaseHelper.getCompareDB while holding the lock object that CompareManager
 * gives out for that mount, so reads and writes for one mount run one at a time. A row's status
 * holds a SyncStatus ordinal: addFile writes UPLOADING for new files, addUploadFileByMount sends
 * those rows and flagSynced turns them SYNCED, addFileList merges a server listing as REMOTE rows,
 * and deleteFile marks DISKDELETE, which the read queries filter out.
 */
package com.velvovik.cloud.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FileOperationData;
import com.velvovik.cloud.database.DataBaseHelper;
import com.velvovik.cloud.database.DatabaseColumns;
import com.velvovik.cloud.database.DatabaseColumns.SyncStatus;
import com.velvovik.cloud.database.UtilSQLite;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.cloud.tansinterface.YKUtilOffline;
import com.velvovik.library.CustomApplication;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilFile;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Used as one shared instance through getInstance. It has no instance fields, so all state lives
 * in the per-mount databases and in the FileData objects that callers pass in.
 */
@NBSInstrumented
public class FileDataBaseManager {

    /**
     * Log tag used by the exception log in addFileList.
     */
    private static final String TAG = "FileDataBaseManager";

    /**
     * Positions of columns in FILE_COLS, used as cursor indexes by every query that projects
     * FILE_COLS. Each must match its name's place in that array, so putting a new column in the
     * middle of FILE_COLS shifts every later index.
     */
    private static final int COLUMN_PATH = 0;
    private static final int COLUMN_PARENT = 1;
    private static final int COLUMN_DIR = 2;
    private static final int COLUMN_FILEHASH = 3;
    private static final int COLUMN_FILESIZE = 4;
    private static final int COLUMN_UUIDHASH = 5;
    private static final int COLUMN_LASTTIME = 6;
    private static final int COLUMN_LASTMEMBERID = 7;
    private static final int COLUMN_LASTMEMBENAME = 8;
    private static final int COLUMN_VERSION = 9;
    private static final int COLUMN_STATUS = 10;
    private static final int COLUMN_CREATORID = 11;
    private static final int COLUMN_CREATORTIME = 12;
    private static final int COLUMN_CREATORNAME = 13;
    private static final int COLUMN_FILENAME = 14;
    private static final int COLUMN_TYPE = 15;
    private static final int COLUMN_FILE_URL = 16;
    private static final int COLUMN_PHOTO_DATELINE = 17;
    private static final int COLUMN_LOCK = 18;
    private static final int COLUMN_PROPERTY = 19;

    /**
     * Projection shared by the row-reading queries, and also passed comma-joined to the insert
     * helper in addFile. Its order defines the COLUMN_ indexes above. compare_sync also has
     * columns such as locktime, lockid, lockname, diskversion, actlast and isupdate, which are
     * written in this class but not read through this array.
     */
    private static final String[] FILE_COLS = new String[]{"path", "parent", "dir", "filehash", "filesize", "uuidhash", "lasttime", "lastid", "lastname", "version", "status", "creatorid", "creatortime", "creatorname", "filename", "type", "file_url", "photo_dateline", "lock", "property"};


    private static final int CACHE_CAPACITY = 32;

    /**
     * Private, so the only instance is the one SingletonHolder creates.
     */
    private FileDataBaseManager() {

    }

    /**
     * The JVM initializes the holder class on the first call, so the instance is created lazily.
     */
    public static FileDataBaseManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Lists the children of one folder, matched on the exact parent value. Soft-deleted rows are
     * skipped, and so are queued or uploading rows when isContainUploading is false. Folders come
     * first (dir DESC puts 1 before 0), then rows are sorted by path. Returns an empty list, not
     * null, when the database is not open or the query gives no cursor.
     */
    public ArrayList<FileData> getFilesFromDataBase(String fullPath, int mountId, boolean isContainUploading) {
        // The per-mount lock from CompareManager puts this read in line with writes such as
        // addFileList on the same mount.
        synchronized (CompareManager.getInstance(mountId).getLock()) {
            int memberId = YKHttpEngine.getInstance().getMemberId();
            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), mountId);
            SQLiteDatabase sqlDb = db.getReadableDatabase();
            ArrayList<FileData> files = new ArrayList<FileData>();
            if (sqlDb != null && sqlDb.isOpen()) {
                // The status filters are concatenated ordinals, while the parent is a bound
                // argument. With isContainUploading false the selection reads parent= ? AND
                // status!=DISKDELETE AND status!=ADDED_UPLOAD_QUEUE AND status!=UPLOADING, each
                // status written as its ordinal.
                Cursor cursor = UtilSQLite.getInstance().openQuery("compare_sync", FILE_COLS, "parent= ? AND status!=" + SyncStatus.DISKDELETE.ordinal()
                                + (isContainUploading ? "" : (" AND status!=" + SyncStatus.ADDED_UPLOAD_QUEUE.ordinal() + " AND status!=" + SyncStatus.UPLOADING.ordinal()))
                        , new String[]{fullPath}, null, sqlDb, "dir DESC,path ASC", null);
                // A null cursor returns the still-empty list without writing the endgetFile log
                // line.
                if (cursor == null) {
                    return files;
                }
                FileData fileData;
                // On an empty cursor, isAfterLast is true after moveToFirst, so the loop body does
                // not run.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    fileData = new FileData();
                    fileData.setFullpath(cursor.getString(COLUMN_PATH));
                    fileData.setUpFullpath(cursor.getString(COLUMN_PARENT));
                    fileData.setDir(cursor.getInt(COLUMN_DIR));
                    fileData.setFilehash(cursor.getString(COLUMN_FILEHASH));
                    fileData.setFilesize(cursor.getLong(COLUMN_FILESIZE));
                    fileData.setUuidHash(cursor.getString(COLUMN_UUIDHASH));
                    // lasttime becomes the FileData dateline, which addFileList compares with the
                    // server's time to decide which side wins.
                    fileData.setDateline(cursor.getLong(COLUMN_LASTTIME));
                    fileData.setLastMemberId(cursor.getInt(COLUMN_LASTMEMBERID));
                    // The member id is read once per call. A row last changed by the signed-in
                    // member shows the localized "me" string instead of the stored name.
                    fileData.setLastMemberName(fileData.getLastMemberId() == memberId ? CustomApplication.getInstance().getString(R.string.me) : cursor.getString(COLUMN_LASTMEMBENAME));
                    fileData.setCreateId(cursor.getInt(COLUMN_CREATORID));
                    fileData.setCreateMemberName(cursor.getString(COLUMN_CREATORNAME));
                    fileData.setCreateTime(cursor.getLong(COLUMN_CREATORTIME));
                    fileData.setFilename(cursor.getString(COLUMN_FILENAME));
                    fileData.setMountId(mountId);
                    fileData.setLock(cursor.getInt(COLUMN_LOCK));
                    // Unlike getFolderFromPath, this mapping also fills lock and state.
                    // addFileList relies on both when it compares local rows with the server list
                    // and decides which rows to keep.
                    fileData.setState(cursor.getInt(COLUMN_STATUS));
                    fileData.setProperty(cursor.getString(COLUMN_PROPERTY));

                    files.add(fileData);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            DebugFlag.logInfo("sql", "endgetFile");
            return files;
        }
    }

    /**
     * Logging wrapper with the same filters and ordering as getFilesFromDataBase.
     */
    public ArrayList<FileData> getFilesFromPath(String fullPath, int mountId, boolean isContainUploading) {
        DebugFlag.logInfo("sql", "getFilesFromPath:" + fullPath);
        return getFilesFromDataBase(fullPath, mountId, isContainUploading);
    }

    /**
     * Lists only the sub-folders (dir=1) of one parent, leaving out soft-deleted, queued and
     * uploading rows, sorted by path. The stored lastname is used as is. Lock and state are not
     * read.
     */
    public ArrayList<FileData> getFolderFromPath(String fullPath, int mountId) {
        synchronized (CompareManager.getInstance(mountId).getLock()) {
            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), mountId);
            SQLiteDatabase sqlDb = db.getReadableDatabase();
            ArrayList<FileData> files = new ArrayList<FileData>();
            if (sqlDb != null && sqlDb.isOpen()) {
                Cursor cursor = UtilSQLite.getInstance().openQuery("compare_sync", FILE_COLS, "parent= ? AND status!=" + SyncStatus.DISKDELETE.ordinal() + " AND status!=" + SyncStatus.ADDED_UPLOAD_QUEUE.ordinal() + " AND dir=1" + " AND status!=" + SyncStatus.UPLOADING.ordinal(), new String[]{fullPath}, null, sqlDb, "path ASC", null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        FileData fileData = new FileData();
                        fileData.setFullpath(cursor.getString(COLUMN_PATH));
                        fileData.setUpFullpath(cursor.getString(COLUMN_PARENT));
                        fileData.setDir(cursor.getInt(COLUMN_DIR));
                        fileData.setFilehash(cursor.getString(COLUMN_FILEHASH));
                        fileData.setFilesize(cursor.getLong(COLUMN_FILESIZE));
                        fileData.setUuidHash(cursor.getString(COLUMN_UUIDHASH));
                        fileData.setDateline(cursor.getLong(COLUMN_LASTTIME));
                        fileData.setLastMemberId(cursor.getInt(COLUMN_LASTMEMBERID));
                        fileData.setLastMemberName(cursor.getString(COLUMN_LASTMEMBENAME));
                        fileData.setCreateId(cursor.getInt(COLUMN_CREATORID));
                        fileData.setCreateMemberName(cursor.getString(COLUMN_CREATORNAME));
                        fileData.setCreateTime(cursor.getLong(COLUMN_CREATORTIME));
                        fileData.setFilename(cursor.getString(COLUMN_FILENAME));
                        fileData.setProperty(cursor.getString(COLUMN_PROPERTY));
                        fileData.setMountId(mountId);
                        files.add(fileData);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
            return files;
        }
    }

    /**
     * 插入同步后的数据库
     *
     * @param path       当前同步路径
     */
    public void addFileList(ArrayList<FileData> list, int mountId, String path) {
        // Merges a server listing of folder path into the local table in one transaction. New
        // paths are inserted as REMOTE, changed ones are updated, local rows missing from the
        // server are deleted, and rows still waiting to upload are kept. list is also changed in
        // place, so the caller sees local values for kept rows and sees pending uploads appended.
        // Java monitors are reentrant, so the nested getFilesFromDataBase call takes the same
        // mount lock again without blocking.
        synchronized (CompareManager.getInstance(mountId).getLock()) {
            // Shallow clone: netList holds the same FileData objects as list, so fields set on
            // them later show through list too. Only adding or removing elements stays separate.
            ArrayList<FileData> netList = (ArrayList<FileData>) list.clone();
            // A leading header entry is not a file and is dropped from the working copy only. list
            // keeps it.
            if (netList.size() > 0 && netList.get(0).isHeader()) {
                netList.remove(0);
            }

            //未排除正在上传文件
            ArrayList<FileData> removeList = getFilesFromDataBase(path, mountId, true);

            //网络列表中也有的项，从removeList移到removeEqualsList
            Iterator<FileData> it = removeList.iterator();
            // After this loop, removeList holds only local rows whose path is absent from the
            // server list, and removeEqualsList holds the local rows the server also has. Example:
            // local a.txt and b.txt against server a.txt and c.txt give removeList [b.txt] and
            // removeEqualsList [a.txt].
            ArrayList<FileData> removeEqualsList = new ArrayList<FileData>();
            while (it.hasNext()) {
                FileData item = it.next();
                for (FileData fileData : netList) {
                    if (item.getFullpath().equals(fileData.getFullpath())) {
                        // Iterator.remove lets removeList shrink while it is being walked. break
                        // stops at the first path match.
                        it.remove();
                        removeEqualsList.add(item);
                        break;
                    }
                }
            }

            //去掉与数据库中完全相同的项，剩下的需要插入或更新
            ArrayList<FileData> insertList = (ArrayList<FileData>) netList.clone();
            // insertList starts with every server item and loses each one that matches a local row
            // on path, filehash, lock, uuidhash, property and state. An item that differs in any
            // of these stays and is written below. In the example above c.txt stays, and a.txt
            // stays only if one of those fields differs.
            Iterator<FileData> it2 = insertList.iterator();
            while (it2.hasNext()) {
                FileData fileData = it2.next();
                for (FileData equalsItem : removeEqualsList) {
                    if (fileData.getFullpath().equals(equalsItem.getFullpath()) &&
                            fileData.getFilehash().equals(equalsItem.getFilehash()) && fileData.getLock() == equalsItem.getLock() &&
                            fileData.getUuidHash().equals(equalsItem.getUuidHash()) &&
                            fileData.getProperty().equals(equalsItem.getProperty()) &&
                            fileData.getState() == equalsItem.getState()) {
                        it2.remove();
                        break;
                    }
                }
            }

            // Logs the size of the incoming list, header included, not the size of insertList.
            DebugFlag.logInfo("sql", "check insert update delete size" + list.size());

            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), mountId);
            // If the writable handle is not open, the whole merge is skipped and both the table
            // and list stay unchanged.
            SQLiteDatabase sqlDb = db.getWritableDatabase();
            if (sqlDb != null && sqlDb.isOpen()) {
                Cursor cursor = null;
                // Everything below commits together. An exception skips setTransactionSuccessful,
                // so endTransaction in finally rolls back every insert, update and delete of this
                // call, but changes already made to list stay.
                sqlDb.beginTransaction();
                try {
                    //更新数据库
                    //先判断是否是已经存在数据库，再更新
                    for (FileData item : insertList) {
                        // Looks up the stored row for the path. The instanceof test decides
                        // whether the call goes through NBSSQLiteInstrumentation or straight to
                        // the database, with the same arguments either way.
                        if (!(sqlDb instanceof SQLiteDatabase)) {
                            cursor = sqlDb.query("compare_sync", new String[]{"status", "lasttime", "filehash", "filesize", "lock"}, "path=?", new String[]{item.getFullpath()}, null, null, null);
                        } else {
                            cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) sqlDb, "compare_sync", new String[]{"status", "lasttime", "filehash", "filesize", "lock"}, "path=?", new String[]{item.getFullpath()}, null, null, null);
                        }
                        // No stored row: the server item is inserted as REMOTE. Lock details,
                        // diskversion and actlast are zeroed, and photo_dateline is copied from
                        // the item's dateline.
                        if (cursor == null || cursor.getCount() == 0) {
                            ContentValues values = new ContentValues();
                            values.put("path", item.getFullpath());
                            values.put("parent", item.getUpFullpath());
                            values.put("filename", item.getFilename());
                            values.put("dir", item.getDir());
                            values.put("filehash", item.getFilehash());
                            values.put("filesize", item.getFilesize());
                            values.put("uuidhash", item.getUuidHash());
                            values.put("lasttime", item.getDateline());
                            values.put("lastid", item.getLastMemberId());
                            values.put("lastname", item.getLastMemberName());
                            values.put("creatortime", item.getCreateTime());
                            values.put("creatorid", item.getCreateId());
                            values.put("creatorname", item.getCreateMemberName());
                            values.put("lock", item.getLock());
                            values.put("locktime", 0);
                            values.put("lockid", 0);
                            values.put("lockname", "");
                            values.put("status", SyncStatus.REMOTE.ordinal());
                            values.put("diskversion", 0);
                            values.put("actlast", 0);
                            values.put("photo_dateline", item.getDateline());
                            values.put("property", item.getProperty());

                            if (!(sqlDb instanceof SQLiteDatabase)) {
                                sqlDb.insert("compare_sync", Util.strArrayToString(MountDataBaseManager.SYNC_COLS, ","), values);
                            } else {
                                NBSSQLiteInstrumentation.insert((SQLiteDatabase) sqlDb, "compare_sync", Util.strArrayToString(MountDataBaseManager.SYNC_COLS, ","), values);
                            }
                        } else {
                            // A row exists: status, lasttime, filehash, filesize and lock are read
                            // by position, in the order of the projection above, to decide whether
                            // the local copy wins.
                            if (cursor.moveToFirst()) {
                                int state = cursor.getInt(0);
                                long dateline = cursor.getLong(1);
                                String filehash = cursor.getString(2);
                                long filesize = cursor.getLong(3);
                                int lock = cursor.getInt(4);

                                // Local wins when the row is queued or uploading, or when the
                                // server time is older than the local one and the row is not in
                                // upload error. Example: server dateline 100, local lasttime 120
                                // and status REMOTE give a local win. Nothing is written, and the
                                // stored values are copied into the matching entries.
                                if (state == SyncStatus.UPLOADING.ordinal() || state == SyncStatus.ADDED_UPLOAD_QUEUE.ordinal() || (item.getDateline() < dateline && state != SyncStatus.UPLOADING_ERROR.ordinal())) {
                                    // Both loops copy the stored filehash, time, size and lock
                                    // into the first entry with the same path, one in list and one
                                    // in netList.
                                    for (FileData itemDb : list) {
                                        if (!item.getFullpath().equals(itemDb.getFullpath())) {
                                            continue;
                                        }
                                        itemDb.setFilehash(filehash);
                                        itemDb.setDateline(dateline);
                                        itemDb.setFilesize(filesize);
                                        itemDb.setLock(lock);
                                        break;
                                    }

                                    for (FileData itemDb : netList) {
                                        if (!itemDb.getFullpath().equals(item.getFullpath())) {
                                            continue;
                                        }
                                        itemDb.setFilehash(filehash);
                                        itemDb.setDateline(dateline);
                                        itemDb.setFilesize(filesize);
                                        itemDb.setLock(lock);
                                        break;
                                    }
                                } else {
                                    // Server wins: the row is overwritten with the server's
                                    // fields. The creator columns keep their stored values.
                                    ContentValues values = new ContentValues();
                                    values.put("path", item.getFullpath());
                                    values.put("parent", item.getUpFullpath());
                                    values.put("filename", item.getFilename());
                                    values.put("dir", item.getDir());
                                    values.put("filehash", item.getFilehash());
                                    values.put("filesize", item.getFilesize());
                                    values.put("uuidhash", item.getUuidHash());
                                    values.put("lasttime", item.getDateline());
                                    // A row in CACHING keeps that status. Any other status is set
                                    // to REMOTE.
                                    if (state != SyncStatus.CACHING.ordinal()) {
                                        values.put("status", SyncStatus.REMOTE.ordinal());
                                    }
                                    values.put("lastid", item.getLastMemberId());
                                    values.put("lastname", item.getLastMemberName());
                                    values.put("lockname", "");
                                    values.put("lock", item.getLock());
                                    values.put("property", item.getProperty());

                                    if (!(sqlDb instanceof SQLiteDatabase)) {
                                        sqlDb.update("compare_sync", values, "path= ?", new String[]{item.getFullpath()});
                                    } else {
                                        NBSSQLiteInstrumentation.update((SQLiteDatabase) sqlDb, "compare_sync", values, "path= ?", new String[]{item.getFullpath()});
                                    }
                                }
                            }
                        }

                        // Closed for each item because cursor is reassigned on the next pass. The
                        // finally block covers a cursor left open by an exception.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    //删除数据库
                    for (FileData item : removeList) {
                        //创建文件时，优先创建本地再上传，同步时会出现该情况
                        if (item.getState() == SyncStatus.UPLOADING.ordinal() || item.getState() == SyncStatus.ADDED_UPLOAD_QUEUE.ordinal() || item.getState() == SyncStatus.UPLOADING_ERROR.ordinal()) {
                            // A local-only row still waiting to upload (uploading, queued or
                            // upload error) is kept, not deleted. Its state and local fields are
                            // copied onto the same-path entry of list. If list has no such entry,
                            // the row itself is appended to both list and netList so the caller
                            // still shows it.
                            boolean isExists = false;
                            for (FileData dbItem : list) {
                                if (!item.getFullpath().equals(dbItem.getFullpath())) {
                                    continue;
                                }
                                dbItem.setState(item.getState());
                                dbItem.setFilehash(item.getFilehash());
                                dbItem.setFilesize(item.getFilesize());
                                dbItem.setDateline(item.getDateline());
                                dbItem.setLastMemberId(item.getLastMemberId());
                                dbItem.setLastMemberName(item.getLastMemberName());
                                dbItem.setLock(item.getLock());
                                isExists = true;
                                break;
                            }

                            if (!isExists) {
                                list.add(item);
                                netList.add(item);
                            }
                        }
                        //删除
                        else {
                            // Any other local-only row no longer exists on the server and is
                            // removed outright, not soft-deleted with DISKDELETE.
                            if (!(sqlDb instanceof SQLiteDatabase)) {
                                sqlDb.delete("compare_sync", "path= ?", new String[]{item.getFullpath()});
                            } else {
                                NBSSQLiteInstrumentation.delete((SQLiteDatabase) sqlDb, "compare_sync", "path= ?", new String[]{item.getFullpath()});
                            }
                        }
                    }

                    // Reached only when every insert, update and delete above ran without an
                    // exception.
                    sqlDb.setTransactionSuccessful();
                } catch (Exception e) {
                    // The exception is logged and not rethrown, so callers get a normal return
                    // even after a rollback.
                    DebugFlag.logException(TAG, "addFileList:" + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    sqlDb.endTransaction();
                }
            }
        }
    }


    /**
     * Sets the lock column of one path. The existence query only gates the update, so a path with
     * no row stays absent and is not created.
     */
    public void updateLockState(int mountId, String fullpath, int columnLock) {
        synchronized (CompareManager.getInstance(mountId).getLock()) {
            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), mountId);
            SQLiteDatabase sqlDb = db.getWritableDatabase();
            if (sqlDb != null && sqlDb.isOpen()) {
                String selection = "path = ?";
                ContentValues values = new ContentValues();
                values.put("lock", columnLock);
                Cursor cursor = UtilSQLite.getInstance().openQuery("compare_sync", FILE_COLS, selection, new String[]{fullpath}, null, sqlDb, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    UtilSQLite.getInstance().update("compare_sync", values, selection, new String[]{fullpath}, sqlDb);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Stores a SyncStatus ordinal for one path when a row exists. Soft-deleted rows match too,
     * because the query filters only on path.
     */
    public void updateFileSyncStateFromDataBase(int mountId, String fullpath, SyncStatus state) {
        synchronized (CompareManager.getInstance(mountId).getLock()) {
            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), mountId);
            SQLiteDatabase sqlDb = db.getWritableDatabase();
            if (sqlDb != null && sqlDb.isOpen()) {
                String selection = "path = ?";
                ContentValues values = new ContentValues();
                values.put("status", state.ordinal());
                Cursor cursor = UtilSQLite.getInstance().openQuery("compare_sync", FILE_COLS, selection, new String[]{fullpath}, null, sqlDb, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    UtilSQLite.getInstance().update("compare_sync", values, selection, new String[]{fullpath}, sqlDb);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * The in-memory state changes first, whether or not the database write takes place.
     */
    public void updateFileState(FileData fileData, SyncStatus state) {
        fileData.setState(state.ordinal());
        updateFileSyncStateFromDataBase(fileData.getMountId(), fileData.getFullpath(), state);
    }

    /**
     * 添加文件或文件夹
     */
    public void addFile(FileData data) {
        // Records a file or folder created locally by the current member, either inserting a new
        // row or overwriting an existing one. Files get status UPLOADING, which is the status
        // addUploadFileByMount queries for. Folders get SYNCED. lasttime, lastid and lastname come
        // from the current account and the clock, not from data.
        synchronized (CompareManager.getInstance(data.getMountId()).getLock()) {
            AccountInfoData accountInfoData = YKHttpEngine.getInstance().getAccountInfoData();
            String memberName = accountInfoData.getMemberName();
            int memberId = accountInfoData.getMemberId();
            long dateline = Util.getUnixDateline();

            // isupdate marks a write over an existing path that is not soft-deleted. fileExist
            // ignores DISKDELETE rows, so re-creating a soft-deleted path stores 0. isFileUpdate
            // reads this flag back.
            boolean isUpdate = fileExist(data.getFullpath(), data.getMountId());


            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), data.getMountId());
            SQLiteDatabase sqlDb = db.getWritableDatabase();
            if (sqlDb != null && sqlDb.isOpen()) {
                String selection = "path = ?";
                // This query has no status filter, so a soft-deleted row for the path counts as
                // present and is overwritten rather than duplicated.
                Cursor cursor = UtilSQLite.getInstance().openQuery("compare_sync", FILE_COLS, selection, new String[]{data.getFullpath()}, null, sqlDb, null, null);
                if (cursor != null) {
                    ContentValues values = new ContentValues();
                    values.put("path", data.getFullpath());
                    values.put("parent", data.getUpFullpath());
                    values.put("filename", data.getFilename());
                    values.put("dir", data.getDir());
                    values.put("filehash", data.getFilehash());
                    values.put("filesize", data.getFilesize());
                    values.put("uuidhash", data.getUuidHash());
                    values.put("lasttime", dateline);
                    values.put("lastid", memberId);
                    values.put("lastname", memberName);
                    values.put("type", data.isSync() ? 1 : 0);
                    // file_url keeps the local path that addUploadFileByMount uploads from for
                    // type 1 rows.
                    values.put("file_url", data.getFileUri());
                    values.put("status", data.getDir() == 1 ? SyncStatus.SYNCED.ordinal() : SyncStatus.UPLOADING.ordinal());
                    values.put("property", data.getProperty());
                    values.put("photo_dateline", data.getPhotoDateline());
                    values.put("isupdate", isUpdate ? 1 : 0);

                    // The creator columns are set only on a fresh insert, so overwriting a row
                    // keeps its original creator.
                    if (cursor.getCount() == 0) {
                        values.put("creatortime", dateline);
                        values.put("creatorid", memberId);
                        values.put("creatorname", memberName);
                        UtilSQLite.getInstance().insert("compare_sync", Util.strArrayToString(FILE_COLS, ","), values, sqlDb);
                    } else {
                        // An existing folder row is left untouched. Only files are rewritten,
                        // which also puts them back to UPLOADING.
                        if (data.getDir() != 1) {
                            UtilSQLite.getInstance().update("compare_sync", values, selection, new String[]{data.getFullpath()}, sqlDb);
                        }
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Reads the isupdate flag that addFile stored. Returns false when the row is missing, the flag
     * is 0, or the database is not open.
     */
    public boolean isFileUpdate(int mountId, String fullpath) {
        synchronized (CompareManager.getInstance(mountId).getLock()) {
            boolean isUpdate = false;
            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), mountId);
            SQLiteDatabase sqlDb = db.getReadableDatabase();
            if (sqlDb != null && sqlDb.isOpen()) {
                String selection = "path = ?";
                Cursor cursor = UtilSQLite.getInstance().openQuery("compare_sync", new String[]{"isupdate"}, selection, new String[]{fullpath}, null, sqlDb, null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        isUpdate = cursor.getInt(0) == 1 ? true : false;
                    }
                    cursor.close();
                }
            }
            return isUpdate;
        }
    }

    /**
     * Restores one row from fileData and marks it SYNCED. Nothing is inserted when the path has no
     * row. creatortime is taken from fileData's dateline. lock and property are not written and
     * keep their stored values.
     */
    public void revertData(FileData fileData) {
        synchronized (CompareManager.getInstance(fileData.getMountId()).getLock()) {
            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), fileData.getMountId());
            SQLiteDatabase sqlDb = db.getWritableDatabase();
            if (sqlDb != null && sqlDb.isOpen()) {
                String selection = "path = ?";
                Cursor cursor = UtilSQLite.getInstance().openQuery("compare_sync", FILE_COLS, selection, new String[]{fileData.getFullpath()}, null, sqlDb, null, null);
                if (cursor != null) {
                    ContentValues values = new ContentValues();
                    values.put("path", fileData.getFullpath());
                    values.put("parent", fileData.getUpFullpath());
                    values.put("filename", fileData.getFilename());
                    values.put("dir", fileData.getDir());
                    values.put("filehash", fileData.getFilehash());
                    values.put("filesize", fileData.getFilesize());
                    values.put("uuidhash", fileData.getUuidHash());
                    values.put("lasttime", fileData.getDateline());
                    values.put("lastid", fileData.getLastMemberId());
                    values.put("lastname", fileData.getLastMemberName());
                    values.put("creatortime", fileData.getDateline());
                    values.put("creatorid", fileData.getCreateId());
                    values.put("creatorname", fileData.getCreateMemberName());
                    values.put("type", fileData.isSync() ? 1 : 0);
                    values.put("status", SyncStatus.SYNCED.ordinal());

                    if (cursor.getCount() != 0) {
                        UtilSQLite.getInstance().update("compare_sync", values, selection, new String[]{fileData.getFullpath()}, sqlDb);
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Marks an upload as cancelling, first on fileData and then in the table, and asks NetManager
     * to drop the pending item for that path. The in-memory state changes even when the database
     * is not open, and in that case NetManager is not called.
     */
    public void cancelUploadingData(FileData fileData) {
        synchronized (CompareManager.getInstance(fileData.getMountId()).getLock()) {
            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), fileData.getMountId());
            SQLiteDatabase sqlDb = db.getWritableDatabase();

            String fullPath = fileData.getFullpath();
            fileData.setState(SyncStatus.UPLOAD_CANCELING.ordinal());
            if (sqlDb != null && sqlDb.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("status", SyncStatus.UPLOAD_CANCELING.ordinal());

                UtilSQLite.getInstance().update("compare_sync", values, "path =  ?", new String[]{fullPath}, sqlDb);

                NetManager.getInstance().deleteUploadingItem(CustomApplication.getInstance(), fileData.getFullpath(), fileData.getMountId());

            }
        }
    }

    /**
     * Puts a row back to UPLOADING, the status addUploadFileByMount picks up, and has NetManager
     * mark the item for reload. fileData's own state is not changed here.
     */
    public void reUploadFile(FileData fileData) {
        synchronized (CompareManager.getInstance(fileData.getMountId()).getLock()) {
            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), fileData.getMountId());
            SQLiteDatabase sqlDb = db.getWritableDatabase();

            String fullPath = fileData.getFullpath();
            if (sqlDb != null && sqlDb.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("status", SyncStatus.UPLOADING.ordinal());

                UtilSQLite.getInstance().update("compare_sync", values, "path =  ?", new String[]{fullPath}, sqlDb);

                NetManager.getInstance().setItemReload(CustomApplication.getInstance(), fileData.getFullpath(), fileData.getMountId());
            }
        }
    }

    /**
     * Soft delete: the row stays with status DISKDELETE, which fileExist, getFileByPath and the
     * listing queries filter out. Rows under a deleted folder are not changed here. For files, the
     * pending upload item is removed as well.
     */
    public void deleteFile(FileData deleteData) {
        synchronized (CompareManager.getInstance(deleteData.getMountId()).getLock()) {
            DebugFlag.logInfo("operation", "deleteFile(): mountId=>" + deleteData.getMountId() + ":fullPath=>" + deleteData.getFullpath());
            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), deleteData.getMountId());
            SQLiteDatabase sqlDb = db.getWritableDatabase();

            String fullPath = deleteData.getFullpath();
            if (sqlDb != null && sqlDb.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("status", SyncStatus.DISKDELETE.ordinal());

                UtilSQLite.getInstance().update("compare_sync", values, "path =  ?", new String[]{fullPath}, sqlDb);

                if (deleteData.getDir() != 1) {
                    NetManager.getInstance().deleteUploadingItem(CustomApplication.getInstance(), deleteData.getFullpath(), deleteData.getMountId());
                }

            }
        }
    }

    /**
     * Renames a row and moves all rows below it. The row's own path and filename are updated
     * first, then one UPDATE rewrites the path and parent prefixes of its descendants. The row's
     * parent is not changed.
     */
    public void renameFile(FileData orginData, String renamePath) {
        synchronized (CompareManager.getInstance(orginData.getMountId()).getLock()) {
            DebugFlag.logInfo("opration", "renameFile(): mountId=>" + orginData.getMountId() + ":fullPath=>" + orginData.getFullpath() + ":renamepath=>" + renamePath);
            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), orginData.getMountId());
            SQLiteDatabase sqlDb = db.getWritableDatabase();

            String fullPath = orginData.getFullpath();
            if (sqlDb != null && sqlDb.isOpen()) {
                ContentValues values = new ContentValues();
                // Single quotes are doubled because these values are spliced into SQL string
                // literals below. renamePath in ContentValues is bound, so it stays as given.
                String reRenamePath = renamePath.replace("'", "''");
                String reFullPath = fullPath.replace("'", "''");
                values.put("path", renamePath);
                values.put("filename", Util.getNameFromPath(renamePath));

                String where = "path='" + reFullPath + "'";
                // Prefix for deeper descendants, with a trailing slash added when missing so the
                // LIKE does not catch siblings whose names merely start the same way. For docs the
                // prefix docs/ matches docs/sub/ but not docs2/.
                String reFullPrefix = reFullPath.endsWith("/") ? reFullPath : reFullPath + "/";

                if (!(sqlDb instanceof SQLiteDatabase)) {
                    sqlDb.update("compare_sync", values, where, null);
                } else {
                    NBSSQLiteInstrumentation.update((SQLiteDatabase) sqlDb, "compare_sync", values, where, null);
                }

                // Example, renaming docs/ to files/: a child with path docs/a.txt and parent docs/
                // matches parent='docs/'. Its path becomes files/ followed by substr('docs/a.txt',
                // 6), which is files/a.txt, and its parent becomes files/. A grandchild under
                // docs/sub/ matches the LIKE and moves to files/sub/. The doubled %% in the format
                // string yields one % wildcard.
                String sql = String.format("update compare_sync set  path = '%s' || substr(path,length('%s')+1,length(path)),parent = '%s' || substr(parent,length('%s')+1,length(parent)) where parent='%s' or parent like '%s%%';", reRenamePath, reFullPath, reRenamePath, reFullPath, reFullPath, reFullPrefix);

                if (!(sqlDb instanceof SQLiteDatabase)) {
                    sqlDb.execSQL(sql);
                } else {
                    NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) sqlDb, sql);
                }

            }
        }
    }


    /**
     * Stamps actlast with the current time. addUploadFileByMount reads rows by ascending actlast,
     * so a stamped row moves behind rows not yet tried. It works on the handle it is given and
     * takes no lock; addUploadFileByMount calls it while holding the mount lock.
     */
    public void flagActionTime(SQLiteDatabase sqlDb, String fullpath) {
        ContentValues values = new ContentValues();
        values.put("actlast", Util.getUnixDateline());
        UtilSQLite.getInstance().update("compare_sync", values, "path= ?", new String[]{fullpath}, sqlDb);
    }

    /**
     * Marks a row SYNCED and stores the server's hash as uuidhash. The caller's handle is used,
     * and no lock is taken here.
     */
    public void flagSynced(SQLiteDatabase sqlDb, String fullpath, String uuidHash) {
        ContentValues values = new ContentValues();
        values.put("status", SyncStatus.SYNCED.ordinal());
        values.put("uuidhash", uuidHash);
        UtilSQLite.getInstance().update("compare_sync", values, "path= ?", new String[]{fullpath}, sqlDb);
    }

    /**
     * Variant that takes the mount lock, opens the writable database itself and then delegates to
     * the overload above.
     */
    public void flagSynced(int mountId, String fullpath, String uuidHash) {
        synchronized (CompareManager.getInstance(mountId).getLock()) {
            DataBaseHelper db = DataBaseHelper.getCompareDB(GKApplication.getInstance(), mountId);
            SQLiteDatabase sqlDb = db.getWritableDatabase();
            flagSynced(sqlDb, fullpath, uuidHash);
        }
    }

    /**
     * Sets ADDED_UPLOAD_QUEUE on fileData and in its row, opening the mount's database itself.
     */
    public void flagUploadQueueAdded(FileData fileData) {
        fileData.setState(SyncStatus.ADDED_UPLOAD_QUEUE.ordinal());
        DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), fileData.getMountId());
        SQLiteDatabase sqlDb = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", SyncStatus.ADDED_UPLOAD_QUEUE.ordinal());
        UtilSQLite.getInstance().update("compare_sync", values, "path= ?", new String[]{fileData.getFullpath()}, sqlDb);
    }

    /**
     * The same status write, on a handle the caller supplies.
     */
    public void flagUploadQueueAdded(SQLiteDatabase db, String fullpath) {
        ContentValues values = new ContentValues();
        values.put("status", SyncStatus.ADDED_UPLOAD_QUEUE.ordinal());
        UtilSQLite.getInstance().update("compare_sync", values, "path= ?", new String[]{fullpath}, db);
    }

    /**
     * Goes through only the mounts whose orgid is non-zero and whose member type is not BOOKER,
     * and sends the pending uploads of each one in turn. Each mount's lock is taken inside
     * addUploadFileByMount.
     */
    public void addUploadingFiles() {
        DebugFlag.logInfo("upload", "addUploadingFiles");
        ArrayList<CompareMount> list = MountDataBaseManager.getInstance().getAllMounts("orgid!=0" + " AND " + "membertype!=" + CompareMount.MemberType.BOOKER.ordinal(), null);
        for (CompareMount mount : list) {
            int mountId = mount.getMountId();
            addUploadFileByMount(mountId);
        }
        DebugFlag.logInfo("upload", "end addUploadingFiles");
    }

    /**
     * Starts a new pass with no handled paths and no kept rows at the front.
     */
    private void addUploadFileByMount(int mountId) {
        addUploadFileByMount(mountId, new HashSet<String>(), 0);
    }

    /**
     * Rows already in handledPaths were handled earlier in the same pass and are skipped. The
     * first keptNum rows were handled without a bump and keep their place, so the batch starts
     * after them.
     */
    private void addUploadFileByMount(int mountId, HashSet<String> handledPaths, int keptNum) {
        // The recursive call runs inside this synchronized block, so the lock is held for the
        // whole pass and taken again for each batch.
        synchronized (CompareManager.getInstance(mountId).getLock()) {
            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), mountId);
            SQLiteDatabase sqlDb = db.getWritableDatabase();
            // The limit keptNum,50 is SQLite's offset,count form: skip keptNum rows and return up
            // to 50, oldest actlast first. Rows marked SYNCED leave the result, and rows stamped
            // by flagActionTime move to its end, so only kept rows stay at the front and need
            // skipping. Example: 3 rows kept for lack of Wi-Fi and 47 stamped give offset 3 next
            // time; the 47 come back at the end and handledPaths skips them.
            Cursor cursor = UtilSQLite.getInstance().openQuery("compare_sync", FILE_COLS, "status=" + SyncStatus.UPLOADING.ordinal(), null, keptNum + ",50", sqlDb, "actlast ASC", null);
            int thisNum = 0;
            int newNum = 0;
            if (sqlDb != null && sqlDb.isOpen()) {
                if (cursor != null && cursor.getCount() > 0) {
                    thisNum = cursor.getCount();
                    DebugFlag.logBugTracer("mountId" + mountId + " has items " + cursor.getCount() + " to upload");
                    String fullpath;
                    long fileSize;
                    int isSync;
                    int isFolder;
                    String filehash;
                    String fileurl;
                    long dateline;
                    Uri uri;

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        fullpath = cursor.getString(COLUMN_PATH);
                        // A sent row stays UPLOADING, so a later batch of the same pass can
                        // return it again; it is not sent twice.
                        if (!handledPaths.add(fullpath)) {
                            cursor.moveToNext();
                            continue;
                        }
                        newNum++;
                        filehash = cursor.getString(COLUMN_FILEHASH);
                        dateline = cursor.getLong(COLUMN_PHOTO_DATELINE);
                        fileSize = cursor.getLong(COLUMN_FILESIZE);
                        isSync = cursor.getInt(COLUMN_TYPE);
                        isFolder = cursor.getInt(COLUMN_DIR);
                        // Folder rows are created on the server through addLibraryFile instead of
                        // being uploaded.
                        if (isFolder == 1) {
                            DebugFlag.logInfo("upload", "folder add");
                            FileOperationData fileOperationData = YKHttpEngine.getInstance().addLibraryFile(false, mountId, fullpath, "", 0);
                            if (fileOperationData != null) {
                                // Code 200 marks the row SYNCED with the returned hash. Any other
                                // code stamps actlast, so the folder is retried after the other
                                // rows. A null result leaves the row as it was, so it counts as
                                // kept and the next offset skips it.
                                if (fileOperationData.getCode() == 200) {
                                    FileDataBaseManager.getInstance().flagSynced(sqlDb, fullpath, fileOperationData.getHash());
                                } else {
                                    FileDataBaseManager.getInstance().flagActionTime(sqlDb, fullpath);
                                }
                            } else {
                                keptNum++;
                            }
                        } else {
                            fileurl = cursor.getString(COLUMN_FILE_URL);
                            DebugFlag.logInfo("upload", "uploadLibraryFile ,syn:" + isSync + ",filehash:" + filehash + ",fileurl:" + fileurl);
                            Context context = CustomApplication.getInstance();
                            // Rows of type 1, written by addFile from isSync, are sent from their
                            // file_url along with photo_dateline. This happens only when the
                            // SyncWifi setting is on and the device is on Wi-Fi; otherwise the
                            // rows stay in place and are counted as kept.
                            if (isSync == 1) {
                                if (YKConfig.getSyncMountCheck(context, "SyncWifi") && Util.isNetworkWifi(context)) {
                                    uri = Uri.parse("file://" + fileurl);
                                    // The row keeps status UPLOADING after the call and is only
                                    // stamped with actlast.
                                    YKHttpEngine.getInstance().uploadLibraryFile(mountId, fullpath, uri, fileSize, isSync, filehash, dateline);
                                    FileDataBaseManager.getInstance().flagActionTime(sqlDb, fullpath);
                                } else {
                                    keptNum++;
                                }
                            } else {
                                // Other files are sent from the transfer cache copy named by their
                                // filehash, which preUploadFile made before adding the row, with a
                                // dateline of 0.
                                uri = Uri.parse("file://" + YKConfig.getTransferTempPath(filehash));
                                YKHttpEngine.getInstance().uploadLibraryFile(mountId, fullpath, uri, fileSize, isSync, filehash, 0);
                                FileDataBaseManager.getInstance().flagActionTime(sqlDb, fullpath);
                            }
                        }

                        cursor.moveToNext();
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

                // A full batch of 50 means more rows may be waiting, so the next batch is fetched.
                // The recursion stops once a batch returns fewer than 50 rows, or when every row
                // in the batch was already handled in this pass.
                if (thisNum == 50 && newNum > 0)
                    addUploadFileByMount(mountId, handledPaths, keptNum);
            }
        }
    }

    /**
     * 上传文件入口
     */
    public boolean preUploadFile(Context context, Uri localUri, int mountId, String parent, boolean autoUploadPhotos, long lastModified, String newName) {
        // isCompress is the inverse of the original-upload setting, so images are shrunk unless
        // original upload is turned on.
        return FileDataBaseManager.getInstance().preUploadFile(context, localUri, mountId, parent, autoUploadPhotos, lastModified, newName, !YKConfig.getOriginalUploadStatus(context));
    }

    public boolean preUploadFile(Context context, Uri localUri, int mountId, String parent, boolean autoUploadPhotos, long lastModified, String newName, boolean isCompress) {
        // Registers one local file for upload under parent and returns whether a row was added. It
        // returns false when an auto-upload photo already exists at the target path, or when
        // copying into the transfer cache fails.
        synchronized (CompareManager.getInstance(mountId).getLock()) {
            DebugFlag.logInfo("upload", "uri:" + localUri.toString() + " upFullPath：" + parent);
            String filename;

            if (!TextUtils.isEmpty(newName)) {
                filename = newName;
            } else {
                filename = UtilFile.getFileName(context, localUri);
            }
            // parent is joined without a separator, so it has to end in a slash, or be empty for
            // the top level: docs/ plus a.jpg gives docs/a.jpg.
            String fullpath = parent + filename;

            // Auto-upload skips a path that already has a row that is not soft-deleted, so the
            // same photo is not queued twice. Manual uploads go on and overwrite the row.
            if (autoUploadPhotos && FileDataBaseManager.getInstance().fileExist(fullpath, mountId)) {
                return false;
            }
            boolean isImg = UtilFile.isImageFile(filename);
            // Compressed images are re-encoded into the cache temp folder, and localUri then
            // points to that copy. The hash, size and cached copy below all describe the
            // compressed image.
            if (isImg && isCompress) {
                Bitmap bm = Util.decodeSampledBitmapFromFile(new File(URLUtil.isFileUrl(localUri.toString()) ? localUri.getPath() : Util.getRealPathFromURI(localUri)));
                String strImg = YKUtilOffline.getCacheTempPath() + filename;
                Util.bitmapToFile(bm, strImg);
                localUri = Uri.parse("file://" + strImg);
            }

            UtilFile.FileInfo fileInfo = UtilFile.getFileInfo(context, localUri);
            String filehash = fileInfo.filehash;

            FileData fileData = new FileData();
            fileData.setMountId(mountId);
            fileData.setUpFullpath(parent);
            fileData.setFilename(filename);
            fileData.setFullpath(fullpath);
            fileData.setFilehash(filehash);
            fileData.setFilesize(fileInfo.filesize);
            fileData.setSync(autoUploadPhotos);
            fileData.setFileUri(localUri.getPath());
            // lastModified arrives in milliseconds and is stored in seconds: 1700000000123 becomes
            // 1700000000.
            fileData.setPhotoDateline(lastModified/1000);

            String property = "";
            // Top-level files take the mount's property, with its permissions key renamed to
            // permisson. Deeper files copy their parent folder's property, or get an empty string
            // when the parent row is not found.
            if(TextUtils.isEmpty(parent)){
                CompareMount mount = MountDataBaseManager.getInstance().getMountByMountId(mountId);
                property = mount.getProperty();
                if(!TextUtils.isEmpty(property)){
                    property = property.replace("permissions", "permisson");
                }
            }else{
                FileData parentData = FileDataBaseManager.getInstance().getFileByPath(parent, mountId);
                if(parentData != null){
                    property = parentData.getProperty();
                }
            }

            fileData.setProperty(property);

            // Auto-upload rows point to the original file through file_url and are uploaded from
            // there. Other files are first copied into the transfer cache under their hash, the
            // location addUploadFileByMount reads later. A failed copy returns false before any
            // row is written.
            if (autoUploadPhotos) {
                FileDataBaseManager.getInstance().addFile(fileData);
            } else {
                if (!YKUtil.copyFileToTransferCache(context, localUri, filehash)) {
                    return false;
                }
                FileDataBaseManager.getInstance().addFile(fileData);
            }
            return true;
        }
    }


    /**
     * True when a row with this path exists and is not soft-deleted. Queued and uploading rows
     * count as existing.
     */
    public boolean fileExist(String path, int mountId) {
        synchronized (CompareManager.getInstance(mountId).getLock()) {
            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), mountId);
            SQLiteDatabase sqlDb = db.getReadableDatabase();
            if (sqlDb != null && sqlDb.isOpen()) {
                Cursor cursor;
                String[] columns = FILE_COLS;
                String selection = "path = ? AND status!=" + SyncStatus.DISKDELETE.ordinal();
                String[] selectionArgs = new String[]{path};
                if (!(sqlDb instanceof SQLiteDatabase)) {
                    cursor = sqlDb.query("compare_sync", columns, selection, selectionArgs, null, null, null);
                } else {
                    cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) sqlDb, "compare_sync", columns, selection, selectionArgs, null, null, null);
                }
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            return false;
        }
    }

    /**
     * Finds the first row whose server hash equals hash, ignoring soft-deleted and queued rows.
     * Returns null when none matches. Lock, state and creator fields are not filled.
     */
    public FileData getFileByHash(int mountId, String hash) {
        synchronized (CompareManager.getInstance(mountId).getLock()) {
            FileData fileData = null;

            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), mountId);
            SQLiteDatabase sqlDb = db.getReadableDatabase();
            if (sqlDb != null && sqlDb.isOpen()) {
                Cursor cursor;
                String[] columns = FILE_COLS;
                String selection = "uuidhash = ? AND status!=" + SyncStatus.DISKDELETE.ordinal() + " AND status!=" + SyncStatus.ADDED_UPLOAD_QUEUE.ordinal();
                String[] selectionArgs = new String[]{hash};
                if (!(sqlDb instanceof SQLiteDatabase)) {
                    cursor = sqlDb.query("compare_sync", columns, selection, selectionArgs, null, null, null);
                } else {
                    cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) sqlDb, "compare_sync", columns, selection, selectionArgs, null, null, null);
                }

                if (cursor != null && cursor.getCount() > 0) {
                    fileData = new FileData();
                    if (cursor.moveToFirst()) {
                        fileData.setFullpath(cursor.getString(COLUMN_PATH));
                        fileData.setUpFullpath(cursor.getString(COLUMN_PARENT));
                        fileData.setDir(cursor.getInt(COLUMN_DIR));
                        fileData.setFilehash(cursor.getString(COLUMN_FILEHASH));
                        fileData.setFilesize(cursor.getLong(COLUMN_FILESIZE));
                        fileData.setUuidHash(cursor.getString(COLUMN_UUIDHASH));
                        fileData.setDateline(cursor.getLong(COLUMN_LASTTIME));
                        fileData.setLastMemberId(cursor.getInt(COLUMN_LASTMEMBERID));
                        fileData.setLastMemberName(cursor.getString(COLUMN_LASTMEMBENAME));
                        fileData.setFilename(cursor.getString(COLUMN_FILENAME));
                        fileData.setProperty(cursor.getString(COLUMN_PROPERTY));
                        fileData.setMountId(mountId);

                        cursor.close();
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            return fileData;
        }
    }

    /**
     * Returns the row at path, ignoring soft-deleted and queued rows, or null when there is none.
     * Unlike getFileByHash, it also reads lock.
     */
    public FileData getFileByPath(String path, int mountId) {
        synchronized (CompareManager.getInstance(mountId).getLock()) {

            DataBaseHelper db = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), mountId);
            SQLiteDatabase sqlDb = db.getReadableDatabase();
            if (sqlDb != null && sqlDb.isOpen()) {
                Cursor cursor;
                String[] columns = FILE_COLS;
                String selection = "path = ? AND status!=" + SyncStatus.DISKDELETE.ordinal() + " AND status!=" + SyncStatus.ADDED_UPLOAD_QUEUE.ordinal();
                String[] selectionArgs = new String[]{path};
                if (!(sqlDb instanceof SQLiteDatabase)) {
                    cursor = sqlDb.query("compare_sync", columns, selection, selectionArgs, null, null, null);
                } else {
                    cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) sqlDb, "compare_sync", columns, selection, selectionArgs, null, null, null);
                }

                if (cursor != null && cursor.getCount() > 0) {
                    FileData fileData = null;
                    if (cursor.moveToFirst()) {
                        fileData = new FileData();
                        fileData.setFullpath(cursor.getString(COLUMN_PATH));
                        fileData.setUpFullpath(cursor.getString(COLUMN_PARENT));
                        fileData.setDir(cursor.getInt(COLUMN_DIR));
                        fileData.setFilehash(cursor.getString(COLUMN_FILEHASH));
                        fileData.setFilesize(cursor.getLong(COLUMN_FILESIZE));
                        fileData.setUuidHash(cursor.getString(COLUMN_UUIDHASH));
                        fileData.setDateline(cursor.getLong(COLUMN_LASTTIME));
                        fileData.setLastMemberId(cursor.getInt(COLUMN_LASTMEMBERID));
                        fileData.setLastMemberName(cursor.getString(COLUMN_LASTMEMBENAME));
                        fileData.setFilename(cursor.getString(COLUMN_FILENAME));
                        fileData.setProperty(cursor.getString(COLUMN_PROPERTY));
                        fileData.setLock(cursor.getInt(COLUMN_LOCK));
                        fileData.setMountId(mountId);

                        cursor.close();
                        return fileData;
                    }
                    cursor.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
    }


    /**
     * Creates a folder row for each level of fullPath that has none, outermost first, so each
     * parent row is written before its child.
     */
    public void addDirs(String fullPath, int mountId) {
        synchronized (CompareManager.getInstance(mountId).getLock()) {
            // String.split drops trailing empty strings, so a/b/ and a/b give the same levels.
            // Example a/b/c: level 0 gets path a/ with parent empty, level 1 gets path a/b with
            // parent a/, and level 2 gets path a/b/c with parent a/b/.
            String[] dirs = fullPath.split("/");
            // One FileData is reused for every level. addFile reads its fields during the call,
            // before the next iteration changes them.
            FileData fileData = new FileData();
            for (int i = 0; i < dirs.length; i++) {
                fileData.setDir(1);
                String name = dirs[i].replace("/", "");
                fileData.setFilename(name);
                if (i == 0) {
                    fileData.setUpFullpath("");
                    fileData.setFullpath(dirs[i] + "/");
                } else {
                    String dirName = "";
                    for (int j = 0; j < i; j++) {
                        dirName += dirs[j] + "/";
                    }
                    fileData.setUpFullpath(dirName);
                    fileData.setFullpath(dirName + name);
                }
                fileData.setMountId(mountId);

                // addFile gives folder rows status SYNCED, so addUploadFileByMount does not pick
                // up these levels.
                if (!fileExist(fileData.getFullpath(), mountId)) {
                    DebugFlag.logInfo("FileDataMangager", fullPath + "," + mountId);
                    addFile(fileData);
                }
            }
        }
    }

    /**
     * Holder idiom: the JVM initializes this class once, on its first access from getInstance.
     */
    private static class SingletonHolder {
        private static final FileDataBaseManager INSTANCE = new FileDataBaseManager();
    }

}
