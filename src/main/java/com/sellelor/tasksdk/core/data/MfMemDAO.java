/*
 * Manages the mf_mem_relation table, which links an mf id to member ids, on top of the SyncDAO
 * base and a DBManager. Writes stamp rows with sync_state 1 and the current update_time, and
 * removal sets is_deleted to 1 instead of dropping the row. The member queries skip rows whose
 * is_deleted is set. Each data method opens a database from dbHelper, reports its outcome as a
 * numeric code in ReturnData (0 on success), and closes the database in finally. getInternal maps
 * cursor columns by position in QUERY_COLUMNS order, and both the base column list and
 * buildMfMemSQL depend on that order.
 */
package com.sellelor.tasksdk.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.internal.MfMemInternal;
import com.sellelor.tasksdk.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Mf(Folder)和Member关系表操作类
 */
public class MfMemDAO extends SyncDAO<MfMemInternal> {

	private static final String TAG = MfMemDAO.class.getSimpleName();

	// 查询mf和mem关系表，同时查询联系人具体信息的SQL语句
	private static final String MEMBER_QUERY_SQL = new StringBuilder("select ")
			.append("mem.").append("user_id").append(",")
			.append("mem.").append("user_account").append(",")
			.append("mem.").append("user_name").append(",")
			.append("mem.").append("name_pinyin").append(",")
			.append("mem.").append("avatar_url").append(",")
			.append("mem.").append("email").append(",")
			.append("mem.").append("mobile").append(",")
			.append("mem.").append("site_id").append(",")
			.append("mem.").append("custom_code").append(",")
			.append("mem.").append("dept_name").append(",")
			.append("mem.").append("position").append(",")
			.append("mfmem.").append("member_id").append(" as mfmem_id")
			.append(" FROM ").append("mf_mem_relation").append(" mfmem")
			.append(" left join ").append("member").append(" mem")
			.append(" on mem.").append("user_id").append("=").append(" mfmem.").append("member_id")
			.append(" where mfmem.").append("mf_id").append(" =  ?")
			.append(" AND mfmem.").append("is_deleted").append("=")
			.append(0)
			.append(" order by ").append("name_pinyin")
			.append(" ASC")
			.toString();

	// 查询全部属性项
	private static final String[] QUERY_COLUMNS = {
		"internal_id",
		"mf_id",
		"member_id",
		"mem_state",
		"folder_id",
		"is_deleted",
		"order_num",
		"new_flag",
		"is_disturb",
		"update_time",
		"action_type",
		"sync_state",
	};

	/**
	 * Binds this DAO to mf_mem_relation, which becomes the tableName used by every write and query
	 * below.
	 */
	protected MfMemDAO(DBManager dbHelper) {
		super(dbHelper, "mf_mem_relation");
		setTAG(TAG);
	}

	/**
	 * The base class uses these columns for its own queries, so their order must stay in step with
	 * the positional reads in getInternal.
	 */
	@Override
	protected String[] getQueryColumns() {
		return QUERY_COLUMNS;
	}

	@Override
	public MfMemInternal getInternal(Cursor cursor) {
		// Columns are read by index, not by name, so the cursor must start with the QUERY_COLUMNS
		// columns in that exact order. Extra columns after them, such as f_uid from buildMfMemSQL,
		// are ignored here.
		int i = 0;
		MfMemInternal internal = new MfMemInternal();
		internal.mfMemId = cursor.getLong(i++);
		internal.internalMfId = cursor.getLong(i++);
		internal.memberId = cursor.getLong(i++);
		internal.memState = cursor.getInt(i++) != 0;
		internal.internalFolderId = cursor.getLong(i++);
		internal.isDeleted = cursor.getInt(i++) != 0;
		internal.orderNum = cursor.getLong(i++);
		internal.isNewFlag = cursor.getInt(i++) != 0;
		internal.isDisturb = cursor.getInt(i++) != 0;
		internal.updateTime = cursor.getLong(i++);
		internal.action = (byte)cursor.getInt(i++);
		internal.syncState = cursor.getInt(i++);

		return internal;
	}

