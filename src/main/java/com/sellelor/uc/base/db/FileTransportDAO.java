/*
 * Stores and reads file-transfer records in the "file_transport" SQLite table, using a database
 * handle from the shared DBHelper. Each public method gets a database from the helper and checks
 * that it is non-null and passes isDBNotLock. It then runs one statement, or an insert followed by
 * an update, and closes the cursor and the database in finally. Rows are found either by send task
 * id plus send user id, or by receive task id plus receive user id. Results come back as
 * ReturnMessage error codes, with an FTInfo body on successful full-row queries; saving builds
 * values with setContentValues and full-row reads map cursors with createFTInfoFromCursor.
 */
package com.sellelor.uc.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FTInfo;
import com.sellelor.uc.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

@NBSInstrumented
public class FileTransportDAO
{
    private static final String TAG = "FileTransportDAO";
    
    /**
     * Column projection for both full-row queries; createFTInfoFromCursor reads by position, so
     * reordering, adding or removing an entry here must be mirrored there.
     */
    private final String[] FTINFO_QUERY_COLUMNS = new String[] { "send_taskid",
            "receive_taskid", "send_userid", "receive_userid",
            "file_name", "file_size", "file_md5", "is_zip",
            "local_save_path", "transport_state", "invite_state",
            "msg_local_key" };
            
    /**
     * Twelve placeholders bind by position to the twelve listed columns, so any column added to
     * the list needs a matching "?".
     */
    private static final String INSERT_FT_SQL = new StringBuilder("insert into ").append("file_transport")
            .append("(").append("send_taskid").append(",").append("receive_taskid").append(",")
            .append("send_userid").append(",").append("receive_userid").append(",")
            .append("file_name").append(",").append("file_size").append(",")
            .append("file_md5").append(",").append("is_zip").append(",")
            .append("local_save_path").append(",").append("transport_state").append(",")
            .append("invite_state").append(",").append("msg_local_key")
            .append(") values(?,?,?,?,?,?,?,?,?,?,?,?)").toString();
            
    /**
     * Bind arguments go in this order: send task id first, then send user id.
     */
    private static final String QUERY_FT_STATE_SQL = new StringBuilder("select ").append("transport_state")
            .append(", ").append("invite_state").append(" from ").append("file_transport").append(" where ")
            .append("send_taskid").append("=? and ").append("send_userid").append("=?")
            .toString();
            
    /**
     * Shared helper from DBHelper.getInstance; it hands out databases and closes them, so every
     * method opens and releases its own handle instead of holding one.
     */
    private DBHelper dbHelper;
    
    public FileTransportDAO(Context context)
    {
        dbHelper = DBHelper.getInstance(context);
        LogUtil.i(TAG, "Constructor->create FileTransportDAO instance for db: %s", dbHelper);
    }
    
    /**
     * Writes one record: tries an insert, and if that yields no positive row id, updates the row
     * keyed by sendTaskId and sendUserId with the same values. Codes: 101 for a null argument, 0
     * on insert or update success, -1 when the update also touches no row, 155 when the database
     * is null or locked, 156 on SQLException, 150 on IllegalStateException.
     */
    public ReturnMessage saveOrUpdateFTInfo(FTInfo ftInfo)
    {
        if (ftInfo == null)
        {
            LogUtil.d(TAG, "saveFTInfo->param of conf is null");
            return new ReturnMessage(101);
        }
        
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            // The null and lock check guards every statement below; when it fails, nothing is
            // written and only code 155 is set.
            if (db != null && dbHelper.isDBNotLock(db))
            {
                ContentValues values = new ContentValues();
                // Optional fields are left out of the values when unset, so the fallback update
                // below keeps whatever those columns already hold.
                setContentValues(values, ftInfo);
                
                // conflict algorithm 4 = ignore; falls back to an update when nothing was inserted
                long result = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) db, "file_transport", null, values,
                        4)
                        : db.insertWithOnConflict("file_transport", null, values, 4);
                        
                if (result > 0)
                {
                    LogUtil.d(TAG, "saveFTInfo->insert operate success");
                    rm.errorCode = 0;
                }
                else
                {
                    // Numbers are appended straight into the clause with no bind arguments; for
                    // sendTaskId 42 and sendUserId 7 it becomes "send_taskid=42 and
                    // send_userid=7". The update also rewrites send_taskid and send_userid, but
                    // with the same values.
                    String whereClause = new StringBuilder("send_taskid").append("=").append(ftInfo.sendTaskId)
                            .append(" and ").append("send_userid").append("=").append(ftInfo.sendUserId)
                            .toString();
                            
                    result = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "file_transport", values, whereClause, null)
                            : db.update("file_transport", values, whereClause, null);
                            
