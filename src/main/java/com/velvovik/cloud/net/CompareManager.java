/*
 * Keeps a per-mount local copy of a cloud file tree in step with the server through two tables:
 * compare_version holds, for each tracked path, the version and dateline last synced, and
 * compare_sync holds the file rows. startToCompare reads every version row and calls
 * getCompareData for each one. getCompareData asks the server for changes since that version,
 * applies them to compare_sync in one transaction, and then stores the returned version. Changes
 * can add or delete version rows, so startToCompare rereads the table and repeats for paths that
 * appeared during the pass. All database work runs under the inherited mLock.
 */
package com.velvovik.cloud.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velvovik.cloud.data.CompareListData;
import com.velvovik.cloud.data.CompareVersion;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.database.DataBaseHelper;
import com.velvovik.cloud.database.DatabaseColumns;
import com.velvovik.cloud.database.UtilSQLite;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.CustomApplication;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 对比数据类
 * 
 */
@NBSInstrumented
public class CompareManager extends BaseDataBaseManager {
	
	private final static String LOG_TAG = CompareManager.class.getSimpleName();
	
	/**
	 * Cache of one manager per mount id, filled lazily by getInstance and dropped as a whole by
	 * release.
	 */
	private static volatile SparseArray<CompareManager> maps;
	public static final int COMPARE_LIST_SIZE = 1000;
	
	/**
	 * Column names of compare_version; getAllVersionItem reads path, version and dateline by the
	 * positions given in the three constants below.
	 */
	public static final String[] versionCols = new String[] { "path", "version", "dateline", "changekey", "local", "org", "synctype" };
	public static int VERSION_COLUMN_PATH = 0;
	public static int VERSION_COLUMN_VERSION = 1;
	public static int VERSION_COLUMN_DATELINE = 2;
										
	

	private int mMountId = 0;

	public CompareManager(int mountId) {

		mMountId = mountId;
	}

	public int getMountId() {

		return mMountId;
	}

	/**
	 * Returns the cached manager for mountId, creating and storing it on the first request for
	 * that id. After release, the next call builds a new cache, so earlier instances are no longer
	 * returned.
	 */
	public static synchronized CompareManager getInstance(int mountId) {

		if (maps == null)
			synchronized (CompareManager.class) {
				if (maps == null)
					maps = new SparseArray<CompareManager>();
			}

		if (maps.get(mountId) == null)
			synchronized (CompareManager.class) {
				if (maps.get(mountId) == null)
					maps.put(mountId, new CompareManager(mountId));
			}
		return maps.get(mountId);
	}

	public static synchronized void release() {

		maps = null;
	}

