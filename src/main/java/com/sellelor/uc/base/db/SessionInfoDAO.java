package com.sellelor.uc.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.mq.msgparser.ContentParserProxy;
import com.sellelor.uc.mq.msgparser.MessageDeserializer;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.UcMessageBody;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@NBSInstrumented
public class SessionInfoDAO
{

    private static final String TAG = SessionInfoDAO.class.getSimpleName();

    private String sqlSubQuery;

    private String SESSION_QUERY_SQL;

    protected DBHelper dbHelper;

    public SessionInfoDAO(Context context)
    {
        this.sqlSubQuery = String.format("select * from (select * from %s UNION select * from %s order by %s asc) group by %s",
                "message",
                "temp_msg",
                "msg_time",
                "chat_session_id");

        SESSION_QUERY_SQL = "select "
                + "m."
                + "chat_session_id"
                + ","
                + "m."
                + "conversation"
                + ","
                + "s."
                + "newmsg_num"
                + ","
                + "s."
                + "last_update_max_time"
                + ","
                + "s."
                + "last_update_min_time"
                + ","
                + "s."
                + "hidden"
                + ","
                + "s."
                + "last_draft"
                + ","
                + "s."
                + "last_draft_timestamp"
                + ","
                + "s."
                + "at_flag"
                + ","
                + "s."
                + "draft_at_user_list"
                + ","
                + "s."
                + "top_index"
                + ","
                + "m."
                + "msg_id"
                + ","
                + "m."
                + "msg_seq"
                + ","
                + "m."
                + "msg_content"
                + ","
                + "m."
                + "msg_time"
                + ","
                + "m."
                + "protocol_type"
                + ","
                + "m."
                + "from_id"
                + ","
                + "m."
                + "from_site_id"
                + ","
                + "m."
                + "from_res_id"
                + ","
                + "m."
                + "state"
                + ","
                + "m."
                + "app_id"
                + ","
                + "m."
                + "protocol_id"
                + ","
                + "m."
                + "version"
                + ","
                + "m."
                + "to_id"
                + ","
                + "m."
                + "to_site_id"
                + ","
                + "m."
                + "to_res_id"
                + ","
                + "m."
                + "content_id"
                + ","
                + "m."
                + "pri" + "," + "m."
                + "service_id" + " from (" + sqlSubQuery + ") as m left join "
                + "session_info" + " as s on s." + "chat_session_id"
                + " = m." + "chat_session_id";

        this.dbHelper = DBHelper.getInstance(context);
        LogUtil.i(TAG, "Constructor->create SessionInfoDAO instance for db: %s", dbHelper);

    }

    public ReturnMessage querySessionInfo(long chatSessionID)
    {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        ReturnMessage rm = null;

        if (chatSessionID <= 0)
        {
            LogUtil.d(TAG, "querySessionInfo->param of chatSessionID less or equal than 0");
            rm = new ReturnMessage(101);
            return rm;
        }

        String sql = "select " + "chat_session_id" + ","
                + "conversation" + ","
                + "newmsg_num" + ","
                + "last_update_min_time" + ","
                + "last_update_max_time" + ","
                + "hidden" + ","
                + "last_draft" + ","
                + "last_draft_timestamp" + ","
                + "at_flag" + ","
                + "draft_at_user_list" + ","
                + "top_index" + " from " + "session_info" + " where "
                + "chat_session_id" + " = " + chatSessionID;
        rm = new ReturnMessage();

        try
        {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.w(TAG, "querySessionInfo->db is null or locked");
                rm.errorCode = 155;
                return rm;
            }

            if (!(db instanceof SQLiteDatabase))
            {
                cursor = db.rawQuery(sql, null);
            }
            else
            {
                cursor = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql, null);
            }
            if (cursor == null || !cursor.moveToFirst())
            {
                LogUtil.w(TAG, "querySessionInfo->cursor is null or no data");
                rm.errorCode = 158;
                return rm;
            }

