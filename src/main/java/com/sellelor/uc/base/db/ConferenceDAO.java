/*
 * Stores and reads conferences and their related rows in SQLite. The related tables are
 * participant relations, recurrence properties, per-occurrence times, excluded dates, share users,
 * external conference states and history addresses. Most public operations are synchronized on the
 * DAO. Each gets a database from the shared DBHelper, checks isDBNotLock, does its work and hands
 * the database back through dbHelper.close in a finally block, reporting in a ReturnMessage whose
 * errorCode is 0 on success and whose body carries the data. The WithoutTransaction helpers take
 * an already open database or compiled statement and never open, close or begin anything, so
 * callers can compose them inside one transaction. Cursor readers map columns by position, so the
 * column arrays and SELECT strings must keep the order those readers expect.
 */
package com.sellelor.uc.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.ConfAddress;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferencePart;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfExclude;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfProperty;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfTime;
import com.sellelor.uc.biz.conf.recurrent.RecurrentHelper;
import com.sellelor.uc.biz.contact.ExternalContact;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议相关的基础数据操作类. <br>
 */
@NBSInstrumented
public class ConferenceDAO
{
    private static final String TAG = ConferenceDAO.class.getSimpleName();
    /**
     * Used by saveConfWithoutTransaction, which binds indexes 1 to 35 in exactly this column
     * order, so a column added or moved here must be moved in the binder too. The device column is
     * filled from conference.rooms, and reserve always gets an empty string. Under SQLite's
     * "insert or replace", a row that hits a uniqueness conflict is deleted and the new row is
     * inserted in its place.
     */
    private static final String INSERT_CONF_SQL = new StringBuilder().append("insert or replace into ").append(
        "conference").append("(").append("conf_address").append(",")
        .append("conf_date").append(",").append("conf_desc").append(",")
        .append("conf_pwd").append(",").append("conf_state").append(",")
        .append("end_time").append(",").append("hoster_id").append(",")
        .append("hoster_name").append(",").append("hoster_pwd")
        .append(",").append("conf_id").append(",").append("is_gnet_conf")
        .append(",").append("is_recurrent").append(",")
        .append("is_whole_day_conf").append(",").append("conf_name")
        .append(",").append("relate_grpid").append(",").append("reserve")
        .append(",").append("start_time").append(",").append("timezone")
        .append(",").append("categories").append(",").append("event_id")
        .append(",").append("last_update_time").append(",")
        .append("billingcode").append(",").append("local_update_time")
        .append(",").append("eventSource").append(",")
        .append("last_sync_date").append(",").append("external_id")
        .append(",").append("addr_extrainfo").append(",")
        .append("parent_event_id").append(",").append("room_id")
        .append(",").append("importance").append(",").append("allow_ext_attend").append(",")
        .append("device").append(",").append("is_allow_hardware").append(",").append("is_allow_box")
        .append(",").append("is_allow_lync")
        .append(")values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)").toString();

    /**
     * Bound once per participant in savePartyWithoutTransaction as event_id, invite_state,
     * user_account, user_type and phone_external_info. The bindings are cleared before each row,
     * so phone_external_info stays NULL unless the participant is of type 3.
     */
    private static final String INSERT_CMR_SQL = new StringBuilder().append("insert or replace into ").append(
        "conf_member_relation").append("(").append("event_id").append(",")
        .append("invite_state").append(",").append("user_account")
        .append(",").append("user_type").append(",").append("phone_external_info").append(")values(?,?,?,?,?)")
        .toString();
    /**
     * Two-column statement shared by every exclude row; saveRecurrentExceptWithoutTransaction
     * rebinds both indexes for each row, so earlier values never leak into the next execute.
     */
    private static final String INSERT_REC_EXCLUDE_SQL = new StringBuffer()
        .append(" insert or replace into ")
        .append("recurrent_conf_exclude")
        .append("(")
        .append("event_id")
        .append(",")
        .append("exclude_date")
        .append(") values (?,?)")
        .toString();
    /**
     * Stores one occurrence (event id, start, end) of a recurrent conference; each
     * RecurrentConfTime binds its own eventID rather than the owning conference's.
     */
    private static final String INSERT_RECURRENT_CONF_TIME_SQL = new StringBuffer()
        .append(" insert or replace into ")
        .append("recurrent_conf_time")
        .append("(")
        .append("event_id")
        .append(",")
        .append("start_time")
        .append(",")
        .append("end_time")
        .append(") values (?,?,?)")
        .toString();
    /**
     * recurrent_type comes before event_id in this column list, unlike the query column array, so
     * the bind order in saveRecurrentPropertyWithoutTransaction starts with the type.
     */
    private static final String INSERT_RECURRENT_SQL = new StringBuilder()
        .append("insert or replace into ")
        .append("recurrent_conf_property")
        .append("(")
        .append("recurrent_type")
        .append(",")
        .append("event_id")
        .append(",")
        .append("interval")
        .append(",")
        .append("frequency")
        .append(",")
        .append("bysetpos")
        .append(",")
        .append("byday")
        .append(",")
        .append("bymonthday")
        .append(",")
        .append("bymonth")
        .append(",")
        .append("repeat_count")
        .append(",")
        .append("repeat_start_time")
        .append(",")
        .append("repeat_end_time")
        .append(")values(?,?,?,?,?,?,?,?,?,?,?)")
        .toString();

    /**
     * 最大的会议更新时间查询sql
     */
    public static String MAX_LOCAL_UPDATE_TIME_SQL = "select max(" + "local_update_time" + ")"
        + " from " + "conference";

    /**
     * Returns the distinct local calendar days, as 'YYYY-MM-DD' text, on which the user has a
     * non-recurrent conference or a recurrent occurrence in the window. The first UNION arm tests
     * the conference's own start_time, the second tests recurrent_conf_time.start_time. Both arms
     * drop conf_state 5 and invite_state 2. The six placeholders are start, end and user, twice,
     * and queyExsistConfDates binds them in that order. datetime(...,'unixepoch','localtime')
     * reads start_time as epoch seconds shifted to the device time zone, and UNION merges a day
     * found by both arms into one row.
     */
    public static String EXIST_CONF_DATE_SQL = " select distinct re0.start_time from ("
        + "  SELECT distinct strftime('%Y-%m-%d',datetime(c.start_time,'unixepoch','localtime')) as start_time "
        + " from conference c join conf_member_relation cr on (c.event_id=cr.event_id) "
        + " where c.is_recurrent=0 "
        + " and c.start_time>= ? and c.start_time <= ? and cr.user_account=? "
        + " and c.conf_state!=5 and cr.invite_state != 2 "
        + " union "
        + " SELECT distinct strftime('%Y-%m-%d',datetime(rct.start_time,'unixepoch','localtime')) as start_time "
        + " from conference c join conf_member_relation cr on (c.event_id=cr.event_id) "
        + " join recurrent_conf_time rct on c.event_id =rct.event_id "
        + " where c.is_recurrent=1 "
        + " and rct.start_time>= ? and rct.start_time <= ? and cr.user_account=? "
        + " and c.conf_state!=5 and cr.invite_state != 2 "
        + ")" + " as re0";

    /**
     * Read back by createHistoryAddressFromCursor purely by position, id first and usedcount last.
     */
    private static final String[] HISTORY_ADDRESS_QUERY_COLUMNS = new String[] { "id",
        "type", "name", "address",
        "latitude", "longitude", "updTime",
        "usedcount" };

    /**
      * 返回会议的查询
      */
    private static final StringBuilder SELECT_CONF_LIST_STRING = new StringBuilder()
        .append(
            "select m.invite_state, c.conf_id ,c.event_id,c.conf_name,c.conf_address,c.conf_date,re0.start_time,re0.end_time,c.conf_desc,c.conf_pwd,c.conf_state, ")
        .append("  c.hoster_id,c.hoster_name,c.hoster_pwd,c.is_gnet_conf,c.is_whole_day_conf,c.is_recurrent,c.timezone,c.relate_grpid,c.last_update_time,c.language, ")
        .append(
            "  c.categories, c.billingcode,c.local_update_time, c.eventSource,c.last_sync_date,c.external_id,c.addr_extrainfo,c.parent_event_id,c.room_id,c.importance ");
    
    /**
     * Position 0 is event_id and position 1 is exclude_date, the order
     * createRecurrentConfExcludeFromCursor reads.
     */
    private static final String[] RECURRENT_CONF_EXCLUDE_COLUMN = { "event_id", "exclude_date" };
    private static final String[] RECURRENT_CONF_TIME_COLUMN = { "event_id", "start_time", "end_time" };

    /**
     * Conference查询列
     */
    private final String[] CONFERENCE_QUERY_COLUMNS = new String[] { "event_id", "conf_id", "conf_name",
        "conf_address", "conf_date", "start_time", "end_time", "conf_desc", "conf_pwd", "conf_state",
        "hoster_id", "hoster_name", "hoster_pwd", "is_gnet_conf", "is_whole_day_conf", "is_recurrent",
        "timezone", "relate_grpid", "last_update_time", "language", "categories", "billingcode",
        "local_update_time", "eventSource", "last_sync_date", "external_id", "addr_extrainfo",
        "parent_event_id", "room_id", "importance", "allow_ext_attend", "device",
        "is_allow_hardware", "is_allow_box", "is_allow_lync" };

    /**
     * Unlike INSERT_RECURRENT_SQL, event_id comes first here;
     * queryRecurrentConfPropWithoutTransaction reads columns 0 to 10 in this order.
     */
    private final String[] QUERY_RECURRENT_CONF_PROPERTY_COLUMNS = new String[] { "event_id", "recurrent_type",
        "interval", "frequency", "bysetpos", "byday", "bymonthday", "bymonth", "repeat_count",
        "repeat_start_time", "repeat_end_time" };

    /**
     * Shared helper from DBHelper.getInstance; every method takes its database from it and must
     * return it through dbHelper.close, even when the work fails.
     */
    protected DBHelper dbHelper;

    /**
     * Construct function
     *
     * @param context context
     */
    public ConferenceDAO(Context context)
    {
        dbHelper = DBHelper.getInstance(context);
        LogUtil.i(TAG, "Constructor->create ConferenceDAO instance for db: %s", dbHelper);
    }

