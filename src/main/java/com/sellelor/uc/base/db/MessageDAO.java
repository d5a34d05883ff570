/*
 * Stores and reads chat messages in two SQLite tables, message and temp_msg, through a shared
 * DBHelper, and reports results as a ReturnMessage whose errorCode, body and sometimes other the
 * caller inspects. Most public methods ask dbHelper for a database, stop with code 155 when the
 * handle is null or isDBNotLock fails, run one statement or one transaction, and close cursor and
 * database in finally. Writes turn a Message into columns through getContentValues or the
 * positional bind array of MESSAGE_INSERT_SQL. Reads turn rows back through
 * createMessageFromCursor, which depends on the column order in queryColumns. The two batch savers
 * call delMsg for revocation messages while their own transaction is still open.
 */
package com.sellelor.uc.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.mq.msgparser.ContentParserProxy;
import com.sellelor.uc.mq.msgparser.MessageDeserializer;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.RevocationContent;
import com.sellelor.uc.thrift.UcMessageBody;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Its fields are the DBHelper and fixed SQL text; no method keeps a database handle or cursor
 * beyond its own call, and each database call is routed through NBSSQLiteInstrumentation when the
 * handle is a SQLiteDatabase.
 */
@NBSInstrumented
public class MessageDAO
{
    /**
     * Log tag used by every LogUtil call in this class.
     */
    private static String TAG = MessageDAO.class.getSimpleName();

    /**
     * Column list for every query whose rows go through createMessageFromCursor. That method reads
     * by position, so index 0 must stay msg_id, index 3 the msg_content blob, and so on up to
     * service_id at index 22. Adding, removing or reordering an entry needs the same change in
     * createMessageFromCursor and in queryColumnsStr.
     */
    private final String[] queryColumns =
    {
        "msg_id",
        "msg_seq",
        "msg_time",
        "msg_content",
        "conversation",
        "app_id",
        "protocol_type",
        "protocol_id",
        "state",
        "version",
        "chat_session_id",
        "from_id",
        "from_site_id",
        "from_res_id",
        "to_id",
        "to_site_id",
        "to_res_id",
        "content_id",
        "pri",
        "unreads",
        "update_time",
        "at_user_list",
        "service_id"
    };

    /**
     * The 23 names of queryColumns joined with commas, used as the select list of both halves of
     * the raw union in the paged queryMsg, so that cursor has the same column order as the query()
     * calls. The indexes 0 to 22 are written out by hand, so this string does not follow a change
     * in the array's length.
     */
    private final String queryColumnsStr = queryColumns[0] + ',' + queryColumns[1] + ',' + queryColumns[2] + ','
            + queryColumns[3] + ',' + queryColumns[4] + ',' + queryColumns[5] + ',' + queryColumns[6] + ','
            + queryColumns[7] + ',' + queryColumns[8] + ',' + queryColumns[9] + ',' + queryColumns[10] + ','
            + queryColumns[11] + ',' + queryColumns[12] + ',' + queryColumns[13] + ',' + queryColumns[14] + ','
            + queryColumns[15] + ',' + queryColumns[16] + ',' + queryColumns[17] + ',' + queryColumns[18] + ','
            + queryColumns[19] + ',' + queryColumns[20] + ',' + queryColumns[21] + ',' + queryColumns[22];

    /**
     * Positional insert used by saveMsgList, with 23 columns and 23 placeholders. Its column order
     * is not the queryColumns order (app_id comes after chat_session_id here), and the bindArgs
     * array in saveMsgList must follow this order exactly. The 'or ignore' clause makes SQLite
     * skip a row that breaks a constraint instead of raising an error.
     */
    private final String MESSAGE_INSERT_SQL = "insert or ignore into " + "message" + "("
            + "msg_id" + "," + "msg_seq" + "," + "msg_time" + "," + "msg_content" + ","
            + "conversation" + ',' + "protocol_type" + "," + "protocol_id" + ","
            + "state" + "," + "version" + ',' + "chat_session_id" + ','
            + "app_id" + "," + "from_id" + ',' + "from_site_id" + ','
            + "from_res_id" + ',' + "to_id" + ',' + "to_site_id" + ','
            + "to_res_id" + ',' + "content_id" + ',' + "pri" + ','
            + "unreads" + ',' + "update_time" + ',' + "at_user_list" + ","
            + "service_id" + ") values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Helper from which every method obtains a readable or writable database, checks it with
     * isDBNotLock, and hands it back through dbHelper.close.
     */
    protected DBHelper dbHelper;

    /**
     * Only fetches the helper; no database is opened until one of the methods runs.
     */
    public MessageDAO(Context context)
    {
        dbHelper = DBHelper.getInstance(context);
        LogUtil.i(TAG, "Constructor->create MessageDAO instance for db: %s", dbHelper);
    }

