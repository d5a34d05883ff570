/*
 * Stores notification rows in the notify_msg SQLite table and reads them back. getInternal maps
 * each cursor row to a NotifyInternal, and it depends on the fixed column order in QUERY_COLUMNS.
 * Each database method takes a database from dbHelper, runs inside try/catch/finally and hands the
 * database back through dbHelper.close, closing the cursor as well where it opens one. It reports
 * through ReturnData codes: 0 on success, 601 on an exception and 602 when no database is
 * returned. Local writes through update and delete set sync_state to 1, and queryUnSyncedList
 * later collects those rows. saveInternalList and deleteByTime touch only rows whose sync_state is
 * 0, so pending local changes are neither overwritten nor removed.
 */
package com.sellelor.tasksdk.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Notify;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.util.DBUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Binds SyncDAO to the notify_msg table and passes this class's TAG to the base for its logging.
 */
@NBSInstrumented
public class NotifyDAO extends SyncDAO<NotifyInternal> {
	private static final String TAG = NotifyDAO.class.getSimpleName();

	/**
	 * The order here is a contract with getInternal, which reads by position. A column added,
	 * removed or moved here must be changed at the same index there, or every later field gets the
	 * wrong value.
	 */
	private static final String[] QUERY_COLUMNS = {"uid", "internal_id", "data_id", "data_type",
			"data_sub_id", "data_sub_type", "action", "msg_type", "data_content",
			"mf_id", "conv_id", "operate_user_id", "operate_user_name", "is_deleted",
			"msg_state", "unread_count", "create_time", "update_time", "action_type",
			"sync_state"};

	public NotifyDAO(DBManager dbHelper) {
		super(dbHelper, "notify_msg");
		setTAG(TAG);
	}

	@Override
	protected String[] getQueryColumns() {
		return QUERY_COLUMNS;
	}

	@Override
	public NotifyInternal getInternal(Cursor c) {
		int index = 0;
		NotifyInternal notify = new NotifyInternal();
		notify.uid = c.getString(index++);
		notify.internalId = c.getLong(index++);
		// The data_id column holds the task id, the same value that the readers below filter by
		// taskId.
		notify.internalTaskId = c.getLong(index++);
		notify.dataType = (byte)c.getInt(index++);
		notify.dataSubId = c.getLong(index++);
		notify.dataSubType = (byte)c.getInt(index++);
		notify.dataAction = (byte)c.getInt(index++);
		notify.msgType = (byte)c.getInt(index++);
		notify.dataContent = c.getString(index++);
		notify.internalMfId = c.getLong(index++);
		notify.convId = c.getLong(index++);
		notify.operateUserId = c.getLong(index++);
		notify.operateUserName = c.getString(index++);
		// Any nonzero stored value counts as deleted, not only 1.
		notify.isDeleted = c.getInt(index++) != 0;
		notify.msgState = (byte)c.getInt(index++);
		notify.unreadCount = (int)c.getInt(index++);
		notify.createTime = c.getLong(index++);
		notify.updateTime = c.getLong(index++);
		// action_type goes through setAction rather than a plain field. The separate action column
		// is the one stored in dataAction.
		notify.setAction((byte)c.getInt(index++));
		notify.syncState = c.getInt(index++);
		return notify;
	}

