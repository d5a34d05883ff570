/*
 * Stores, updates, deletes and searches call records in the call_record SQLite table, mostly
 * scoped to the logged-in user's id from MyApplication. Each public method takes a database from
 * the shared DeviceDBHelper, runs only when it is non-null and isDBNotLock passes, and closes the
 * cursor and database in finally. The outcome goes back in a ReturnMessage whose errorCode is set
 * per case (0 on success) and whose body carries the record, a list or a count. Reading depends on
 * column order: createRecordFromCursor reads the fourteen record columns by position, and the
 * joined search appends contacter columns read by createContacterFromCursor. getAllValues and
 * setAllValues copy rows out of and back into the table.
 */
package com.sellelor.uc.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterDetail;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;

/**
 * description：处理calllog的数据库内容表的CRUD
 */
@NBSInstrumented
public class CallRecordDAO {

    private static final String TAG = "CallRecordDAO";
    /**
     * Fetched once in the constructor; every method hands each database it opens back through
     * dbHelper.close, including on error paths.
     */
    private DeviceDBHelper dbHelper;

    /**
     * Order matters: createRecordFromCursor reads these by index 0 to 13, and the length 14 is the
     * offset where the contacter columns begin in RECORD_SEARCH_SQL.
     */
    private static final String[] RECORD_QUERY_COLUMNS = new String[] {"id", "call_mode", "phone_number", "call_type",
            "call_result", "timestamp", "duration", "user_id", "user_name", "call_uuid", "has_record", "has_video",
            "contact_type", "login_id"};

    /**
     * The first %d takes the login id and the %s after it an optional end-time condition; both are
     * filled on each search. The next two %s placeholders are filled with "?" so the search text
     * is bound as an argument, and the last %d takes the row limit. The first fourteen selected columns
     * follow RECORD_QUERY_COLUMNS in order, because createRecordFromCursor reads by position. The
     * contacter columns start at index 14 and follow the order that createContacterFromCursor
     * reads. The inner query groups by contact_type and user_id, so each contact yields one row.
     */
    private static final String RECORD_SEARCH_SQL =
            "SELECT DISTINCT r.id, r.call_mode, r.phone_number, r.call_type, r.call_result, r.timestamp, " +
                    "r.duration, r.user_id, r.user_name, r.call_uuid, r.has_record, r.has_video, " +
                    "r.contact_type, r.login_id, c.userid, c.user_account, c.real_name, c.real_name_en, " +
                    "c.dept_id, c.dept_name, c.position, c.card_version, c.description, c.personal_sign, " +
                    "c.my_contacter, c.avatar_local_path, c.avatar_url, c.site_id, c.workphone, c.mobilephone, " +
                    "c.email, c.superior_id, c.superior_name, c.fellow_num, c.birthday, c.employed_date, " +
                    "c.sex, c.pbx_number, c.pbx_status " + "FROM " + " (SELECT * FROM " + "call_record" +
                    " WHERE login_id = %d%s" +
                    " GROUP BY " + "contact_type" + "," + "user_id" + " ORDER BY " + "timestamp" + ") AS r" +
                    " LEFT JOIN " + "contacter" + " AS c" +
                    " ON " + "r.user_id" + " = " + "c.userid" +
                    " WHERE (" + "r.user_name" + " LIKE %s OR " + "r.phone_number" + " LIKE %s)" +
                    " ORDER BY " + "timestamp" + " DESC" + " LIMIT %d";

    /**
     * Only the shared helper is kept; the context is used just to obtain it.
     */
    public CallRecordDAO(Context context) {
        dbHelper = DeviceDBHelper.getInstance(context);
    }