    /**
     * Deletes the message row whose msg_seq and chat_session_id both match; temp_msg is not
     * touched. Only msgID is range-checked (101 when not positive). Result: 0 when at least one
     * row went, -1 when none matched, 155, 150 or 156 for lock, connection-state and other
     * failures. Two int arguments resolve to the other overload, which matches from_id and msg_id
     * instead.
     */
    public ReturnMessage delMsg(long chatSessionID, long msgID)
    {
        ReturnMessage rm;

        if (msgID <= 0)
        {
            LogUtil.d(TAG, "delMsg->param error, msgID = %d", msgID);
            rm = new ReturnMessage(101);
        }
        else
        {
            rm = new ReturnMessage();
            // Example: msgID 77 and chatSessionID 5 give "msg_seq=77 and chat_session_id=5". The
            // numbers are written into the SQL text, so whereArgs is null.
            String whereClause = String.format("%s=%d and %s=%d",
                    "msg_seq", msgID, "chat_session_id", chatSessionID);
            SQLiteDatabase db = null;

            try
            {
                db = dbHelper.getWritableDatabase();
                // A null handle or a failed isDBNotLock check returns 155 at once; that return
                // still passes through finally, so a non-null handle is handed back to
                // dbHelper.close.
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    LogUtil.d(TAG, "delMsg->del msg failure, db locked");
                    rm.errorCode = 155;
                    return rm;
                }
                int count;
				if (!(db instanceof SQLiteDatabase)) {
					count = db.delete("message", whereClause, null);
				} else
					count = NBSSQLiteInstrumentation.delete(
							(SQLiteDatabase) db, "message",
							whereClause, null);
                // delete reports how many rows it removed, so 0 means no row had this seq in this
                // session.
                if (count >= 1)
                {
                    rm.errorCode = 0;
                }
                else
                {
                    LogUtil.d(TAG, "delMsg->del msg failure, error count = %d", count);
                    rm.errorCode = -1;
                }
            }
            catch (IllegalStateException e)
            {
                // db connection exception
                LogUtil.e(TAG, "delMsg->IllegalStateException", e);
                // IllegalStateException is caught ahead of the general Exception so
                // connection-state failures keep their own code, 150, apart from 156.
                rm.errorCode = 150;
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "delMsg->exception", e);
                rm.errorCode = 156;
            }
            finally
            {
                // Every path that obtained a handle, including the early 155 return, reaches this
                // close.
                if (db != null)
                {
                    dbHelper.close(db);
                }
            }
        }
        return rm;
    }

    /**
     * Deletes from message by sender and msg_id, requiring both to be positive; fromID 9 and msgID
     * 4 give "from_id=9 and msg_id=4". The result codes follow the other delMsg: 0 when a row
     * went, -1 when none matched.
     */
    public ReturnMessage delMsg(int fromID, int msgID)
    {
        ReturnMessage rm;

        if (fromID <= 0 || msgID <= 0)
        {
            LogUtil.d(TAG, "delMsg->param error, fromId = %d, msgID = %d", fromID, msgID);
            rm = new ReturnMessage(101);
        }
        else
        {
            rm = new ReturnMessage();
            StringBuilder selection = new StringBuilder();
            selection.append("from_id").append('=').append(fromID);
            selection.append(" and ").append("msg_id").append('=').append(msgID);

            SQLiteDatabase db = null;
            try
            {
                db = dbHelper.getWritableDatabase();
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    LogUtil.d(TAG, "delMsg->del msg failure, db locked");
                    rm.errorCode = 155;
                    return rm;
                }
                String sql = selection.toString();
                int count;
				if (!(db instanceof SQLiteDatabase)) {
					count = db.delete("message", sql, null);
				} else
					count = NBSSQLiteInstrumentation.delete(
							(SQLiteDatabase) db, "message", sql,
							null);
                if (count >= 1)
                {
                    rm.errorCode = 0;
                }
                else
                {
                    LogUtil.d(TAG, "delMsg->del msg failure, error count = %d", count);
                    rm.errorCode = -1;
                }
            }
            catch (IllegalStateException e)
            {
                // db connection exception
                LogUtil.e(TAG, "delMsg-> IllegalStateException", e);
                rm.errorCode = 150;
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "delMsg->exception", e);
                rm.errorCode = 156;
            }
            finally
            {
                if (db != null)
                {
                    dbHelper.close(db);
                }
            }
        }
        return rm;
    }

    /**
     * Deletes temp_msg rows by msg_id; the message table is not touched. %s prints the int in
     * decimal, so msgID 42 yields "msg_id=42". There is no separate IllegalStateException branch
     * here, so such failures give 156.
     */
    public ReturnMessage delTempMsg(int msgID)
    {
        ReturnMessage rm;
        if (msgID <= 0)
        {
            LogUtil.d(TAG, "delTempMsg->param error, msgID = %d", msgID);
            rm = new ReturnMessage(101);
        }
        else
        {
            rm = new ReturnMessage();
            String whereClause = String.format("%s=%s", "msg_id", msgID);
            SQLiteDatabase db = null;
            try
            {
                db = dbHelper.getWritableDatabase();
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    LogUtil.d(TAG, "delTempMsg->del temp msg failure, db locked");
                    rm.errorCode = 155;
                    return rm;
                }
                int count;
				if (!(db instanceof SQLiteDatabase)) {
					count = db.delete("temp_msg", whereClause,
							null);
				} else
					count = NBSSQLiteInstrumentation.delete(
							(SQLiteDatabase) db, "temp_msg",
							whereClause, null);
                if (count >= 1)
                {
                    rm.errorCode = 0;
                }
                else
                {
                    LogUtil.d(TAG, "delTempMsg->error count = %d", count);
                    rm.errorCode = -1;
                }
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "delTempMsg->sqlite exception", e);
                rm.errorCode = 156;
            }
            finally
            {
                if (db != null)
                {
                    dbHelper.close(db);
                }
            }
        }

        return rm;
    }

    /**
     * Clears one chat session from both tables with two separate deletes whose counts are added.
     * The deletes run outside a transaction, so if the second throws, rows removed by the first
     * stay removed and 156 is returned.
     */
    public ReturnMessage delSessionMsg(long chatSessionID)
    {
        ReturnMessage rm;
        if (chatSessionID <= 0)
        {
            LogUtil.d(TAG, "delSessionMsg->param error, chatSessionID = %d", chatSessionID);
            rm = new ReturnMessage(101);
        }
        else
        {
            rm = new ReturnMessage();
            String whereClause = "chat_session_id" + "=" + chatSessionID;
            LogUtil.d(TAG, "delSessionMsg->whereClause = %s", whereClause);

            SQLiteDatabase db = null;
            try
            {
                db = dbHelper.getWritableDatabase();
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    LogUtil.d(TAG, "delSessionMsg->del msg failure, db locked");
                    rm.errorCode = 155;
                    return rm;
                }
                int count;
				if (!(db instanceof SQLiteDatabase)) {
					count = db.delete("message", whereClause, null);
				} else
					count = NBSSQLiteInstrumentation
							.delete((SQLiteDatabase) db, "message",
									whereClause, null);

                // The temp_msg count is added to the message count: 3 rows from message and 2 from
                // temp_msg give 5, while 0 from both gives 158.
                count += (!(db instanceof SQLiteDatabase)) ? db.delete(
						"temp_msg", whereClause, null)
						: NBSSQLiteInstrumentation
								.delete((SQLiteDatabase) db,
										"temp_msg",
										whereClause, null);
                if (count >= 1)
                {
                    rm.errorCode = 0;
                    LogUtil.i(TAG, "delSessionMsg->del success, count = %d", count);
                }
                else if (count == 0)
                {
                    LogUtil.d(TAG, "delSessionMsg->del msg failure, error count = %d", count);
                    rm.errorCode = 158;
                }
                else
                {
                    LogUtil.d(TAG, "delSessionMsg->del msg failure, error count = %d", count);
                    rm.errorCode = -1;
                }
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "delSessionMsg->sqlite exception", e);
                rm.errorCode = 156;
            }
            finally
            {
                if (db != null)
                {
                    dbHelper.close(db);
                }
            }
        }

        return rm;
    }

    /**
     * Empties both message and temp_msg with two deletes outside a transaction; the summed count
     * decides between 0 (something removed) and 158 (both tables were already empty).
     */
    public ReturnMessage delAllMsg()
    {
        ReturnMessage rm;
        rm = new ReturnMessage();
        // The clause "1" is true for every row, and delete still returns the number of rows it
        // removed.
        String whereClause = "1";

        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.w(TAG, "delAllMsg->del msg failure, db locked");
                rm.errorCode = 155;
                return rm;
            }
            int count;
			if (!(db instanceof SQLiteDatabase)) {
				count = db.delete("message", whereClause, null);
			} else
				count = NBSSQLiteInstrumentation.delete((SQLiteDatabase) db,
						"message", whereClause, null);
            count += (!(db instanceof SQLiteDatabase)) ? db.delete(
					"temp_msg", whereClause, null)
					: NBSSQLiteInstrumentation.delete((SQLiteDatabase) db,
							"temp_msg", whereClause, null);
            if (count >= 1)
            {
                rm.errorCode = 0;
                LogUtil.i(TAG, "delAllMessage->del success, count = %d", count);
            }
            else if (count == 0)
            {
                LogUtil.d(TAG, "delSessionMsg->del msg failure, error count = %d", count);
                rm.errorCode = 158;
            }
            else
            {
                LogUtil.w(TAG, "delAllMsg->del msg failure, error count = %d", count);
                rm.errorCode = -1;
            }
        }
        catch (Exception e)
        {
            LogUtil.w(TAG, "delAllMsg->exception", e.getMessage());
            rm.errorCode = 156;
            // Returning from the catch still runs finally, so the handle is closed here too.
            return rm;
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
     * Sets state on every message row with the given msg_seq; temp_msg is untouched. 101 for a
     * non-positive seq, 0 when at least one row changed, -1 when no row has that seq.
     */
    public ReturnMessage updateState(long msgSeq, int state)
    {
        ReturnMessage rm;
        String whereClause;
        if (msgSeq <= 0)
        {
            LogUtil.d(TAG, "updateState-> param error, msgSeq = %d", msgSeq);
            rm = new ReturnMessage(101);
        }
        else
        {
            rm = new ReturnMessage();
            whereClause = String.format("%s = %d", "msg_seq", msgSeq);

            ContentValues values = new ContentValues();
            values.put("state", state);
            SQLiteDatabase db = null;
            try
            {
                db = dbHelper.getWritableDatabase();
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    LogUtil.w(TAG, "updateState->operation failure, db locked");
                    rm.errorCode = 155;
                    return rm;
                }
                int count;
				if (!(db instanceof SQLiteDatabase)) {
					count = db.update("message", values,
							whereClause, null);
				} else
					count = NBSSQLiteInstrumentation.update(
							(SQLiteDatabase) db, "message", values,
							whereClause, null);
                if (count >= 1)
                {
                    rm.errorCode = 0;
                }
                else
                {
                    LogUtil.w(TAG, "udpateState->incorrect return count = %d", count);
                    rm.errorCode = -1;
                }
            }
            catch (Exception e)
            {
                LogUtil.w(TAG, "queryMsgBySeq->exception", e.getMessage());
                rm.errorCode = 156;
            }
            finally
            {
                if (db != null)
                {
                    dbHelper.close(db);
                }
            }

        }
        return rm;
    }

    /**
     * Raises the state of one session's messages to msgState, optionally only for the listed
     * protocol_type values. The 'state < msgState' condition means states never go down: with
     * msgState 3, rows at 1 or 2 become 3 while rows at 3 or 4 stay. When every matching row is
     * already at msgState or higher, count is 0 and -1 is returned.
     */
    public ReturnMessage updateState(long chatSessionID, int[] msgType, int msgState)
    {
        ReturnMessage rm;
        StringBuilder selection;
        if (chatSessionID <= 0)
        {
            LogUtil.d(TAG, "updateState-> param error, chatSessionID = %d", chatSessionID);
            rm = new ReturnMessage(101);
        }
        else
        {
            rm = new ReturnMessage();

            selection = new StringBuilder().append("chat_session_id").append("=").append(chatSessionID);
            // A null or empty msgType leaves the protocol_type filter out, so every type in the
            // session is considered; otherwise StringUtil.parseIntArrayToStr supplies the text
            // placed inside 'in (...)'.
            if (msgType != null && msgType.length > 0)
            {
                String msgTypeStr = StringUtil.parseIntArrayToStr(msgType);
                selection.append(" and ").append("protocol_type").append(" in (").append(msgTypeStr).append(
                        ")");
            }
            // The state condition is always appended last, so it applies with or without the type
            // filter.
            selection.append(" and ").append("state").append(" < ").append(msgState);
            LogUtil.d(TAG, "updateState->selection = %s", selection);

            ContentValues values = new ContentValues();
            values.put("state", msgState);
            SQLiteDatabase db = null;
            try
            {
                db = dbHelper.getWritableDatabase();
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    LogUtil.w(TAG, "updateState->operation failure, db locked");
                    rm.errorCode = 155;
                    return rm;
                }
                String sql = selection.toString();
                int count;
				if (!(db instanceof SQLiteDatabase)) {
					count = db.update("message", values, sql, null);
				} else
					count = NBSSQLiteInstrumentation.update(
							(SQLiteDatabase) db, "message", values,
							sql, null);
                if (count >= 1)
                {
                    rm.errorCode = 0;
                }
                else
                {
                    LogUtil.w(TAG, "udpateState->incorrect return count = %d", count);
                    rm.errorCode = -1;
                }
            }
            catch (Exception e)
            {
                LogUtil.w(TAG, "queryMsgBySeq->exception", e.getMessage());
                rm.errorCode = 156;
            }
            finally
            {
                if (db != null)
                {
                    dbHelper.close(db);
                }
            }

        }
        return rm;
    }

    /**
     * Loads the message rows whose msg_seq is in the given array, newest msg_time first, each
     * rebuilt by createMessageFromCursor; body is a List<Message>. Seqs with no row are simply
     * absent. An empty result is reported as 157, the same code as a null cursor, while the paged
     * queryMsg uses 158 for no data. A null or empty array gives 101.
     */
    public ReturnMessage queryMsg(long[] msgSeq)
    {
        ReturnMessage rm;
        String order;
        if (msgSeq != null && msgSeq.length > 0)
        {
            final String seqArrayStr = StringUtil.parseLongArrayToStr(msgSeq);
            final String selection = String.format("%s in (%s)", "msg_seq", seqArrayStr);
            rm = new ReturnMessage();
            order = "msg_time DESC";
            LogUtil.d(TAG, "selection = %s, order by = %s", selection, order);

            SQLiteDatabase db = null;
            Cursor cursor = null;
            try
            {
                db = dbHelper.getReadableDatabase();
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    LogUtil.d(TAG, "queryMsgBySeq->db is locked");
                    rm.errorCode = 155;
                    return rm;
                }
                String[] columns = this.queryColumns;
				if (!(db instanceof SQLiteDatabase)) {
					cursor = db.query("message", columns,
							selection, null, null, null, order);
				} else
					cursor = NBSSQLiteInstrumentation.query(
							(SQLiteDatabase) db, "message",
							columns, selection, null, null, null, order);
                if (cursor != null && cursor.moveToFirst())
                {
                    // getCount sizes the list up front, and do-while is used because moveToFirst
                    // has already placed the cursor on the first row.
                    List<Message> msgList = new ArrayList<Message>(cursor.getCount());
                    do
                    {
                        Message msg = createMessageFromCursor(cursor);
                        msgList.add(msg);
                    }
                    while (cursor.moveToNext());
                    rm.errorCode = 0;
                    rm.body = msgList;
                }
                else
                {
                    LogUtil.d(TAG, "queryMsgBySeq->cursor access error");
                    rm.errorCode = 157;
                }
            }
            catch (Exception e)
            {
                LogUtil.d(TAG, "queryMsgBySeq->exception", e);
                rm.errorCode = 156;
            }
            finally
            {
                // The cursor is closed before the database is handed back, on every path including
                // the 155 return.
                if (cursor != null)
                {
                    cursor.close();
                }
                if (db != null)
                {
                    dbHelper.close(db);
                }

            }
        }
        else
        {
            LogUtil.d(TAG, "queryMsgBySeq-> , error param, msgSeq = %s", Arrays.toString(msgSeq));
            rm = new ReturnMessage(101);
        }

        return rm;
    }

    /**
     * Selects one sender's messages in one session whose msg_time lies in the half-open window
     * startTime < msg_time <= endTime; no order by is given, so the list comes back in SQLite's
     * order. Example: startTime 1000 and endTime 2000 include a message at 2000 but not one at
     * 1000. No argument is range-checked; only the message table is read.
     */
    public ReturnMessage queryMsgBySeqRange(long chatSessionID, long fromID, long startTime, long endTime)
    {
        LogUtil.d(TAG, "queryMsgBySeqRange->enter,chatSessionID=%d, fromID=%d, startTime=%d, endTime=%d",
                chatSessionID, fromID, startTime, endTime);
        final ReturnMessage rm = new ReturnMessage();
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("chat_session_id").append(" = ").append(chatSessionID);
        sqlBuilder.append(" and ").append("from_id").append(" = ").append(fromID);
        sqlBuilder.append(" and ").append("msg_time").append(">").append(startTime);
        sqlBuilder.append(" and ").append("msg_time").append("<=").append(endTime);

        String selection = sqlBuilder.toString();
        LogUtil.d(TAG, "queryMsgBySeqRange->sql = %s", selection);

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.w(TAG, "queryMsgBySeqRange->db is locked");
                rm.errorCode = 155;
                return rm;
            }
            final String[] columns = this.queryColumns;
			if (!(db instanceof SQLiteDatabase)) {
				cursor = db.query("message", columns, selection,
						null, null, null, null);
			} else
				cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) db,
						"message", columns, selection, null, null,
						null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                final List<Message> records = new ArrayList<Message>(cursor.getCount());
                do
                {
                    final Message record = createMessageFromCursor(cursor);
                    records.add(record);
                }
                while (cursor.moveToNext());
                rm.errorCode = 0;
                rm.body = records;
            }
            else if (cursor != null && cursor.getCount() == 0)
            {
                LogUtil.w(TAG, "queryMsgBySeqRange->query no data");
                rm.errorCode = 158;
            }
            else
            {
                LogUtil.w(TAG, "queryMsgBySeqRange->cursor access error");
                rm.errorCode = 157;
            }
        }
        catch (IllegalStateException e)
        {
            LogUtil.e(TAG, "queryMsgBySeqRange->connection state exception: %s", e.getMessage());
            rm.errorCode = 150;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "queryMsgBySeqRange->exception", e);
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

        LogUtil.d(TAG, "queryMsgBySeqRange->exit");
        return rm;
    }

    /**
     * Reads a temp_msg row by msg_id into body as a single Message, not a list. If several rows
     * match, a warning is logged and only the first one SQLite returns is used; no row gives 157.
     */
    public ReturnMessage queryTempMsg(int msgID)
    {
        ReturnMessage rm;
        if (msgID <= 0)
        {
            LogUtil.d(TAG, "queryMsgByMsgID->param error, msgID = %d", msgID);
            rm = new ReturnMessage(101);
        }
        else
        {
            String tableName = "temp_msg";
            final String selection = String.format("%s=%d", "msg_id", msgID);
            LogUtil.d(TAG, "selection = %s", selection);

            rm = new ReturnMessage();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try
            {
                db = dbHelper.getReadableDatabase();
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    LogUtil.d(TAG, "queryMsgByMsgID->db is locked");
                    rm.errorCode = 155;
                    return rm;
                }
                String[] columns = this.queryColumns;
                if (!(db instanceof SQLiteDatabase))
                {
					cursor = db.query(tableName, columns, selection, null, null, null, null);
                }
                else
                {
                	cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) db, tableName, columns, 
						selection,null,null, null, null);
                }
                if (cursor != null && cursor.moveToFirst())
                {
                    if (cursor.getCount() > 1)
                    {
                        LogUtil.w(TAG, "queryMsgByMsgID->query record larger than 1");
                    }
                    Message msg = createMessageFromCursor(cursor);
                    rm.errorCode = 0;
                    rm.body = msg;
                }
                else
                {
                    LogUtil.d(TAG, "queryMsgByMsgID->cursor access error, msgId = %d", msgID);
                    rm.errorCode = 157;
                }
            }
            catch (Exception e)
            {
                LogUtil.d(TAG, "queryMsgByMsgID->exception: %s", e.getMessage());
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
        }
        return rm;
    }

    /**
     * Puts the largest msg_time of the message table into body as a long, limited to one session
     * when chatSessionID is positive and over the whole table otherwise; temp_msg is not
     * consulted.
     */
    public ReturnMessage queryMaxMsgTime(int chatSessionID)
    {
        String tableName = "message";
        final String columns[] =
        {
            "max(msg_time)"
        };
        // selection stays null for a non-positive chatSessionID, and a null selection makes
        // query() cover the whole table.
        String selection = null;
        if (chatSessionID > 0)
        {
            selection = "chat_session_id" + " = " + chatSessionID;
        }

        LogUtil.d(TAG, "selection = %s", selection);

        final ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.d(TAG, "queryMaxMsgTime->db is locked");
                rm.errorCode = 155;
                return rm;
            }
			if (!(db instanceof SQLiteDatabase)) {
				cursor = db.query(tableName, columns, selection, null, null,
						null, null);
			} else
				cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) db,
						tableName, columns, selection, null, null, null, null);

            // max() is an aggregate, so SQLite returns one row even when no message matches; the
            // value in that row is then NULL.
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    rm.body = cursor.getLong(0);
                    rm.errorCode = 0;
                    LogUtil.i(TAG, "queryMaxMsgTime->query max msgtime: %s", rm.body);
                }
                else
                {
                    LogUtil.w(TAG, "queryMaxMsgTime->no msg found of chatSId = %d", chatSessionID);
                    rm.errorCode = 158;
                }
            }
            else
            {
                LogUtil.d(TAG, "queryMaxMsgTime->cursor access error");
                rm.errorCode = 157;
            }
        }
        catch (Exception e)
        {
            LogUtil.d(TAG, "queryMaxMsgTime->exception: %s", e.getMessage());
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

    /**
     * Returns the single newest message row as body, for one session when chatSessionID is
     * positive or across all sessions otherwise. Only the message table is read; an empty result
     * gives 157.
     */
    public ReturnMessage queryLastMsg(long chatSessionID)
    {
        String order;
        String selection = null;
        if (chatSessionID > 0)
        {
            selection = "chat_session_id" + '=' + chatSessionID;
        }

        final ReturnMessage rm = new ReturnMessage();
        order = "msg_time DESC";
        // query() turns this into LIMIT 1, so with the DESC order only the newest row comes back.
        String limit = "1";
        LogUtil.d(TAG, "selection = %s, order by = %s", selection, order);

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.d(TAG, "queryMsgBySeq->db is locked");
                rm.errorCode = 155;
                return rm;
            }
            final String[] columns = this.queryColumns;
			if (!(db instanceof SQLiteDatabase)) {
				cursor = db.query("message", columns, selection,
						null, null, null, order, limit);
			} else
				cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) db,
						"message", columns, selection, null, null,
						null, order, limit);

            if (cursor != null && cursor.moveToFirst())
            {
                rm.errorCode = 0;
                rm.body = createMessageFromCursor(cursor);
            }
            else
            {
                LogUtil.d(TAG, "queryMsgBySeq->cursor access error");
                rm.errorCode = 157;
            }
        }
        catch (Exception e)
        {
            LogUtil.d(TAG, "queryMsgBySeq->exception", e);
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

    /**
     * Pages through one session's messages from both tables together. The same where text is used
     * in both halves of a union over message and temp_msg, and rows come back newest msg_time
     * first, with msg_seq descending among equal times. startTime is inclusive and endTime
     * exclusive; a zero or negative value drops that bound.
     */
    public ReturnMessage queryMsg(long chatSessionID, int[] msgType, long startTime, long endTime, int offset, int size)
    {
        final ReturnMessage rm = new ReturnMessage();
        StringBuilder sqlBuilder = new StringBuilder();
        String limit = "";

        sqlBuilder.append("chat_session_id").append(" = ").append(chatSessionID);
        // Only the session condition is always present; each other filter is added for a positive
        // bound or a non-empty type list.
        if (startTime > 0)
        {
            sqlBuilder.append(" and ").append("msg_time").append(">=").append(startTime);
        }
        if (endTime > 0)
        {
            sqlBuilder.append(" and ").append("msg_time").append('<').append(endTime);
        }
        if (msgType != null && msgType.length > 0)
        {
            final String msgTypeStr = StringUtil.parseIntArrayToStr(msgType);
            sqlBuilder.append(" and ").append("protocol_type").append(" in (").append(msgTypeStr).append(")");
        }
        String selection = sqlBuilder.toString();

        if (size > 0)
        {
            // offset is a 1-based page number: offset 3 with size 20 skips (3-1)*20 = 40 rows and
            // yields "limit 40, 20"; offset 0 or 1 starts at row 0. A size of 0 or less leaves
            // limit empty, so every matching row is returned.
            int skip = (offset > 0) ? (offset - 1) * size : 0;
            limit = String.format("limit %d, %d", skip, size);
        }
        // The where text has already been copied into selection, so the builder is emptied and
        // reused for the full statement.
        sqlBuilder.setLength(0);
        // union, unlike union all, drops rows that are equal in every selected column, so a
        // message present with identical values in both tables appears once. The order and limit
        // apply to the combined result, so a page can mix rows from both tables.
        String MESSAGE_SELECT_SQL = sqlBuilder.append("select * from (").append("select ").append(queryColumnsStr)
                .append(" from ").append("message").append(" where ").append(selection.toString())
                .append(" union ").append("select ").append(queryColumnsStr).append(" from ")
                .append("temp_msg").append(" where ").append(selection.toString()).append(") order by ")
                .append("msg_time").append(" desc, ").append("msg_seq").append(" desc ").append(limit)
                .toString();

        LogUtil.d(TAG, "queryMsg->sql = %s", MESSAGE_SELECT_SQL);

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.w(TAG, "queryMsg->db is locked");
                rm.errorCode = 155;
                return rm;
            }
			if (!(db instanceof SQLiteDatabase)) {
				cursor = db.rawQuery(MESSAGE_SELECT_SQL, null);
			} else
				cursor = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db,
						MESSAGE_SELECT_SQL, null);

            if (cursor != null && cursor.moveToFirst())
            {
                List<Message> msgList = new ArrayList<Message>(cursor.getCount());
                do
                {
                    Message msg = createMessageFromCursor(cursor);
                    msgList.add(msg);
                }
                while (cursor.moveToNext());
                rm.errorCode = 0;
                rm.body = msgList;
            }
            else if (cursor != null && cursor.getCount() == 0)
            {
                LogUtil.w(TAG, "queryMsg->query no data");
                rm.errorCode = 158;
            }
            else
            {
                LogUtil.w(TAG, "queryMsg->cursor access error");
                rm.errorCode = 157;
            }
        }
        catch (IllegalStateException e)
        {
            LogUtil.e(TAG, "queryMsg->connection state exception: %s", e.getMessage());
            rm.errorCode = 150;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "queryMsg->exception", e);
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

    /**
     * Counts one session's messages across both tables that pass the optional time, type and state
     * filters; body is the int total. Both time bounds are exclusive here (msg_time > startTime
     * and < endTime), while the paged queryMsg includes its start bound.
     */
    public ReturnMessage queryMsgCount(long chatSessionID, int[] msgType, long startTime, long endTime, int[] msgState)
    {
        final ReturnMessage rm = new ReturnMessage();
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("chat_session_id").append(" = ").append(chatSessionID);
        if (startTime > 0)
        {
            sqlBuilder.append(" and ").append("msg_time").append('>').append(startTime);
        }
        if (endTime > 0)
        {
            sqlBuilder.append(" and ").append("msg_time").append('<').append(endTime);
        }
        if (msgType != null && msgType.length > 0)
        {
            final String msgTypeStr = StringUtil.parseIntArrayToStr(msgType);
            // msgType here holds combined codes, not bare protocol types: each row is tested as
            // ((protocol_type & 255) << 16) | protocol_id. Example: protocol_type 2 and
            // protocol_id 5 give 2 * 65536 + 5 = 131077, so 131077 must be in msgType for that row
            // to count. The inner parentheses hold the mask, and SQLite evaluates << and | left to
            // right, so the shift happens before the or.
            sqlBuilder.append(" and (")
                .append('(').append("protocol_type").append(" & ").append(0xff).append(')').append(" << 16 ")
                .append(" | ").append("protocol_id").append(')')
                .append(" in (").append(msgTypeStr).append(')');
        }

        // When given, msgState keeps only rows whose state is in the list; null or empty counts
        // every state.
        if (msgState != null && msgState.length > 0)
        {
            final String msgStateStr = StringUtil.parseIntArrayToStr(msgState);
            sqlBuilder.append(" and ").append("state").append(" in (").append(msgStateStr).append(')');
        }
        String selection = sqlBuilder.toString();
        sqlBuilder.setLength(0);
        // union all keeps both count rows even when they are equal; with plain union, counts of 4
        // and 4 would merge into one row and the total would be 4 instead of 8.
        final String MESSAGE_SELECT_SQL = sqlBuilder.append("select count(*) ").append(" from ")
                .append("message").append(" where ").append(selection.toString()).append(" union all ")
                .append("select count(*)").append(" from ").append("temp_msg").append(" where ")
                .append(selection.toString()).toString();

        LogUtil.d(TAG, "queryMsgCount->sql = %s", MESSAGE_SELECT_SQL);

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.w(TAG, "queryMsg->db is locked");
                rm.errorCode = 155;
                return rm;
            }
			if (!(db instanceof SQLiteDatabase)) {
				cursor = db.rawQuery(MESSAGE_SELECT_SQL, null);
			} else
				cursor = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db,
						MESSAGE_SELECT_SQL, null);

            if (cursor != null && cursor.moveToFirst())
            {
                // The loop adds the message count and the temp_msg count, e.g. 5 + 3 = 8. count(*)
                // always yields a row, so no matches still succeed with code 0 and body 0.
                int total = 0;
                do
                {
                    total += cursor.getInt(0);
                }
                while (cursor.moveToNext());
                rm.errorCode = 0;
                rm.body = total;
            }
            else
            {
                LogUtil.w(TAG, "queryMsg->cursor access error");
                rm.errorCode = 157;
            }
        }
        catch (IllegalStateException e)
        {
            LogUtil.e(TAG, "queryMsg->connection state exception: %s", e.getMessage());
            rm.errorCode = 150;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "queryMsg->exception", e);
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

    /**
     * Pages through temp_msg only, newest first, with each filter optional; the leading "1=1" lets
     * every added condition start with " and ". Both time bounds are inclusive here. The limit
     * follows the same 1-based page rule as the paged queryMsg but without the keyword, since
     * query() adds LIMIT itself: offset 2 with size 10 gives "10, 10", and a null limit returns
     * every row.
     */
    public ReturnMessage queryTempMsg(long chatSessionID, long startTime, long endTime, int offset, int size)
    {
        final ReturnMessage rm = new ReturnMessage();

        String tableName = "temp_msg";
        StringBuilder selection = new StringBuilder("1=1");
        String order = "msg_time DESC";
        String limit = null;

        if (chatSessionID > 0)
        {
            selection.append(" and ").append("chat_session_id").append('=').append(chatSessionID);
        }

        if (endTime > 0)
        {
            selection.append(" and ").append("msg_time").append("<=").append(endTime);
        }

        if (startTime > 0)
        {
            selection.append(" and ").append("msg_time").append(">=").append(startTime);
        }

        if (size > 0)
        {
            int page = (offset > 0) ? (offset - 1) * size : 0;
            limit = String.format("%d, %d", page, size);
        }

        LogUtil.d(TAG, "selection = %s, order by = %s, limit = %s", selection.toString(), order, limit);

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                LogUtil.d(TAG, "queryTempMsg->db is locked");
                rm.errorCode = 155;
                return rm;
            }
            String[] columns = this.queryColumns;
            String sql = selection.toString();
			if (!(db instanceof SQLiteDatabase)) {
				cursor = db.query(tableName, columns, sql, null, null, null,
						order, limit);
			} else
				cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) db,
						tableName, columns, sql, null, null, null, order, limit);

            if (cursor != null && cursor.moveToFirst())
            {
                List<Message> msgList = new ArrayList<Message>(cursor.getCount());
                do
                {
                    Message msg = createMessageFromCursor(cursor);
                    msgList.add(msg);
                }
                while (cursor.moveToNext());
                rm.errorCode = 0;
                rm.body = msgList;
            }
            else if (cursor != null && cursor.getCount() == 0)
            {
                LogUtil.d(TAG, "queryTempMsg->query no data");
                rm.errorCode = 158;
            }
            else
            {
                LogUtil.d(TAG, "queryTempMsg->cursor access error");
                rm.errorCode = 157;
            }
        }
        catch (Exception e)
        {
            LogUtil.d(TAG, "queryTempMsg->exception", e);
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

    /**
     * 
     * <p>Title: saveMsg</p>
     * <p>Description: save message into DB</p>
     * @param msg
     * @return
     */
    public ReturnMessage saveMsg(Message msg)
    {
        ReturnMessage rm;

        if (msg == null)
        {
            LogUtil.w(TAG, "saveMsg-> param of msg is null");
            rm = new ReturnMessage(101);
        }
        else if (!msg.canSave)
        {
            // A message whose canSave flag is false is refused with 1201 before any database is
            // opened.
            LogUtil.i(TAG, "saveMsg-> msg can't save: %s", msg);
            rm = new ReturnMessage(1201);
        }
        else
        {
            rm = new ReturnMessage();
            SQLiteDatabase db = null;
            try
            {
                db = dbHelper.getWritableDatabase();
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    rm.errorCode = 155;
                    return rm;
                }

                // getContentValues stamps update_time with the clock at this call.
                ContentValues contentValues = getContentValues(msg);
                // With CONFLICT_ABORT a key or uniqueness clash fails the statement; that clash is
                // caught below as SQLiteConstraintException and reported as 154, the same code as
                // a non-positive row ID.
                long rowID;
				if (!(db instanceof SQLiteDatabase)) {
					rowID = db.insertWithOnConflict("message", null,
							contentValues, SQLiteDatabase.CONFLICT_ABORT);
				} else
					rowID = NBSSQLiteInstrumentation.insertWithOnConflict(
							(SQLiteDatabase) db, "message", null,
							contentValues, SQLiteDatabase.CONFLICT_ABORT);
                if (rowID > 0)
                {
                    rm.errorCode = 0;
                    LogUtil.d(TAG, "saveMsg-> insert one message, rowID = %d", rowID);
                }
                else
                {
                    rm.errorCode = 154;
                    LogUtil.w(TAG, "saveMsg-> insert failure, message existed: %s", msg.toString());
                }
            }
            catch (SQLiteConstraintException e)
            {
                LogUtil.e(TAG, "saveMsg-> constraint exception: %s", e.getMessage());
                rm.errorCode = 154;
            }
            catch (SQLiteFullException e)
            {
                // A full database or disk is reported with its own code, 151.
                LogUtil.e(TAG, "saveMsg-> sqlite full exception: %s", e.getMessage());
                rm.errorCode = 151;
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "saveMsg-> db exception", e);
                rm.errorCode = 156;
            }
            finally
            {
                if (db != null)
                {
                    dbHelper.close(db);
                }
            }
        }

        return rm;
    }

    /**
     * 
     * <p>Title: setTempMsgConversation</p>
     * <p>Description: set the conversation id of temp message</p>
     * @param tempMsgId
     * @param conversation
     * @return
     */
    public ReturnMessage setTempMsgConversation(int tempMsgId, int conversation)
    {
        ReturnMessage rm = new ReturnMessage();

        if (tempMsgId <= 0)
        {
            rm.errorCode = 101;
        }
        else
        {
            String tableName = "temp_msg";
            // Only the conversation column of the temp_msg row with this msg_id changes; tempMsgId
            // 12 gives "msg_id=12". A result of 0 means no such row and gives -1.
            String whereClause = String.format("%s=%d", "msg_id", tempMsgId);
            ContentValues values = new ContentValues();
            values.put("conversation", conversation);
            SQLiteDatabase db = null;
            try
            {
                db = dbHelper.getWritableDatabase();
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    return rm;
                }
                int result;
				if (!(db instanceof SQLiteDatabase)) {
					result = db
							.update(tableName, values, whereClause, null);
				} else
					result = NBSSQLiteInstrumentation.update(
							(SQLiteDatabase) db, tableName, values, whereClause,
							null);
                if (result > 0)
                {
                    rm.errorCode = 0;
                }
                else
                {
                    rm.errorCode = -1;
                }
            }
            catch (IllegalStateException e)
            {
                // db connection exception
                LogUtil.e(TAG, "setTempMsgConversation-> IllegalStateException", e);
                rm.errorCode = 150;
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "setTempMsgConversation->exception", e);
                rm.errorCode = 156;
            }
            finally
            {
                if (db != null)
                {
                    dbHelper.close(db);
                }
            }
        }
        return rm;
    }

    /**
     * Writes msg into temp_msg, replacing any row that clashes with it on a key or unique column.
     * CONFLICT_REPLACE deletes the clashing row and inserts the new one, so a column absent from
     * the values (unreads when unReadCount is negative) takes its default instead of keeping the
     * old value. On success body is msg.id, not the row ID from the insert.
     */
    public ReturnMessage saveOrUpdateTempMsg(Message msg)
    {
        ReturnMessage rm;

        if (msg == null)
        {
            LogUtil.d(TAG, "saveOrUpdateMsg-> param of msg is null");
            rm = new ReturnMessage(101);
        }
        else
        {
            rm = new ReturnMessage();
            SQLiteDatabase db = null;
            try
            {
                db = dbHelper.getWritableDatabase();
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    rm.errorCode = 155;
                    return rm;
                }

                ContentValues values = getContentValues(msg);
                long result;
				if (!(db instanceof SQLiteDatabase)) {
					result = db
							.insertWithOnConflict("temp_msg",
									null, values, SQLiteDatabase.CONFLICT_REPLACE);
				} else
					result = NBSSQLiteInstrumentation.insertWithOnConflict(
							(SQLiteDatabase) db, "temp_msg",
							null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if (result > 0)
                {
                    rm.errorCode = 0;
                    rm.body = msg.id;
                    LogUtil.d(TAG, "saveUpdateTempMsg-> save temp msg success, msgID = %d", msg.id);
                }
                else
                {
                    rm.errorCode = -1;
                    LogUtil.w(TAG, "saveUpdateTempMsg-> save temp msg failure: %s", msg);
                }
            }
            catch (SQLiteConstraintException e)
            {
                LogUtil.e(TAG, "saveOrUpdateMsg-> constraint exception:", e);
                rm.errorCode = 154;
            }
            catch (SQLiteFullException e)
            {
                LogUtil.e(TAG, "saveOrUpdateMsg-> sqlite full exception: %s", e.getMessage());
                rm.errorCode = 151;
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "saveOrUpdateMsg-> db exception: %s", e.getMessage());
                rm.errorCode = 156;
            }
            finally
            {
                if (db != null)
                {
                    dbHelper.close(db);
                }
            }
        }
        return rm;
    }

    /**
     * Adds msg to temp_msg with a plain insert; no existing row is changed. A row ID of 0 or less
     * gives -1, and a success puts the new row ID, cast to int, in body.
     */
    public ReturnMessage updateTempMsg(Message msg)
    {
        ReturnMessage rm;
        if (msg == null)
        {
            LogUtil.d(TAG, "delTempMsg-> param of msg is null");
            rm = new ReturnMessage(101);
        }
        else
        {
            rm = new ReturnMessage();
            SQLiteDatabase db = null;
            try
            {
                db = dbHelper.getWritableDatabase();
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    rm.errorCode = 155;
                    return rm;
                }
                ContentValues contentValues = getContentValues(msg);
                long msgID;
				if (!(db instanceof SQLiteDatabase)) {
					msgID = db.insert("temp_msg", null,
							contentValues);
				} else
					msgID = NBSSQLiteInstrumentation.insert(
							(SQLiteDatabase) db, "temp_msg",
							null, contentValues);
                if (msgID > 0)
                {
                    rm.errorCode = 0;
                    rm.body = (int) msgID;
                    LogUtil.d(TAG, "saveTempMsg-> save temp msg success, msgID = %d", msgID);
                }
                else
                {
                    rm.errorCode = -1;
                    LogUtil.w(TAG, "saveTempMsg-> save temp msg failure");
                }
            }
            catch (SQLiteConstraintException e)
            {
                LogUtil.e(TAG, "saveTempMsg-> constraint exception:", e);
                rm.errorCode = 154;
            }
            catch (SQLiteFullException e)
            {
                LogUtil.e(TAG, "saveTempMsg-> sqlite full exception: %s", e.getMessage());
                rm.errorCode = 151;
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "saveTempMsg-> db exception: %s", e.getMessage());
                rm.errorCode = 156;
            }
            finally
            {
                if (db != null)
                {
                    dbHelper.close(db);
                }
            }

        }

        return rm;
    }

    /**
     * 
     * <p>Title: saveMsgList</p>
     * <p>Description: save messages with transaction</p>
     * @param msgList list of messages
     * @return result with the number of inserted rows as body
     */
    public ReturnMessage saveMsgList(List<Message> msgList)
    {
        ReturnMessage rm;

        // An empty list is treated like null and returns 101.
        if (msgList == null || msgList.size() <= 0)
        {
            LogUtil.d(TAG, "saveMsgList-> param of msgList is null");
            rm = new ReturnMessage(101);
        }
        else
        {
            rm = new ReturnMessage();
            SQLiteDatabase db = null;
            try
            {
                db = dbHelper.getWritableDatabase();
                LogUtil.i(TAG, "saveMsgList->get database, db = %s", db);
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    rm.errorCode = 155;
                    return rm;
                }
                int count = 0;
                // One transaction wraps every insert and every revocation delete, so an exception
                // anywhere skips setTransactionSuccessful and endTransaction in finally rolls the
                // whole batch back.
                db.beginTransaction();
                // Read once, so every row in the batch shares one update_time, while
                // getContentValues reads the clock per message.
                long dbUpdateTime = System.currentTimeMillis();
                LogUtil.i(TAG, "saveMsgList->begin transaction");
                for (final Message msg : msgList)
                {
                    if (msg.canSave)
                    {
                    	String sql = MESSAGE_INSERT_SQL;
                    	// The array follows MESSAGE_INSERT_SQL column by column, 23 values, with
                    	// app_id in the eleventh position right after chat_session_id. A value out
                    	// of place would be stored in the wrong column without any error.
                    	Object[] bindArgs = new Object[] {msg.id, msg.seq, msg.timestamp, msg.getContentBytes(),
                                msg.conversation, msg.protocoltype, msg.protocolid, msg.state, msg.version,
                                msg.getChatSessionID(), msg.appid, msg.from.userID, msg.from.siteID, msg.from.resID,
                                msg.to.userID, msg.to.siteID, msg.to.resID, msg.contentFieldId, msg.getDBPri(),
                                msg.unReadCount, dbUpdateTime, msg.getAtUserList(), msg.serviceId };
					if (!(db instanceof SQLiteDatabase)) {
						db.execSQL(sql, bindArgs);
					} else
						NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db, sql,
								bindArgs);
                        // count rises for every executed statement; since the insert is 'or
                        // ignore', a message that clashes with a stored row is skipped silently
                        // and still counted.
                        ++count;
                    }
                    else
                    {
                        LogUtil.d(TAG, "saveMsgList->msg can't save: %s", msg);
                    }
                    // Runs whether or not the message itself could be saved. The revoked message
                    // is located by the session and the seq from its RevocationContent; seq is a
                    // long, so this calls delMsg(long, long), which asks dbHelper for a writable
                    // database and closes it again while this transaction is still open.
                    if (msg.isRevocationMsg())
                    {
                        long seq = ((RevocationContent) msg.getChatContent()).getSeq();
                        delMsg(msg.getChatSessionID(), seq);
                    }
                }
                // Reached only when every statement succeeded; endTransaction in finally then
                // commits.
                db.setTransactionSuccessful();
                rm.errorCode = 0;
                rm.body = count;
                LogUtil.i(TAG, "saveMsgList-> insert rows = %d", count);
            }
            catch (SQLiteConstraintException e)
            {
                LogUtil.e(TAG, "saveMsgList-> constraint exception: %s", e.getMessage());
                rm.errorCode = 154;
            }
            catch (SQLiteFullException e)
            {
                LogUtil.e(TAG, "saveMsgList-> sqlite full exception: %s", e.getMessage());
                rm.errorCode = 151;
            }
            catch (IllegalStateException e)
            {
                LogUtil.e(TAG, "saveMsgList-> illegal state exception: %s", e.getMessage());
                rm.errorCode = 150;
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "saveMsgList-> db exception: %s", e.getMessage());
                rm.errorCode = 156;
            }
            finally
            {
                try
                {
                    if (db != null)
                    {
                        // inTransaction covers the paths where beginTransaction never ran, such as
                        // the 155 return. Exceptions while ending or closing are only logged, so
                        // the result code set earlier stands.
                        if (db.inTransaction())
                        {
                            db.endTransaction();
                        }
                        dbHelper.close(db);
                    }
                }
                catch (Exception e)
                {
                    LogUtil.w(TAG, "saveMsgList->finally exception: %s", e.getMessage());
                }
            }
        }
        return rm;
    }

    /**
     * Finds a chat_session_id stored for the conversation whose upper 32 bits are one of the given
     * session types. Returns -1 for a non-positive conversation or a null type array, the id from
     * a matching row on success, and 0 when nothing matches, the database is locked, or the query
     * throws.
     */
    public long queryChatSessionID(int conversationID, int[] sessionType)
    {
        long chatSessionID;
        StringBuilder selection;
        if (conversationID <= 0 || sessionType == null)
        {
            LogUtil.i(TAG, "queryChatSessionID->invalid conv = %d, sessionType null", conversationID);
            chatSessionID = -1;
        }
        else
        {
            // 0 is the not-found result and is replaced only when a row is read.
            chatSessionID = 0;
            selection = new StringBuilder();
            selection.append("conversation").append('=').append(conversationID);

            if (sessionType != null)
            {
                String sessionTypeStr = StringUtil.parseIntArrayToStr(sessionType);
                selection.append(" AND (");
                // chat_session_id >> 32 keeps the high 32 bits: an id built as (3 << 32) | 100 =
                // 12884901988 shifts down to 3, so it matches when 3 is in sessionType.
                selection.append("chat_session_id").append(" >> 32)").append(" in (").append(sessionTypeStr).append(
                        ")");
            }

            SQLiteDatabase db = null;
            Cursor cursor = null;
            try
            {
                db = dbHelper.getReadableDatabase();
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    LogUtil.w(TAG, "queryChatSessionID->db is null or locked");
                }
                else
                {
                    String[] columns =
                    {
                        "chat_session_id"
                    };
                    String sql = selection.toString();
					if (!(db instanceof SQLiteDatabase)) {
						cursor = db.query("message", columns,
								sql, null, null, null, null);
					} else
						cursor = NBSSQLiteInstrumentation.query(
								(SQLiteDatabase) db, "message",
								columns, sql, null, null, null, null);
                    // No order by is given, so with several matching rows the id is taken from
                    // whichever row SQLite yields first.
                    if (cursor != null && cursor.moveToFirst())
                    {
                        chatSessionID = cursor.getLong(0);
                    }
                    else
                    {
                        LogUtil.w(TAG, "queryChatSessionID->cursor is null or empty");
                    }
                }
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "queryChatSessionID->exception: %s", e.getMessage());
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
        }

        return chatSessionID;
    }

    /**
     * 
     * <p>Title: saveAndRecordMsgList</p>
     * <p>Description: save messages with transaction and record the changed conversations</p>
     * @param msgList list of messages
     * @param sessionReadState 
     * @param localTime 
     * @param changedConversations 
     * @return error code 
     */
    public ReturnMessage saveAndRecordMsgList(List<Message> msgList, SparseIntArray sessionReadState, long localTime, SparseIntArray changedConversations)
    {
        ReturnMessage rm;

        // An empty list is treated like null and returns 101.
        if (msgList == null || msgList.size() <= 0)
        {
            LogUtil.d(TAG, "saveAndRecordMsgList-> param of msgList is null");
            rm = new ReturnMessage(101);
        }
        else
        {
            rm = new ReturnMessage();
            SQLiteDatabase db = null;
            try
            {
                db = dbHelper.getWritableDatabase();
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    rm.errorCode = 155;
                    return rm;
                }
                int count = 0;
                db.beginTransaction();
                LogUtil.d(TAG, "saveAndRecordMsgList->begin transaction");
                List<Message> topMsgList = new ArrayList<Message>();
                for (Message msg : msgList)
                {
                	// Messages with a non-empty topindex are collected before the canSave check,
                	// so unsavable ones are included too; the list goes back in rm.other.
                	if(!TextUtils.isEmpty(msg.topindex)){
	                	topMsgList.add(msg);
                	}
                	if (!msg.canSave)
                	{
                		LogUtil.d(TAG, "saveAndRecordMsgList->msg can't save: %s", msg);
                		// An unsavable message still marks its conversation with 12 in
                		// changedConversations, then skips the read-state, insert and revocation
                		// steps.
                		changedConversations.put(msg.conversation, 12);
                		continue;
                	}
                	
                	// SparseIntArray.get returns 0 for a conversation missing from
                	// sessionReadState, so only conversations with a positive entry force state 3,
                	// and only for messages not from the current user; all others take whatever
                	// state setMsgReadState sets.
                	if (sessionReadState.get(msg.conversation) > 0 && !msg.isFromMe())
                	{
                		msg.state = 3;
                	}
                	else
                	{
                		msg.setMsgReadState();
                	}
                    
                    // This inner catch turns a constraint clash on one message into a log entry,
                    // so a duplicate neither ends the loop nor the transaction; such a message
                    // leaves changedConversations unchanged.
                    try
					{
						long rowID;
						ContentValues contentValues = getContentValues(msg);
						if (!(db instanceof SQLiteDatabase)) {
							rowID = db.insertWithOnConflict("message",
									null, contentValues,
									SQLiteDatabase.CONFLICT_FAIL);
						} else
							rowID = NBSSQLiteInstrumentation
									.insertWithOnConflict((SQLiteDatabase) db,
											"message", null,
											contentValues,
											SQLiteDatabase.CONFLICT_FAIL);
						// A new row marks its conversation with 12. A message that got no row ID
						// still marks it when its timestamp is within 300000 ms of localTime:
						// localTime 1,000,000 and timestamp 800,000 differ by 200,000 and qualify,
						// while 600,000 (difference 400,000) does not.
						if (rowID > 0)
						{
							++count;
                            changedConversations.put(msg.conversation, 12);
						}
						else if (Math.abs(localTime - msg.timestamp) <= 300000L)
						{
							changedConversations.put(msg.conversation, 12);
                        }
					}
					catch (SQLiteConstraintException e)
					{
						LogUtil.d(TAG, "saveAndRecordMsgList->constraint exception: %s\n msg = %s",
								e.getMessage(), msg);
					}

                    // Revocation follows the insert and deletes the revoked message through
                    // delMsg(long, long) on its seq, inside the still open transaction.
                    if (msg.isRevocationMsg())
                    {
                        long seq = ((RevocationContent) msg.getChatContent()).getSeq();
                        delMsg(msg.getChatSessionID(), seq);
                    }
                }
                // Reached only after the whole loop; body counts only the messages whose insert
                // returned a row ID, so clashes are not included.
                db.setTransactionSuccessful();
                rm.errorCode = 0;
                rm.body = count;
                rm.other = topMsgList;
                LogUtil.i(TAG, "saveAndRecordMsgList-> insert rows = %d", count);
            }
            catch (SQLiteFullException e)
            {
                LogUtil.e(TAG, "saveAndRecordMsgList-> sqlite full exception: %s", e.getMessage());
                rm.errorCode = 151;
            }
            catch (IllegalStateException e)
            {
                LogUtil.e(TAG, "saveAndRecordMsgList-> illegal state exception: %s", e.getMessage());
                rm.errorCode = 150;
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "saveAndRecordMsgList-> db exception: %s", e.getMessage());
                rm.errorCode = 156;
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
                catch (Exception e)
                {
                    LogUtil.e(TAG, "saveAndRecordMsgList->finally exception: %s", e.getMessage());
                    // A failure while ending the transaction or closing overrides the result with
                    // 156, even after a successful loop.
                    rm.errorCode = 156;
                }
            }
        }

        return rm;
    }

    /**
     * Maps every Message field to its column by name, so, unlike MESSAGE_INSERT_SQL, the order of
     * these puts does not matter. Used by saveMsg, saveOrUpdateTempMsg, updateTempMsg,
     * saveAndRecordMsgList and updateMsg.
     */
    private ContentValues getContentValues(Message msg)
    {
        ContentValues values = new ContentValues();
        values.put("msg_id", msg.id);
        values.put("msg_seq", msg.seq);
        values.put("msg_time", msg.timestamp);
        values.put("protocol_type", msg.protocoltype);
        values.put("protocol_id", msg.protocolid);
        values.put("msg_content", msg.getContentBytes());
        values.put("state", msg.state);
        values.put("conversation", msg.conversation);
        values.put("app_id", msg.appid);
        values.put("from_id", msg.from.userID);
        values.put("to_id", msg.to.userID);
        values.put("chat_session_id", msg.getChatSessionID());
        values.put("version", msg.version);
        values.put("from_site_id", msg.from.siteID);
        values.put("from_res_id", msg.from.resID);
        values.put("to_site_id", msg.to.siteID);
        values.put("to_res_id", msg.to.resID);
        values.put("content_id", msg.contentFieldId);
        values.put("pri", msg.getDBPri());
        // unreads is written only when unReadCount is at least 0; a negative count leaves the
        // column out, so an update keeps the stored value and an insert leaves the column to its
        // default.
        if (msg.unReadCount >= 0)
        {
            values.put("unreads", msg.unReadCount);
        }
        // update_time is the wall clock at the moment of this call, not a field of msg.
        values.put("update_time", System.currentTimeMillis());
        values.put("at_user_list", msg.getAtUserList());
        values.put("service_id", msg.serviceId);

        return values;
    }

    /**
     * Rebuilds a Message from the row the cursor is on, reading strictly by position in
     * queryColumns order; colIndex starts at -1 and each ++colIndex steps to the next column, so
     * msg_id is read at 0 and service_id at 22. The cursor must already be positioned on a row.
     */
    private Message createMessageFromCursor(Cursor cursor)
    {
        Message msg = new Message();

        // cursor参照 queryColumns
        int colIndex = -1;
        msg.id = cursor.getInt(++colIndex);
        msg.seq = cursor.getLong(++colIndex);
        msg.timestamp = cursor.getLong(++colIndex);
        // The content blob is read now but decoded only after content_id, at index 17, is known,
        // because content_id decides how it is parsed.
        byte[] msgBytes = cursor.getBlob(++colIndex);
        msg.conversation = cursor.getInt(++colIndex);
        msg.appid = cursor.getShort(++colIndex);
        // protocol_type and state are narrowed to byte, keeping the low 8 bits: a stored 200
        // becomes -56.
        msg.protocoltype = (byte) cursor.getShort(++colIndex);
        msg.protocolid = cursor.getShort(++colIndex);
        msg.state = (byte) cursor.getInt(++colIndex);
        msg.version = cursor.getShort(++colIndex);
        msg.setChatSesssionID(cursor.getLong(++colIndex));
        int from_id = cursor.getInt(++colIndex);
        int from_site_id = cursor.getInt(++colIndex);
        int from_res_id = cursor.getInt(++colIndex);
        msg.from = new JID(from_id, from_site_id, from_res_id);
        int to_id = cursor.getInt(++colIndex);
        int to_site_id = cursor.getInt(++colIndex);
        int to_res_id = cursor.getInt(++colIndex);
        msg.to = new JID(to_id, to_site_id, to_res_id);
        msg.contentFieldId = cursor.getShort(++colIndex);
        // A positive content_id lets MessageDeserializer decode the blob directly for that field.
        // Otherwise the blob is decoded as a whole UcMessageBody and handed to ContentParserProxy
        // only when that decode reports success; when it fails, msg keeps no content.
        if (msg.contentFieldId > 0)
        {
            msg.content = MessageDeserializer.deserialize(msg.contentFieldId, msgBytes);
        }
        else
        {
            UcMessageBody msgBody = new UcMessageBody();
            boolean rs = MessageDeserializer.deserialize(msgBody, msgBytes);
            if (rs)
            {
                ContentParserProxy.parseContent(msg, msgBody, msgBytes);
            }
        }

        // Reading resumes at index 18, pri, after the content branch.
        msg.setDBPri(cursor.getLong(++colIndex));
        msg.unReadCount = cursor.getInt(++colIndex);
        msg.dbUpdateTime = cursor.getLong(++colIndex);
        // at_user_list is stored as text and turned back into a list by the message's own
        // createGroupAtUserList.
        msg.groupAtUsers = msg.createGroupAtUserList(cursor.getString(++colIndex));
        msg.serviceId = cursor.getLong(++colIndex);

        return msg;
    }
    
    /**
     * Overwrites every column of the message rows whose msg_seq matches with the values from msg,
     * msg_seq and msg_id included, and refreshes update_time. temp_msg is not affected. 101 for a
     * non-positive seq, 0 when a row changed, -1 when none matched.
     */
    public ReturnMessage updateMsg(long msgSeq, Message msg)
    {
        ReturnMessage rm;
        String whereClause;
        if (msgSeq <= 0)
        {
            LogUtil.d(TAG, "updateMsg-> param error, msgSeq = %d", msgSeq);
            rm = new ReturnMessage(101);
        }
        else
        {
            rm = new ReturnMessage();
            whereClause = String.format("%s = %d", "msg_seq", msgSeq);

            ContentValues values = getContentValues(msg);
            SQLiteDatabase db = null;
            try
            {
                db = dbHelper.getWritableDatabase();
                if (db == null || !dbHelper.isDBNotLock(db))
                {
                    LogUtil.w(TAG, "updateMsg->operation failure, db locked");
                    rm.errorCode = 155;
                    return rm;
                }
                int count;
				if (!(db instanceof SQLiteDatabase)) {
					count = db.update("message", values,
							whereClause, null);
				} else
					count = NBSSQLiteInstrumentation.update(
							(SQLiteDatabase) db, "message", values,
							whereClause, null);
                if (count >= 1)
                {
                    rm.errorCode = 0;
                }
                else
                {
                    LogUtil.w(TAG, "updateMsg->incorrect return count = %d", count);
                    rm.errorCode = -1;
                }
            }
            catch (Exception e)
            {
                LogUtil.w(TAG, "queryMsgBySeq->exception", e.getMessage());
                rm.errorCode = 156;
            }
            finally
            {
                if (db != null)
                {
                    dbHelper.close(db);
                }
            }

        }
        return rm;
    }
}