                    if (result > 0)
                    {
                        LogUtil.d(TAG, "saveFTInfo->update operate success");
                        rm.errorCode = 0;
                    }
                    else
                    {
                        LogUtil.e(TAG, "saveFTInfo->update operate failure, result = %d", result);
                        rm.errorCode = -1;
                    }
                }
            }
            else
            {
                LogUtil.e(TAG, "saveFTInfo->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException se)
        {
            LogUtil.e(TAG, "saveFTInfo->sqlite exception", se);
            rm.errorCode = 156;
        }
        catch (IllegalStateException ise)
        {
            LogUtil.e(TAG, "saveFTInfo-> IllegalStateException", ise);
            rm.errorCode = 150;
        }
        finally
        {
            // The database is closed through the helper rather than directly, and only when one
            // was obtained, so a failure in getWritableDatabase skips the close.
            if (db != null)
            {
                dbHelper.close(db);
            }
        }
        return rm;
    }
    
    /**
     * Sets only transport_state on rows matching the send ids. The ids are not checked, nothing is
     * returned, and every exception is caught and logged, so callers cannot tell whether a row
     * changed.
     */
    public void updateFTState(long sTaskId, int sUserId, int ftState)
    {
        String whereClause = new StringBuilder().append("send_taskid").append("=").append(sTaskId)
                .append(" and ").append("send_userid").append("=").append(sUserId).toString();
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                ContentValues values = new ContentValues();
                values.put("transport_state", ftState);
                
                int result = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "file_transport", values, whereClause, null)
                        : db.update("file_transport", values, whereClause, null);
                        
                // Zero affected rows means no record matched the send ids; this is only logged as
                // a warning, and the method then goes on to the debug log below as it does on
                // success.
                if (result <= 0)
                {
                    LogUtil.w(TAG, "updateFTState->operate failure,sTaskID = %d, sUserId = %d, state = %d", sTaskId, sUserId, ftState);
                }
                LogUtil.d(TAG, "updateFTState->operate success");
            }
            else
            {
                LogUtil.e(TAG, "updateFTState->db is null or locked");
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "updateFTState->sqlite exception", e);
        }
        finally
        {
            if (db != null)
            {
                dbHelper.close(db);
            }
        }
    }
    
    /**
     * Matches rows by receive ids instead of send ids and sets both transport_state and
     * local_save_path. A null localSavePath is still put, so the column is written as NULL rather
     * than left as it was.
     */
    public void updateFTStateByReceiveTaskId(long rTaskId, int rUserId, int ftState, String localSavePath)
    {
        String whereClause = new StringBuilder().append("receive_taskid").append("=").append(rTaskId)
                .append(" AND ").append("receive_userid").append("=").append(rUserId).toString();
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                ContentValues values = new ContentValues();
                values.put("transport_state", ftState);
                values.put("local_save_path", localSavePath);
                
                int result = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "file_transport", values, whereClause, null)
                        : db.update("file_transport", values, whereClause, null);
                        
                if (result <= 0)
                {
                    LogUtil.w(TAG, "updateFTStateByReceiveTaskId->operate failure,rTaskID = %d, state = %d", rTaskId, ftState);
                }
                LogUtil.d(TAG, "updateFTStateByReceiveTaskId->operate success");
            }
            else
            {
                LogUtil.e(TAG, "updateFTStateByReceiveTaskId->db is null or locked");
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "updateFTState->sqlite exception", e);
        }
        finally
        {
            if (db != null)
            {
                dbHelper.close(db);
            }
        }
    }
    
    /**
     * Updates only invite_state for the row keyed by the send ids. Non-positive ids return 101
     * before any database access. A zero-row update is only logged, and rm keeps whatever code the
     * no-argument ReturnMessage constructor gave it.
     */
    public ReturnMessage updateFTInviteState(long sTaskId, int sUserId, int inviteState)
    {
        if (sUserId <= 0 || sTaskId <= 0)
        {
            LogUtil.d(TAG, "updateFTInviteState->param of userID or confId less or equal than 0");
            return new ReturnMessage(101);
        }
        
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                String whereClause = new StringBuilder("send_taskid").append("=").append(sTaskId)
                        .append(" and ").append("send_userid").append("=").append(sUserId).toString();
                        
                ContentValues values = new ContentValues();
                values.put("invite_state", inviteState);
                
                int result = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "file_transport", values, whereClause, null)
                        : db.update("file_transport", values, whereClause, null);
                        
                if (result <= 0)
                {
                    LogUtil.w(TAG, "updateFTInviteState->operate failure,sTaskID = %d, sUserId = %d, state = %d", sTaskId,
                            sUserId, inviteState);
                }
            }
            else
            {
                LogUtil.e(TAG, "updateFTInviteState->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (IllegalStateException ise)
        {
            LogUtil.e(TAG, "updateFTInviteState-> IllegalStateException", ise);
            rm.errorCode = 150;
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "updateFTInviteState->sqlite exception", e);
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
     * Returns the transport_state of the first matching row, widened to long. It returns 0 when no
     * row matches, the database is unavailable, or a SQLException or IllegalStateException is
     * caught, so callers cannot tell a stored state of 0 from a lookup failure.
     */
    public long queryFTState(long sTaskId, int sUserId)
    {
        long ftAndInviteState = 0;
        SQLiteDatabase db = null;
        Cursor c = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                LogUtil.d(TAG, "queryFTState->sql = %s", QUERY_FT_STATE_SQL);
                // The numeric ids are passed as string bind arguments in the order
                // QUERY_FT_STATE_SQL expects: task id, then user id.
                c = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, QUERY_FT_STATE_SQL,
                        new String[] { String.valueOf(sTaskId), String.valueOf(sUserId) }) : db.rawQuery(QUERY_FT_STATE_SQL,
                        new String[] { String.valueOf(sTaskId), String.valueOf(sUserId) });
                if (c != null)
                {
                    if (c.moveToFirst())
                    {
                        // Only column 0, transport_state, is read; invite_state is selected but
                        // not read here.
                        ftAndInviteState = c.getInt(0);
                    }
                    else
                    {
                        LogUtil.d(TAG, "queryFTState->cursor move to first failure, sTaskId = %d, sUserId = %d", sTaskId,
                                sUserId);
                    }
                }
                else
                {
                    LogUtil.w(TAG, "queryFTState->cursor move to first failure, sTaskId = %d, sUserId = %d", sTaskId,
                            sUserId);
                }
            }
            else
            {
                LogUtil.w(TAG, "queryFTState-> db is null or locked, sTaskId = %d, sUserId = %d", sTaskId, sUserId);
            }
        }
        catch (SQLException se)
        {
            LogUtil.e(TAG, "queryFTState->sql exception,", se);
        }
        catch (IllegalStateException e)
        {
            LogUtil.e(TAG, "queryFTState-> IllegalStateException", e);
        }
        finally
        {
            // The cursor is closed before its database is handed back to the helper, on every path
            // including exceptions.
            if (c != null)
            {
                c.close();
            }
            if (db != null)
            {
                dbHelper.close(db);
            }
        }
        return ftAndInviteState;
    }
    
    /**
     * Loads the full record keyed by send ids into rm.body. Codes: 101 for non-positive ids, 0
     * with an FTInfo body, 157 when no row matches, 155 when the database is null or locked, 156
     * on SQLException, 150 on IllegalStateException. If several rows match, only the first is
     * returned.
     */
    public ReturnMessage queryFTInfo(long sTaskId, int sUserId)
    {
        if (sTaskId <= 0 || sUserId <= 0)
        {
            LogUtil.w(TAG, "queryFTInfo-> param invalid, sTaskId = %d, sUserId = %d", sTaskId, sUserId);
            return new ReturnMessage(101);
        }
        
        ReturnMessage rm = new ReturnMessage();
        // The selection is built from the two numbers, with spaces around "=" and no bind
        // arguments; for ids 42 and 7 it reads "send_taskid = 42 AND send_userid = 7".
        StringBuilder selection = new StringBuilder("send_taskid").append(" = ").append(sTaskId)
                .append(" AND ").append("send_userid").append(" = ").append(sUserId);
        LogUtil.d(TAG, "queryFTInfo->selection = %s", selection.toString());

        SQLiteDatabase db = null;
        Cursor c = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                c = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, "file_transport",
                        FTINFO_QUERY_COLUMNS, selection.toString(), null, null, null, null)
                        : db.query("file_transport", FTINFO_QUERY_COLUMNS, selection.toString(), null, null,
                                null, null);
                // moveToFirst returns false for an empty result, so a missing record is reported
                // as 157, not as an exception.
                if (c != null && c.moveToFirst())
                {
                    FTInfo ftInfo = createFTInfoFromCursor(c);
                    rm.errorCode = 0;
                    rm.body = ftInfo;
                }
                else
                {
                    LogUtil.w(TAG, "queryFTInfo->cursor is null or move to first failure");
                    rm.errorCode = 157;
                }
            }
            else
            {
                LogUtil.w(TAG, "queryFTInfo->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException se)
        {
            LogUtil.w(TAG, "queryFTInfo->exception", se);
            rm.errorCode = 156;
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryFTInfo-> IllegalStateException", e);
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
     * Same flow and error codes as queryFTInfo, but the row is found by receive_taskid and
     * receive_userid. Both ids must be positive, or 101 is returned before the database is opened.
     */
    public ReturnMessage queryFTInfoByReceive(long rTaskId, int rUserId)
    {
        if (rTaskId <= 0 || rUserId <= 0)
        {
            LogUtil.w(TAG, "queryFTInfo-> param invalid, rTaskId = %d, rUserId = %d", rTaskId, rUserId);
            return new ReturnMessage(101);
        }
        
        ReturnMessage rm = new ReturnMessage();
        // For rTaskId 9 and rUserId 3, this gives "receive_taskid = 9 AND receive_userid = 3".
        StringBuilder selection = new StringBuilder("receive_taskid").append(" = ").append(rTaskId)
                .append(" AND ").append("receive_userid").append(" = ").append(rUserId);
        LogUtil.d(TAG, "queryFTInfo->selection = %s", selection.toString());
        
        SQLiteDatabase db = null;
        Cursor c = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                c = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, "file_transport",
                        FTINFO_QUERY_COLUMNS, selection.toString(), null, null, null, null)
                        : db.query("file_transport", FTINFO_QUERY_COLUMNS, selection.toString(), null, null,
                                null, null);
                // Only the first matching row is mapped; an empty cursor gives code 157 with no
                // body.
                if (c != null && c.moveToFirst())
                {
                    FTInfo ftInfo = createFTInfoFromCursor(c);
                    rm.errorCode = 0;
                    rm.body = ftInfo;
                }
                else
                {
                    LogUtil.w(TAG, "queryFTInfo->cursor is null or move to first failure");
                    rm.errorCode = 157;
                }
            }
            else
            {
                LogUtil.w(TAG, "queryFTInfo->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException se)
        {
            LogUtil.w(TAG, "queryFTInfo->exception", se);
            rm.errorCode = 156;
        }
        catch (IllegalStateException e)
        {
            rm.errorCode = 150;
            LogUtil.e(TAG, "queryFTInfo-> IllegalStateException", e);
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
    
    // column order must match FTINFO_QUERY_COLUMNS
    private FTInfo createFTInfoFromCursor(Cursor c)
    {
        // The running index follows FTINFO_QUERY_COLUMNS; for example, after four reads it is 4,
        // which points at file_name.
        int columnIndex = 0;
        FTInfo ftInfo = new FTInfo();
        ftInfo.sendTaskId = c.getLong(columnIndex++);
        ftInfo.receiveTaskId = c.getLong(columnIndex++);
        ftInfo.sendUserId = c.getInt(columnIndex++);
        ftInfo.receiveUserId = c.getInt(columnIndex++);
        ftInfo.fileName = c.getString(columnIndex++);
        // file_size is read with getInt, so a stored value above the int range does not come back
        // intact.
        ftInfo.fileSize = c.getInt(columnIndex++);
        ftInfo.fileMD5 = c.getString(columnIndex++);
        // is_zip is stored by ContentValues as an integer, 1 for true and 0 for false, so any
        // non-zero value maps back to true.
        ftInfo.isZip = c.getInt(columnIndex++) != 0;
        ftInfo.localSavePath = c.getString(columnIndex++);
        ftInfo.transState = c.getInt(columnIndex++);
        ftInfo.inviteState = c.getInt(columnIndex++);
        // The twelfth read, index 11, is msg_local_key, the last projected column.
        ftInfo.msgLocalKey = c.getLong(columnIndex++);
        return ftInfo;
    }
    
    /**
     * Fills the values used by saveOrUpdateFTInfo's insert and fallback update. Seven fields are
     * always written. transport_state, receive_taskid and receive_userid are written only when
     * positive, and local_save_path only when non-empty. For example, a transState of 0 leaves
     * transport_state out, so an update keeps the stored state.
     */
    private void setContentValues(ContentValues values, FTInfo ftInfo)
    {
        values.put("msg_local_key", ftInfo.msgLocalKey);
        values.put("send_taskid", ftInfo.sendTaskId);
        values.put("send_userid", ftInfo.sendUserId);
        values.put("file_name", ftInfo.fileName);
        // The size is boxed as a Long for ContentValues, while createFTInfoFromCursor reads it
        // back as an int.
        values.put("file_size", Long.valueOf(ftInfo.fileSize));
        values.put("file_md5", ftInfo.fileMD5);
        values.put("is_zip", ftInfo.isZip);
        
        // A state of 0 or less means unset here, so this method can never write a non-positive
        // state; updateFTState has no such check.
        if (ftInfo.transState > 0)
        {
            values.put("transport_state", ftInfo.transState);
        }
        if (ftInfo.receiveTaskId > 0)
        {
            values.put("receive_taskid", ftInfo.receiveTaskId);
        }
        if (ftInfo.receiveUserId > 0)
        {
            values.put("receive_userid", ftInfo.receiveUserId);
        }
        // Both null and empty paths are skipped, so a stored path can't be cleared through this
        // method; updateFTStateByReceiveTaskId writes the path without this check.
        if (!TextUtils.isEmpty(ftInfo.localSavePath))
        {
            values.put("local_save_path", ftInfo.localSavePath);
        }
    }
}