    /**
     * Inserts with the current app user id as login_id, whatever callRecord.loginId holds, and
     * writes the new row id back into the same object. A null record returns 101 without opening
     * the database.
     */
    public ReturnMessage saveCallRecord(CallRecord callRecord) {
        if (callRecord == null) {
            LogUtil.i(TAG, "saveCallRecord->invalid param of record null");
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // A null or locked database gives 150 and nothing is written.
            if (null != db && dbHelper.isDBNotLock(db)) {
                ContentValues contentValues = getContentValues(callRecord, MyApplication.getInstance().getAppUserId());
                long result = NBSSQLiteInstrumentation.insert(db, "call_record", null, contentValues);
                // SQLiteDatabase.insert returns -1 on failure, so any non-positive result counts
                // as a failed insert.
                if (result <= 0) {
                    LogUtil.i(TAG, "saveCallRecord->insert failed, reuslt = %d, record = %s", result, callRecord);
                    rm.errorCode = -1;
                } else {
                    // The long row id is narrowed to int; for example a returned 42 becomes
                    // callRecord.id 42, the id later expected by updateHasRecordState.
                    callRecord.id = (int) result;
                    rm.body = callRecord;
                    rm.errorCode = 0;
                }
            } else {
                LogUtil.w(TAG, "saveCallRecord->failure, db is null");
                rm.errorCode = 150;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "saveCallRecord->exception: %s", e.getMessage());
            rm.errorCode = 156;
        } finally {
            if (null != db) {
                // Closing in finally releases the database on the exception and locked paths as
                // well.
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 查询所有列表
     *
     * @param start      开始时间
     * @param end        结束时间
     * @param page       页码
     * @param count      每页数
     * @param groupByUid true:按照contact_type和user_id去分组，false:不去分组
     * @return 列表
     */
    public ReturnMessage queryAllRecords(long start, long end, int page, int count, boolean groupByUid) {
        // Passes userId 0 and contactType -1, which the overload treats as no filter: it adds
        // user_id only when above 0 and contact_type only when 0 or more.
        return queryAllRecords(0, -1, start, end, page, count, groupByUid);
    }

    /**
     * 查询所有列表，userId大于0、contactType不小于0时分别作为查询条件
     *
     * @param userId      用户id
     * @param contactType 联系人类型
     * @param start       开始时间
     * @param end         结束时间
     * @param page        页码
     * @param count       每页数
     * @param groupByUid true:按照contact_type和user_id去分组，false:不去分组
     * @return 列表
     */
    public ReturnMessage queryAllRecords(int userId, int contactType, long start, long end, int page, int count, boolean groupByUid) {
        ReturnMessage rm = new ReturnMessage();

        /* 查询的语句*/
        StringBuilder whereBuilder = new StringBuilder("1 = 1");
        // Starting from "1 = 1" lets every condition be appended with a leading " AND "; all
        // values are integers inlined into the text, so no selection arguments are needed.
        whereBuilder.append(" AND " + "login_id" + " = " + MyApplication.getInstance().getAppUserId());
        // 起止时间条件
        if (start > 0) {
            // Both time bounds are exclusive and are skipped when zero or negative.
            whereBuilder.append(" AND " + "timestamp" + " > " + start);
        }
        if (end > 0) {
            whereBuilder.append(" AND " + "timestamp" + " < " + end);
        }
        // contactType 0 is a real filter; only negative values leave it out.
        if (contactType >= 0) {
            whereBuilder.append(" AND " + "contact_type" + " = " + contactType);
        }
        if (userId > 0) {
            whereBuilder.append(" AND " + "user_id" + "=" + userId);
        }

        String limit = null;
        //分页
        if (page > 0 && count > 0) {
            // Pages are 1-based: page 3 with count 20 gives offset 40 and limit "40,20", SQLite's
            // offset,count form. If page or count is 0 or less, limit stays null and all matching
            // rows come back.
            int start2Limit = (page - 1) * count;
            limit = start2Limit + "," + count;
        }
        String sortOrder = "timestamp" + " DESC";
        String groupBy = null;
        String[] columns = RECORD_QUERY_COLUMNS;
        String groupCountColumn = "groupCount";

        // Grouping on contact_type and user_id returns one row per contact, with a count column
        // appended as column 15; ArrayUtils.add returns a new array, so the shared constant is
        // left unchanged.
        if (groupByUid) {
            groupBy = "contact_type" + "," + "user_id";		// 按contact_type和user_id分组
            String groupCountString = "count(" + "user_id" + ") as " + groupCountColumn;
            columns = (String[]) ArrayUtils.add(RECORD_QUERY_COLUMNS, groupCountString);
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (null != db && dbHelper.isDBNotLock(db)) {
                String selection = whereBuilder.toString();
                cursor = NBSSQLiteInstrumentation.query(db, "call_record", columns, selection, null, groupBy, null, sortOrder, limit);
                // An empty result gives errorCode 158 and no body, not an empty list.
                if (cursor.moveToFirst()) {
                    List<CallRecord> list = new ArrayList<CallRecord>(cursor.getCount());
                    do {
                        CallRecord callRecord = createRecordFromCursor(cursor);
                        // Found by name; in an ungrouped query the column is absent,
                        // getColumnIndex returns -1 and recordCount stays at its default.
                        int idx = cursor.getColumnIndex(groupCountColumn);
                        if (idx >= 0) {
                            callRecord.recordCount = cursor.getInt(idx);
                        }
                        list.add(callRecord);
                    } while (cursor.moveToNext());
                    rm.errorCode = 0;
                    rm.body = list;
                } else {
                    LogUtil.w(TAG, "queryAllRecords->no data found from cursor");
                    rm.errorCode = 158;
                }
            } else {
                LogUtil.w(TAG, "queryAllRecords->invalid db null");
                rm.errorCode = 150;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "queryAllRecords->exception: %s", e.getMessage());
            rm.errorCode = 156;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 数据库表删除记录
     *
     * @param userId      用户id(--当contactType为2时，该id为电话簿联系人的rawid--)
     * @param contactType 联系人类型
     */
    public ReturnMessage deleteRecord(int userId, int contactType) {
        // Rejected only when both values are negative; if just one is negative the delete still
        // runs with that value in the condition.
        if (userId < 0 && contactType < 0) {
            LogUtil.i(TAG, "deleteRecord->invalid param of userId[%d] and contactType [%d]", userId, contactType);
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (null != db && dbHelper.isDBNotLock(db)) {
                StringBuilder builder = new StringBuilder();
                // The condition also pins login_id, so only the current user's rows for this
                // contact are removed.
                builder.append("user_id").append("=").append(userId);
                builder.append(" AND ");
                builder.append("contact_type").append("=").append(contactType);
                builder.append(" AND ");
                builder.append("login_id").append("=").append(MyApplication.getInstance().getAppUserId());
                String selection = builder.toString();
                int result = NBSSQLiteInstrumentation.delete(db, "call_record", selection, null);
                LogUtil.i(TAG, "deleteRecord->result = %d, userId = %d, contactType = %d", result, userId, contactType);
                // Success is reported even when no row matched; the deleted count is only logged.
                rm.errorCode = 0;
            } else {
                LogUtil.w(TAG, "deleteRecord->invalid db null");
                rm.errorCode = 150;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "deleteRecord->excpetion: %d", e.getMessage());
            rm.errorCode = 156;
        } finally {
            if (null != db) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 根据id修改hasRecord状态
     *
     * @param id        自增id
     * @param hasRecord true:有录音，false:无录音
     */
    public ReturnMessage updateHasRecordState(int id, boolean hasRecord) {
        // The id must be the positive row id, such as the one saveCallRecord writes back; the
        // update filters on id alone, not on login_id.
        if (id <= 0) {
            LogUtil.e(TAG, "updateHasRecordState->invalid param of id = %d", id);
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();
        String selection = "id" + "=" + id;

        ContentValues values = new ContentValues();
        // The boolean is stored in has_record, which createRecordFromCursor later reads as the int
        // recordType.
        values.put("has_record", hasRecord);

        SQLiteDatabase db = null;
        try {

            db = dbHelper.getWritableDatabase();
            if (null != db && dbHelper.isDBNotLock(db)) {
                int result = NBSSQLiteInstrumentation.update(db, "call_record", values, selection, null);
                LogUtil.i(TAG, "updateHasRecordState->result = %d, id = %d, hasRecord = %s", result, id, hasRecord);
                rm.errorCode = 0;
            } else {
                LogUtil.i(TAG, "updateHasRecordState->invalid db null");
                rm.errorCode = 150;
            }

        } catch (Exception e) {
            LogUtil.i(TAG, "updateHasRecordState->exception: %s", e.getMessage());
            rm.errorCode = 156;
        } finally {
            if (null != db) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 搜索电话记录，有对应联系人的记录返回联系人
     *
     * @param condition 匹配的内容（显示名 or 号码）
     * @param end       结束时间
     * @param count     搜索的条数
     * @return 消息
     */
    public ReturnMessage searchRecords(String condition, long end, int count) {
        // A null or empty search text returns 101 before touching the database.
        if (TextUtils.isEmpty(condition)) {
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {

            db = dbHelper.getReadableDatabase();
            if (null != db && dbHelper.isDBNotLock(db)) {
                // Wrapping in % matches the text anywhere in user_name or phone_number; any % or _
                // inside the text also acts as a LIKE wildcard.
                String value = "%" + condition + "%";
                // The time condition's placeholder sits in the inner query before the two LIKE
                // placeholders, so its value must come first in args: end 1000 gives {"1000",
                // value, value}, no end gives {value, value}.
                String timeClause = end > 0 ? " AND " + "timestamp" + " < ?" : "";
                // count is formatted straight into LIMIT, so count 0 yields no rows and errorCode
                // 158.
                String sql = String.format(RECORD_SEARCH_SQL, MyApplication.getInstance().getAppUserId(), timeClause, "?", "?", count);
                String[] args = end > 0 ? new String[] {String.valueOf(end), value, value} : new String[] {value, value};
                cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, args);
                if (cursor.moveToFirst()) {
                    List<Object> list = new ArrayList<Object>(cursor.getCount());
                    do {
                        CallRecord callRecord = createRecordFromCursor(cursor);
                        Contacter ucAddr = null;
                        // Contacter columns are read only for records with a positive userId that
                        // isUCAddrRecord accepts; other rows stay plain call records.
                        if (callRecord.userId > 0 && callRecord.isUCAddrRecord()) {
                            // 联系人字段紧跟在通话记录字段之后
                            ucAddr = createContacterFromCursor(cursor, RECORD_QUERY_COLUMNS.length);
                        }
                        // With the LEFT JOIN a record without a matching contacter has NULL in
                        // those columns, getInt returns 0 for them, and the record itself is
                        // returned instead. The list therefore mixes Contacter and CallRecord,
                        // hence List<Object>.
                        if (ucAddr != null && ucAddr.userID > 0) {
                            list.add(ucAddr);
                        } else {
                            list.add(callRecord);
                        }
                    } while (cursor.moveToNext());
                    rm.errorCode = 0;
                    rm.body = list;
                } else {
                    rm.errorCode = 158;
                    LogUtil.i(TAG, "searchRecords->no data exist");
                }
            } else {
                rm.errorCode = 150;
                LogUtil.w(TAG, "searchRecords->db is null or locked");
            }
        } catch (Exception e) {
            rm.errorCode = 156;
            LogUtil.e(TAG, "searchRecords->exception: %s", e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * Queries call_record alone, without the contacter join: phone_number is always matched,
     * user_name only when isSearchName is true. Rows are distinct and grouped per contact_type and
     * user_id, and only CallRecord objects are returned; unlike the other overload, count 0 or
     * less means no limit.
     */
    public ReturnMessage searchRecords(String condition, long end, int count, boolean isSearchName) {
        if (TextUtils.isEmpty(condition)) {
            return new ReturnMessage(101);
        }

        /* 查询的语句*/
        StringBuilder whereBuilder = new StringBuilder("1 = 1");
        whereBuilder.append(" AND " + "login_id" + " = " + MyApplication.getInstance().getAppUserId());

        if (end > 0) {
            whereBuilder.append(" AND " + "timestamp" + " < " + end);
        }

        // One copy of the pattern is added per placeholder, so the argument list has one entry, or
        // two when names are searched.
        String likeValue = "%" + condition + "%";
        List<String> selectionArgs = new ArrayList<String>();
        StringBuilder selectBuilder = new StringBuilder();
        selectBuilder.append("phone_number").append(" LIKE ?");
        selectionArgs.add(likeValue);
        if (isSearchName) {
            selectBuilder.append(" OR ").append("user_name").append(" LIKE ?");
            selectionArgs.add(likeValue);
        }
        // The parentheses keep the OR inside its own group; without them a name match would escape
        // the login_id and time conditions.
        whereBuilder.append(" AND (").append(selectBuilder.toString()).append(")");

        String orderBy = "timestamp" + " DESC";

        String groupBy = "contact_type" + "," + "user_id";

        String limit = null;
        if (count > 0) {
            limit = String.valueOf(count);
        }

        ReturnMessage rm = new ReturnMessage();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (null != db && dbHelper.isDBNotLock(db)) {
                LogUtil.i(TAG, "searchRecords->selection: %s, groupBy: %s, orderBy: %s, limit: %s", whereBuilder, groupBy, orderBy, limit);
                String[] columns = RECORD_QUERY_COLUMNS;
                String selection = whereBuilder.toString();
                // The true argument makes the query SELECT DISTINCT.
                cursor = NBSSQLiteInstrumentation.query(db, true, "call_record", columns, selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]), groupBy, null, orderBy, limit);
                if (cursor.moveToFirst()) {
                    List<CallRecord> list = new ArrayList<CallRecord>(cursor.getCount());
                    do {
                        CallRecord callRecord = createRecordFromCursor(cursor);
                        list.add(callRecord);
                    } while (cursor.moveToNext());

                    rm.errorCode = 0;
                    rm.body = list;
                } else {
                    rm.errorCode = 158;
                    LogUtil.i(TAG, "searchRecords->no data exist");
                }
            } else {
                rm.errorCode = 150;
                LogUtil.w(TAG, "searchRecords->db is null or locked");
            }
        } catch (Exception e) {
            rm.errorCode = 156;
            LogUtil.e(TAG, "searchRecords->exception: %s", e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 更新电话记录<br/>
     * 将该号码下contact_type为0的记录更新为电话簿联系人记录(contact_type为2)，并以电话簿联系人的raw id作为user_id<br/>
     *
     * @param phoneNumber  号码（归一化的）
     * @param phoneContact 电话簿联系人消息
     */
    public ReturnMessage updateRecordByPhoneContacter(String phoneNumber, PhoneContacter phoneContact) {
        // Both a normalised number and a contact are required, otherwise 101 is returned.
        if (TextUtils.isEmpty(phoneNumber) || null == phoneContact) {
            LogUtil.e(TAG, "updateRecordByPhoneContacter->invalid param of phoneNumber = %s, phoneContacter = %s", phoneNumber, phoneContact);
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();

        StringBuilder whereBuilder = new StringBuilder();
        // The phone number is bound as an argument, while the integer values are inlined.
        whereBuilder.append("phone_number").append("=?");
        whereBuilder.append(" AND ");
        // Only rows still of contact_type 0 change, so repeating the call leaves rows already
        // converted to 2 untouched.
        whereBuilder.append("contact_type").append("=").append(0);
        whereBuilder.append(" AND ");
        whereBuilder.append("login_id").append("=").append(MyApplication.getInstance().getAppUserId());

        String selection = whereBuilder.toString();
        String[] selectionArgs = new String[] {phoneNumber};

        ContentValues values = new ContentValues();
        // The phone book raw id becomes user_id, so deleteRecord(rawId, 2) later matches these
        // rows.
        values.put("user_id", phoneContact.getPhoneRawIdInt());		// 将rawid存为userid(id为int类型)
        values.put("user_name", phoneContact.getDisplayName());
        values.put("contact_type", (byte) 2);

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (null != db && dbHelper.isDBNotLock(db)) {
                int result = NBSSQLiteInstrumentation.update(db, "call_record", values, selection, selectionArgs);
                LogUtil.i(TAG, "updateRecordByPhoneContacter->result = %d, phoneNumber = %s, phoneContacter = %s", result, phoneNumber, phoneContact);
                rm.errorCode = 0;
                // The body holds the updated row count: a number with three type-0 rows yields 3,
                // and no match yields 0 with errorCode still 0.
                rm.body = result;
            } else {
                LogUtil.i(TAG, "updateRecordByPhoneContacter->invalid db null");
                rm.errorCode = 150;
            }
        } catch (Exception e) {
            LogUtil.i(TAG, "updateRecordByPhoneContacter->exception: %s", e.getMessage());
            rm.errorCode = 156;
        } finally {
            if (null != db) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 从游标中取出通话记录
     *
     * @param cursor 游标
     * @return 通话记录
     */
    private CallRecord createRecordFromCursor(Cursor cursor) {
        // Reads purely by position, so the selected columns must start with the fourteen of
        // RECORD_QUERY_COLUMNS in this order; getAllValues' select * depends on the table's own
        // column order matching it too.
        CallRecord record = new CallRecord();

        int index = 0;
        record.id = cursor.getInt(index++);
        record.callMode = (byte) cursor.getInt(index++);
        record.phoneNumber = cursor.getString(index++);
        record.callType = (byte) cursor.getInt(index++);
        record.callResult = (byte) cursor.getInt(index++);
        record.timestamp = cursor.getLong(index++);
        record.duration = cursor.getInt(index++);
        record.userId = cursor.getInt(index++);
        record.userName = cursor.getString(index++);
        record.callUUID = cursor.getString(index++);
        // has_record is read into recordType as an int rather than a boolean.
        record.recordType = cursor.getInt(index++);
        // Any non-zero value counts as a video call.
        record.hasVideo = cursor.getInt(index++) != 0;
        record.contactType = cursor.getInt(index++);
        record.loginId = cursor.getInt(index++);
        return record;
    }

    /**
     * 获取内容值
     *
     * @param record    通话记录
     * @param appuserId 登录用户id
     * @return 结果
     */
    private ContentValues getContentValues(CallRecord record, int appuserId) {
        // id is not put, so each insert gets a new row id from SQLite; CONFLICT_REPLACE in
        // setAllValues can then only act on conflicts from the table's other constraints.
        ContentValues values = new ContentValues();
        values.put("call_mode", record.callMode);
        values.put("phone_number", record.phoneNumber);
        values.put("call_type", record.callType);
        values.put("call_result", record.callResult);
        values.put("timestamp", record.timestamp);
        values.put("duration", record.duration);
        values.put("user_id", record.userId);
        values.put("user_name", record.userName);
        values.put("call_uuid", record.callUUID);
        values.put("has_record", record.recordType);
        values.put("has_video", record.hasVideo);
        values.put("contact_type", record.contactType);
        // saveCallRecord passes the current app user id here, while setAllValues passes each
        // record's own loginId.
        values.put("login_id", appuserId);
        return values;
    }

    /**
     * 从游标中取出联系人
     *
     * @param cursor      游标
     * @param columnCount 联系人字段在游标中的起始列
     * @return 联系人
     */
    private static Contacter createContacterFromCursor(Cursor cursor, final int columnCount) {
        // columnCount is the start column, 14 in searchRecords, and i walks forward in the same
        // order as the contacter columns of RECORD_SEARCH_SQL.
        int i = columnCount;
        Contacter instance = new Contacter();
        instance.userID = cursor.getInt(i++);
        instance.userAccount = cursor.getString(i++);
        instance.realName = cursor.getString(i++);
        instance.realNameEn = cursor.getString(i++);
        // realPinyin takes the upper-cased first letter of the English name when it is A to Z, so
        // "zhang" gives "Z"; null, empty, or "1abc" give "#".
        if (instance.realNameEn != null && !"".equals(instance.realNameEn) && instance.realNameEn.substring(0, 1).toUpperCase(Locale.ENGLISH).matches("[A-Z]")) {
            instance.realPinyin = instance.realNameEn.substring(0, 1).toUpperCase(Locale.ENGLISH);
        } else {
            instance.realPinyin = "#";
        }
        instance.deptID = cursor.getInt(i++);
        instance.deptName = cursor.getString(i++);
        instance.position = cursor.getString(i++);
        instance.cardVersion = cursor.getLong(i++);
        instance.description = cursor.getString(i++);
        instance.personal_sign = cursor.getString(i++);
        // Only the stored value 1 marks the contact as the user's own; any other value gives
        // false.
        instance.isMyContacter = cursor.getInt(i++) == 1 ? true : false;
        instance.avatarLocalPath = cursor.getString(i++);
        instance.avatarUrl = cursor.getString(i++);
        instance.siteID = cursor.getInt(i++);
        // The detail fields continue right after site_id in the same column sequence.
        ContacterDetail detail = new ContacterDetail();
        detail.workPhone = cursor.getString(i++);
        detail.mobile = cursor.getString(i++);
        detail.email = cursor.getString(i++);
        detail.superiorID = cursor.getInt(i++);
        detail.superiorName = cursor.getString(i++);
        detail.fellowNum = cursor.getInt(i++);
        detail.birthday = cursor.getLong(i++);
        detail.employedDate = cursor.getLong(i++);
        detail.sex = cursor.getInt(i++);
        detail.pbxNumber = cursor.getString(i++);
        detail.pbxStatus = cursor.getInt(i++);

        instance.detail = detail;
        return instance;
    }

    /**
     * Returns every row for all login ids, unlike the other queries. Failures are only logged, so
     * a locked database or an exception yields an empty or partial list instead of an error code.
     */
    public List<CallRecord> getAllValues() {
        SQLiteDatabase db = null;
        List<CallRecord> list = new ArrayList<CallRecord>();
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (null != db && dbHelper.isDBNotLock(db)) {
                // select * relies on the table's column order matching what createRecordFromCursor
                // reads by position.
                cursor = NBSSQLiteInstrumentation.rawQuery(db, "select * from " + "call_record", null);
                if (null != cursor && cursor.moveToFirst()) {
                    do {
                        CallRecord bean = createRecordFromCursor(cursor);
                        list.add(bean);
                    } while (cursor.moveToNext());
                }
            } else {
                LogUtil.e(TAG, "getAllValues->cursor is null");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getAllValues->sqlite exception", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                dbHelper.close(db);
            }
        }
        return list;
    }

    /**
     * A null list returns -1 and opens nothing; an empty list commits an empty transaction with
     * errorCode 0.
     */
    public ReturnMessage setAllValues(List<CallRecord> infos) {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        if (infos == null) {
            rm.errorCode = -1;
            return rm;
        }
        try {
            db = dbHelper.getWritableDatabase();
            if (null != db && dbHelper.isDBNotLock(db)) {
                // All inserts run in one transaction: it commits only if setTransactionSuccessful
                // is reached, and an exception mid-loop leaves it unmarked so endTransaction rolls
                // back every insert.
                db.beginTransaction();
                for (CallRecord info : infos) {
                    ContentValues values = getContentValues(info, info.loginId);
                    NBSSQLiteInstrumentation.insertWithOnConflict(db, "call_record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                rm.errorCode = 0;
                db.setTransactionSuccessful();
            } else {
                LogUtil.i(TAG, "setValue failed-->, db locked");
                rm.errorCode = 155;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "delMsg->sqlite exception", e);
            rm.errorCode = 156;
        } finally {
            try {
                if (null != db) {
                    // The check is needed because beginTransaction never ran when the database was
                    // locked.
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    // Closing comes after endTransaction so the transaction is finished before the
                    // database is released.
                    dbHelper.close(db);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "setAllValues->end transaction exception", e);
                // A failure while ending the transaction or closing overrides an earlier errorCode
                // of 0 with 156.
                rm.errorCode = 156;
            }
        }
        return rm;
    }
}