            int column = 0;
            SessionInfo sInfo = new SessionInfo();
            sInfo.setChatSessionID(cursor.getLong(column++));
            sInfo.setConversation(cursor.getInt(column++));
            sInfo.newMsgNum = cursor.getInt(column++);
            sInfo.lastUpdateMinTime = cursor.getLong(column++);
            sInfo.lastUpdateMaxTime = cursor.getLong(column++);
            sInfo.hidden = cursor.getInt(column++) == 1;
            sInfo.lastDraft = cursor.getString(column++);
            sInfo.lastDraftTimestamp = cursor.getLong(column++);
            sInfo.atFlag = cursor.getInt(column++) == 1;
            sInfo.draftAtUserString = cursor.getString(column++);
            sInfo.setTopIndex(cursor.getString(column++));
            rm.body = sInfo;
            rm.errorCode = 0;
        }
        catch (IllegalStateException ex)
        {
            LogUtil.e(TAG, "querySessionInfo-> IllegalStateException", ex);
            rm.errorCode = 150;
        }
        catch (Exception e)
        {
            LogUtil.w(TAG, "querySessionInfo->sql exception", e);
            rm.errorCode = 156;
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

    public String[] querySessionTitle(long chatSessionID)
    {
        String[] result = null;
        StringBuilder sql = new StringBuilder();
        if (chatSessionID >> 32 == Constants.SESSION_TYPE_SINGLECHAT)
        {
            sql.append("select ")
                    .append("real_name").append(",")
                    .append("avatar_url")
                    .append(" from ").append("contacter")
                    .append(" where ").append("userid").append("=").append((int) chatSessionID);
        }
        else if (chatSessionID >> 32 == Constants.SESSION_TYPE_GRPCHAT
                || chatSessionID >> 32 == Constants.SESSION_TYPE_CLUCHAT
                || chatSessionID >> 32 == Constants.SESSION_TYPE_CLOUDCHAT)
        {
            sql.append("select ")
                    .append("grpname").append(",").append("avatar_url")
                    .append(" from ").append("discussion_group")
                    .append(" where ").append("grpid").append("=").append((int) chatSessionID);
        }
        else if (chatSessionID >> 32 == Constants.SESSION_TYPE_CONFERENCE)
        {
            sql.append("select ").append("conf_name")
                    .append(" from ").append("conference")
                    .append(" where ").append("event_id").append("=").append((int) chatSessionID);
        }
        else if (chatSessionID >> 32 == Constants.SESSION_TYPE_APPLY)
        {
            sql.append("select ").append("title").append(",").append("logoUrl").append(" from ")
                    .append("app_info")
                    .append(" where ").append("appId").append("=").append((int) chatSessionID);
        }
        else
        {
            LogUtil.w(TAG, "querySessionTitle->unknown conversationType = %d", (chatSessionID >> 32));
            return result;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.w(TAG, "querySessionInfo->db is null or locked");
                return result;
            }

            if (!(db instanceof SQLiteDatabase))
            {
                cursor = db.rawQuery(sql.toString(), null);
            }
            else
            {
                cursor = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql.toString(), null);
            }
            if (cursor == null || !cursor.moveToFirst())
            {
                LogUtil.w(TAG, "querySessionInfo->cursor is null or no data");
                return result;
            }
            result = new String[2];
            result[0] = cursor.getString(0);
            if (cursor.getColumnCount() >= 2)
            {
                result[1] = cursor.getString(1);
            }
        }
        catch (IllegalStateException ex)
        {
            LogUtil.e(TAG, "querySessionInfo-> IllegalStateException", ex);
        }
        catch (Exception e)
        {
            LogUtil.w(TAG, "querySessionInfo->sql exception", e);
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

        return result;
    }

    public ReturnMessage querySessionMsgList(long startTime, long endTime, int pageSize)
    {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        ReturnMessage rm = new ReturnMessage();
        String sql = new StringBuilder(SESSION_QUERY_SQL)
                .append(" where m.")
                .append("msg_time").append(" >= ").append(startTime)
                .append(" AND m.").append("msg_time").append(" < ").append(endTime)
                .append(" AND (s.").append("hidden").append(" is null or s.").append("hidden").append("=0)")
                .append(" group by m.").append("chat_session_id")
                .append(" order by ").append("msg_time")
                .append(" desc").append(" limit ").append(pageSize)
                .toString();

        try
        {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.d(TAG, "querySessionMsgList-> db is null or locked");
                rm.errorCode = 155;
                return rm;
            }

            if (!(db instanceof SQLiteDatabase))
            {
                cursor = db.rawQuery(sql, null);
            }
            else
            {
                cursor = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql, null);
            }
            if (cursor == null)
            {
                LogUtil.e(TAG, "querySessionMsgList->cursor is null");
                rm.errorCode = 157;
                return rm;
            }
            else if (!cursor.moveToFirst())
            {
                LogUtil.i(TAG, "querySessionMsgList->no data found from cursor");
                rm.errorCode = 158;
                return rm;
            }
            rm.body = getSessionInfoListFromCursor(cursor);
            rm.errorCode = 0;
        }
        catch (IllegalStateException ex)
        {
            LogUtil.e(TAG, "querySessionMsgList->connection state exception: %s", ex.getMessage());
            rm.errorCode = 150;
        }
        catch (Exception ex)
        {
            LogUtil.e(TAG, "querySessionMsgList->exception", ex);
            rm.errorCode = 156;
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

    public ReturnMessage queryTopSessionMsgList()
    {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        ReturnMessage rm = new ReturnMessage(-1);
        String sql = new StringBuilder(SESSION_QUERY_SQL)
                .append(" where s.")
                .append("top_index").append(" is not null")
                .append(" group by m.").append("chat_session_id")
                .toString();

        try
        {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.d(TAG, "queryTopSessionMsgList-> db is null or locked");
                rm.errorCode = 155;
                return rm;
            }

            if (!(db instanceof SQLiteDatabase))
            {
                cursor = db.rawQuery(sql, null);
            }
            else
            {
                cursor = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql, null);
            }
            if (cursor == null)
            {
                LogUtil.e(TAG, "queryTopSessionMsgList->cursor is null");
                rm.errorCode = 157;
                return rm;
            }
            else if (!cursor.moveToFirst())
            {
                LogUtil.i(TAG, "queryTopSessionMsgList->no data found from cursor");
                rm.errorCode = 158;
                return rm;
            }
            rm.body = getSessionInfoListFromCursor(cursor);
            rm.errorCode = 0;
        }
        catch (IllegalStateException ex)
        {
            LogUtil.e(TAG, "queryTopSessionMsgList->connection state exception: %s", ex.getMessage());
            rm.errorCode = 150;
        }
        catch (Exception ex)
        {
            LogUtil.e(TAG, "queryTopSessionMsgList->exception", ex);
            rm.errorCode = 156;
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

    public ReturnMessage updateTopValue(long chatSessionID, String topIndex)
    {
        SQLiteDatabase db = null;
        ReturnMessage rm = new ReturnMessage();
        if (chatSessionID <= 0)
        {
            rm.errorCode = 101;
            return rm;
        }
        String whereClause = String.format("%s = %d", "chat_session_id", chatSessionID);

        ContentValues values = new ContentValues();
        values.put(
                "top_index",
                TextUtils.isEmpty(topIndex) ? null : topIndex
        );
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.i(TAG, "updateTopValue-> db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            int result;
            if (!(db instanceof SQLiteDatabase))
            {
                result = db.update("session_info", values, whereClause, null);
            }
            else
            {
                result = NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "session_info", values, whereClause, null);
            }
            if (result >= 0)
            {
                rm.errorCode = 0;
            }
            else
            {
                rm.errorCode = -1;
            }
        }
        catch (IllegalStateException ex)
        {
            LogUtil.e(TAG, "updateTopValue-> IllegalStateException", ex);
            rm.errorCode = 150;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "updateTopValue->exception", e);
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

    public ReturnMessage clearAllTopValue()
    {
        SQLiteDatabase db = null;
        ReturnMessage rm = new ReturnMessage();
        ContentValues values = new ContentValues();
        values.put("top_index", (String) null);
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.i(TAG, "clearAllTopValue-> db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            int result;
            if (!(db instanceof SQLiteDatabase))
            {
                result = db.update("session_info", values, null, null);
            }
            else
            {
                result = NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "session_info", values, null, null);
            }
            if (result >= 0)
            {
                rm.errorCode = 0;
            }
            else
            {
                rm.errorCode = -1;
            }
        }
        catch (IllegalStateException ex)
        {
            LogUtil.e(TAG, "clearAllTopValue-> IllegalStateException", ex);
            rm.errorCode = 150;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "clearAllTopValue->exception", e);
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

    public ReturnMessage queryTotalNewMsgNum(int[] sessionTypeExclude, long[] sessionIDExclude)
    {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        ReturnMessage rm = new ReturnMessage();
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.d(TAG, "queryTotalNewMsgNum-> db is null or locked");
                rm.errorCode = 155;
                return rm;
            }

            StringBuilder sql = new StringBuilder();
            sql.append("select ").append("sum(").append("newmsg_num").append(") from ")
                    .append("session_info")
                    .append(" where ").append("hidden").append(" = 0");
            if (sessionTypeExclude != null && sessionTypeExclude.length > 0)
            {
                String sTypeExcludeStr = StringUtil.parseIntArrayToStr(sessionTypeExclude);
                sql.append(" AND ((").append("chat_session_id").append(" >> 32) & ")
                        .append(-1).append(") not in (")
                        .append(sTypeExcludeStr).append(")");
            }
            if (sessionIDExclude != null && sessionIDExclude.length > 0)
            {
                String sIDExcludeStr = StringUtil.parseLongArrayToStr(sessionIDExclude);
                sql.append(" AND ").append("chat_session_id").append(" not in (")
                        .append(sIDExcludeStr).append(")");
            }

            if (!(db instanceof SQLiteDatabase))
            {
                cursor = db.rawQuery(sql.toString(), null);
            }
            else
            {
                cursor = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql.toString(), null);
            }

            if (cursor == null || !cursor.moveToFirst())
            {
                LogUtil.w(TAG, "queryTotalNewMsgNum->cursor is null or move to first row failure");
                rm.errorCode = 157;
                return rm;
            }

            int totalNewMsgNum = cursor.getInt(0);
            rm.body = totalNewMsgNum;
            rm.errorCode = 0;
            LogUtil.i(TAG, "queryTotalNewMsgNum->totalNewMsgNum :" + totalNewMsgNum);
        }
        catch (IllegalStateException ex)
        {
            LogUtil.e(TAG, "queryTotalNewMsgNum-> IllegalStateException", ex);
            rm.errorCode = 150;
        }
        catch (Exception e)
        {
            LogUtil.w(TAG, "queryTotalnewMsgNum->sql exception", e);
            rm.errorCode = 156;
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

    public ReturnMessage saveOrUpdateSessionInfo(SessionInfo sInfo)
    {
        SQLiteDatabase db = null;
        ReturnMessage rm = null;
        String tbName = null;
        if (sInfo == null)
        {
            LogUtil.w(TAG, "saveSessionInfo->execute failure, param of sInfo is null");
            rm = new ReturnMessage(101);
            return rm;
        }
        if (sInfo.getChatSessionID() <= 0)
        {
            LogUtil.i(TAG, "saveSessionInfo->chat sessionId less or equal than 0");
            rm = new ReturnMessage(102);
            return rm;
        }

        rm = new ReturnMessage();
        tbName = "session_info";
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.d(TAG, "udpateLastUpdateInfo-> db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            ContentValues values = getContentValues(sInfo);
            String whereClause = "chat_session_id" + "=" + sInfo.getChatSessionID();
            long result;
            if (!(db instanceof SQLiteDatabase))
            {
                result = db.update(tbName, values, whereClause, null);
            }
            else
            {
                result = NBSSQLiteInstrumentation.update((SQLiteDatabase) db, tbName, values, whereClause, null);
            }
            if (result <= 0)
            {
                if (!(db instanceof SQLiteDatabase))
                {
                    result = db.insertWithOnConflict(tbName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                else
                {
                    result = NBSSQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) db, tbName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            rm.errorCode = result > 0 ? 0 : -1;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "sqlite exception", e);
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

    public ReturnMessage saveOrUpdateSessionInfoList(Collection<SessionInfo> sessionList)
    {
        SQLiteDatabase db = null;
        ReturnMessage rm = null;
        if (sessionList == null || sessionList.size() <= 0)
        {
            LogUtil.w(TAG, "saveOrUpdateSessionInfoList->execute failure, param of sessionList is null");
            rm = new ReturnMessage(101);
            return rm;
        }

        try
        {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.d(TAG, "saveOrUpdateSessionInfoList-> db is null or locked");
                rm = new ReturnMessage(155);
                return rm;
            }

            db.beginTransaction();
            String tbName = null;
            tbName = "session_info";

            ContentValues contentValues = null;
            String whereClause = null;
            for (SessionInfo sInfo : sessionList)
            {
                if (sInfo.getChatSessionID() <= 0)
                {
                    LogUtil.d(TAG, "saveSessionList->chat sessionId less than 0");
                    continue;
                }

                contentValues = getContentValues(sInfo);
                whereClause = "chat_session_id" + "=" + sInfo.getChatSessionID();
                long ret;
                if (!(db instanceof SQLiteDatabase))
                {
                    ret = db.update(tbName, contentValues, whereClause, null);
                }
                else
                {
                    ret = NBSSQLiteInstrumentation.update((SQLiteDatabase) db, tbName, contentValues, whereClause, null);
                }
                if (ret <= 0)
                {
                    contentValues = getContentValues(sInfo);
                    if (!(db instanceof SQLiteDatabase))
                    {
                        db.insertWithOnConflict(tbName, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                    else
                    {
                        NBSSQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) db, tbName, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
            }
            db.setTransactionSuccessful();
            rm = new ReturnMessage(0);
        }
        catch (IllegalStateException ex)
        {
            LogUtil.e(TAG, "saveOrUpdateSessionInfoList->illegal exception: %s", ex.getMessage());
            rm = new ReturnMessage(150);
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "saveOrUpdateSessionInfoList->exception", e);
            rm = new ReturnMessage(156);
        }
        finally
        {
            try
            {
                if (db != null)
                {
                    if (db.inTransaction())
                    {
                        db.endTransaction();
                    }
                    dbHelper.close(db);
                }
            }
            catch (Exception ex)
            {
                // ignore this error
            }
        }

        return rm;
    }

    public ReturnMessage setSessionConversation(long chatSessionID, int conversation)
    {
        SQLiteDatabase db = null;
        ReturnMessage rm = new ReturnMessage();
        if (chatSessionID <= 0)
        {
            rm.errorCode = 101;
            return rm;
        }
        String whereClause = String.format("%s = %d", "chat_session_id", chatSessionID);
        ContentValues values = new ContentValues();
        values.put("conversation", conversation);
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                return rm;
            }

            int result;
            if (!(db instanceof SQLiteDatabase))
            {
                result = db.update("session_info", values, whereClause, null);
            }
            else
            {
                result = NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "session_info", values, whereClause, null);
            }
            if (result > 0)
            {
                rm.errorCode = 0;
            }
            else
            {
                rm.errorCode = -1;
            }
        }
        catch (IllegalStateException ex)
        {
            LogUtil.e(TAG, "setSessionConversation-> IllegalStateException", ex);
            rm.errorCode = 150;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "setSessionConversation->exception", e);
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

    public ReturnMessage updateNewMsgNum(long chatSessionID, int newMsgNum)
    {
        ReturnMessage rm = null;
        if (chatSessionID <= 0)
        {
            LogUtil.i(TAG, "updateNewMsgNum->param of chatSessionID less than 0");
            rm = new ReturnMessage(101);
            return rm;
        }

        LogUtil.d(TAG, "updateNewMsgNum->enter");
        if (newMsgNum < 0)
        {
            newMsgNum = 0;
        }

        rm = new ReturnMessage();
        ContentValues values = new ContentValues();
        values.put("newmsg_num", newMsgNum);
        String whereClause = String.format("%s = %d", "chat_session_id", chatSessionID);

        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.w(TAG, "udpateLastUpdateInfo-> db is null or locked");
                rm.errorCode = 155;
                return rm;
            }

            int result;
            if (!(db instanceof SQLiteDatabase))
            {
                result = db.update("session_info", values, whereClause, null);
            }
            else
            {
                result = NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "session_info", values, whereClause, null);
            }
            if (result > 0)
            {
                rm.errorCode = 0;
                LogUtil.i(TAG, "chatSessionID ,updateNewMsgNum-> " + chatSessionID + "," + newMsgNum);
            }
            else
            {
                rm.errorCode = -1;
                LogUtil.i(TAG, "err in chatSessionID ,updateNewMsgNum-> " + chatSessionID + "," + newMsgNum);
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "clearNewMsgNum->exception", e);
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

    public ReturnMessage clearAllNewMsgNum()
    {
        ReturnMessage rm = new ReturnMessage();
        ContentValues values = new ContentValues();
        values.put("newmsg_num", 0);

        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.w(TAG, "clearAllNewMsgNum-> db is null or locked");
                rm.errorCode = 155;
                return rm;
            }

            int result;
            if (!(db instanceof SQLiteDatabase))
            {
                result = db.update("session_info", values, null, null);
            }
            else
            {
                result = NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "session_info", values, null, null);
            }
            if (result > 0)
            {
                rm.errorCode = 0;
            }
            else
            {
                rm.errorCode = -1;
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "clearAllNewMsgNum->exception", e);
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

    public int queryConfChatConv(long chatSessionID, int groupId)
    {
        if (chatSessionID <= 0)
        {
            LogUtil.d(TAG, "queryConfChatConv->invalid chatSessionID: %d", chatSessionID);
            return 0;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("select ").append("conversation")
                .append(" from ").append("message")
                .append(" where ").append("chat_session_id").append(" = ").append(chatSessionID)
                .append(" and ").append("to_id").append(" = ").append(groupId)
                .append(" and (").append("protocol_type")
                .append(" & ").append(4096).append(") > 0")
                .append(" order by ").append("msg_time").append(" DESC")
                .append(" limit 1");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (null == db || !dbHelper.isDBNotLock(db))
            {
                LogUtil.w(TAG, "queryConversations->db is null or locked");
                return 0;
            }

            if (!(db instanceof SQLiteDatabase))
            {
                cursor = db.rawQuery(sql.toString(), null);
            }
            else
            {
                cursor = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql.toString(), null);
            }

            if (null != cursor && cursor.moveToFirst())
            {
                return cursor.getInt(0);
            }
            else
            {
                LogUtil.w(TAG, "queryConversations->cursor is null or no data");
            }
        }
        catch (IllegalStateException ex)
        {
            LogUtil.e(TAG, "queryConversations-> IllegalStateException", ex);
        }
        catch (Exception e)
        {
            LogUtil.w(TAG, "queryConversations->sql exception", e);
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
            if (null != db)
            {
                dbHelper.close(db);
            }
        }
        return 0;
    }

    public ReturnMessage updateLastDraft(long chatSessionID, String lastDraft, String draftAtUserList, long nowTimestamp)
    {
        SQLiteDatabase db = null;
        ReturnMessage rm = new ReturnMessage();
        if (chatSessionID <= 0)
        {
            rm.errorCode = 101;
            return rm;
        }
        String whereClause = String.format("%s = %d", "chat_session_id", chatSessionID);
        ContentValues values = new ContentValues();
        values.put("last_draft", lastDraft);
        values.put("draft_at_user_list", draftAtUserList);
        values.put("last_draft_timestamp", nowTimestamp);
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.d(TAG, "udpateLastUpdateInfo-> db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            int result;
            if (!(db instanceof SQLiteDatabase))
            {
                result = db.update("session_info", values, whereClause, null);
            }
            else
            {
                result = NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "session_info", values, whereClause, null);
            }
            if (result >= 0)
            {
                rm.errorCode = 0;
            }
            else
            {
                rm.errorCode = -1;
            }
        }
        catch (IllegalStateException ex)
        {
            LogUtil.e(TAG, "updateLastUpdateInfo-> IllegalStateException", ex);
            rm.errorCode = 150;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "updateLastUpdateInfo->exception", e);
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

    public int getNewMsgNum(long chatSessionID)
    {
        int result = -1;
        if (chatSessionID <= 0)
        {
            LogUtil.e(TAG, "getNewMsgNum->param of chatSessionID is null");
            return result;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                return result;
            }

            String[] columns = new String[]{"newmsg_num"};
            String whereClause = String.format("%s = %d", "chat_session_id", chatSessionID);
            if (!(db instanceof SQLiteDatabase))
            {
                cursor = db.query("session_info", columns, whereClause, null, null, null, null);
            }
            else
            {
                cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) db, "session_info", columns, whereClause, null, null, null, null);
            }
            if (cursor != null && cursor.moveToFirst())
            {
                result = cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "getNewMsgNum->exception", e.getMessage());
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
        return result;
    }

    public ReturnMessage updateAtFlag(long chatSessionID, boolean atFlag)
    {
        SQLiteDatabase db = null;
        ReturnMessage rm = new ReturnMessage();
        if (chatSessionID <= 0)
        {
            rm.errorCode = 101;
            return rm;
        }
        String whereClause = String.format("%s = %d", "chat_session_id", chatSessionID);
        ContentValues values = new ContentValues();
        values.put("at_flag", atFlag);
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.d(TAG, "udpateLastUpdateInfo-> db is null or locked");
                rm.errorCode = 155;
                return rm;
            }
            int result;
            if (!(db instanceof SQLiteDatabase))
            {
                result = db.update("session_info", values, whereClause, null);
            }
            else
            {
                result = NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "session_info", values, whereClause, null);
            }
            // 更新行数为0时，也认为成功
            if (result >= 0)
            {
                rm.errorCode = 0;
            }
            else
            {
                rm.errorCode = -1;
            }
        }
        catch (IllegalStateException ex)
        {
            LogUtil.e(TAG, "updateLastUpdateInfo-> IllegalStateException", ex);
            rm.errorCode = 150;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "updateLastUpdateInfo->exception", e);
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

    private ContentValues getContentValues(SessionInfo sInfo)
    {
        ContentValues values = new ContentValues();
        values.put("conversation", sInfo.getConversation());
        values.put("chat_session_id", sInfo.getChatSessionID());
        if (sInfo.newMsgNum >= 0)
        {
            values.put("newmsg_num", sInfo.newMsgNum);
        }
        if (sInfo.lastUpdateMaxTime > 0)
        {
            values.put("last_update_max_time", sInfo.lastUpdateMaxTime);
        }
        if (sInfo.lastUpdateMinTime > 0)
        {
            values.put("last_update_min_time", sInfo.lastUpdateMinTime);
        }
        if (!VerifyUtil.isNull(sInfo.lastDraft))
        {
            values.put("last_draft", sInfo.lastDraft);
            values.put("last_draft_timestamp", sInfo.lastDraftTimestamp);
            values.put("draft_at_user_list", sInfo.draftAtUserString);
        }
        values.put("hidden", sInfo.hidden);
        values.put("at_flag", sInfo.atFlag);
        if (!TextUtils.isEmpty(sInfo.getTopIndex()))
        {
            values.put("top_index", sInfo.getTopIndex());
        }
        return values;
    }

    private List<SessionInfo> getSessionInfoListFromCursor(Cursor cursor)
    {
        int len = cursor.getCount();
        List<SessionInfo> sessionList = new ArrayList<SessionInfo>(len);
        int column = 0;
        do
        {
            column = 0;
            SessionInfo sInfo = new SessionInfo();
            sInfo.setChatSessionID(cursor.getLong(column++));
            sInfo.setConversation(cursor.getInt(column++));
            sInfo.newMsgNum = cursor.getInt(column++);
            sInfo.lastUpdateMaxTime = cursor.getLong(column++);
            sInfo.lastUpdateMinTime = cursor.getLong(column++);
            sInfo.hidden = cursor.getInt(column++) != 0;
            sInfo.lastDraft = cursor.getString(column++);
            sInfo.lastDraftTimestamp = cursor.getLong(column++);
            sInfo.atFlag = cursor.getInt(column++) != 0;
            sInfo.draftAtUserString = cursor.getString(column++);
            sInfo.setTopIndex(cursor.getString(column++));

            // 消息
            sInfo.lastMsg = new Message();
            sInfo.lastMsg.conversation = sInfo.getConversation();
            sInfo.lastMsg.id = cursor.getInt(column++);
            sInfo.lastMsg.seq = cursor.getLong(column++);
            byte[] content = cursor.getBlob(column++);
            sInfo.lastMsg.timestamp = cursor.getLong(column++);
            sInfo.lastMsg.protocoltype = (byte) cursor.getShort(column++);
            sInfo.lastMsg.from = new JID(cursor.getInt(column++), cursor.getInt(column++), cursor.getInt(column++));
            int state = cursor.getInt(column++);
            sInfo.lastMsg.state = (byte) state;
            sInfo.lastMsg.appid = cursor.getShort(column++);
            sInfo.lastMsg.protocolid = cursor.getShort(column++);
            sInfo.lastMsg.version = cursor.getShort(column++);
            sInfo.lastMsg.to = new JID(cursor.getInt(column++), cursor.getInt(column++), cursor.getInt(column++));
            sInfo.lastMsg.contentFieldId = cursor.getShort(column++);
            // 优先使用contentfieldId解析数据,如果contentfieldId==0则需要通过content内部类型进行解析
            if (sInfo.lastMsg.contentFieldId > 0)
            {
                sInfo.lastMsg.content = MessageDeserializer.deserialize(sInfo.lastMsg.contentFieldId, content);
            }
            else
            {
                UcMessageBody body = new UcMessageBody();
                if (MessageDeserializer.deserialize(body, content))
                {
                    ContentParserProxy.parseContent(sInfo.lastMsg, body, content);
                }
            }
            sInfo.lastMsg.setDBPri(cursor.getLong(column++));
            sInfo.lastMsg.serviceId = cursor.getLong(column++);
            sInfo.lastMsg.setChatSesssionID(sInfo.getChatSessionID());
            sessionList.add(sInfo);
        }
        while (cursor.moveToNext());
        LogUtil.i(TAG, "getSessionInfoListFromCursor->query session count = %d", len);
        return sessionList;
    }
}