	/**
	 * 初始化对比版本
	 * @param path
	 */
	public void initVersion(String path) {

		synchronized (mLock) {
			DebugFlag.logInfo("sql", "insertVersion=>" + mMountId + " path=>" + path);
			SQLiteDatabase db = null;
			DataBaseHelper helper;
			// Each mount id has its own compare database, so rows of different mounts never mix.
			helper = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), mMountId);
			db = helper.getWritableDatabase();
			if (db != null && db.isOpen()) {
				try {
					Cursor cursor = null;
					if(!(db instanceof SQLiteDatabase)){
						cursor = db.query("compare_version", null, null, null, null, null, null);
					}else{
						cursor = NBSSQLiteInstrumentation.query(
								(SQLiteDatabase)db, "compare_version", null, null, null, null, null, null);
					}
					// The seed row is inserted only when compare_version has no rows at all, not
					// when this particular path is missing. It starts at version 0 and dateline 0,
					// so the first compare asks for everything under that path.
					if (cursor == null || cursor.getCount() == 0){
						if(!(db instanceof SQLiteDatabase)){
							db.execSQL("insert into compare_version(path,version,dateline,changekey) values(?,0,0,'');", new Object[] { path });
						}else{
							NBSSQLiteInstrumentation.execSQL(
									(SQLiteDatabase)db, 
									"insert into compare_version(path,version,dateline,changekey) values(?,0,0,'');", 
									new Object[] { path });
						}
						
					}
					if (cursor != null)
						cursor.close();
				} catch (Exception e) {

				}
			}
		}

	}

	/**
	 * 获取全部对比版本item
	 * @return
	 */
	public ArrayList<CompareVersion> getAllVersionItem() {

		synchronized (mLock) {
			SQLiteDatabase db = null;
			DataBaseHelper helper;
			helper = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), mMountId);
			db = helper.getReadableDatabase();
			ArrayList<CompareVersion> list = new ArrayList<CompareVersion>();
			if (db != null && db.isOpen()) {
				// Rows come back in whatever order the query returns them; an unopened database
				// yields an empty list rather than null.
				Cursor cursor = UtilSQLite.getInstance().openQuery("compare_version", null, null, null, null, db, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						// Columns are read by position, so the query must return path, version and
						// dateline as its first three columns.
						String path = cursor.getString(VERSION_COLUMN_PATH);
						int version = cursor.getInt(VERSION_COLUMN_VERSION);
						long dateline = cursor.getLong(VERSION_COLUMN_DATELINE);
						CompareVersion data = new CompareVersion(path, version, dateline);
						list.add(data);
						cursor.moveToNext();
					}
					cursor.close();
				}
			}
			return list;
		}
	}

	public void updateVersion(String path, int version, long dateline, String key) {

		synchronized (mLock) {
			ContentValues values = new ContentValues();
			values.put("version", version);
			values.put("dateline", dateline);
			// An empty or null key leaves changekey unchanged.
			if (!TextUtils.isEmpty(key)) {
				values.put("changekey", key);
			}
			SQLiteDatabase db = null;
			DataBaseHelper helper;
			helper = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), mMountId);
			db = helper.getWritableDatabase();
			// Only the row of the compared path is updated; other paths keep their own version.
			UtilSQLite.getInstance().update("compare_version", values, "path=?", new String[] { path }, db);
		}

	}
	/**
	 * 更新对比版本
	 * @param path
	 * @param version
	 * @param dateline
	 */

	public void updateVersion(String path, int version, long dateline) {

		synchronized (mLock) {
			DebugFlag.logInfo("sql", "updateVersion:path=>" + path + " version=>" + version + " dateline=>" + dateline);
			// Re-enters mLock through the four-argument overload; Java monitors are reentrant, so
			// this does not block.
			updateVersion(path, version, dateline, "");
		}

	}

	public void startToCompare(boolean init) {

		synchronized (mLock) {
			DebugFlag.logInfo("sql", "startToCompare,init:" + init);
			// A snapshot taken before any server call; rows added by getCompareData during this
			// loop are not in it.
			ArrayList<CompareVersion> list = getAllVersionItem();
			if (list != null) {
				for (CompareVersion compareVersion : list) {
					getCompareData(compareVersion.getFullPath(), compareVersion.getVersion(), compareVersion.getDateline(), init);
				}
				// Rereads the table after the first pass, then removes every path already in the
				// snapshot. For example, if the snapshot held A and comparing A added B, shareList
				// ends as just B.
				ArrayList<CompareVersion> shareList = getAllVersionItem();
				Iterator<CompareVersion> it = shareList.iterator();
				while (it.hasNext()) {//先查出是否存在有相同的list，再进行循环
					CompareVersion shareitVersion = it.next();
					for (CompareVersion itversion : list) {
						if (itversion.getFullPath().equals(shareitVersion.getFullPath())) {
							it.remove();
						}
					}
				}
				for (CompareVersion compareVersion : shareList) {
					getCompareData(compareVersion.getFullPath(), compareVersion.getVersion(), compareVersion.getDateline(), init);//对除了第一次执行的list的其它list进行对比
				}
				if (shareList.size() > 0) {
					// Any new path triggers a full rerun that rereads and compares every row
					// again, including the old ones. The recursion stops only when a pass adds no
					// path.
					startToCompare(init);//如果以上还有！=0则递归循环执行
				}
				DebugFlag.logInfo("sql", "endCompare");
			}
		}
	}

	private void getCompareData(String fullPath, int version, long dateline, boolean init) {

		DebugFlag.logInfo("sql", "getCompareData :mountId=>" + mMountId + "fullPath=>" + fullPath + " version=>" + version + " dateline=>" + dateline);
		// The init flag travels to the server as 1 or 0; the last argument is always 0 here.
		CompareListData listData = YKHttpEngine.getInstance().compareSync(fullPath, mMountId, version, dateline, init ? 1 : 0, 0);//拉取网盘文件总列表接口
		// A null response or null list returns without touching either table or the stored
		// version, so the next compare retries from the same version.
		if (listData == null) {
			return;
		}
		ArrayList<FileData> list = listData.getList();
		if (list == null) {
			return;
		}
		if (listData.getCode() == 200) {
			DebugFlag.logInfo("sql", "check insert update delete size" + list.size());
			SQLiteDatabase db = null;
			DataBaseHelper helper;
			helper = DataBaseHelper.getCompareDB(CustomApplication.getInstance(), mMountId);
			db = helper.getWritableDatabase();
			if (db != null && db.isOpen()) {
				db.beginTransaction();
				try {
					for (FileData data : list) {
						Cursor cursor = null;
						String[] selectionArgs = { data.getFullpath() };
						String[] cols = { "status" };
						String selection = "path= ?";
						if(!(db instanceof SQLiteDatabase)){
							cursor = db.query("compare_sync", cols, selection, selectionArgs, null, null, null);
						}else{
							cursor = NBSSQLiteInstrumentation.query(
									(SQLiteDatabase)db, "compare_sync", cols, selection, selectionArgs, null, null, null);
						}
			          
						// A path with no compare_sync row is treated as REMOTE, which is also the
						// status given to newly inserted rows.
						int status = DatabaseColumns.SyncStatus.REMOTE.ordinal();
						if (cursor != null && cursor.getCount() > 0) {
							if (cursor.moveToFirst()) {
								status = cursor.getInt(0);
							}
						}
						// When cmd is 0, the path is deleted from both tables unless its row is
						// UPLOADING, which leaves an in-progress upload in place.
						if (data.getCmd() == 0) {
							if (status != DatabaseColumns.SyncStatus.UPLOADING.ordinal()) {
								if(!(db instanceof SQLiteDatabase)){
									db.delete("compare_sync", "path= ?", new String[] { data.getFullpath() });
								}else{
									NBSSQLiteInstrumentation.delete(
											(SQLiteDatabase)db, "compare_sync", "path= ?", new String[] { data.getFullpath() });
								}
								
								if(!(db instanceof SQLiteDatabase)){
									db.delete("compare_version", "path= ?", new String[] { data.getFullpath() });
								}else{
									NBSSQLiteInstrumentation.delete(
											(SQLiteDatabase)db, "compare_version", "path= ?", new String[] { data.getFullpath() });
								}
							}
						} else if (data.getCmd() == -1) {//抛弃的文件

						} else {
							// An unknown path gets a full row. Lock fields start empty, and
							// diskversion and actlast start at 0.
							if (cursor == null || cursor.getCount() == 0) {
								ContentValues values = new ContentValues();

								values.put("path", data.getFullpath());
								values.put("parent", data.getUpFullpath());
				
								values.put("filename", data.getFilename());
								values.put("dir", data.getDir());
								values.put("filehash", data.getFilehash());
								values.put("filesize", data.getFilesize());
								values.put("uuidhash", data.getUuidHash());
								values.put("lasttime", data.getDateline());
								values.put("lastid", data.getLastMemberId());
								values.put("lastname", data.getLastMemberName());
								values.put("creatortime", data.getCreateTime());
								values.put("creatorid", data.getCreateId());
								values.put("creatorname", data.getCreateMemberName());
								values.put("locktime", 0);
								values.put("lockid", 0);
								values.put("lockname", "");
								values.put("status", DatabaseColumns.SyncStatus.REMOTE.ordinal());//数据库内的文件状态
								values.put("diskversion", 0);
								values.put("actlast", 0);
								values.put("photo_dateline", data.getDateline());
								if(!(db instanceof SQLiteDatabase)){
									db.insert("compare_sync", Util.strArrayToString(MountDataBaseManager.SYNC_COLS, ","), values);
								}else{
									NBSSQLiteInstrumentation.insert(
											(SQLiteDatabase) db, "compare_sync", Util.strArrayToString(MountDataBaseManager.SYNC_COLS, ","), values);
								}
								
								// For entries whose cmd is 1000 or more, a compare_version row is
								// also added with the response dateline. startToCompare then picks
								// up that path on its next pass.
								if (data.getCmd() >= 1000) {
									values = new ContentValues();
									values.put("path", data.getFullpath());
									values.put("dateline", listData.getDateline());
									values.put("synctype", 0);
									values.put("changekey", "");
									if(!(db instanceof SQLiteDatabase)){
										db.insert("compare_version", Util.strArrayToString(versionCols, ","), values);
									}else{
										NBSSQLiteInstrumentation.insert(
												(SQLiteDatabase) db, "compare_version", Util.strArrayToString(versionCols, ","), values);
									}
								}
							} else {
								// For a known path, only the name, location, hash, size and
								// last-change fields are overwritten. The status, creator fields
								// and lock time or id keep their stored values, and lockname is
								// cleared. UPLOADING rows are left unchanged.
								if (status != DatabaseColumns.SyncStatus.UPLOADING.ordinal()) {
									ContentValues values = new ContentValues();
									values.put("path", data.getFullpath());
									values.put("parent", data.getUpFullpath());
									values.put("filename", data.getFilename());
									values.put("dir", data.getDir());
									values.put("filehash", data.getFilehash());
									values.put("filesize", data.getFilesize());
									values.put("uuidhash", data.getUuidHash());
									values.put("lasttime", data.getDateline());
									values.put("lastid", data.getLastMemberId());
									values.put("lastname", data.getLastMemberName());
									values.put("lockname", "");
									if(!(db instanceof SQLiteDatabase)){
										db.update("compare_sync", values, "path= ?", new String[] { data.getFullpath() });
									}else{
										NBSSQLiteInstrumentation.update(
												(SQLiteDatabase) db, "compare_sync", values, "path= ?", new String[] { data.getFullpath() });
									}
								}
							}
						}
						if (cursor != null)
							cursor.close();
					}
					// Reached only after every entry is handled; any exception skips it, so
					// endTransaction rolls back the whole page.
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					// Returning here skips updateVersion, so the same version is requested again
					// on the next compare.
					return;
				} finally {
					db.endTransaction();
				}
			}
			// The stored version moves to the server's new version for the requested path only
			// after the page has been applied.
			updateVersion(listData.getRequestPath(), listData.getVersion(), listData.getDateline());//更新对比版本
			// A page of 1000 or more entries means more may follow, so the next page is fetched
			// from the version just stored. For example, pages of 1000 and then 400 entries make
			// two calls and stop.
			if (list.size() >= COMPARE_LIST_SIZE) {//返回数据达到1000条时再次拉取数据
				getCompareData(listData.getRequestPath(), listData.getVersion(), listData.getDateline(), init);
			}
		} else {
			// Any code other than 200 only logs the server message; no rows change and the version
			// stays the same.
			DebugFlag.logInfo("compare", listData.getErrorMsg());
		}
	}

	
}