	/**
	 * 增加成员到某个讨论组中
	 */
	public ReturnData addMember(long mfId, long[] memIds) {
		// Inserts one relation row per id in memIds inside a single transaction. On success the
		// data is the number of rows inserted. Any failed insert rolls back the whole batch.
		ReturnData<Integer> loadResult = new ReturnData<Integer>();
		SQLiteDatabase db = null;
		int insert = 0;
		try {
			db = dbHelper.getWritableDatabase();
			// No transaction has begun and db stays null, so finally skips endTransaction and only
			// code 602 is returned.
			if (db == null) {
				LogUtil.w(TAG, "unexpected db null");
				loadResult.setCode(602);
			}else {
				db.beginTransaction();
				long tempId = 0;
				long result = 0;
				ContentValues values = new ContentValues();
				for (int i = 0, length = memIds.length; i < length; i++) {
					tempId = memIds[i];
					long curTime = DateUtil.getCurrentTimeMillis();
					// Each row gets a freshly generated local internal_id. order_num and
					// update_time share one timestamp, so members added later sort after earlier
					// ones.
					values.put("internal_id", DBUtil.genLocalInternalId());
					values.put("mf_id", mfId);
					values.put("member_id", tempId);
					values.put("new_flag", (byte) 0);
					values.put("order_num", curTime);
					values.put("action_type", (byte) 13);
					values.put("sync_state", (byte) 1);
					values.put("update_time", curTime);
					// With CONFLICT_REPLACE, a row that clashes on a unique key is deleted and the
					// new row inserted, so re-adding an existing member resets its fields instead
					// of failing.
					result = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
					if (result == -1) {
						loadResult.setCode(603);
						LogUtil.w(TAG, "update data failed for mfId = %d, memIds = %s", mfId, StrUtil.longArrayToStr(memIds));
						// Returning here skips setTransactionSuccessful, so endTransaction in
						// finally rolls back every row inserted earlier in this call.
						return loadResult;
					}else {
						// The same ContentValues object is reused for each id, so it is emptied
						// after every successful insert.
						values.clear();
					    insert ++;
					}

				}
				//insert finish
				db.setTransactionSuccessful();
				// For memIds {5, 9}, two successful inserts give code 0 with data 2. An empty
				// array commits nothing and returns data 0.
				loadResult.setCode(0).setData(insert);
				LogUtil.i(TAG, "update data success, mfId = %d, memIds = %s, resultCount: %d", mfId, StrUtil.longArrayToStr(memIds), insert);

			}

		}catch (Exception e) {
			LogUtil.e(TAG, "update data exception: %s", e.getMessage());
			// An exception also leaves the transaction unmarked, so finally rolls it back before
			// closing.
			loadResult.setCode(601);
		}finally {
			if (db != null) {
				db.endTransaction();
				dbHelper.close(db);
			}
		}
		return loadResult;
	}