	/**
	 * Returns the task's rows that are not soft-deleted, newest or oldest first. Each of
	 * notifyType, startTime, endTime and maxPageCount is applied only when it is above zero, so
	 * passing 0 turns that filter off.
	 */
	public ReturnData<List<Notify>> getNotifyList(long taskId, int notifyType, long startTime, long endTime, int maxPageCount, boolean asc) {
		ReturnData<List<Notify>> result = new ReturnData<List<Notify>>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = dbHelper.getReadableDatabase();
			if(db == null) {
				LogUtil.w(TAG, "unexpected db null");
				result.setCode(602);
				return result;
			}
			StringBuilder selection = new StringBuilder();
			List<String> selectionArgsList = new ArrayList<String>();
			selection.append("is_deleted").append(" = ").append(0).append(" AND ");
			selection.append("data_id").append(" = ?");
			selectionArgsList.add(String.valueOf(taskId));

			if(notifyType > 0) {
				selection.append(" AND ").append("data_sub_type").append(" = ?");
				selectionArgsList.add(String.valueOf(notifyType));
			}

			// Both time bounds are exclusive. With startTime 1000 and endTime 2000 the args are
			// [taskId, "1000", "2000"], and a row created at exactly 1000 or 2000 is left out.
			if(startTime > 0) {
				selection.append(" AND ").append("create_time").append(" ").
						append("> ?");
				selectionArgsList.add(String.valueOf(startTime));
			}
			if(endTime > 0) {
				selection.append(" AND ").append("create_time").append(" ").
						append("< ?");
				selectionArgsList.add(String.valueOf(endTime));
			}

			String sortColumn = "create_time";
			String sortOrder = sortColumn + (asc ? " ASC" : " DESC");
			String limit = null;
			// When maxPageCount is zero or below, the limit stays null and every matching row is
			// returned.
			if(maxPageCount > 0) {
				limit = String.valueOf(maxPageCount);
			}

			c = NBSSQLiteInstrumentation.query(db, "notify_msg", QUERY_COLUMNS, selection.toString(), selectionArgsList.toArray(new String[selectionArgsList.size()]),
				null, null, sortOrder, limit);

			List<Notify> dataList = new ArrayList<Notify>();
			while (c.moveToNext()) {
				NotifyInternal data = getInternal(c);
				// This is the only reader here that converts times to local before returning. The
				// other list readers hand back stored times as read.
				data.convertUTCTimeToLocal();
				dataList.add(data);
			}
			result.setCode(0).setData(dataList);
			LogUtil.i(TAG, "get data list success: count = %d", dataList.size());
		} catch (Exception e) {
			LogUtil.e(TAG, "get data list exception: %s", e.getMessage());
			result.setCode(601);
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
	 * Counts the task's rows that are not soft-deleted and whose data_sub_type is 15. The value 15
	 * is written into the SQL text, and only taskId is bound.
	 */
	public ReturnData<Integer> getNotifyCount(long taskId) {
		ReturnData<Integer> result = new ReturnData<Integer>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = dbHelper.getReadableDatabase();
			if(db == null) {
				LogUtil.w(TAG, "unexpected db null");
				result.setCode(602);
				return result;
			}
			StringBuilder selection = new StringBuilder();
			selection.append("is_deleted").append(" = ").append(0).append(" AND ");
			selection.append("data_id").append(" = ?");
			selection.append(" AND ").append("data_sub_type").append(" = ").append(15);

			String[] countColumn = new String[] {"count(*)"};

			c = NBSSQLiteInstrumentation.query(db, tableName, countColumn, selection.toString(), new String[] {String.valueOf(taskId)}, null, null, null, null);

			int count = 0;
			// A count(*) query yields one row, so count keeps its default of 0 only if that row is
			// absent.
			if(c.moveToFirst()) {
				count = c.getInt(0);
			}
			result.setCode(0).setData(count);
			LogUtil.i(TAG, "get notify count success: count = %d", count);
		} catch (Exception e) {
			LogUtil.e(TAG, "get notify count exception: %s", e.getMessage());
			result.setCode(601);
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
	 * Counts the task's rows that are not soft-deleted and whose msg_state is below 3.
	 */
	public ReturnData<Integer> getNotifyUnreadCount(long taskId) {
		ReturnData<Integer> result = new ReturnData<Integer>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = dbHelper.getReadableDatabase();
			if(db == null) {
				LogUtil.w(TAG, "unexpected db null");
				result.setCode(602);
				return result;
			}
			StringBuilder selection = new StringBuilder();
			selection.append("is_deleted").append(" = ").append(0).append(" AND ");
			selection.append("data_id").append(" = ?");
			selection.append(" AND ").append("msg_state").append(" < ").append(3);

			String[] countColumn = new String[] {"count(*)"};

			c = NBSSQLiteInstrumentation.query(db, tableName, countColumn, selection.toString(), new String[] {String.valueOf(taskId)}, null, null, null, null);

			int count = 0;
			if(c.moveToFirst()) {
				count = c.getInt(0);
			}
			result.setCode(0).setData(count);
			LogUtil.i(TAG, "get unread count success: count = %d", count);
		} catch (Exception e) {
			LogUtil.e(TAG, "get unread count exception: %s", e.getMessage());
			result.setCode(601);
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

	@Override
	public ReturnData delete(String uid) {
		ReturnData result = new ReturnData();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			if(db == null) {
				LogUtil.w(TAG, "unexpected db null, uid = %s", uid);
				result.setCode(602);
				return result;
			}

			ContentValues value = new ContentValues();
			value.put("is_deleted", (byte) 1);
			value.put("sync_state", (byte) 1);
			value.put("update_time", DateUtil.getCurrentTimeMillis());
			value.put("action_type", (byte) 14);

			String selection = "uid" + "= ?";
			// String.valueOf on a null uid yields the text "null", so a null uid matches only a
			// row whose uid is literally "null".
			String[] selectionArgs = new String[] {String.valueOf(uid)};
			int count = NBSSQLiteInstrumentation.update(db, tableName, value, selection, selectionArgs);
			// A uid that matches no row returns 603 rather than an error.
			if(count <= 0) {
				result.setCode(603);
				LogUtil.w(TAG, "delete data failed for uid = %s", uid);
				return result;
			}
			result.setCode(0).setData(uid);
			LogUtil.i(TAG, "delete data success, uid = %s, count: %d", uid, count);
		} catch (Exception e) {
			LogUtil.e(TAG, "delete data exception: %s", e.getMessage());
			result.setCode(601);
		} finally {
			if (db != null) {
				dbHelper.close(db);
			}
		}

		return result;
	}

	/**
	 * Unlike delete, this removes rows from the table. It only removes rows that are not deleted
	 * and whose sync_state is 0, and it returns the number removed.
	 */
	public ReturnData<Integer> deleteByTime(long taskId, long startTime, long endTime) {
		ReturnData<Integer> result = new ReturnData<Integer>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = dbHelper.getReadableDatabase();
			if(db == null) {
				LogUtil.w(TAG, "unexpected db null");
				result.setCode(602);
				return result;
			}
			StringBuilder selection = new StringBuilder();
			selection.append("is_deleted").append(" = ").append(0).append(" AND ");
			selection.append("sync_state").append(" = ").append(0).append(" AND ");
			selection.append("data_id").append(" = ?");
			// Both bounds here are inclusive, unlike the exclusive bounds in getNotifyList. With
			// startTime 1000 and endTime 2000, rows created at 1000 and at 2000 are both removed.
			selection.append(" AND ").append("create_time").append(" >= ?");
			selection.append(" AND ").append("create_time").append(" <= ?");

			int count = NBSSQLiteInstrumentation.delete(db, tableName, selection.toString(), new String[] {String.valueOf(taskId),
					String.valueOf(startTime),
					String.valueOf(endTime)
			});

			result.setCode(0).setData(count);
			LogUtil.i(TAG, "delete notify count success: count = %d", count);
		} catch (Exception e) {
			LogUtil.e(TAG, "delete notify count exception: %s", e.getMessage());
			result.setCode(601);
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

	@Override
	public ReturnData saveInternalList(List<NotifyInternal> dataList, boolean canUpdateIfExist) {
		ReturnData result = new ReturnData();
		if(TxtUtil.isEmpty(dataList)) {
			LogUtil.w(TAG, "save internal list failed, invalid param of dataList empty");
			result = result.setCode(11).setMessage("invalid param of datalist empty");
			return result;
		}
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			if(db == null) {
				result.setCode(602);
				LogUtil.w(TAG, "unexpected db null");
				return result;
			}
			db.beginTransaction();

			int successCount = 0;
			for(NotifyInternal data : dataList) {

				// Existence is checked by internal_id against getDataId(), whatever the row's sync
				// or delete state.
				String sql = "select uid from " + tableName + " where " + "internal_id"
					+ " = ?";
				String[] selectionArgs = new String[] {
					String.valueOf(data.getDataId())
				};
				Cursor c = NBSSQLiteInstrumentation.rawQuery(db, sql, selectionArgs);
				boolean exist = c.getCount() > 0;
				// The lookup cursor is closed before the write, so no cursor stays open across the
				// loop.
				c.close();
				if(exist) {
					if(!canUpdateIfExist) {
						LogUtil.i(TAG, "data already exist, can't update: %s", data);
						continue;
					}
					// The update only hits rows that are synced and not deleted. An existing row
					// with a pending local change or a soft delete yields count 0 and is skipped,
					// keeping the local change.
					String whereClause = "internal_id" + "=? AND "
						+ "sync_state" +"=? AND "
						+ "is_deleted" + "=?";
					String[] whereArgs = new String[] {
						String.valueOf(data.getDataId()),
						String.valueOf(0),
						String.valueOf(0)
					};

					int count = NBSSQLiteInstrumentation.update(db, tableName, DBUtil.getInternalUpdateValues(data), whereClause, whereArgs);
					// A failed row is logged and skipped and does not stop the batch. Only an
					// exception aborts it.
					if(count <= 0) {
						LogUtil.w(TAG, "update row failed: %s", data);
						continue;
					} else {
						successCount++;
					}
				} else {
					long rowId = NBSSQLiteInstrumentation.insert(db, tableName, null, DBUtil.getInternalInsertValues(data));
					if(rowId < 0) {
						LogUtil.w(TAG, "insert row failed : %s", data);
						continue;
					} else {
						successCount++;
					}
				}
			}

			// Reached even when some rows were skipped, so successful writes commit. If an
			// exception skips this line, endTransaction in the finally block rolls back every row
			// written in the loop.
			db.setTransactionSuccessful();

			result.setCode(0).setData(successCount);
			LogUtil.i(TAG, "save data list success, dataList.size: %d, success count: %d", dataList.size(), successCount);
		} catch (Exception e) {
			LogUtil.e(TAG, "save data list exception: %s", e.getMessage());
			result.setCode(601);
		} finally {
			if (db != null) {
				// Runs only when db is not null. That is also the only case in which
				// beginTransaction was called.
				db.endTransaction();
				dbHelper.close(db);
			}
		}

		return result;
	}

	/**
	 * Returns rows with sync_state 1 whose uid is in uidList, oldest update_time first, so pending
	 * changes come out in the order they were made. Code 11 is returned when the list is null or
	 * empty.
	 */
	public ReturnData<List<NotifyInternal>> queryUnSyncedList(List<String> uidList) {
		ReturnData<List<NotifyInternal>> result = new ReturnData<List<NotifyInternal>>();

		if(TxtUtil.isEmpty(uidList)) {
			LogUtil.w(TAG, "invalid param of uidList empty");
			result = result.setCode(11);
			return result;
		}

		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = dbHelper.getReadableDatabase();
			if (db == null) {
				LogUtil.w(TAG, "unexpected db null");
				result.setCode(602);
				return result;
			}

			// The uids are put into the SQL text through StrUtil.listToStr. Only the sync_state
			// value is a bound argument.
			String uidSqlStr = StrUtil.listToStr(uidList);
			String selection = "sync_state" + "= ? AND " +
					"uid" + " in (" + uidSqlStr + ")";

			String[] selectionArgs = new String[]{
					String.valueOf(1)
			};
			String sortOrder = "update_time" + " ASC";

			c = NBSSQLiteInstrumentation.query(db, tableName, getQueryColumns(), selection, selectionArgs, null, null, sortOrder, null);
			List<NotifyInternal> dataList = new ArrayList<NotifyInternal>();
			while (c.moveToNext()) {
				NotifyInternal val = getInternal(c);
				if(val != null) {
					dataList.add(val);
				}
			}

			result.setCode(0).setData(dataList);
			LogUtil.i(TAG, "get unsynced data success: count = %d", dataList.size());
		} catch (Exception e) {
			LogUtil.e(TAG, "get unsynced data exception: %s, params: %s", e.getMessage(), StrUtil.listToStr(uidList));
			result.setCode(601);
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
	 * Each map key is an internal_id and its value is the new unread_count. A key with no matching
	 * row is logged and skipped, and the result holds the number of rows changed in one
	 * transaction.
	 */
	public ReturnData saveUnreadCountList(Map<String, Integer> unreadCountList) {
		ReturnData result = new ReturnData();
		if(TxtUtil.isEmpty(unreadCountList)) {
			LogUtil.w(TAG, "save internal list failed, invalid param of dataList empty");
			result = result.setCode(11).setMessage("invalid param of datalist empty");
			return result;
		}
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			if(db == null) {
				result.setCode(602);
				LogUtil.w(TAG, "unexpected db null");
				return result;
			}
			db.beginTransaction();

			int successCount = 0;
			Set<String> keySet = unreadCountList.keySet();
			for(String seqStr: keySet) {
				String whereClause = "internal_id" + "= ?";
				String[] whereArgs = new String[] {seqStr};
				ContentValues value = new ContentValues();
				// sync_state and action_type are left unchanged
				value.put("unread_count", unreadCountList.get(seqStr));
				value.put("update_time", DateUtil.getCurrentTimeMillis());

				int count = NBSSQLiteInstrumentation.update(db, tableName, value, whereClause, whereArgs);
				if(count <= 0) {
					LogUtil.w(TAG, "update row failed: %s", seqStr);
					continue;
				} else {
					successCount++;
				}
			}

			db.setTransactionSuccessful();

			result.setCode(0).setData(successCount);
			LogUtil.i(TAG, "save data list success, dataList.size: %d, success count: %d", unreadCountList.size(), successCount);
		} catch (Exception e) {
			LogUtil.e(TAG, "save data list exception: %s", e.getMessage());
			result.setCode(601);
		} finally {
			if (db != null) {
				db.endTransaction();
				dbHelper.close(db);
			}
		}

		return result;
	}

	/**
	 * Passes 0 for both sequence bounds, so there is no internal_id range, and it keeps only rows
	 * with msg_state below 3. is_deleted is not filtered here.
	 */
	public ReturnData<List<NotifyInternal>> queryUnreadNotifyList(long taskId) {
		return queryNotifyList(taskId, 0, 0, true);
	}

	/**
	 * Selects the task's rows by an optional inclusive internal_id range, where a bound of 0 or
	 * below is ignored. isUnread adds msg_state < 3. With startSeq 5 and endSeq 9 the clause reads
	 * internal_id >= 5 AND internal_id <= 9.
	 */
	public ReturnData<List<NotifyInternal>> queryNotifyList(long taskId, long startSeq, long endSeq, boolean isUnread) {
		ReturnData<List<NotifyInternal>> result = new ReturnData<List<NotifyInternal>>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = dbHelper.getReadableDatabase();
			if(db == null) {
				LogUtil.w(TAG, "unexpected db null");
				result.setCode(602);
				return result;
			}
			StringBuilder selection = new StringBuilder();
			List<String> selectionArgsList = new ArrayList<String>(3);
			selection.append("data_id").append("= ?");
			selectionArgsList.add(String.valueOf(taskId));

			if(isUnread) {
				selection.append(" AND ").append("msg_state").append(" < ").append(3);
			}
			if(startSeq > 0) {
				selection.append(" AND ").append("internal_id").append(">= ?");
				selectionArgsList.add(String.valueOf(startSeq));
			}
			if(endSeq > 0) {
				selection.append(" AND ").append("internal_id").append("<= ?");
				selectionArgsList.add(String.valueOf(endSeq));
			}

			// Rows are ordered by update_time, not by internal_id, even when they are selected by
			// internal_id range.
			String sortOrder = "update_time" + " ASC";
			c = NBSSQLiteInstrumentation.query(db, tableName, getQueryColumns(), selection.toString(), selectionArgsList.toArray(new String[selectionArgsList.size()]),
					null, null, sortOrder, null);

			List<NotifyInternal> dataList = new ArrayList<NotifyInternal>();
			while (c.moveToNext()) {
				NotifyInternal val = getInternal(c);
				if(val != null) {
					dataList.add(val);
				}
			}
			result.setCode(0).setData(dataList);
			LogUtil.i(TAG, "get datalist by taskId success: count = %d", dataList.size());
		} catch (Exception e) {
			LogUtil.e(TAG, "get datalist by taskId exception: %s, taskId: %d, startSeq = %d, endSeq = %d",
					e.getMessage(), taskId, startSeq, endSeq);
			result.setCode(601);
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
	 * Selects the task's rows by a list of internal_ids. A null or empty array adds no id filter
	 * and returns every row for the task, limited by isUnread when it is set.
	 */
	public ReturnData<List<NotifyInternal>> queryNotifyList(long taskId, long[] internalIdList, boolean isUnread) {
		ReturnData<List<NotifyInternal>> result = new ReturnData<List<NotifyInternal>>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = dbHelper.getReadableDatabase();
			if(db == null) {
				LogUtil.w(TAG, "unexpected db null");
				result.setCode(602);
				return result;
			}
			StringBuilder selection = new StringBuilder();
			List<String> selectionArgsList = new ArrayList<String>(3);
			selection.append("data_id").append("= ?");
			selectionArgsList.add(String.valueOf(taskId));

			if(isUnread) {
				selection.append(" AND ").append("msg_state").append(" < ").append(3);
			}
			if(!NumberUtil.isEmpty(internalIdList)) {
				String internalIdStr = StrUtil.longArrayToStr(internalIdList);
				// The ids go into the SQL text, so only taskId is a bound argument.
				selection.append(" AND ").append("internal_id").append(" in (").append(internalIdStr).append(")");
			}

			String sortOrder = "update_time" + " ASC";
			c = NBSSQLiteInstrumentation.query(db, tableName, getQueryColumns(), selection.toString(), selectionArgsList.toArray(new String[selectionArgsList.size()]),
				null, null, sortOrder, null);

			List<NotifyInternal> dataList = new ArrayList<NotifyInternal>();
			while (c.moveToNext()) {
				NotifyInternal val = getInternal(c);
				if(val != null) {
					dataList.add(val);
				}
			}
			result.setCode(0).setData(dataList);
			LogUtil.i(TAG, "get datalist by taskId success: count = %d", dataList.size());
		} catch (Exception e) {
			LogUtil.e(TAG, "get datalist by taskId exception: %s, taskId: %d, seqList = %s",
					e.getMessage(), taskId, StrUtil.longArrayToStr(internalIdList));
			result.setCode(601);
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

	@Override
	public ReturnData update(String uid, ContentValues value, boolean updateSyncState) {
		ReturnData result = new ReturnData();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db= dbHelper.getWritableDatabase();
			if(db == null) {
				LogUtil.w(TAG, "unexpected db null");
				result.setCode(602);
				return result;
			}
			String where = "uid" + "= ?";
			String[] whereArgs = new String[] {String.valueOf(uid)};

			// The row's current action_type and sync_state are read first. They decide whether the
			// incoming action_type may replace the stored one.
			c = NBSSQLiteInstrumentation.query(db, tableName, new String[]{"action_type", "sync_state"}, where, whereArgs, null, null, null);
			if(!c.moveToFirst()) {
				LogUtil.w(TAG, "not found data by uid: %s", uid);
				result.setCode(603);
				return result;
			}
			int prevAction = c.getInt(0);
			int syncState = c.getInt(1);
			// a pending, not yet synced action keeps its original action type
			if(syncState == 1) {
				if(prevAction == 1) {
					value.remove("action_type");
				} else if(prevAction == 6 && "task".equals(tableName)) {
					value.remove("action_type");
				}
			}
			// When updateSyncState is false, sync_state keeps its stored value, so the change is
			// not flagged for queryUnSyncedList.
			if(updateSyncState) {
				value.put("sync_state", (byte) 1);
			}
			long localUtcTime = DateUtil.getCurrentTimeMillis();
			value.put("update_time", localUtcTime);

			int count = NBSSQLiteInstrumentation.update(db, tableName, value, where, whereArgs);
			if(count <= 0) {
				result.setCode(603);
				LogUtil.w(TAG, "update data failed for uid = %s", uid);
				return result;
			}
			result.setCode(0).setData(count);
			LogUtil.i(TAG, "update data success, count: %d", count);
		} catch (Exception e) {
			LogUtil.e(TAG, "update data exception: %s", e.getMessage());
			result.setCode(601);
		} finally {
			if(c != null) {
				c.close();
			}
			if (db != null) {
				dbHelper.close(db);
			}
		}

		return result;
	}
}