    /**
     * 保存共享人数据
     *
     * @param idList id list
     * @return return message
     */
    public synchronized ReturnMessage saveShareList(List<Integer> idList)
    {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        List<ContentValues> cValues = null;

        // A null or empty list is rejected with 101 before any database access, so the existing
        // share rows stay untouched.
        if (idList == null || idList.size() == 0)
        {
            rm.errorCode = 101;
        }
        else
        {
            try
            {
                db = dbHelper.getWritableDatabase();
                // A null database or one that isDBNotLock rejects yields 155 without beginning a
                // transaction.
                if (db != null && dbHelper.isDBNotLock(db))
                {
                    cValues = new ArrayList<ContentValues>();

                    for (Integer id : idList)
                    {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("share_userid", id);
                        cValues.add(contentValues);
                    }

                    // The clear-all delete and the re-inserts share one transaction, so readers
                    // never see the table half rebuilt and a thrown exception rolls the clear
                    // back.
                    db.beginTransaction();

                    int ret = 0;
                    //先清除原有数据
                    if (!(db instanceof SQLiteDatabase)) {
                        // The where clause "1" is true for every row, so the table is emptied
                        // before the new list is written.
                        db.delete("conf_share_user", "1", null);
                    } else {
                        NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, "conf_share_user", "1", null);
                    }
                    for (ContentValues cv : cValues)
                    {
                        // replace returns the new row id or -1, and the sum is only used as a
                        // rough success test. For example, two ids stored as row ids 1 and 2 give
                        // ret 3 and errorCode 0.
                        ret += !(db instanceof SQLiteDatabase)
                            ? db.replace("conf_share_user", null, cv)
                            : NBSSQLiteInstrumentation.replace((SQLiteDatabase) db, "conf_share_user", null, cv);
                    }

                    // The transaction is marked successful before ret is checked, so even when ret
                    // is not positive the clear-all delete is still committed.
                    db.setTransactionSuccessful();

                    if (ret > 0)
                    {
                        rm.errorCode = 0;
                    }
                    else
                    {
                        Log.w(TAG, "saveShareList -> insert failed");
                        rm.errorCode = 159;
                    }
                }
                else
                {
                    rm.errorCode = 155;
                }
            }
            catch (IllegalStateException e)
            {
                rm.errorCode = 150;
                LogUtil.w(TAG, "saveShareListIllegalStateException=>", e);
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "saveShareList->", e);
                rm.errorCode = 159;
            }
            finally
            {
                if (cValues != null && cValues.size() > 0)
                {
                    cValues.clear();
                }

                if (db != null)
                {
                    // safeEndTransaction commits when setTransactionSuccessful ran and rolls back
                    // otherwise; it must run before the database is handed back to the helper.
                    safeEndTransaction(db);
                    dbHelper.close(db);
                }
            }
        }

        return rm;
    }

    /**
     * 查询共享人数据
     *
     * @return return message
     */
    public synchronized ReturnMessage queryShareList()
    {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;

        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                // No column list is passed, so every column is returned and the loop below reads
                // only the first one.
                if (!(db instanceof SQLiteDatabase)) {
                    c = db.query("conf_share_user", null, null, null, null, null, null);
                } else {
                    c = NBSSQLiteInstrumentation.query((SQLiteDatabase) db, "conf_share_user", null, null, null,
                        null, null, null);
                }

                if (c != null)
                {
                    List<Integer> ids = new ArrayList<Integer>();

                    c.moveToFirst();
                    while (!c.isAfterLast())
                    {
                        // The first column of each row is taken as the shared user id.
                        ids.add(c.getInt(0));
                        c.moveToNext();
                    }

                    // An empty table is reported as failure 157 with no body, not as success with
                    // an empty list, so callers cannot tell "no rows" from a cursor problem by
                    // errorCode alone.
                    if (ids.size() > 0)
                    {
                        rm.body = ids;
                        rm.errorCode = 0;
                    }
                    else
                    {
                        Log.w(TAG, "queryShareList -> failed");
                        rm.errorCode = 157;
                        rm.errorMessage = "queryShareList --> Can't query result";
                    }
                }
                else
                {
                    rm.errorCode = 157;
                    rm.errorMessage = "queryShareList -- > cursor is null.";
                }
            }
            else
            {
                rm.errorCode = 155;
            }
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            rm.errorMessage = e.getMessage();
            LogUtil.w(TAG, "queryShareListIllegalStateException=>", e);
        }
        catch (Exception e)
        {
            LogUtil.w(TAG, "queryShareListException=>", e);
            rm.errorCode = 159;
            rm.errorMessage = e.getMessage();
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }

            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        return rm;
    }

    /**
     * 查询会议
     *
     * @param eventId    会议唯一标识
     * @param startTime 时间戳
     * @return 会议返回实体
     */
    public synchronized ReturnMessage queryConference(long eventId, long startTime)
    {
        // Full load: simpleQuery false means the participant list is also fetched.
        return queryConference(eventId, startTime, false);
    }

    /**
     * Loads one conference by event id. For a recurrent conference the startTime argument picks
     * which occurrence's times are copied in, and the recurrence property and excluded dates are
     * attached. Participants are loaded unless simpleQuery is true. Side queries reuse the open
     * database, except queryRecurrentConfTime, which opens and closes its own through dbHelper
     * while this one is held.
     */
    public synchronized ReturnMessage queryConference(long eventId, long startTime, boolean simpleQuery)
    {
        if (eventId <= 0)
        {
            LogUtil.w(TAG, "queryConference-> param of eventId less than 0");
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();
        StringBuffer selection = new StringBuffer();
        // The neutral "1 = 1" lets later conditions always start with AND; the id is appended as a
        // number literal, not as a bound argument.
        selection.append(" 1 = 1");
        if (eventId > 0)
        {
            selection.append(" AND " + "event_id" + " = " + eventId);
        }
        LogUtil.i(TAG, "queryConference->selection : %s", selection);

        SQLiteDatabase db = null;
        Cursor c = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                if (!(db instanceof SQLiteDatabase)) {
                    c = db.query("conference", CONFERENCE_QUERY_COLUMNS, selection.toString(), null, null,
                        null, null);
                } else {
                    c = NBSSQLiteInstrumentation.query((SQLiteDatabase) db, "conference", CONFERENCE_QUERY_COLUMNS,
                        selection.toString(), null, null, null, null);
                }

                // Only the first matching row is used.
                if (c != null && c.moveToFirst())
                {
                    Conference conf = createConferenceFromCursor(c);
                    // The cursor is closed before the side queries run; the finally block calls
                    // close again on the same object.
                    c.close();
                    // The stored start and end of a recurrent row are replaced by one occurrence's
                    // times; createConferenceFromCursor has already saved the stored start in
                    // oriStartTime.
                    if (conf.isRecurrent)
                    {
                        //select first recurrent conf time.
                        ReturnMessage tempRm = queryRecurrentConfTime(conf.eventID, startTime);
                        if (tempRm == null || !tempRm.isSuccessFul())
                        {
                            rm.errorCode = -1;
                            return rm;
                        }
                        // No occurrence row was found. If a specific startTime was requested that
                        // is an error (-1); with startTime 0 the conference is kept with its
                        // stored times and marked isVirtual. For example, occurrences at 100 and
                        // 200 with startTime 150 give errorCode -1.
                        if (tempRm.body == null)
                        {
                            if (startTime > 0)
                            {
                                rm.errorCode = -1;
                                return rm;
                            }
                            conf.isVirtual = true;
                        }
                        else
                        {
                            RecurrentConfTime recurrentConfTime = (RecurrentConfTime) tempRm.body;
                            conf.startTime = recurrentConfTime.startTime;
                            conf.endTime = recurrentConfTime.endTime;
                        }
                        //find recurrent conference property;
                        tempRm = queryRecurrentConfPropWithoutTransaction(db, eventId);
                        // A missing property row (157) is only logged, and the conference is still
                        // returned without recurrentprop.
                        if (tempRm.isSuccessFul())
                        {
                            conf.recurrentprop = (RecurrentConfProperty) tempRm.body;
                        }
                        else
                        {
                            LogUtil.w(TAG, "queryConference->query recurrent property failure");
                        }
                        //find recurrent conference except date.
                        tempRm = queryRecurrentConfExcludeWithoutTransaction(db, eventId);
                        // A failed or empty exclude lookup leaves reConfExcludeList as it was on
                        // the new Conference and only logs.
                        if (tempRm.isSuccessFul() && tempRm.body != null)
                        {
                            conf.reConfExcludeList = (List<RecurrentConfExclude>) tempRm.body;
                        }
                        else
                        {
                            LogUtil.w(TAG, "queryConference->query recurrent Exclude failure");
                        }
                    }
                    if (!simpleQuery)
                    {
                        // Participants come from the conference's own eventID, loaded with the
                        // same open database.
                        ReturnMessage queryPartListRm = queryConfPartListWithoutTransaction(db, conf.eventID);
                        if (queryPartListRm.isSuccessFul())
                        {
                            conf.partList = (List<ConferencePart>) queryPartListRm.body;
                            LogUtil.i(TAG, "eventId=" + eventId + ",partlist size1：" + conf.partList.size());
                        }
                        else
                        {
                            LogUtil.w(TAG, "queryConference->query ConfPartList failure");
                        }
                    }
                    rm.errorCode = 0;
                    rm.body = conf;
                }
                else
                {
                    LogUtil.w(TAG, "queryConference->cursor is null or move to first failure");
                    rm.errorCode = 157;
                }
            }
            else
            {
                LogUtil.w(TAG, "queryConference->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.w(TAG, "queryConference->exception,%s", e.toString());
            rm.errorCode = 156;

        }
        catch (IllegalStateException e)
        {
            LogUtil.w(TAG, "queryConference->IllegalStateException=>%s", e.toString());
            rm.errorCode = 150;

        }
        finally
        {
            if (c != null)
            {
                c.close();
            }

            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        return rm;
    }

    /**
     * 查询第三方会议召开状态
     *
     * @param conf_id 第三方会议唯一标识
     * @return 会议召开状态
     */
    public synchronized ReturnMessage queryGNetConference(long conf_id)
    {
        ReturnMessage rm = new ReturnMessage();
        StringBuilder selection = new StringBuilder();
        // conf_id is compared as a number literal against gnet_conference.
        selection.append("conf_id").append("=").append(conf_id);
        String[] GNET_QUERY_COLUMN = new String[] { "conf_state" };
        LogUtil.i(TAG, "QueryGNetConference selection: " + selection);

        SQLiteDatabase db = null;
        Cursor c = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                if (!(db instanceof SQLiteDatabase)) {
                    c = db.query("gnet_conference", GNET_QUERY_COLUMN, selection.toString(), null, null,
                        null, null);
                } else {
                    c = NBSSQLiteInstrumentation.query((SQLiteDatabase) db, "gnet_conference", GNET_QUERY_COLUMN,
                        selection.toString(), null, null, null, null);
                }

                if (c != null && c.moveToFirst())
                {
                    rm.errorCode = 0;
                    // The body is the stored conf_state of the first matching row, boxed as an
                    // Integer; a missing row gives 157.
                    rm.body = c.getInt(0);
                }
                else
                {
                    rm.errorCode = 157;
                    LogUtil.w(TAG, "QueryGNetConference gnet_conf not exist");
                }
            }
            else
            {
                LogUtil.e(TAG, "QueryGNetConference->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "QueryGNetConference->exception: " + e);
            rm.errorCode = 156;
        }
        catch (IllegalStateException e)
        {
            LogUtil.e(TAG, "QueryGNetConference->IllegalStateException: " + e);
            rm.errorCode = 150;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }

            if (db != null)
            {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * Get conference part's invite state
     *
     * @param eventId    会议唯一标识
     * @param partID   人员ID
     * @return 邀请状态，参数无效或查询失败时返回 -1
     */
    public synchronized int queryConfPartInviteState(long eventId, int partID)
    {
        // Unlike the ReturnMessage methods, failures here collapse into a single -1 result:
        // invalid ids, no row, a locked database or an SQL error.
        if (eventId <= 0 || partID <= 0)
        {
            LogUtil.w(TAG, "queryConference-> param invalid, eventId: %d, realUserId: %d", eventId, partID);
            return -1;
        }

        StringBuilder selection = new StringBuilder();
        selection.append("event_id").append('=').append(eventId);

        // user_account is compared with the numeric id written by type-1 participants; an email or
        // display-name account never matches.
        selection.append(" AND ").append("user_account").append('=').append(partID);

        LogUtil.d(TAG, "queryConference->selection = %s", selection);

        SQLiteDatabase db = null;
        Cursor c = null;
        int inviteState = -1;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                String[] columns = new String[] { "invite_state" };
                if (!(db instanceof SQLiteDatabase)) {
                    c = db.query("conf_member_relation", columns, selection.toString(), null, null, null, null);
                } else {
                    c = NBSSQLiteInstrumentation.query((SQLiteDatabase) db, "conf_member_relation", columns,
                        selection.toString(), null, null, null, null);
                }

                if (c != null && c.moveToFirst())
                {
                    // Only the first matching row is read; inviteState stays -1 when there is
                    // none.
                    inviteState = c.getInt(0);
                }
                else
                {
                    LogUtil.w(TAG, "queryConference->cursor is null or move to first failure");
                }
            }
            else
            {
                LogUtil.w(TAG, "queryConference->db is null or locked");
            }
        }
        catch (SQLException e)
        {
            LogUtil.w(TAG, "queryConference->exception,%s", e.toString());
        }
        catch (IllegalStateException e)
        {
            LogUtil.w(TAG, "queryConfPartInviteStateIllegalStateException=>%s", e.toString());
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }

            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        return inviteState;
    }


    /**
     * Pages conferences from a start-time cursor. In ascending order the boundary is startTime, in
     * descending order it is endTime. The first query takes only rows at exactly that boundary
     * time whose event_id lies beyond eventIdFilter. The second fills the remaining count from the
     * rest of the range with the boundary excluded. Example: ascending, 1000 to 5000, count 10,
     * filter 42. The first query gets start_time 1000 and event_id > 42, say 3 rows. The second
     * gets start_time > 1000 and <= 5000 with limit 7. Both use full loading.
     */
    public synchronized ReturnMessage queryConferenceList(int userId, long startTime, long endTime, int appendCount, boolean ascSort, long eventIdFilter)
    {
        long firstStartTime = startTime;
        if (!ascSort)
        {
            firstStartTime = endTime;
        }
        ReturnMessage rm = new ReturnMessage();
        List<Conference> confList = new ArrayList<Conference>();
        if (firstStartTime > 0)
        {
            LogUtil.i(TAG, "firstStartTime > 0");
            // The boundary time is passed as both start and end with both ends inclusive, which
            // pins start_time to exactly firstStartTime.
            rm = queryConferenceList(false, true, true, userId, firstStartTime, firstStartTime, appendCount, ascSort,
                eventIdFilter);
            if (rm != null && rm.isSuccessFul())
            {
                if (rm.body != null)
                {
                    confList = (List<Conference>) rm.body;
                }
            }
            else
            {
                // If the boundary query fails, its message is returned at once and the second
                // query is skipped.
                return rm;
            }
        }

        // nextCount is what is left of appendCount; if the boundary rows already fill it, the
        // first result is returned as is.
        int nextCount = appendCount - confList.size();
        if (nextCount > 0)
        {
            boolean includeStartTime = false;
            boolean includeEndTime = true;
            if (!ascSort)
            {
                // In descending order the lower bound becomes inclusive and the boundary end
                // exclusive, so rows at exactly endTime, already covered by the first query, are
                // not returned twice.
                includeStartTime = true;
                includeEndTime = false;
            }
            LogUtil.i(TAG, "start queryConferenceList..");
            rm = queryConferenceList(false, includeStartTime, includeEndTime, userId, startTime, endTime, nextCount,
                ascSort, 0);
            if (rm != null && rm.isSuccessFul())
            {
                if (rm.body != null)
                {
                    confList.addAll((List<Conference>) rm.body);
                }
                // The combined list replaces the second query's body: boundary rows first, then
                // the rest in sort order.
                rm.body = confList;
            }
        }
        return rm;
    }

    /**
     * Convenience form: ascending, end inclusive, no event id filter; it goes straight to the full
     * overload.
     */
    public ReturnMessage queryConferenceList(boolean simpleQuery, boolean includeStartTime, int userId, long startTime, long endTime, int count)
    {
        return queryConferenceList(simpleQuery, includeStartTime, true, userId, startTime, endTime, count, true,
            0);
    }

    /**
     * Builds the list SQL in two layers. The inner union takes non-recurrent conferences with
     * their own times and recurrent occurrences from recurrent_conf_time. Each arm is filtered,
     * sorted and limited to count on its own. The outer select joins each (event_id, start, end)
     * back to conference and to this user's relation row, replaces start_time/end_time with re0's,
     * drops invite_state 2, and sorts and limits again. Only the first arm's user test is a "?"
     * placeholder; every other user id is written in literally, so exactly one argument must be
     * bound.
     */
    private String createQueryConfListSql(boolean includeStartTime, boolean includeEndTime, int userId,
        long startTime, long endTime, int count, boolean ascSort, long eventIdFilter)
    {
        // Two clauses are built because the time tests must name the non-recurrent alias c in one
        // arm and the occurrence alias rct in the other.
        StringBuffer confWhere = createConfWhere("c", includeStartTime, includeEndTime, startTime, endTime, ascSort,
            eventIdFilter, count);
        StringBuffer recConfWhere = createConfWhere("rct", includeStartTime, includeEndTime, startTime, endTime,
            ascSort, eventIdFilter, count);
        //construct union of normal and recurrent conference times.
        StringBuilder confTimeUnion = new StringBuilder()

            .append(" select * from ( select c.event_id,c.start_time,c.end_time from conference c ")
            .append("  LEFT JOIN conf_member_relation AS mr on c.event_id = mr.event_id ")
            .append(" where c.is_recurrent=0 AND mr.invite_state != 2 and mr.user_account = ?")
            .append(confWhere)
            .append(")")
            .append(" union ")
            .append(" select * from ( select c.event_id,rct.start_time,rct.end_time from conference c ")
            .append(" join recurrent_conf_time rct on c.event_id = rct.event_id ")
            .append("  LEFT JOIN conf_member_relation AS mr on c.event_id = mr.event_id ")
            .append(" where c.is_recurrent=1 AND mr.invite_state != 2 and mr.user_account = ").append(userId)
            .append(recConfWhere).append(")");

        //construct no recurrent conf union recurrent conf.
        StringBuilder querySql = new StringBuilder()
            .append(SELECT_CONF_LIST_STRING)
            .append(" from " + "conference" + " as c")
            .append(" join ")
            .append(" ( ").append(confTimeUnion).append(" ) as re0 on c.event_id = re0.event_id")
            .append(" left join " + "conf_member_relation" + " as m").append(" on ( c.")
            .append("event_id")
            .append(" = m.")
            .append("event_id")
            .append(
                " and   m.")
            .append("user_account")
            .append(" = ")
            .append(userId)
            .append(" ) ")
            .append(" where  m.").append("invite_state").append(" != ").append(2)
            .append(" ORDER BY re0.start_time").append(ascSort ? " asc " : " desc ")
            .append(" , c.").append("event_id").append(ascSort ? " asc " : " desc ")
            .append(" LIMIT ").append(String.valueOf(count));

        return querySql.toString();
    }

    /**
     * Returns the filter tail shared by both union arms, ending in its own ORDER BY and LIMIT.
     * Example: alias rct, start exclusive, end inclusive, 1000, 5000, ascending, filter 0, count 7
     * gives "AND rct.start_time>1000 AND rct.start_time <= 5000 AND c.conf_state != 5 ORDER BY
     * rct.start_time asc , c.event_id asc LIMIT 7".
     */
    private StringBuffer createConfWhere(String alias, boolean includeStartTime, boolean includeEndTime,
        long startTime, long endTime, boolean ascSort, long eventIdFilter, int count)
    {
        StringBuffer confWhere = new StringBuffer();

        confWhere.append("  AND ").append(alias).append(".").append("start_time");
        if (includeStartTime)
        {
            confWhere.append(">=");
        }
        else
        {
            confWhere.append(">");
        }
        confWhere.append(startTime);

        // An endTime of 0 or less drops the upper bound, so the range is open-ended.
        if (endTime > 0)
        {
            confWhere.append(" AND ").append(alias).append(".").append("start_time");
            if (includeEndTime)
            {
                confWhere.append(" <= ");
            }
            else
            {
                confWhere.append(" < ");
            }
            confWhere.append(endTime);
        }

        confWhere.append(" AND c.").append("conf_state").append(" != ").append(5);

        // The id comparison follows the sort direction, so only events ordered after eventIdFilter
        // survive: ids above it when ascending, ids below it when descending.
        if (eventIdFilter > 0)
        {
            confWhere.append(" AND c.");
            confWhere.append("event_id");
            if (ascSort)
            {
                confWhere.append(" > ");
            }
            else
            {
                confWhere.append(" < ");
            }
            confWhere.append(eventIdFilter);
        }

        // The secondary order on event_id makes the order among equal start times stable, which
        // the eventIdFilter paging relies on.
        confWhere.append(" ORDER BY ").append(alias).append(".start_time").append(ascSort ? " asc " : " desc ")
            .append(" , c.").append("event_id").append(ascSort ? " asc " : " desc ")
            .append(" LIMIT ").append(String.valueOf(count));
        return confWhere;
    }

    public synchronized ReturnMessage queryConferenceList(boolean simpleQuery, boolean includeStartTime,
        boolean includeEndTime, int userId, long startTime, long endTime, int count, boolean ascSort,
        long eventIdFilter)
    {
        long startMillis = System.currentTimeMillis();
        LogUtil.d(TAG, "queryConferenceList->enter, startMillis = %d", startMillis);

        ReturnMessage returnMessage = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                String sql = createQueryConfListSql(includeStartTime, includeEndTime, userId, startTime, endTime, count,
                    ascSort, eventIdFilter);
                // The single argument fills the only "?" that createQueryConfListSql leaves, in
                // the first union arm.
                String[] args = new String[] {String.valueOf(userId)};
                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.rawQuery(sql, args);
                } else {
                    cursor = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql, args);
                }


                if (cursor != null)
                {
                    List<Conference> conferences = new ArrayList<Conference>(cursor.getCount());
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast())
                    {
                        // getConferenceFromCursor reads by position in SELECT_CONF_LIST_STRING
                        // order; for recurrent rows startTime is the occurrence time from re0.
                        Conference conference = getConferenceFromCursor(cursor);
                        conferences.add(conference);
                        cursor.moveToNext();
                    }

                    if (!simpleQuery)
                    {
                        // The list cursor is closed before the per-conference side queries run on
                        // the same database; the finally block closes it again.
                        cursor.close();
                        ReturnMessage queryPartRm;
                        ReturnMessage queryRecurrentPropRm;
                        ReturnMessage queryRecurrentConfExclude;
                        // Each conference costs one participant query, plus two more when it is
                        // recurrent; a failed side query leaves that field unset rather than
                        // failing the list.
                        for (Conference conference : conferences)
                        {
                            queryPartRm = queryConfPartListWithoutTransaction(db, conference.eventID);
                            if (queryPartRm.isSuccessFul() && queryPartRm.body != null)
                            {
                                conference.partList = (List<ConferencePart>) queryPartRm.body;
                                LogUtil.d(TAG, "partlist size2：" + conference.partList.size());
                            }
                            if (conference.isRecurrent)
                            {
                                queryRecurrentPropRm = queryRecurrentConfPropWithoutTransaction(db, conference.eventID);
                                if (queryRecurrentPropRm.isSuccessFul() && queryRecurrentPropRm.body != null)
                                {
                                    conference.recurrentprop = (RecurrentConfProperty) queryRecurrentPropRm.body;
                                }
                                queryRecurrentConfExclude = queryRecurrentConfExcludeWithoutTransaction(db, conference.eventID);
                                if (queryRecurrentConfExclude != null && queryRecurrentConfExclude.isSuccessFul() && queryRecurrentConfExclude.body != null)
                                {
                                    conference.reConfExcludeList = (List<RecurrentConfExclude>) queryRecurrentConfExclude.body;

                                }
                            }
                        }
                    }

                    LogUtil.i(TAG, "queryConferenceList->result count = %d", conferences.size());
                    returnMessage.body = conferences;
                    returnMessage.errorCode = 0;
                }
                else
                {
                    LogUtil.w(TAG, "queryConferenceList->cursor error");
                    returnMessage.errorCode = 157;
                    returnMessage.errorMessage = "queryConferenceList cursor is null.";
                }
            }
            else
            {
                returnMessage.errorCode = 155;
            }
        }
        catch (IllegalStateException e)
        {
            returnMessage.errorCode = 150;
            returnMessage.errorMessage = e.getMessage();
            LogUtil.w(TAG, "queryConferenceList->IllegalStateException,%s", e.toString());
        }
        catch (Exception e)
        {
            LogUtil.w(TAG, "queryConferenceList->exception,%s", e.toString());
            returnMessage.errorCode = 156;
            returnMessage.errorMessage = e.getMessage();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        long endMillis = System.currentTimeMillis();
        LogUtil.d(TAG, "queryConferenceList->exit, time diff = %d", (endMillis - startMillis));

        return returnMessage;
    }


    /**
     * 保存或更新会议
     *
     * @param conference 需要保存的会议，如果已经存在该会议则更新会议
     * @return 会议返回实体
     */
    public synchronized ReturnMessage saveOrUpdateConference(Conference conference)
    {
        if (null == conference)
        {
            return new ReturnMessage(-1);
        }
        // The single conference becomes a one-element varargs array, so it is saved inside the
        // same transaction logic as a batch.
        return saveOrUpdateConferenceList(conference);
    }

    public synchronized ReturnMessage saveOrUpdateConferenceList(List<Conference> conferenceList)
    {
        // The list is copied into an array of exactly its size and saved in one transaction.
        return saveOrUpdateConferenceList(conferenceList.toArray(new Conference[conferenceList.size()]));
    }

    /**
     * Cascade delete for one event within the caller's transaction. The conference row is deleted
     * first, and only if at least one row went do the participant, recurrence property, occurrence
     * time and exclude rows with the same event_id get deleted. Side rows whose conference row is
     * already gone are left in place. Returns the number of conference rows deleted.
     */
    private int deleteConfWithoutTransaction(SQLiteDatabase db, long eventId)
    {
        int result;
        LogUtil.d(TAG, "deleteConfWithoutTransaction-> save-conf:eventId=%d", eventId);
        String whereClause = "event_id" + "=" + eventId;
        LogUtil.d(TAG, "saveOrUpdateConferenceList->conf execute delete conf before.");
        if (!(db instanceof SQLiteDatabase)) {
            result = db.delete("conference", whereClause, null);
        } else {
            result = NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, "conference", whereClause, null);
        }
        LogUtil.d(TAG, "saveOrUpdateConferenceList->conf execute delete conf after.");
        if (result > 0)
        {
            whereClause = "event_id" + "=" + eventId;
            LogUtil.d(TAG, "saveOrUpdateConferenceList->conf execute delete part before.");
            if (!(db instanceof SQLiteDatabase)) {
                db.delete("conf_member_relation", whereClause, null);
            } else {
                NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, "conf_member_relation", whereClause, null);
            }
            LogUtil.d(TAG, "saveOrUpdateConferenceList->conf execute delete part after.");
            //delete recurrent conference property
            whereClause = "event_id" + "=" + eventId;
            LogUtil.d(TAG,
                "saveOrUpdateConferenceList->conf execute delete recurrent-property before.");
            if (!(db instanceof SQLiteDatabase)) {
                db.delete("recurrent_conf_property", whereClause, null);
            } else {
                NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, "recurrent_conf_property", whereClause, null);
            }
            LogUtil.d(TAG,
                "saveOrUpdateConferenceList->conf execute delete recurrent-property after.");
            //delete recurrent conference time.
            whereClause = "event_id" + "=" + eventId;
            LogUtil.d(TAG,
                "saveOrUpdateConferenceList->conf execute delete recurrent_conf_time before.");
            if (!(db instanceof SQLiteDatabase)) {
                db.delete("recurrent_conf_time", whereClause, null);
            } else {
                NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, "recurrent_conf_time", whereClause, null);
            }
            LogUtil.d(TAG,
                "saveOrUpdateConferenceList->conf execute delete recurrent_conf_time after.");
            //delete recurrent except date.
            whereClause = "event_id" + "=" + eventId;
            LogUtil.d(TAG,
                "saveOrUpdateConferenceList->conf execute delete recurrent_conf_exclude before.");
            if (!(db instanceof SQLiteDatabase)) {
                db.delete("recurrent_conf_exclude", whereClause, null);
            } else {
                NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, "recurrent_conf_exclude", whereClause, null);
            }
            LogUtil.d(TAG,
                "saveOrUpdateConferenceList->conf execute delete recurrent_conf_exclude  after.");
        }
        else
        {
            LogUtil.i(TAG, "deleteConfWithoutTransaction->delete failure, eventId = %d", eventId);
        }
        return result;
    }

    /**
     * Saves a batch atomically. The five statements are compiled once and reused. For each
     * conference, all existing rows of that event are deleted, then the conference, recurrence
     * property, occurrence times, excluded dates and participants are written again. This replaces
     * side lists wholesale instead of merging them. An exception anywhere skips
     * setTransactionSuccessful, so safeEndTransaction rolls the whole batch back.
     */
    public synchronized ReturnMessage saveOrUpdateConferenceList(Conference... conferences)
    {
        ReturnMessage returnMessage = new ReturnMessage();
        if (conferences == null || conferences.length == 0)
        {
            returnMessage.errorCode = 101;
            return returnMessage;
        }

        SQLiteDatabase db = null;
        boolean confFlag = false;
        SQLiteStatement sqlSM_ConfTable = null;

        boolean cmrFlag = false;
        SQLiteStatement sqlSM_CMRTable = null;

        boolean recFlag = false;
        SQLiteStatement sqlSM_RECTable = null;
        SQLiteStatement SQLSM_EXCLUDETable = null;
        SQLiteStatement sqlSM_RECURRENT_TIME_Table = null;

        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                db.beginTransaction();

                sqlSM_ConfTable = db.compileStatement(INSERT_CONF_SQL);
                // The flags record which statements were compiled so the finally block closes only
                // those; a compile failure partway leaves the later flags false.
                confFlag = true;

                sqlSM_CMRTable = db.compileStatement(INSERT_CMR_SQL);
                cmrFlag = true;

                sqlSM_RECTable = db.compileStatement(INSERT_RECURRENT_SQL);
                recFlag = true;
                SQLSM_EXCLUDETable = db.compileStatement(INSERT_REC_EXCLUDE_SQL);
                sqlSM_RECURRENT_TIME_Table = db.compileStatement(INSERT_RECURRENT_CONF_TIME_SQL);
                int conferenceIndex = 0;
                for (Conference conference : conferences)
                {
                    ++conferenceIndex;

                    // Deleting first means participants or occurrences absent from the new object
                    // disappear, instead of surviving next to the replaced rows.
                    deleteConfWithoutTransaction(db, conference.eventID);

                    //save conference
                    saveConfWithoutTransaction(sqlSM_ConfTable, conference);
                    LogUtil.d(TAG, "saveOrUpdateConferenceList->conf execute after.i=%d", conferenceIndex);

                    //save recurrent property
                    saveRecurrentPropertyWithoutTransaction(sqlSM_RECTable, conference);
                    LogUtil.d(TAG, "saveOrUpdateConferenceList->conf execute after recurrent.i=%d", conferenceIndex);
                    //save recurrent conf time.
                    saveRecurrentConfTimeWithoutTransaction(sqlSM_RECURRENT_TIME_Table, conference.recurrentTimeList);
                    //save recurrent except date.
                    saveRecurrentExceptWithoutTransaction(SQLSM_EXCLUDETable, conference.reConfExcludeList);
                    LogUtil.d(TAG, "saveOrUpdateConferenceList->conf execute after recurrent except.i=%d", conferenceIndex);
                    //save conference participants
                    savePartyWithoutTransaction(sqlSM_CMRTable, conference);
                    LogUtil.d(TAG, "saveOrUpdateConferenceList->conf execute after part.i=%d", conferenceIndex);

                }
                LogUtil.d(TAG, "saveOrUpdateConferenceList->conf execute finish. setTrans before");
                db.setTransactionSuccessful();
                LogUtil.d(TAG, "saveOrUpdateConferenceList->conf execute finish.setTrans after");
                returnMessage.errorCode = 0;
            }
            else
            {
                LogUtil.w(TAG, "saveConference->db is null");
                // A null or locked database is reported as 159 here, where most other methods use
                // 155.
                returnMessage.errorCode = 159;
            }
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            returnMessage.errorCode = 150;
            LogUtil.w(TAG, "saveOrUpdateConferenceList->IllegalStateException=>%s", e.toString());
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "saveOrUpdateConferenceList->exception,%s", e.toString());
            returnMessage.errorCode = 156;
        }
        finally
        {
            // Statements are closed before the transaction ends and the database is handed back.
            if (cmrFlag)
            {
                sqlSM_CMRTable.close();
            }
            if (confFlag)
            {
                sqlSM_ConfTable.close();
            }
            if (recFlag)
            {
                sqlSM_RECTable.close();
            }
            if (SQLSM_EXCLUDETable != null)
            {
                SQLSM_EXCLUDETable.close();
            }
            if (sqlSM_RECURRENT_TIME_Table != null)
            {
                sqlSM_RECURRENT_TIME_Table.close();
            }
            if (db != null)
            {
                LogUtil.d(TAG, "saveOrUpdateConferenceList->conf execute finish.safeEnd before");
                safeEndTransaction(db);
                LogUtil.d(TAG, "saveOrUpdateConferenceList->conf execute finish.safeEnd after");
                dbHelper.close(db);
            }
        }

        return returnMessage;
    }

    /**
     * Writes one relation row per participant. user_account depends on the type: 1 stores the
     * numeric userID as text, 2 the email, 3 the phone contact's display name, and any other type
     * an empty string. Only type 3 also binds phone_external_info, a JSON object with tel from
     * getMeetingPhoneNum and email. When phoneContacter is null that object stays empty and "{}"
     * is stored.
     */
    private void savePartyWithoutTransaction(SQLiteStatement sqlSM_CMRTable, Conference conference)
    {
        for (ConferencePart cfp : conference.partList)
        {
            // Clearing first resets index 5 to NULL, so a type-3 row's JSON does not carry over to
            // the next participant.
            sqlSM_CMRTable.clearBindings();
            sqlSM_CMRTable.bindLong(1, conference.eventID);
            sqlSM_CMRTable.bindLong(2, cfp.inviteState);
            String realUserId = null;

            switch (cfp.partType)
            {
                case 1:
                    realUserId = String.valueOf(cfp.userID);
                    break;
                case 2:
                    realUserId = cfp.email;
                    break;
                case 3: {
                    if (cfp.phoneContacter != null) {
                        realUserId = cfp.phoneContacter.getDisplayName();
                    }

                    JSONObject extraInfo = new JSONObject();
                    try {
                        if (cfp.phoneContacter != null) {
                            extraInfo.put("tel", cfp.phoneContacter.getMeetingPhoneNum());
                            extraInfo.put("email",
                                cfp.phoneContacter.getEmail());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sqlSM_CMRTable.bindString(5, !(extraInfo instanceof JSONObject) ? extraInfo.toString()
                        : NBSJSONObjectInstrumentation.toString((JSONObject) extraInfo));
                }
                    break;
                default:
                    realUserId = "";
                    break;
            }

            // Android's bindString rejects a null value, so a missing email or display name is
            // stored as an empty string.
            if (realUserId == null)
            {
                realUserId = "";
            }

            sqlSM_CMRTable.bindString(3, realUserId);
            sqlSM_CMRTable.bindLong(4, cfp.partType);
            sqlSM_CMRTable.execute();
        }
    }

    private void saveRecurrentExceptWithoutTransaction(SQLiteStatement SQLSM_EXCLUDETable, List<RecurrentConfExclude> reConfExcludeList)
    {
        // Null or empty lists write nothing.
        if (!VerifyUtil.isNullOrEmpty(reConfExcludeList))
        {
            for (RecurrentConfExclude exclude : reConfExcludeList)
            {
                try
                {
                    SQLSM_EXCLUDETable.bindLong(1, exclude.eventId);
                    SQLSM_EXCLUDETable.bindLong(2, exclude.excludeDate);
                    SQLSM_EXCLUDETable.execute();
                }
                catch (SQLiteConstraintException e)
                {
                    // A constraint failure skips only that exclude row; the loop and the
                    // surrounding transaction go on.
                    LogUtil.w(TAG, "saveRecurrentExceptWithoutTransaction-> SQLiteConstraintException,continue.%s",
                        e.toString());
                }
            }
        }
    }

    private void saveRecurrentConfTimeWithoutTransaction(SQLiteStatement sqlSM_RECURRENT_TIME_Table,
        List<RecurrentConfTime> recurrentTimeList)
    {

        if (!VerifyUtil.isNullOrEmpty(recurrentTimeList))
        {
            for (RecurrentConfTime recurrentTime : recurrentTimeList)
            {
                try
                {
                    sqlSM_RECURRENT_TIME_Table.bindLong(1, recurrentTime.eventID);
                    sqlSM_RECURRENT_TIME_Table.bindLong(2, recurrentTime.startTime);
                    sqlSM_RECURRENT_TIME_Table.bindLong(3, recurrentTime.endTime);
                    sqlSM_RECURRENT_TIME_Table.execute();
                }
                catch (SQLiteConstraintException e)
                {
                    // As with excludes, one conflicting occurrence is logged and skipped rather
                    // than failing the batch.
                    LogUtil.w(TAG, " saveRecurrentConfTime-> sqliteConstraintException,continue.%s", e.toString());
                }
            }
        }
    }

    private void saveRecurrentPropertyWithoutTransaction(SQLiteStatement sqlSM_RECTable, Conference conference)
    {
        // Non-recurrent conferences write no property row, and a recurrent one without
        // recurrentprop is only logged, so it also gets no row.
        if (conference.isRecurrent)
        {
            if (conference.recurrentprop == null)
            {
                LogUtil.i(TAG, "single recurrent conference event id :" + conference.eventID
                    + " ConferenceName:" + conference.confName);
            }
            else
            {
                int index = 1;
                // The index order follows INSERT_RECURRENT_SQL, with recurrent_type at 1 and
                // event_id at 2.
                sqlSM_RECTable.bindLong(index++, conference.recurrentprop.recurrentType);
                sqlSM_RECTable.bindLong(index++, conference.eventID);
                sqlSM_RECTable.bindLong(index++, conference.recurrentprop.interval);
                sqlSM_RECTable.bindString(index++, conference.recurrentprop.frequency);
                sqlSM_RECTable.bindLong(index++, conference.recurrentprop.setPos);
                // Week-day and month-day lists are stored as strings;
                // queryRecurrentConfPropWithoutTransaction turns them back into lists through
                // RecurrentHelper.
                sqlSM_RECTable.bindString(index++, conference.recurrentprop.toWeekDayString());
                sqlSM_RECTable.bindString(index++, conference.recurrentprop.toMonthDayString());
                sqlSM_RECTable.bindLong(index++, conference.recurrentprop.month);
                sqlSM_RECTable.bindLong(index++, conference.recurrentprop.repeatCount);
                sqlSM_RECTable.bindLong(index++, conference.recurrentprop.repeatStartTime);
                sqlSM_RECTable.bindLong(index++, conference.recurrentprop.repeatEndTime);
                sqlSM_RECTable.execute();
            }
        }
    }

    private void saveConfWithoutTransaction(SQLiteStatement sqlSM_ConfTable, Conference conference)
    {
        // Each nullable string is bound as an empty string, because bindString rejects null.
        sqlSM_ConfTable.bindString(1, conference.confAddress == null ? "" : conference.confAddress);

        // A zero confDate is filled by createConfDate on the passed object itself before binding,
        // so the caller's Conference is changed too.
        if (conference.confDate == 0)
        {
            conference.createConfDate();
        }
        sqlSM_ConfTable.bindLong(2, conference.confDate);
        sqlSM_ConfTable.bindString(3, conference.confDesc == null ? "" : conference.confDesc);
        sqlSM_ConfTable.bindString(4, conference.confPwd == null ? "" : conference.confPwd);
        sqlSM_ConfTable.bindLong(5, conference.confState);
        sqlSM_ConfTable.bindLong(6, conference.endTime);
        sqlSM_ConfTable.bindLong(7, conference.hosterID);
        sqlSM_ConfTable.bindString(8, conference.hosterName == null ? "" : conference.hosterName);
        sqlSM_ConfTable.bindString(9, conference.hosterPwd == null ? "" : conference.hosterPwd);
        sqlSM_ConfTable.bindLong(10, conference.confID);
        sqlSM_ConfTable.bindLong(11, conference.isGnetConf ? 1 : 0);
        sqlSM_ConfTable.bindLong(12, conference.isRecurrent ? 1 : 0);
        sqlSM_ConfTable.bindLong(13, conference.isWholeDayConf ? 1 : 0);
        sqlSM_ConfTable.bindString(14, conference.confName == null ? "" : conference.confName);
        sqlSM_ConfTable.bindLong(15, conference.relateDiscussionID);
        sqlSM_ConfTable.bindString(16, "");
        sqlSM_ConfTable.bindLong(17, conference.startTime);
        sqlSM_ConfTable.bindString(18, conference.timezone == null ? "" : conference.timezone);
        // categories is stored as its decimal text, for example 3 as "3".
        sqlSM_ConfTable.bindString(19, String.valueOf(conference.categories));
        sqlSM_ConfTable.bindLong(20, conference.eventID);
        sqlSM_ConfTable.bindLong(21, conference.lastUpdateTime);
        sqlSM_ConfTable.bindLong(22, conference.billingCode);
        // local_update_time is always the save time, whatever localUpdateTime the object carries,
        // so every save counts as a fresh local change.
        sqlSM_ConfTable.bindLong(23, DateUtil.getNowTimestamp());
        sqlSM_ConfTable.bindLong(24, conference.eventSource);
        sqlSM_ConfTable.bindLong(25, conference.lastSyncDate);
        sqlSM_ConfTable.bindString(26, conference.externalId == null ? "" : conference.externalId);
        sqlSM_ConfTable.bindString(27, conference.extrasInfo == null ? "" : conference.extrasInfo);
        sqlSM_ConfTable.bindLong(28, conference.parentEventId);
        sqlSM_ConfTable.bindString(29, conference.roomId == null ? "" : conference.roomId);
        sqlSM_ConfTable.bindLong(30, conference.importance ? 1 : 0);
        sqlSM_ConfTable.bindLong(31, conference.allow_ext_attend ? 1 : 0);//因为存入的是0或1所以可以用一个判断表达式即可;
        sqlSM_ConfTable.bindString(32, conference.rooms == null ? "" : conference.rooms);
        sqlSM_ConfTable.bindLong(33, conference.isAllowHardware ? 1 : 0);
        sqlSM_ConfTable.bindLong(34, conference.isAllowBox ? 1 : 0);
        sqlSM_ConfTable.bindLong(35, conference.isAllowLync ? 1 : 0);
        sqlSM_ConfTable.execute();
    }

    /**
     * Builds the overlap test between a row and the window from startTime to endTime. A row
     * matches when it starts inside the window, ends inside it, or covers it whole. Example with
     * window 1000 to 2000: 1500 to 2500 matches the first case, 900 to 1100 the second, 500 to
     * 3000 the third. 2000 to 2100 matches none, because start 2000 is not < 2000. 800 to 1000
     * matches none, because end 1000 is not > 1000. Rows that only touch the window's ends do not
     * overlap.
     */
    private String createExistConfSelection(String alias, long startTime, long endTime)
    {
        String selection = String.format(" ((" + alias + "." + "start_time" +
                " >= %d  and " + alias + "." + "start_time" + " < %d ) or " +
                "(" + alias + "." + "end_time" + " > %d  and " + alias + "." + "end_time" +
                " <= %d ) or (" + alias + "." + "start_time" + " <= %d  " +
                "and " + alias + "." + "end_time" + " >= %d ))"
            , startTime, endTime, startTime, endTime, startTime, endTime);
        return selection;
    }

    /**
     * Non-recurrent overlap search: the caller passes alias c, so the conference's own start and
     * end are tested. The conference named by exceptEventId, conf_state 5 rows and invite_state 2
     * relations are ignored.
     */
    private String createExistConflictConfSql(String alias, long exceptEventId, int realUserId, long startTime, long endTime)
    {
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append(" select c.event_id from ").append("conference").append("  as c")
            .append(" join ").append("conf_member_relation").append(" as m")
            .append(" on (c.").append("event_id").append(" = m.").append("event_id")
            .append(") where m.").append("user_account")
            .append(" = ").append(realUserId)
            .append(" AND " + createExistConfSelection(alias, startTime, endTime))
            .append(" AND c.").append("conf_state").append(" != ").append(5)
            .append(" AND m.").append("invite_state").append(" != ").append(2)
            .append(" AND c.").append("event_id").append(" != ").append(exceptEventId)
            .append(" AND c.").append("is_recurrent").append(" = ").append(0);
        return sqlBuffer.toString();
    }

    /**
     * Recurrent overlap search over recurrent_conf_time; the caller passes alias rt, so each
     * occurrence's times are tested instead of the stored conference times.
     */
    private String createExistRecConflictConfSql(String alias, long exceptEventId, int realUserId, long startTime, long endTime)
    {
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append(" select c.event_id from ").append("conference").append("  as c")
            .append(" join ").append("conf_member_relation").append(" as m")
            .append(" on (c.").append("event_id").append(" = m.").append("event_id")
            .append(") ")
            .append("join ").append("recurrent_conf_time").append(" as rt ")
            .append(" on c.").append("event_id").append(" = rt.").append("event_id")
            .append(" where m.").append("user_account")
            .append(" = ").append(realUserId)
            .append(" AND " + createExistConfSelection(alias, startTime, endTime))
            .append(" AND c.").append("conf_state").append(" != ").append(5)
            .append(" AND m.").append("invite_state").append(" != ").append(2)
            .append(" AND c.").append("event_id").append(" != ").append(exceptEventId)
            .append(" AND c.").append("is_recurrent").append(" = ").append(1);
        return sqlBuffer.toString();
    }

    /**
     * @param exceptEventId 会议唯一标识
     * @param realUserId    用户id
     * @param startTime     开始时间
     * @param endTime       结束时间
     * @return 会议返回实体，存在冲突会议时 errorCode 为 0，不存在时为 -1
     */
    public synchronized ReturnMessage queryExistConflictConf(long exceptEventId, int realUserId, long startTime,
        long endTime)
    {
        // errorCode 0 means some overlapping conference exists and -1 means none. The
        // non-recurrent query runs first, and the recurrent one only when it found nothing. An
        // exception also yields -1.
        ReturnMessage rm = new ReturnMessage();

        String sql = createExistConflictConfSql("c", exceptEventId, realUserId, startTime, endTime);
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                // A null or locked database returns the ReturnMessage without setting errorCode;
                // the finally block still hands the database back.
                return rm;
            }
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.rawQuery(sql, null);
            } else {
                cursor = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql, null);
            }
            if (cursor == null || !cursor.moveToFirst())
            {
                if (cursor != null)
                {
                    // The first cursor is closed before the variable is reused, so the finally
                    // block only has to close the second one.
                    cursor.close();
                }
                sql = createExistRecConflictConfSql("rt", exceptEventId, realUserId, startTime, endTime);
                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.rawQuery(sql, null);
                } else {
                    cursor = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql, null);
                }
                if (cursor != null && cursor.moveToFirst())
                {
                    rm.errorCode = 0;
                    return rm;
                }
                else
                {
                    rm.errorCode = -1;
                    return rm;
                }
            }
            rm.errorCode = 0;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, " queryExsistConflictConf-> db Ecveption!%s", e.toString());
            rm.errorCode = -1;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (db != null)
            {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 删除对应唯一标识的会议
     *
     * @param eventId 会议唯一标识
     * @return 会议返回实体
     */
    public synchronized ReturnMessage delConference(long eventId)
    {
        if (eventId <= 0)
        {
            LogUtil.d(TAG, "delConference->param of eventId less or equal than 0");
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();

        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                // The transaction makes the cascade across five tables all-or-nothing.
                db.beginTransaction();
                deleteConfWithoutTransaction(db, eventId);
                db.setTransactionSuccessful();
                // Success is reported whether or not a conference row existed, since the delete
                // count is not checked.
                rm.errorCode = 0;
                LogUtil.i(TAG, "delConference->delete success, eventId = %d", eventId);
            }
            else
            {
                LogUtil.e(TAG, "delConference->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "delConference->sqlite exception.%s", e.toString());
            rm.errorCode = 156;
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            LogUtil.w(TAG, "delConferenceIllegalStateException=>,%s", e.toString());
        }
        finally
        {
            if (db != null)
            {
                safeEndTransaction(db);
                dbHelper.close(db);
            }
        }

        return rm;
    }

    /**
     * 更新会议参与成员的邀请状态
     *
     * @param eventId     会议唯一标识
     * @param userID      参与成员id
     * @param handleState 邀请状态
     * @return 会议返回实体
     */
    public synchronized ReturnMessage updateConfInviteState(long eventId, int userID, int handleState)
    {
        if (userID <= 0 || eventId <= 0)
        {
            LogUtil.d(TAG, "updateConfInviteState->param of userID or eventId less or equal than 0");
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();
        // Both ids go into the where clause as number literals, so only type-1 relations (numeric
        // user_account) are matched.
        String whereClause = "event_id" + "=" + eventId + " and " + "user_account" + "=" + userID;
        ContentValues values = new ContentValues();
        values.put("invite_state", handleState);

        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                int result;
                if (!(db instanceof SQLiteDatabase)) {
                    result = db.update("conf_member_relation", values, whereClause, null);
                } else {
                    result = NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "conf_member_relation", values,
                        whereClause, null);
                }
                if (result > 0)
                {
                    rm.errorCode = 0;
                    LogUtil.i(TAG, "updateConfInviteState->operate success, eventId = %d, partId = %d, handleState = %d",
                        eventId, userID, handleState);
                    // After a successful change, the conference's local_update_time is stamped
                    // with the current time. This is a separate write, since no transaction wraps
                    // the two updates.
                    updateLocalUpdateTimeWithoutTransaction(db, String.valueOf(eventId), DateUtil.getNowTimestamp());
                    LogUtil.i(TAG, "delConference-> update local update time, eventId = %d ,result = %d ", eventId, result);
                }
                else
                {
                    // Zero updated rows, for example an unknown event or a non-member, gives -1
                    // and no timestamp change.
                    rm.errorCode = -1;
                    LogUtil.i(TAG, "updateConfInviteState->result = %d", result);
                }
            }
            else
            {
                LogUtil.e(TAG, "updateConfInviteState->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "updateConfInviteState->sqlite exception.%s", e.toString());
            rm.errorCode = 156;
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            LogUtil.w(TAG, "updateConfInviteStateIllegalStateException=>%s", e.toString());
        }
        finally
        {
            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        return rm;
    }

    /**
     * Loads an event's participants on the caller's open database. The relation rows are
     * left-joined with contacter on userid = user_account, so only accounts that match a contact
     * row get contact details. Rows are ordered by the contact's real_name_en, and SQLite sorts
     * NULLs first in ascending order, so unmatched participants come first. Columns 0 to 3 come
     * from the relation and 4 to 10 from the contact.
     */
    public ReturnMessage queryConfPartListWithoutTransaction(SQLiteDatabase db, long eventID)
    {
        ReturnMessage rm = new ReturnMessage();
        Cursor c = null;

        StringBuilder querySql = new StringBuilder()
                .append("select ")
                .append("m.").append("user_account").append(", m.").append("user_type")
                .append(", m.").append("invite_state").append(", m.").append("phone_external_info").append(", c.")
                .append("real_name").append(", c.").append("avatar_url")
                .append(", c.").append("mobilephone").append(", c.").append("workphone")
                .append(", c.").append("email").append(", c.").append("position")
                .append(", c.").append("dept_name")
                .append(" from ").append("conf_member_relation").append(" as m")
                .append(" left join ").append("contacter").append(" as c")
                .append(" on c.").append("userid").append(" = m.").append("user_account")
                .append(" where m.").append("event_id").append(" = ").append(eventID)
                .append(" ORDER BY c.").append("real_name_en");

        try
        {
            String sql = querySql.toString();
            if (!(db instanceof SQLiteDatabase)) {
                c = db.rawQuery(sql, null);
            } else {
                c = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql, null);
            }
            List<ConferencePart> partList = new ArrayList<ConferencePart>();
            if (c != null)
            {
                c.moveToFirst();
                while (!c.isAfterLast())
                {
                    int index = 0;
                    String userId;
                    byte userType;
                    int inviteState;
                    String phoneExtraInfo;

                    userId = c.getString(index++);
                    userType = (byte) c.getInt(index++);
                    inviteState = c.getInt(index++);
                    phoneExtraInfo = c.getString(index++);

                    ConferencePart part = null;
                    // The stored user_type decides how the participant is rebuilt: type 1 parses
                    // the account as a user id and copies contact details, type 2 builds an
                    // external contact from the email, type 3 rebuilds a phone contact from the
                    // display name and the stored JSON.
                    switch (userType)
                    {
                        case 1:
                            part = new ConferencePart();
                            part.userID = StringUtil.parseStringToInt(userId);
                            part.partType = userType;

                            part.realName = c.getString(index++);
                            part.avatarUrl = c.getString(index++);
                            part.phoneNumber = c.getString(index++);
                            part.workphone = c.getString(index++);
                            part.email = c.getString(index++);
                            part.position = c.getString(index++);
                            part.deptName = c.getString(index++);

                            break;
                        case 2://external participant
                            part = ConferencePart.fromEmail(new ExternalContact(userType, userId));
                            break;
                        case 3://phone contact
                            part = ConferencePart.fromTelephoneTag(userId, phoneExtraInfo);
                            break;
                        default:
                            break;
                    }

                    if (part != null)
                    {
                        part.inviteState = inviteState;
                    }

                    partList.add(part);
                    c.moveToNext();
                }

                // The body is set even when there are no rows (an empty list); errorCode is
                // assigned here only on the failure paths.
                rm.body = partList;
            }
            else
            {
                LogUtil.e(TAG, "queryConfPartListWithoutTransaction cursor is null");
                rm.errorCode = 159;
            }
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            LogUtil.w(TAG, "updateConfInviteStateIllegalStateException=>%s", e.toString());
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "queryConfPartListWithoutTransaction error .%s", e.toString());
            rm.errorCode = 159;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return rm;
    }

    /**
     * 删除会议的参与成员
     *
     * @param eventId 会议唯一标识
     * @param partID  参与成员信息
     * @return 会议返回实体
     */
    public synchronized ReturnMessage delConfPart(long eventId, int partID, ConferencePart part)
    {
        if (eventId <= 0)
        {
            LogUtil.d(TAG, "delConfPart->param of eventId or partId invalid");
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;

        String queryValue = null;
        if (partID > 0)
        {
            queryValue = "" + partID;
        }
        else if (part != null && part.partType == 2)
        {
            queryValue = DatabaseUtils.sqlEscapeString(String.valueOf(part.email));
        }

        StringBuilder whereClause = new StringBuilder();
        whereClause.append("event_id").append('=').append(eventId);
        // With neither filter the where clause holds only event_id, so every participant of the
        // event is deleted.
        if (!VerifyUtil.isNull(queryValue))
        {
            whereClause.append(" AND ").append("user_account").append('=').append(queryValue);
        }

        LogUtil.d(TAG, "QueryValue: " + queryValue);
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {

                String whereSql = whereClause.toString();
                int result = 0;
                if (!(db instanceof SQLiteDatabase)) {
                    result = db.delete("conf_member_relation", whereSql, null);
                } else {
                    result = NBSSQLiteInstrumentation.delete((SQLiteDatabase) db,
                        "conf_member_relation", whereSql, null);
                }
                // Success with the deleted-row count as body, even when that count is 0; the
                // event's local_update_time is then stamped.
                rm.errorCode = 0;
                rm.body = result;
                LogUtil.i(TAG, "delConfPart-> update local update time, eventId = %d ,result = %d ", eventId, result);
                updateLocalUpdateTimeWithoutTransaction(db, String.valueOf(eventId), DateUtil.getNowTimestamp());
            }
            else
            {
                LogUtil.e(TAG, "delConfPart->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "delConfPart->sqlite exception.%s", e.toString());
            rm.errorCode = 156;
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            LogUtil.w(TAG, "delConfPartIllegalStateException=>%s", e.toString());
        }
        finally
        {
            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        return rm;
    }

    /**
     * 保持或更新会议的参与成员，已经存在则更新
     *
     * @param eventId  会议唯一标识
     * @param partList 参与成员列表
     * @return 会议返回实体
     */
    public synchronized ReturnMessage saveOrUpdateConfPartList(long eventId, List<ConferencePart> partList)
    {
        if (eventId <= 0 || partList == null || partList.size() <= 0)
        {
            LogUtil.d(TAG, "savePartList->param of eventId or partList is null");
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                // All participant writes and the timestamp update share one transaction.
                db.beginTransaction();

                ContentValues values = new ContentValues();
                String userId;

                for (ConferencePart part : partList)
                {
                    // One ContentValues is reused; clearing it after each insert keeps a type-3
                    // participant's phone_external_info from being written into the next row.
                    values.put("event_id", eventId);

                    userId = "";
                    // user_account mirrors savePartyWithoutTransaction, except that a type-3 part
                    // with no phoneContacter stays "" and that tel here comes from getFirstNumber.
                    if (1 == part.partType)
                    {
                        userId = String.valueOf(part.userID);
                    }
                    else if (2 == part.partType)
                    {
                        userId = part.email;
                    }
                    else if ((3 == part.partType)
                        && (part.phoneContacter != null))
                    {
                        userId = part.phoneContacter.getDisplayName();

                        JSONObject extraObj = new JSONObject();
                        try
                        {
                            extraObj.put("tel", part.phoneContacter.getFirstNumber());
                            extraObj.put("email", part.phoneContacter.getEmail());
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        values.put("phone_external_info", !(extraObj instanceof JSONObject) ? extraObj.toString()
                            : NBSJSONObjectInstrumentation.toString((JSONObject) extraObj));
                    }
                    values.put("user_account", userId);
                    values.put("invite_state", part.inviteState);
                    values.put("user_type", part.partType);
                    if (!(db instanceof SQLiteDatabase)) {
                        // CONFLICT_REPLACE overwrites any row that clashes with this participant,
                        // so an existing relation is updated in place of failing.
                        db.insertWithOnConflict("conf_member_relation", null,
                            values, SQLiteDatabase.CONFLICT_REPLACE);
                    } else {
                        NBSSQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) db,
                            "conf_member_relation", null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    values.clear();
                }

                updateLocalUpdateTimeWithoutTransaction(db, String.valueOf(eventId), DateUtil.getNowTimestamp());
                db.setTransactionSuccessful();
            }
            else
            {
                LogUtil.e(TAG, "savePartList->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "savePartList->sqlite exception.%s", e.toString());
            rm.errorCode = 156;
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            LogUtil.w(TAG, "saveOrUpdateConfPartListIllegalStateException=>%s", e.toString());
        }
        finally
        {
            if (db != null)
            {
                safeEndTransaction(db);
                dbHelper.close(db);
            }
        }

        return rm;
    }

    /**
     * 查询重复会议除外时间。
     *
     * @param db      数据库
     * @param eventId 会议唯一标识
     * @return 会议返回实体，body 为除外时间列表
     */
    public synchronized ReturnMessage queryRecurrentConfExcludeWithoutTransaction(SQLiteDatabase db, long eventId)
    {
        // Reads an event's excluded dates on the caller's database with a DISTINCT query and a
        // bound event id. No rows give an empty list as body, while an invalid id, a null database
        // or an exception give -1. Unlike the property query, no lock check is made here.
        ReturnMessage rm = new ReturnMessage();
        Cursor cursor = null;

        if (eventId <= 0)
        {
            rm.errorCode = -1;
            return rm;
        }

        String selection = "event_id = ? ";
        String[] selectionArgs = new String[] { String.valueOf(eventId) };

        try
        {
            if (db == null)
            {
                rm.errorCode = -1;
                return rm;
            }
            String colums[] = RECURRENT_CONF_EXCLUDE_COLUMN;
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db
                    .query(true, "recurrent_conf_exclude", colums,
                        selection,
                        selectionArgs, null, null, null, null);
            } else {
                cursor = NBSSQLiteInstrumentation
                    .query((SQLiteDatabase) db, true,
                        "recurrent_conf_exclude", colums, selection,
                        selectionArgs, null, null, null, null);
            }

            if (cursor != null)
            {
                List<RecurrentConfExclude> recurrentConfExcludeList = new ArrayList<RecurrentConfExclude>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    RecurrentConfExclude recurrentConfExclude = createRecurrentConfExcludeFromCursor(cursor);
                    if (recurrentConfExclude != null)
                    {
                        recurrentConfExcludeList.add(recurrentConfExclude);
                    }
                    cursor.moveToNext();
                }
                rm.body = recurrentConfExcludeList;
            }
            else
            {
                rm.errorCode = -1;
            }

        }
        catch (Exception e)
        {
            rm.errorCode = -1;
            e.printStackTrace();
            LogUtil.e(TAG, " queryRecurrentConfExcludeWithoutTransaction-> Exception ! %s", e.toString());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return rm;
    }

    /**
     * parse cursor to recurrent conference exclude.
     *
     * @param cursor cursor
     * @return recurrent conference exclude.
     */
    private RecurrentConfExclude createRecurrentConfExcludeFromCursor(Cursor cursor)
    {
        // Columns are read by position: 0 event id, 1 exclude date.
        int index;
        RecurrentConfExclude recurrentConfExclude = new RecurrentConfExclude();
        index = 0;
        recurrentConfExclude.eventId = cursor.getLong(index++);
        recurrentConfExclude.excludeDate = cursor.getLong(index++);
        return recurrentConfExclude;
    }

    /**
     * Reads the first recurrence property row of an event on the caller's database, returning 157
     * when none exists. Week-day and month-day strings are parsed back into lists through
     * RecurrentHelper. The lock check is made on the passed database.
     */
    public ReturnMessage queryRecurrentConfPropWithoutTransaction(SQLiteDatabase db, long eventId)
    {
        if (eventId <= 0)
        {
            LogUtil.w(TAG, "queryRecurrentConfPropWithoutTransaction-> param of eventId less than 0");
            return new ReturnMessage(101);
        }
        ReturnMessage rm = new ReturnMessage();

        Cursor c = null;

        String selection = "event_id = " + eventId;
        LogUtil.d(TAG, "queryRecurrentConfPropWithoutTransaction->selection = %s", selection);
        try
        {
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.w(TAG, "queryRecurrentConfPropWithoutTransaction->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }

            String table = "recurrent_conf_property";
            String colums[] = QUERY_RECURRENT_CONF_PROPERTY_COLUMNS;
            if (!(db instanceof SQLiteDatabase)) {
                c = db.query(table, colums, selection, null, null, null, null);
            } else {
                c = NBSSQLiteInstrumentation.query((SQLiteDatabase) db, table, colums, selection, null, null, null, null);
            }

            if (c == null || !c.moveToFirst())
            {
                LogUtil.w(TAG, "queryRecurrentConfPropWithoutTransaction->cursor is null or move to first failure");
                rm.errorCode = 157;
                return rm;
            }

            RecurrentConfProperty prop = new RecurrentConfProperty();
            int index = 0;
            prop.eventID = c.getLong(index++);
            prop.recurrentType = c.getInt(index++);
            prop.interval = c.getInt(index++);
            prop.frequency = c.getString(index++);
            prop.setPos = c.getInt(index++);
            prop.weekDayList = RecurrentHelper.getWeekDayListByString(c.getString(index++));
            prop.monthDayList = RecurrentHelper.getByMonthDayListByString(c.getString(index++));
            prop.month = c.getInt(index++);
            prop.repeatCount = c.getInt(index++);
            prop.repeatStartTime = c.getLong(index++);
            prop.repeatEndTime = c.getLong(index++);
            rm.errorCode = 0;
            rm.body = prop;
        }
        catch (SQLException e)
        {
            LogUtil.w(TAG, "queryRecurrentConfPropWithoutTransaction->exception.%s", e.toString());
            rm.errorCode = 156;
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            LogUtil.w(TAG, "queryRecurrentConfPropWithoutTransaction->%s", e.toString());
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return rm;
    }

    /**
     * 保存共享人数据
     *
     * @param shareUserId 共享可见用户id
     * @return 会议返回实体
     */
    public synchronized ReturnMessage saveShareUser(int shareUserId)
    {
        if (shareUserId <= 0)
        {
            LogUtil.d(TAG, "saveShareUser->param of shareUserId less or equal than 0");
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                ContentValues values = new ContentValues();
                values.put("share_userid", shareUserId);

                long result = 0;
                if (!(db instanceof SQLiteDatabase)) {
                    // With CONFLICT_IGNORE a conflicting insert stores nothing and returns -1, so
                    // a share user already present is reported as -1, not as success.
                    result = db.insertWithOnConflict("conf_share_user", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                } else {
                    result = NBSSQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) db,
                        "conf_share_user", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                }
                if (result > 0)
                {
                    rm.errorCode = 0;
                    LogUtil.i(TAG, "saveShareUser->save success, shareUserId = %d", shareUserId);
                }
                else
                {
                    LogUtil.w(TAG, "saveShareUser->error result = %d", result);
                    rm.errorCode = -1;
                }
            }
            else
            {
                LogUtil.e(TAG, "saveShareUser->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "saveShareUser->sqlite exception.%s", e.toString());
            rm.errorCode = 156;
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            LogUtil.w(TAG, "saveShareUserIllegalStateException=>%s", e.toString());
        }
        finally
        {
            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        return rm;
    }

    /**
     * 删除所有共享人数据
     *
     * @return 会议返回实体
     */
    public synchronized ReturnMessage delAllShareUser()
    {
        // Zero means "no id filter" in delShareUser, so every share row is removed.
        return delShareUser(0);
    }

    /**
     * 删除对应共享人数据
     *
     * @param shareUserId 共享可见用户id
     * @return 会议返回实体
     */
    public synchronized ReturnMessage delShareUser(int shareUserId)
    {
        ReturnMessage rm = new ReturnMessage();
        String whereClause = "";
        // For ids of 0 or less the where clause stays empty, and Android's delete then runs
        // without a WHERE, removing all rows.
        if (shareUserId > 0)
        {
            whereClause = "share_userid" + "=" + shareUserId;
        }

        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                int result = 0;
                if (!(db instanceof SQLiteDatabase)) {
                    result = db.delete("conf_share_user", whereClause, null);
                } else {
                    result = NBSSQLiteInstrumentation.delete((SQLiteDatabase) db,
                        "conf_share_user", whereClause, null);
                }
                // When nothing was deleted the method only logs; errorCode is not assigned on that
                // path.
                if (result > 0)
                {
                    rm.errorCode = 0;
                    LogUtil.i(TAG, "delShareUser->del success, shareUserId = %d", shareUserId);
                }
                else
                {

                    LogUtil.w(TAG, "delShareUser->del failed, result = %d, shareUserId = %d", result, shareUserId);
                }
            }
            else
            {
                LogUtil.e(TAG, "delShareUser->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "delShareUser->sqlite exception.%s", e.toString());
            rm.errorCode = 156;
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            LogUtil.w(TAG, "delShareUserIllegalStateException=>%s", e.toString());
        }
        finally
        {
            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        return rm;
    }

    /**
     * 转换游标成为会议实体
     *
     * @param c 游标
     * @return 会议实体
     */
    private Conference createConferenceFromCursor(Cursor c)
    {
        // Reads the CONFERENCE_QUERY_COLUMNS positions in order, so the event id comes first and
        // the last three flags come last. It is used for single-conference queries, where start
        // and end are the stored conference values.
        Conference conf = null;

        int index = 0;
        conf = new Conference();

        conf.eventID = c.getLong(index++);

        conf.confID = c.getInt(index++);
        conf.confName = c.getString(index++);
        conf.confAddress = c.getString(index++);
        conf.confDate = c.getInt(index++);
        conf.startTime = c.getInt(index++);
        conf.endTime = c.getInt(index++);
        conf.confDesc = c.getString(index++);
        conf.confPwd = c.getString(index++);
        conf.confState = c.getInt(index++);

        conf.hosterID = c.getInt(index++);
        conf.hosterName = c.getString(index++);
        conf.hosterPwd = c.getString(index++);
        conf.isGnetConf = c.getInt(index++) != 0;
        conf.isWholeDayConf = c.getInt(index++) != 0;
        conf.isRecurrent = c.getInt(index++) != 0;
        // For recurrent conferences the stored start is kept in oriStartTime before
        // queryConference may overwrite startTime with an occurrence time.
        if (conf.isRecurrent)
        {
            conf.oriStartTime = conf.startTime;
        }

        conf.timezone = c.getString(index++);

        conf.relateDiscussionID = c.getInt(index++);
        conf.lastUpdateTime = c.getLong(index++);
        conf.language = c.getInt(index++);
        conf.categories = c.getInt(index++);
        conf.billingCode = c.getInt(index++);
        conf.localUpdateTime = c.getLong(index++);
        conf.eventSource = c.getInt(index++);
        conf.lastSyncDate = c.getLong(index++);
        conf.externalId = c.getString(index++);
        conf.extrasInfo = c.getString(index++);
        // The address entity is derived right after extrasInfo is read, because
        // getConfAddrFromExtraInfo works from that field.
        conf.addressInfoEntity = conf.getConfAddrFromExtraInfo();
        conf.parentEventId = c.getLong(index++);
        conf.roomId = c.getString(index++);
        conf.importance = c.getInt(index++) != 0;
        conf.allow_ext_attend = c.getInt(index++) != 0;
        conf.rooms = c.getString(index++);
        // The last three flags are true only for exactly 1, while the earlier booleans treat any
        // non-zero value as true.
        conf.isAllowHardware = c.getInt(index++) == 1;
        conf.isAllowBox = c.getInt(index++) == 1;
        conf.isAllowLync = c.getInt(index++) == 1;

        return conf;
    }

    /**
     * 转换游标成为会议实体
     *
     * @param c 游标
     * @return 会议实体
     */
    private Conference getConferenceFromCursor(Cursor c)
    {
        // Reads the list-query layout shared by SELECT_CONF_LIST_STRING and
        // createMaxRecurrentConfSql. invite_state comes first and conf_id precedes event_id,
        // unlike createConferenceFromCursor. Reading stops at importance, so allow_ext_attend,
        // rooms and the allow flags stay at their defaults. For recurrent rows startTime is the
        // occurrence time, which is also copied into oriStartTime.
        Conference conf = null;

        int index = 0;
        conf = new Conference();
        conf.inviteState = c.getInt(index++);

        conf.confID = c.getInt(index++);
        conf.eventID = c.getLong(index++);
        conf.confName = c.getString(index++);
        conf.confAddress = c.getString(index++);
        conf.confDate = c.getInt(index++);
        conf.startTime = c.getInt(index++);
        conf.endTime = c.getInt(index++);
        conf.confDesc = c.getString(index++);
        conf.confPwd = c.getString(index++);
        conf.confState = c.getInt(index++);

        conf.hosterID = c.getInt(index++);
        conf.hosterName = c.getString(index++);
        conf.hosterPwd = c.getString(index++);
        conf.isGnetConf = c.getInt(index++) != 0;
        conf.isWholeDayConf = c.getInt(index++) != 0;
        conf.isRecurrent = c.getInt(index++) != 0;
        if (conf.isRecurrent)
        {
            conf.oriStartTime = conf.startTime;
        }

        conf.timezone = c.getString(index++);
        conf.relateDiscussionID = c.getInt(index++);
        conf.lastUpdateTime = c.getLong(index++);
        conf.language = c.getInt(index++);
        conf.categories = c.getInt(index++);
        conf.billingCode = c.getInt(index++);
        conf.localUpdateTime = c.getLong(index++);
        conf.eventSource = c.getInt(index++);
        conf.lastSyncDate = c.getLong(index++);
        conf.externalId = c.getString(index++);
        conf.extrasInfo = c.getString(index++);
        conf.addressInfoEntity = conf.getConfAddrFromExtraInfo();
        conf.parentEventId = c.getLong(index++);
        conf.roomId = c.getString(index++);
        conf.importance = c.getInt(index++) != 0;

        return conf;
    }

    /**
     * 取消父会议下的所有子会议（不含父会议本身）
     *
     * @param parentEventId 父会议唯一标识
     * @return 会议返回实体
     */
    public synchronized ReturnMessage cancelConfByParentEventId(long parentEventId)
    {
        // Marks every child conference of the parent with conf_state 5 and a fresh
        // local_update_time. The parent row itself and rows already at state 5 are skipped. Zero
        // matching children still count as success.
        ReturnMessage rm = new ReturnMessage();

        if (parentEventId <= 0)
        {
            rm.errorCode = -1;
            return rm;
        }
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {

                StringBuilder selection = new StringBuilder();
                selection.append("parent_event_id")
                    .append('=')
                    .append(parentEventId);
                selection.append(" AND ").append("event_id")
                    .append(" != ").append(parentEventId);
                selection.append(" AND ").append("conf_state")
                    .append(" != ")
                    .append(5);
                ContentValues values = new ContentValues();
                values.put("conf_state", 5);
                values.put("local_update_time", DateUtil.getNowTimestamp());

                String whereSql = selection.toString();
                int result = 0;
                if (!(db instanceof SQLiteDatabase)) {
                    result = db.update("conference", values, whereSql, null);
                } else {
                    result = NBSSQLiteInstrumentation.update((SQLiteDatabase) db,
                        "conference", values, whereSql, null);
                }
                if (result > 0)
                {
                    rm.errorCode = 0;
                }
                else
                {
                    LogUtil.e(TAG, "cancelConfByParentEventId-> cancelConf success updated rows is 0");
                    rm.errorCode = 0;
                }
            }
            else
            {
                rm.errorCode = 159;
                LogUtil.e(TAG, "cancelConfByParentEventId->" + "Cancel conf failed");
            }
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            LogUtil.w(TAG, "cancelConfIllegalStateException=>%s", e.toString());
        }
        catch (Exception e)
        {
            rm.errorCode = 159;
            LogUtil.e(TAG, " cancelConf failed .%s", e.toString());
        }
        finally
        {
            if (db != null)
            {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    public synchronized ReturnMessage cancelConf(long eventId)
    {
        // Delegates with cancelExceptDate false.
        return cancelConf(eventId, false);
    }

    /**
     * Cancel conference
     *
     * @param eventId 会议唯一标识
     * @return 会议返回实体
     */
    public synchronized ReturnMessage cancelConf(long eventId, boolean cancelExceptDate)
    {
        ReturnMessage rm = new ReturnMessage();

        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {

                StringBuilder selection = new StringBuilder();
                selection.append("event_id")
                    .append('=')
                    .append(eventId);
                // Rows already at conf_state 5 are not touched, so their local_update_time keeps
                // its old value.
                selection.append(" AND ").append("conf_state")
                    .append(" != ")
                    .append(5);
                ContentValues values = new ContentValues();
                values.put("conf_state", 5);
                values.put("local_update_time", DateUtil.getNowTimestamp());

                String whereSql = selection.toString();
                if (!(db instanceof SQLiteDatabase)) {
                    db.update("conference", values, whereSql, null);
                } else {
                    NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "conference",
                        values, whereSql, null);
                }

                // The update count is not checked, so an unknown event id also reports 0.
                rm.errorCode = 0;


            }
            else
            {
                rm.errorCode = 159;
                LogUtil.e(TAG, "Cancel conf failed");
            }
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            LogUtil.w(TAG, "cancelConfIllegalStateException=>%s", e.toString());
        }
        catch (Exception e)
        {
            rm.errorCode = 159;
            LogUtil.e(TAG, " cancelConf failed .%s", e.toString());
        }
        finally
        {
            if (db != null)
            {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 更新第三方会议召开状态
     *
     * @param confId 第三方会议唯一标识
     * @param state  会议召开状态
     */
    public synchronized ReturnMessage updateGNetConfState(long confId, int state)
    {
        LogUtil.i(TAG, "updateGNetConfState->enter");

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                ContentValues values = new ContentValues();
                values.put("conf_id", confId);
                values.put("conf_state", state);

                long result = 0;
                if (!(db instanceof SQLiteDatabase)) {
                    // With CONFLICT_IGNORE a conflicting insert leaves the stored row as it is and
                    // returns -1, which maps to errorCode -1.
                    result = db.insertWithOnConflict("gnet_conference", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                } else {
                    result = NBSSQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) db,
                        "gnet_conference", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                }
                if (result > 0)
                {
                    rm.errorCode = 0;
                    LogUtil.i(TAG, "updateGNetConfState->save succ, confId: " + confId + ", confState: " + state);
                }
                else
                {
                    LogUtil.e(TAG, "updateGNetConfState->error result: " + result);
                    rm.errorCode = -1;
                }
            }
            else
            {
                rm.errorCode = 155;
                LogUtil.e(TAG, "updateGNetConfState->db is null or locked");
            }
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            LogUtil.w(TAG, "updateGNetConfState IllegalStateException=>%s", e.toString());
        }
        catch (Exception e)
        {
            rm.errorCode = 159;
            LogUtil.e(TAG, "updateGNetConfState exception: %s", e.toString());
        }
        finally
        {
            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        LogUtil.i(TAG, "updateGNetConfState->exit");
        return rm;
    }

    public synchronized ReturnMessage updateAllLocalUpdateTime(long updateTimeStamp)
    {
        // A null id list makes the helper update with no where clause, so every conference row
        // gets the timestamp.
        return updateLocalUpdateTime(null, updateTimeStamp);
    }

    /**
     * Stamps local_update_time for a comma-separated id list written straight into IN(); for
     * example "12,15" gives "event_id in ( 12,15)". A null or empty list, as judged by
     * VerifyUtil.isNull, switches the where clause to null, which updates every conference row.
     * Returns 0 when at least one row changed and -1 otherwise. It runs on the caller's database.
     */
    private int updateLocalUpdateTimeWithoutTransaction(SQLiteDatabase db, String eventIds, long updateTimeStamp)
    {
        ContentValues updateValues = new ContentValues();
        String whereClause;
        updateValues.put("local_update_time", updateTimeStamp);
        whereClause = "event_id" + " in ( " + eventIds + ")";
        whereClause = VerifyUtil.isNull(eventIds) ? null : whereClause;
        int result;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update("conference", updateValues, whereClause, null);
        } else {
            result = NBSSQLiteInstrumentation.update((SQLiteDatabase) db,
                "conference", updateValues, whereClause, null);
        }
        LogUtil.i(TAG, " updateLocalUpdateTime-> update local update time, eventId = %s ,result = %d ", eventIds, result);
        if (result > 0)
        {
            return 0;
        }
        else
        {
            return -1;
        }
    }

    public synchronized ReturnMessage updateLocalUpdateTime(String eventIds, long updateTimeStamp)
    {
        LogUtil.d(TAG, " updateLocalUpdateTime-> update local update time, eventIds = %s ,updateTimeStamp = %d ", eventIds, updateTimeStamp);
        ReturnMessage rm = new ReturnMessage();
        // A timestamp of 0 or less is rejected before the database is opened.
        if (updateTimeStamp <= 0)
        {
            rm.errorCode = -1;
            return rm;
        }

        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                int result = updateLocalUpdateTimeWithoutTransaction(db, eventIds, updateTimeStamp);
                // The body is the helper's 0 or -1; errorCode is only assigned on the failure
                // paths.
                rm.body = result;
            }
            else
            {
                rm.errorCode = 155;
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, " updateLocalUpdateTime-> update failed.%s", e.toString());
            rm.errorCode = -1;
        }
        finally
        {
            if (db != null)
            {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    public synchronized ReturnMessage updateConfSyncData(long eventId, String externalId, Long lastSyncTime)
    {
        LogUtil.i(TAG, " updateConfSyncData-> eventId =" + eventId + "externalId = " + externalId + ",lastSyncTime =" + lastSyncTime);
        ReturnMessage rm = new ReturnMessage();
        // At least one of externalId or lastSyncTime must be non-null.
        if (eventId <= 0 || (externalId == null && lastSyncTime == null))
        {
            rm.errorCode = -1;
            return rm;
        }
        SQLiteDatabase db = null;
        String whereClause = "event_id" + " = " + eventId;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                ContentValues updateValues = new ContentValues();
                if (externalId != null)
                {
                    updateValues.put("external_id", externalId);
                }
                // A lastSyncTime of 0 or less is not written. Example: externalId null and
                // lastSyncTime 0 pass the guard but leave updateValues empty; Android's update
                // rejects empty values with an exception, which the catch turns into -1.
                if (lastSyncTime != null && lastSyncTime > 0)
                {
                    updateValues.put("last_sync_date", lastSyncTime);
                }
                int result;
                if (!(db instanceof SQLiteDatabase)) {
                    result = db.update("conference", updateValues, whereClause, null);
                } else {
                    result = NBSSQLiteInstrumentation.update((SQLiteDatabase) db,
                        "conference", updateValues, whereClause, null);
                }
                LogUtil.i(TAG, " updateConfSyncData-> result = %d ", result);
                if (result > 0)
                {
                    rm.errorCode = 0;
                }
                else
                {
                    rm.errorCode = -1;
                }
            }
            else
            {
                rm.errorCode = 155;
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, " updateConfSyncData-> update failed.%s", e.toString());
            rm.errorCode = -1;
        }
        finally
        {
            if (db != null)
            {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * End the transaction which corresponds to the current transaction; exceptions are only logged.
     *
     * @param sqLiteDatabase sqLiteDatabase
     */
    private void safeEndTransaction(SQLiteDatabase sqLiteDatabase)
    {
        if (sqLiteDatabase != null)
        {
            try
            {
                // endTransaction commits when setTransactionSuccessful was called on this
                // transaction and rolls back otherwise.
                sqLiteDatabase.endTransaction();
            }
            catch (Exception ex)
            {
                LogUtil.e(TAG, "safeEndTransaction exception", ex);
            }
        }
    }

    /**
     * 查询最大的会议更新时间
     *
     * @return 会议返回实体，body 为最大更新时间
     */
    public synchronized ReturnMessage getMaxLocalUpdateTime()
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ReturnMessage rm = new ReturnMessage();
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.rawQuery(MAX_LOCAL_UPDATE_TIME_SQL, null);
                } else {
                    cursor = NBSSQLiteInstrumentation
                        .rawQuery((SQLiteDatabase) db, MAX_LOCAL_UPDATE_TIME_SQL,
                            null);
                }
                // MAX over an empty table still returns one row holding NULL, which becomes body
                // 0L rather than an error.
                if (cursor != null && cursor.moveToFirst())
                {
                    rm.errorCode = 0;
                    String maxString = cursor.getString(0);
                    if (VerifyUtil.isNull(maxString))
                    {
                        rm.body = 0L;
                    }
                    else
                    {
                        // SQLite hands the aggregate back as text, which is parsed as a Long.
                        rm.body = Long.valueOf(maxString);
                    }
                }
                else
                {
                    rm.errorCode = -1;
                }
            }
            else
            {
                rm.errorCode = -1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.e(TAG, " getMaxLocalUpdateTime-> db Exception. %s", e.toString());
            rm.errorCode = -1;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (db != null)
            {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 查询时间段内存在会议的日期
     *
     * @param userId    用户id
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @return 会议返回实体，body 为日期字符串列表
     */
    public synchronized ReturnMessage queyExsistConfDates(int userId, long startTime, long endTime)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ReturnMessage rm = new ReturnMessage();
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {

                // Order matters: the six values fill the placeholders of EXIST_CONF_DATE_SQL as
                // start, end and user for the non-recurrent arm, then again for the recurrent arm.
                String[] selectArgs = new String[] {
                    String.valueOf(startTime),
                    String.valueOf(endTime),
                    String.valueOf(userId),
                    String.valueOf(startTime),
                    String.valueOf(endTime),
                    String.valueOf(userId)
                };
                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.rawQuery(EXIST_CONF_DATE_SQL, selectArgs);
                } else {
                    cursor = NBSSQLiteInstrumentation
                        .rawQuery((SQLiteDatabase) db, EXIST_CONF_DATE_SQL,
                            selectArgs);
                }
                if (cursor != null)
                {
                    List<String> dateList = new ArrayList<String>();
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast())
                    {
                        String dateString = cursor.getString(0);
                        // NULL day strings are skipped, so the list holds only formatted dates.
                        if (!VerifyUtil.isNull(dateString))
                        {
                            dateList.add(cursor.getString(0));
                        }
                        cursor.moveToNext();
                    }
                    rm.errorCode = 0;
                    rm.body = dateList;
                }
                else
                {
                    rm.errorCode = -1;
                }
            }
            else
            {
                rm.errorCode = -1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.e(TAG, " getMaxLocalUpdateTime-> db Exception. %s", e.toString());
            rm.errorCode = -1;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (db != null)
            {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 查询历史地址集
     *
     * @return 历史地址集
     * key: type
     * value: 地址列表
     */
    public synchronized ReturnMessage queryHistoryAddrList()
    {
        // Newest first, so each of the two lists keeps that order.
        String orderby = String.format("%s DESC", "updTime");
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor c = null;

        try
        {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                if (!(db instanceof SQLiteDatabase)) {
                    c = db.query("conf_address_used", HISTORY_ADDRESS_QUERY_COLUMNS, null, null, null, null, orderby);
                } else {
                    c = NBSSQLiteInstrumentation.query((SQLiteDatabase) db,
                        "conf_address_used", HISTORY_ADDRESS_QUERY_COLUMNS,
                        null, null, null, null, orderby);
                }

                if (c != null && c.moveToFirst())
                {
                    Map<String, Object> map = new HashMap<String, Object>();
                    List<ConfAddress> inCompanyList = new ArrayList<ConfAddress>();
                    List<ConfAddress> outsideList = new ArrayList<ConfAddress>();
                    do
                    {
                        ConfAddress confAddress = createHistoryAddressFromCursor(c);
                        // Rows split into "outside" and "in_company" lists by isOutsideType. An
                        // empty table is reported as 157, not as a map of two empty lists.
                        if (confAddress.isOutsideType())
                        {
                            outsideList.add(confAddress);
                        }
                        else
                        {
                            inCompanyList.add(confAddress);
                        }
                    }
                    while (c.moveToNext());
                    rm.errorCode = 0;
                    map.put("in_company", inCompanyList);
                    map.put("outside", outsideList);
                    rm.body = map;
                }
                else
                {
                    LogUtil.d(TAG, "queryHistoryAddrList->cursor access error");
                    rm.errorCode = 157;
                }
            }
            else
            {
                LogUtil.w(TAG, "queryHistoryAddrList->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryHistoryAddrList->IllegalStateException=>%s", e.toString());
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "queryHistoryAddrList->exception!%s", e.toString());
            rm.errorCode = 156;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }

            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        return rm;
    }

    /**
     * 保存地址数据
     *
     * @param address 地址
     * @return 地址返回实体
     */
    public synchronized ReturnMessage saveHistoryAddress(ConfAddress address)
    {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;

        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                ContentValues values = new ContentValues();
                values.put("address", address.address);
                values.put("type", address.type);
                values.put("name", address.name);
                values.put("latitude", address.latitude);
                values.put("longitude", address.longitude);
                values.put("updTime", address.updTime);
                values.put("usedcount", address.usedCount);

                long rowId = 0;
                if (!(db instanceof SQLiteDatabase)) {
                    // CONFLICT_IGNORE makes a clashing address return -1, which is reported as -1,
                    // not as an exception.
                    rowId = db.insertWithOnConflict("conf_address_used", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                } else {
                    rowId = NBSSQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) db,
                        "conf_address_used", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                }
                if (rowId > 0)
                {
                    rm.errorCode = 0;
                }
                else
                {
                    rm.errorCode = -1;
                }
            }
            else
            {
                rm.errorCode = 155;
            }
        }
        catch (SQLiteConstraintException ex)
        {
            LogUtil.e(TAG, "saveOrUpdateHistoryAddress-> constraint exception:", ex);
            rm.errorCode = 154;
        }
        catch (SQLiteFullException ex)
        {
            LogUtil.e(TAG, "saveOrUpdateHistoryAddress-> sqlite full exception: %s", ex.getMessage());
            rm.errorCode = 151;
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            LogUtil.w(TAG, "saveOrUpdateHistoryAddress -> IllegalStateException=>%s", e.toString());
        }
        catch (Exception ex)
        {
            LogUtil.e(TAG, "saveOrUpdateHistoryAddress-> db exception: %s", ex.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        return rm;
    }

    /**
     * Get used location by name and address
     *
     * @param name    location name
     * @param address location address
     */
    public synchronized ReturnMessage queryUsedLocationByUnionKey(String name, String address)
    {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        StringBuffer selection = new StringBuffer();
        // The name is quoted through sqlEscapeString; a null name becomes the text "null" through
        // String.valueOf and is matched as that text.
        selection.append("name" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(name)) + " ");
        // The address filter is only added when VerifyUtil.isNull finds an address present, so a
        // name alone can match an entry with any address.
        if (!VerifyUtil.isNull(address))
        {
            selection.append(" AND ").append("address" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(address)));
        }

        try
        {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {

                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.query("conf_address_used",
                        HISTORY_ADDRESS_QUERY_COLUMNS, selection.toString(), null, null, null, null);
                } else {
                    cursor = NBSSQLiteInstrumentation
                        .query((SQLiteDatabase) db, "conf_address_used",
                            HISTORY_ADDRESS_QUERY_COLUMNS, selection.toString(), null, null, null,
                            null);
                }

                if (cursor != null)
                {
                    // A usable cursor means success even with no row, in which case body stays
                    // null.
                    rm.errorCode = 0;
                    if (cursor.moveToFirst())
                    {
                        ConfAddress confAddress = createHistoryAddressFromCursor(cursor);
                        if (confAddress != null)
                        {
                            rm.body = confAddress;
                        }
                    }
                }
                else
                {
                    LogUtil.w(TAG, "queryUsedLocationByUnionKey->cursor is null or move to first failure");
                    rm.errorCode = 157;
                }
            }
            else
            {
                rm.errorCode = 155;
                rm.errorMessage = "queryUsedLocationByUnionKey db is null.";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.w(TAG, "queryUsedLocationByUnionKey->exception.%s", e.toString());
            rm.errorCode = 156;
            rm.errorMessage = e.getMessage();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        return rm;
    }

    /**
     * Update used location
     *
     * @param id    地址id
     * @param count 使用次数
     * @return 会议返回实体
     */
    public synchronized ReturnMessage updateHistoryAddressById(long id, int count)
    {
        ReturnMessage rm = new ReturnMessage();

        SQLiteDatabase db = null;
        StringBuffer whereClause = new StringBuffer();
        whereClause.append(" id" + " = " + id);

        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                ContentValues contentValue = new ContentValues();
                contentValue.put("usedcount", Integer.valueOf(count));
                // Each usage-count update also moves updTime to now, which puts the address first
                // in queryHistoryAddrList.
                contentValue.put("updTime", DateUtil.getNowTimestamp());

                int counts = 0;
                if (!(db instanceof SQLiteDatabase)) {
                    counts = db.update("conf_address_used", contentValue,
                        whereClause.toString(), null);
                } else {
                    counts = NBSSQLiteInstrumentation.update((SQLiteDatabase) db,
                        "conf_address_used", contentValue,
                        whereClause.toString(), null);
                }

                // update reports the rows changed, so an unknown id changes 0 rows and still gives
                // errorCode 0.
                if (counts < 0)
                {
                    LogUtil.e(TAG, "updateHistoryAddressById->update lead info failure");
                    rm.errorCode = -1;
                    return rm;
                }
                else
                {
                    rm.errorCode = 0;
                }
            }
            else
            {
                rm.errorCode = 155;
            }
        }
        catch (Exception ex)
        {
            LogUtil.e(TAG, "updateHistoryAddressById-> db exception: %s", ex.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        return rm;
    }

    /**
     * Positions follow HISTORY_ADDRESS_QUERY_COLUMNS: id, type, name, address, latitude,
     * longitude, updTime, usedcount.
     */
    private ConfAddress createHistoryAddressFromCursor(Cursor c)
    {
        int index = 0;
        ConfAddress confAddress = new ConfAddress();
        confAddress.id = c.getLong(index++);
        confAddress.type = c.getInt(index++);
        confAddress.name = c.getString(index++);
        confAddress.address = c.getString(index++);
        confAddress.latitude = c.getDouble(index++);
        confAddress.longitude = c.getDouble(index++);
        confAddress.updTime = c.getLong(index++);
        confAddress.usedCount = c.getInt(index++);
        return confAddress;
    }

    /**
     * Query conference by relateDiscussionID
     *
     * @param relateDiscussionID group id
     * @return 会议返回实体
     */
    public synchronized ReturnMessage queryConference(int relateDiscussionID)
    {
        // Looks up the first conference linked to a group id. Recurrence data and participants are
        // not loaded, so start and end are the stored conference values.
        if (relateDiscussionID <= 0)
        {
            LogUtil.w(TAG, "queryConference-> param of relateDiscussionID less than 0");
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();

        String selection = "relate_grpid" + " = " + relateDiscussionID;
        LogUtil.i(TAG, "queryConference->selection : %s", selection);

        SQLiteDatabase db = null;
        Cursor c = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                if (!(db instanceof SQLiteDatabase)) {
                    c = db.query("conference", CONFERENCE_QUERY_COLUMNS,
                        selection, null, null, null, null);
                } else {
                    c = NBSSQLiteInstrumentation
                        .query((SQLiteDatabase) db, "conference",
                            CONFERENCE_QUERY_COLUMNS, selection, null, null, null, null);
                }

                if (c != null && c.moveToFirst())
                {
                    Conference conf = createConferenceFromCursor(c);

                    rm.errorCode = 0;
                    rm.body = conf;
                }
                else
                {
                    LogUtil.w(TAG, "queryConference->cursor is null or move to first failure");
                    rm.errorCode = 157;
                }
            }
            else
            {
                LogUtil.w(TAG, "queryConference->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.w(TAG, "queryConference->exception: ", e);
            rm.errorCode = 156;
        }
        catch (IllegalStateException e)
        {
            LogUtil.w(TAG, "queryConference->IllegalStateException: ", e);
            rm.errorCode = 150;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }

            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        return rm;
    }


    /**
     * Builds the query for the latest occurrence of each recurrent conference. With endTime > 0,
     * it groups recurrent_conf_time by event and keeps events whose maximum start is before
     * endTime. In SQLite the bare end_time comes from the row holding that maximum. Otherwise,
     * events whose latest occurrence starts before startTime are unioned with events having fewer
     * than 12 occurrences after startTime. The outer query keeps recurrent, non-state-5
     * conferences that are not invite_state 2 for the user, and whose property has repeat_end_time
     * of 0 or less or after startTime.
     */
    private String createMaxRecurrentConfSql(int userId, long startTime, long endTime, long eventId)
    {
        StringBuffer unionString = new StringBuffer();
        if (endTime > 0)
        {
            unionString.append("select  event_Id,max(start_time) as start_time,end_time")
                .append(" from recurrent_conf_time")
                .append(" group by event_id  having start_time <")
                .append(endTime);
        }
        else
        {
            unionString.append("select  event_Id,max(start_time) as start_time,end_time ")
                .append("  from recurrent_conf_time")
                .append(" group by event_Id")
                .append(" having start_time <")
                .append(startTime)
                .append(" union")
                .append(" select  rct.event_Id,max(rct.start_time) as start_time,rct.end_time")
                .append(" from (")
                .append(" select  event_Id,count(event_Id) as cnt")
                .append(" from recurrent_conf_time")
                .append(" where start_time >")
                .append(startTime)
                .append(" group by event_Id")
                .append(" having count(event_Id) < ")
                .append("12")
                .append(" ) re0 join recurrent_conf_time rct on re0.event_Id = rct.event_Id");
        }
        StringBuilder sql = new StringBuilder()
            .append(" select  m.invite_state, c.conf_id ,c.event_id,c.conf_name,c.conf_address,c.conf_date,rc.start_time, ")
            .append(" rc.end_time,c.conf_desc,c.conf_pwd,c.conf_state,c.hoster_id,c.hoster_name, ")
            .append(" c.hoster_pwd,c.is_gnet_conf,c.is_whole_day_conf,c.is_recurrent,c.timezone, ")
            .append(" c.relate_grpid,c.last_update_time,c.language,c.categories, c.billingcode,c.local_update_time, ")
            .append(" c.eventSource,c.last_sync_date,c.external_id,c.addr_extrainfo,c.parent_event_id,c.room_id,c.importance ")
            .append(" from conference as c  left join conf_member_relation  as m  on c.event_id = m.event_id and m.user_account = ? ")
            .append(" join  (")
            .append(unionString)
            .append(") as rc  on c.event_id = rc.event_id ")
            .append(" join recurrent_conf_property rcp on c.event_id = rcp.event_id ")
            .append(" where c.is_recurrent=1 AND c.conf_state != 5  AND (m.invite_state is null or m.invite_state != 2) ")
            .append(" and ( rcp.repeat_end_time <=0 or rcp.repeat_end_time>" + startTime + " ) ");
        // Optional filters are appended as literals; at least one is present, because the caller
        // rejects a query with neither a positive userId nor a positive eventId.
        if (eventId > 0)
        {
            sql.append(" and c.event_id = ").append(eventId);
        }
        if (userId > 0)
        {
            sql.append(" and m.user_account  = ").append(userId);
        }

        return sql.toString();
    }

    public synchronized ReturnMessage queryMaxRecurrentConfTimeList(int userId, long startTime, long endTime, long eventId)
    {
        long startMills = System.currentTimeMillis();
        LogUtil.d(TAG, "queryMaxRecurrentConfTimeList-> enter :%d", startMills);
        ReturnMessage rm = new ReturnMessage();

        // Needs a positive userId or eventId, and a positive startTime or endTime; otherwise -1
        // without touching the database.
        if (userId <= 0 && eventId <= 0)
        {
            rm.errorCode = -1;
            LogUtil.w(TAG, " queryMaxRecurrentConfList->userId <=0&&eventId<=0");
            return rm;
        }
        if (startTime <= 0 && endTime <= 0)
        {
            rm.errorCode = -1;
            LogUtil.w(TAG, " queryMaxRecurrentConfList-> startTime <=0&&endTime<=0");
            return rm;
        }
        StringBuffer sql = new StringBuffer(createMaxRecurrentConfSql(userId, startTime, endTime, eventId));
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                String[] args = new String[] {String.valueOf(userId)};
                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.rawQuery(sql.toString(), args);
                } else {
                    cursor = NBSSQLiteInstrumentation
                        .rawQuery((SQLiteDatabase) db, sql.toString(), args);
                }
                if (cursor == null)
                {
                    rm.errorCode = -1;
                    return rm;
                }
                List<Conference> conferenceList = new ArrayList<Conference>();
                cursor.moveToFirst();
                Conference conference;
                while (!cursor.isAfterLast())
                {
                    // Rows follow the list layout, so startTime is the latest occurrence's start.
                    conference = getConferenceFromCursor(cursor);
                    if (conference.isRecurrent)
                    {
                        // Property and exclude lookups reuse the open database while the result
                        // cursor is still being read.
                        ReturnMessage queryRecurrentPropRm = queryRecurrentConfPropWithoutTransaction(db, conference.eventID);
                        if (queryRecurrentPropRm.isSuccessFul() && queryRecurrentPropRm.body != null)
                        {
                            conference.recurrentprop = (RecurrentConfProperty) queryRecurrentPropRm.body;
                        }
                        ReturnMessage queryRecurrentConfExclude = queryRecurrentConfExcludeWithoutTransaction(db, conference.eventID);
                        if (queryRecurrentConfExclude != null && queryRecurrentConfExclude.isSuccessFul() && queryRecurrentConfExclude.body != null)
                        {
                            conference.reConfExcludeList = (List<RecurrentConfExclude>) queryRecurrentConfExclude.body;
                        }
                        conferenceList.add(conference);
                    }
                    cursor.moveToNext();
                }
                rm.body = conferenceList;
                rm.errorCode = 0;
            }
            else
            {
                rm.errorCode = -1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            rm.errorCode = -1;
            LogUtil.e(TAG, " queryMaxRecurrentConfTimeList-> exception!%s", e.toString());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        long endMills = System.currentTimeMillis();
        LogUtil.d(TAG, "queryMaxRecurrentConfTimeList-> end :%d", endMills);
        return rm;
    }

    public synchronized ReturnMessage saveRecurrentConfTime(List<RecurrentConfTime> recurrentConfTimeList)
    {
        ReturnMessage rm = new ReturnMessage();

        // Nothing to save counts as success, and no database is opened.
        if (VerifyUtil.isNullOrEmpty(recurrentConfTimeList))
        {
            rm.errorCode = 0;
            return rm;
        }
        SQLiteDatabase db = null;
        SQLiteStatement sqlSM_RECURRENT_TIME_Table = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                // The statement is compiled before the transaction begins; constraint failures
                // inside the helper skip single rows without breaking the commit.
                sqlSM_RECURRENT_TIME_Table = db.compileStatement(INSERT_RECURRENT_CONF_TIME_SQL);
                db.beginTransaction();
                saveRecurrentConfTimeWithoutTransaction(sqlSM_RECURRENT_TIME_Table, recurrentConfTimeList);
                db.setTransactionSuccessful();
                rm.errorCode = 0;
            }
            else
            {
                rm.errorCode = -1;

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.e(TAG, " saveRecurrentConfTime-> Exception e.%s", e.toString());
            rm.errorCode = -1;
        }
        finally
        {
            if (sqlSM_RECURRENT_TIME_Table != null)
            {
                sqlSM_RECURRENT_TIME_Table.close();
            }
            if (db != null)
            {
                safeEndTransaction(db);
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * query recurrent conference start time.
     *
     * @param eventId   会议唯一标识
     * @param startTime if <= 0 return first order by start_time, else return the one with start_time = startTime.
     * @return 会议返回实体，body 为重复会议时间，不存在时为 null
     */
    public synchronized ReturnMessage queryRecurrentConfTime(long eventId, long startTime)
    {
        // Returns one occurrence of an event. A positive startTime asks for the occurrence
        // starting exactly then; otherwise the earliest is taken. Example with occurrences at 100
        // and 200: startTime 0 gives 100, 200 gives 200, and 150 gives no row. No row still means
        // errorCode 0 with body null, which queryConference uses to tell a missing occurrence from
        // a failure.
        ReturnMessage rm = new ReturnMessage();

        if (eventId <= 0)
        {
            rm.errorCode = -1;
            LogUtil.w(TAG, " queryMaxRecurrentConfList-> eventId error.eventId = %d", eventId);
            return rm;
        }

        StringBuffer sql = new StringBuffer()
            .append("select ")
            .append("event_id")
            .append(",")
            .append("start_time")
            .append(",")
            .append("end_time")
            .append(" from ")
            .append("recurrent_conf_time")
            .append(" where ")
            .append("event_id")
            .append(" =  ")
            .append(eventId);
        // The start time is an exact match, not a range, so a value that is not a stored
        // occurrence start finds nothing.
        if (startTime > 0)
        {
            sql.append(" and ").append("start_time").append(" = ").append(startTime);
        }
        sql.append(" order by start_time asc ")
            .append(" limit 1 ");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.rawQuery(sql.toString(), null);
                } else {
                    cursor = NBSSQLiteInstrumentation
                        .rawQuery((SQLiteDatabase) db, sql.toString(), null);
                }
                if (cursor == null)
                {
                    rm.errorCode = -1;
                    return rm;
                }
                RecurrentConfTime recurrentTime;
                if (cursor != null && cursor.moveToFirst())
                {
                    int index = 0;
                    recurrentTime = new RecurrentConfTime();
                    recurrentTime.eventID = cursor.getLong(index++);
                    recurrentTime.startTime = cursor.getLong(index++);
                    recurrentTime.endTime = cursor.getLong(index++);
                    rm.body = recurrentTime;

                }
                rm.errorCode = 0;
            }
            else
            {
                rm.errorCode = -1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            rm.errorCode = -1;
            LogUtil.e(TAG, " queryMaxRecurrentConfTimeList-> exception!%s", e.toString());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        long endMills = System.currentTimeMillis();
        LogUtil.d(TAG, "queryMaxRecurrentConfTimeList-> end :%d", endMills);
        return rm;
    }

    /**
     * 保持或更新重复会议除外日期，已经存在则更新
     *
     * @param recurrentConfExclude 除外日期。
     * @return 会议返回实体
     */
    public synchronized ReturnMessage saveRecurrentConfExcept(RecurrentConfExclude recurrentConfExclude)
    {
        ReturnMessage message;
        if (recurrentConfExclude == null)
        {
            return new ReturnMessage(-1);

        }
        // The single exclude goes through the list form, so it gets the same transaction and
        // occurrence cleanup.
        List<RecurrentConfExclude> recurrentConfExcludeList = new ArrayList<RecurrentConfExclude>(1);
        recurrentConfExcludeList.add(recurrentConfExclude);
        message = saveRecurrentConfExcept(recurrentConfExcludeList);
        return message;
    }

    /**
     * 保持或更新重复会议除外日期，已经存在则更新
     *
     * @param recurrentConfExcludeList 除外日期列表。
     * @return 会议返回实体
     */
    public synchronized ReturnMessage saveRecurrentConfExcept(List<RecurrentConfExclude> recurrentConfExcludeList)
    {
        // In one transaction, stores the exclude rows, then for each exclude deletes the event's
        // occurrences that start on that calendar day. The day runs from
        // getSomeDay00Time(excludeDate) to one unit before addDays of that value by 1. Because
        // both steps share the transaction, an exception rolls back the excludes and the deletions
        // together. An empty list succeeds without opening the database.
        ReturnMessage rm = new ReturnMessage();

        if (VerifyUtil.isNullOrEmpty(recurrentConfExcludeList))
        {
            rm.errorCode = 0;
            return rm;
        }

        SQLiteDatabase db = null;
        SQLiteStatement SQLSM_EXCLUDETable = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                db.beginTransaction();
                SQLSM_EXCLUDETable = db.compileStatement(INSERT_REC_EXCLUDE_SQL);
                saveRecurrentExceptWithoutTransaction(SQLSM_EXCLUDETable, recurrentConfExcludeList);
                for (RecurrentConfExclude recurrentConfExclude : recurrentConfExcludeList)
                {
                    long startDate00 = DateUtil.getSomeDay00Time(recurrentConfExclude.excludeDate);
                    // Subtracting 1 turns the next day's start into an inclusive upper bound, so
                    // an occurrence starting exactly at the next midnight is kept.
                    long endDate59 = DateUtil.addDays(startDate00, 1) - 1;
                    String whereClause = "event_id = ? " + "and start_time >= ? "
                        + " and start_time <= ?";
                    // The event id and day bounds are bound as arguments in the order of the three
                    // placeholders in whereClause.
                    String[] whereArgs = new String[] { String.valueOf(recurrentConfExclude.eventId),
                        String.valueOf(startDate00),
                        String.valueOf(endDate59) };
                    LogUtil.d(TAG, "saveOrUpdateConferenceList->conf execute delete recurrent_conf_time before.");
                    if (!(db instanceof SQLiteDatabase)) {
                        db.delete("recurrent_conf_time", whereClause,
                            whereArgs);
                    } else {
                        NBSSQLiteInstrumentation
                            .delete((SQLiteDatabase) db,
                                "recurrent_conf_time", whereClause,
                                whereArgs);
                    }
                }
                db.setTransactionSuccessful();
            }
            else
            {
                rm.errorCode = -1;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.w(TAG, "saveRecurrentConfExcept-> exception!%s", e.toString());
            rm.errorCode = -1;
        }
        finally
        {
            if (SQLSM_EXCLUDETable != null)
            {
                SQLSM_EXCLUDETable.close();
            }
            if (db != null)
            {
                safeEndTransaction(db);
                dbHelper.close(db);
            }
        }
        return rm;
    }
}