	/**
	 * 从讨论组中删除成员
	 */
	public ReturnData delMember(long mfId, long memId, int action) {
		// Soft-deletes the relation by marking it deleted and pending sync rather than removing
		// the row. The caller's action value is stored as action_type.
		ReturnData<Integer> loadResult = new ReturnData<>();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			if (db == null) {
				LogUtil.w(TAG, "unexpected db null, mfId = %d, memId = %d", mfId, memId);
				loadResult.setCode(602);
			}else {
				ContentValues values = new ContentValues();
				values.put("action_type", action);
				values.put("is_deleted", (byte) 1);
				values.put("sync_state", (byte) 1);
				values.put("update_time", DateUtil.getCurrentTimeMillis());

				String where = "mf_id= ? AND member_id = ?";
				String[] params = new String[]{String.valueOf(mfId),String.valueOf(memId)};
				int result = db.update(tableName, values, where, params);
				// A count of zero means no row matched this mf_id and member_id pair. That is
				// reported as 603, the same code used for a failed write.
				if (result <= 0) {
					loadResult.setCode(603);
					LogUtil.w(TAG, "del failed for mfId = %d, memberId = %d", mfId, memId);
				}else {
					loadResult.setCode(0).setData(result);
					LogUtil.i(TAG, "del data success, mfId = %d, memId = %d, count: %d", mfId, memId, result);
				}
			}

		}catch (Exception e) {
			LogUtil.e(TAG, "update data exception: %s", e.getMessage());
			loadResult.setCode(601);
		}finally {
			if (db != null) {
				dbHelper.close(db);
			}
		}
		return loadResult;
	}

	/**
	 * 更新讨论组中Mem的个人私有属性
	 */
	public ReturnData updateMfPersonalProperty(long mfId, long memId,
			ContentValues values) {
		// Applies the caller's column changes to one relation row. sync_state and update_time are
		// added to the passed ContentValues itself, so the caller's object is changed by this
		// call.
		ReturnData<Integer> loadResult = new ReturnData<Integer>();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			if (db == null) {
				LogUtil.w(TAG, "unexpected db null");
				loadResult.setCode(602);
			}else {
				values.put("sync_state", (byte) 1);
				values.put("update_time", DateUtil.getCurrentTimeMillis());

				String where = "mf_id= ? AND member_id = ?";
				String[] params = new String[]{String.valueOf(mfId),String.valueOf(memId)};

				// All rows matching the pair are updated, and the count of changed rows becomes
				// the data.
				int result = db.update(tableName, values, where, params);
				if (result <= 0) {
					loadResult.setCode(603);
					LogUtil.w(TAG, "update data failed for uid = %s");
				}else {
					loadResult.setCode(0).setData(result);
					LogUtil.i(TAG, "update data success, count: %d", result);
				}
			}

		}catch (Exception e) {
			LogUtil.e(TAG, "update data exception: %s", e.getMessage());
			loadResult.setCode(601);
		}finally {
			if (db != null) {
				dbHelper.close(db);
			}
		}
		return loadResult;
	}

	/**
	 * 根据mfId获取讨论组成员列表
	 * @param mfId 讨论组
	 */
	public ReturnData<List> getMemberList(long mfId) {
		// Returns two lists through setMultiData: index 0 holds the joined Member objects, sorted
		// by name_pinyin, and index 1 holds the member_id values of relations whose member did not
		// resolve to a positive userId.
		ReturnData<List> loadResult = new ReturnData<>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			if (db == null) {
				LogUtil.w(TAG, "unexpected db null, mfId = %d", mfId);
				loadResult.setCode(602);
			}else {
				String[] selectionArgs = new String[]{String.valueOf(mfId)};
				// The single placeholder in MEMBER_QUERY_SQL is mf_id. Deleted relations are
				// already excluded by the SQL.
				cursor = db.rawQuery(MEMBER_QUERY_SQL, selectionArgs);
				List<Member> members = new ArrayList<>();
				List<Long> mfMemIds = new ArrayList<>();
				while (cursor.moveToNext()) {
					Member member = DBUtil.getMemberByCursor(cursor);
					// Because of the left join, a relation whose member_id has no member row
					// yields empty member columns. Such rows land in the second list instead of
					// the first.
					if(member.userId>0){
						members.add(member);
					}else{
						// mfmem_id is the alias for mfmem.member_id, which is read from the
						// relation side, so it is present even when the join finds nothing.
						long mfMemUid = cursor.getLong(cursor.getColumnIndex("mfmem_id"));
						mfMemIds.add(mfMemUid);
					}
				}
				loadResult.setCode(0).setMultiData(new List[]{members, mfMemIds});
				// The logged count covers only resolved members, not the unresolved ids.
				LogUtil.i(TAG, "get member list success: count = %d", members.size());
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "get member list exception: %s", e.getMessage());
			loadResult.setCode(601);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				dbHelper.close(db);
			}
		}
		return loadResult;
	}

	@Override
	public ReturnData saveInternalList(List<MfMemInternal> dataList, boolean canUpdateIfExist) {
		// Upserts each item by its mf_id and member_id pair in one transaction. The data is the
		// number of rows actually written.
		ReturnData<Integer> loadResult = new ReturnData<>();
		
		// An empty or missing list returns code 11 before any database is opened.
		if(TxtUtil.isEmpty(dataList)){
			LogUtil.w(TAG, "save internal list failed, invalid param of dataList empty");
			loadResult.setCode(11).setMessage("invalid param of datalist empty");
			return loadResult;
		}
		
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			if (db == null) {
				loadResult.setCode(602);
				LogUtil.w(TAG, "unexpected db null");
				return loadResult;
			}
			db.beginTransaction();
			int result = 0;
			for (MfMemInternal internal : dataList) {
				String whereClause = "mf_id = ?"
						+ " AND " + "member_id = ?";
				String whereArgs[] = new String[]{String.valueOf(internal.internalMfId),
						String.valueOf(internal.memberId)};
				
				String selectSql = new StringBuilder("select ")
						.append("internal_id")
						.append(" from ").append(tableName)
						.append(" where ").append(whereClause)
						.toString();
				// The existence check reads only internal_id and ignores is_deleted, so a
				// soft-deleted pair is updated rather than inserted again.
				Cursor cursor = db.rawQuery(selectSql, whereArgs);
				boolean isExist = cursor.getCount() > 0;
				cursor.close();
				long insertRow = -1;
				if (isExist) {
					// 存在该条数据，则更新此行数据
					ContentValues newValues = DBUtil.getInternalUpdateValues(internal);
					insertRow = db.update(tableName, newValues, whereClause, whereArgs);
					// A row that fails to update or insert is only logged and left out of the
					// count; the loop continues. For three items where one update changes no rows,
					// data is 2.
					if (insertRow <= 0) {
						LogUtil.w(TAG, "update row failed: %s", internal);
					} else {
						result++;
					}
				} else {
					// 不存在该条数据，则插入此行数据
					ContentValues values = DBUtil.getInternalInsertValues(internal);
					insertRow = db.insert(tableName, null, values);
					if (insertRow < 0) {
						LogUtil.w(TAG, "insert row failed : %s", internal);
					} else {
						result++;
					}
				}
			}

			// The transaction is committed even if some rows failed. Only an exception rolls it
			// back.
			db.setTransactionSuccessful();
			loadResult.setCode(0).setData(result);
			LogUtil.i(TAG, "save data list success, dataList.size: %d, success count: %d",
					dataList.size(), result);
		} catch (Exception e) {
			LogUtil.e(TAG, "save data list exception: %s", e.getMessage());
			loadResult.setCode(601);
		} finally {
			if (db != null) {
				db.endTransaction();
				dbHelper.close(db);
			}
		}
		return loadResult;
	}

	/**
	 * 根据讨论组Id和成员Id获取MfMem属性
	 */
	public ReturnData<MfMemInternal> querySingle(long mfId, long memId) {
		// Looks up one live relation for a member within a specific mf, joined to its folder to
		// fill folderUid. A missing relation gives code 606.
		ReturnData<MfMemInternal> loadResult = new ReturnData<>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			if (db == null) {
				LogUtil.w(TAG, "unexpected db null, mfId = %d", mfId);
				loadResult.setCode(602);
			}else {
				String rawSql = buildMfMemSQL(true);
				// The argument order is memberId then mfId, because buildMfMemSQL(true) places the
				// member_id placeholder before the mf_id one.
				String[] selectionArgs = new String[] { String.valueOf(memId), String.valueOf(mfId)};
				cursor = db.rawQuery(rawSql, selectionArgs);

				if (cursor.moveToFirst()) {
					// Only the first matching row is used if more than one exists.
					MfMemInternal internal = getInternal(cursor);
					// f_uid is null when the relation's folder_id matches no live folder, so
					// folderUid may be null.
					String folderUid = cursor.getString(cursor.getColumnIndex("f_uid"));
					internal.folderUid = folderUid;
					loadResult.setCode(0).setData(internal);
					LogUtil.i(TAG, "get mfMemRelation success, mfId = %d, memId = %d", mfId, memId);
				}else {
					LogUtil.i(TAG, "mfMemRelation not found by mfId = %d, memId = %d", mfId, memId);
					loadResult.setCode(606);
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "get mfMemRelation exception: %s", e.getMessage());
			loadResult.setCode(601);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				dbHelper.close(db);
			}
		}
		return loadResult;
	}
	
	/**
	 * 根据成员Id获取MfMem属性
	 */
	@Override
	public ReturnData<MfMemInternal> querySingle(long memId) {
		// Finds a live relation by member id alone, across all mfs, taking the first row the query
		// returns. A missing relation gives code 604 here rather than 606.
		ReturnData<MfMemInternal> loadResult = new ReturnData<>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			if (db == null) {
				LogUtil.w(TAG, "unexpected db null, memberId = %d", memId);
				loadResult.setCode(602);
			}else {
				String rawSql = buildMfMemSQL(false);
				String[] selectionArgs = new String[] { String.valueOf(memId)};
				cursor = db.rawQuery(rawSql, selectionArgs);

				if (cursor.moveToFirst()) {
					MfMemInternal internal = getInternal(cursor);
					String folderUid = cursor.getString(cursor.getColumnIndex("f_uid"));
					internal.folderUid = folderUid;
					loadResult.setCode(0).setData(internal);
					LogUtil.i(TAG, "get mfMemRelation success, memId = %d", memId);
				}else {
					LogUtil.i(TAG, "mfMemRelation not found by memId = %d", memId);
					loadResult.setCode(604);
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "get mfMemRelation exception: %s", e.getMessage());
			loadResult.setCode(601);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				dbHelper.close(db);
			}
		}
		return loadResult;
	}

	/**
	 * 根据folderId获取属于该Folder的MemberIds列表
	 */
	public ReturnData<long[]> queryMfMemberIds(long mfId) {
		// Collects the member_id of every non-deleted relation for the given mf. With no matches,
		// the result is code 0 and an empty array.
		ReturnData<long[]> loadResult = new ReturnData<>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			if (db == null) {
				LogUtil.w(TAG, "unexpected db null, mfId = %d", mfId);
				loadResult.setCode(602);
			}else {
				String whereClause = "mf_id" + "= ?"
						+ " AND " + "is_deleted" + " = "
						+ 0;
				String[] whereArgs = new String[] { String.valueOf(mfId)};
				String[] columns = {"member_id"};
				cursor = db.query(tableName, columns, whereClause, whereArgs, null, null, null);
				// The array is sized from the cursor row count before reading, so each row fills
				// exactly one slot.
				long[] memberIds = new long[cursor.getCount()];
				int index = 0;
				while (cursor.moveToNext()) {
					memberIds[index++] = cursor.getLong(0);
				}
				loadResult.setCode(0).setData(memberIds);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "get queryMfMemberIds exception: %s", e.getMessage());
			loadResult.setCode(601);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				dbHelper.close(db);
			}
		}
		return loadResult;
	}

	@Override
	public ReturnData delete(String uid) {
		// Relations here are addressed by the mf and member pair, so this and the other uid-based
		// overrides below only log and return code 605.
		LogUtil.e(TAG, "not support this method, uid: %s", uid);
		return new ReturnData<>(605);
	}

	@Override
	public ReturnData update(String uid, ContentValues values) {
		LogUtil.e(TAG, "not support this method, uid: %s", uid);
		return new ReturnData<>(605);
	}

	@Override
	public ReturnData<MfMemInternal> querySingle(String uid) {
		LogUtil.e(TAG, "not support this method, uid: %s", uid);
		return new ReturnData<>(605);
	}

	@Override
	public ReturnData<Long> queryInternalIdByUid(String uid) {
		LogUtil.e(TAG, "not support this method, uid: %s", uid);
		return new ReturnData<>(605);
	}

	@Override
	public ReturnData<String> queryUidByInternalId(long iid) {
		LogUtil.e(TAG, "not support this method, uid: %d", iid);
		return new ReturnData<>(605);
	}

	// withMfId为true时追加mf_id条件，参数顺序为memberId, mfId
	private String buildMfMemSQL (boolean withMfId) {
		// Each QUERY_COLUMNS column is emitted with the mm prefix in list order, which keeps
		// getInternal's positional reads valid. f_uid follows as the last column.
		StringBuilder builder = new StringBuilder("select ");
		for (String str : QUERY_COLUMNS) {
			builder.append(" mm.").append(str).append(",");
		}
		builder.append(" f.").append("uid").append(" as f_uid");
		// The folder's is_deleted test sits in the join's ON clause. A relation pointing at a
		// deleted folder is still returned, just with a null f_uid.
		builder.append(" from ").append("mf_mem_relation").append(" as mm")
			.append(" left join ").append("folder").append(" as f ")
			.append(" on mm.").append("folder_id").append(" = f.").append("internal_id")
			.append(" and f.").append("is_deleted").append(" = ").append(0)
			.append(" where mm.").append("is_deleted").append(" = ").append(0)
			.append(" and mm.").append("member_id").append(" = ?");
		// Adding this clause last makes the mf_id placeholder the second bound argument.
		if (withMfId) {
			builder.append(" and mm.").append("mf_id").append(" = ?");
		}
		return builder.toString();
	}

}
