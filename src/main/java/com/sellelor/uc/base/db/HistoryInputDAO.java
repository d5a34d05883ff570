/*
 * Reads and writes rows of the history_input table, where each row holds a key, a value, a count
 * and an update timestamp. Each method gets a database from the shared DBHelper, checks it with
 * isDBNotLock before use, and hands it back through dbHelper.close in a finally block, so every
 * call opens and releases its own handle. Results come back in a ReturnMessage: errorCode 0 on
 * success, 155 when no usable database is obtained, 157 for a null cursor and 156 on an exception
 * or failed insert. The row, grouped map or new row id goes in body. Rows are read through
 * getHistoryInput and written through getContentValues.
 */
package com.sellelor.uc.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.HistoryInput;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@NBSInstrumented
public class HistoryInputDAO {
    private static final String TAG = HistoryInputDAO.class.getSimpleName();
    
    /**
     * getHistoryInput reads columns by position in exactly this order, so reordering this array
     * breaks queryById and queryEqValueByKey, which both use it.
     */
    private static final String[] QUERY_HISTORY_INPUT_COLUMNS = new String[] { 
        "id",
        "key",
        "value",
        "count",
        "updatetimestamp"
   };
    
    private static final String[] QUERY_HISTORY_INPUT_COLUMNS1 = new String[] { 
        "value"
   };
    
    /**
     * queryByKey reads key at index 0 and value at index 1 of this projection.
     */
    private static final String[] QUERY_HISTORY_INPUT_COLUMNS2 = new String[] {
        "key",
        "value"
   };
    
    protected DBHelper dbHelper;
    
    public HistoryInputDAO(Context context) {
        dbHelper = DBHelper.getInstance(context);
    }
   
    public ReturnMessage queryById(int id) {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        StringBuffer selection = new StringBuffer();
        // Because id is an int, it is concatenated straight into the selection, and no
        // selectionArgs are passed.
        selection.append("id = "+id +" ");
        try
        {
            db = dbHelper.getReadableDatabase();
            // Returning here still runs the finally block, which releases any handle that was
            // obtained.
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                rm.errorCode = 155;
                rm.errorMessage = "queryByKey db is null.";
                return rm;
            }
            
            String[] columns = QUERY_HISTORY_INPUT_COLUMNS;
            String whereClause = selection.toString();
            cursor = NBSSQLiteInstrumentation.query(db, "history_input", columns, whereClause, null,null, null, null);
            
            if (cursor == null)
            {
                LogUtil.w(TAG, "queryByKey->cursor is null or move to first failure");
                rm.errorCode = 157;
                return rm;
            }
            
            // errorCode becomes 0 even when no row has this id, and body then stays null, so
            // callers must check body as well as the code.
            rm.errorCode = 0;
            
            // Only the first matching row is mapped into body.
            if (cursor.moveToFirst())
            {
                HistoryInput historyInput = getHistoryInput(cursor);
                if(null != historyInput){
                    rm.body = historyInput;
                }
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            LogUtil.w(TAG, "queryByKey->exception", e);
            rm.errorCode = 156;
            rm.errorMessage = e.getMessage();
            return rm;
        } 
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
            
            if (db != null)
            {
                dbHelper.close(db);
            }
        }
                
        return rm;
    }
   
    public ReturnMessage getAllHistoryInput(){
        // Passing null builds no key filter, so the selection stays empty and the rows come back
        // grouped by key.
        return queryByKey(null);
    }
    
    /**
     * 为了满足查询并对结果分组，返回Map集合
     * @param keyArray
     * @return
     */
    public ReturnMessage queryByKey(String[] keyArray)
    {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        StringBuffer selection = new StringBuffer();

        // Builds one placeholder per key. For three keys the loop gives "?,?,?,", the trailing
        // comma is cut, and the selection becomes "key in(?,?,?) ".
        if (!VerifyUtil.isNullOrEmpty(keyArray))
        {
            StringBuffer keyBuffer = new StringBuffer();
            for(int i=0;i<keyArray.length ; i ++){
                keyBuffer.append("?");
                keyBuffer.append(",");
            }
            String keys = keyBuffer.toString();
            if(keys.endsWith(",")){
                keys = keys.substring(0, keys.length()-1);
            }
            selection.append("key in("+keys+") ");
        }
        
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                rm.errorCode = 155;
                rm.errorMessage = "getAllHistoryInput db is null.";
                return rm;
            }

            String[] columns = QUERY_HISTORY_INPUT_COLUMNS2;
            // keyArray doubles as selectionArgs and binds each key to its placeholder in order.
            // With no keys, both the selection and the args are empty or null.
            cursor = NBSSQLiteInstrumentation.query(db, "history_input", columns, selection.toString(), keyArray, null,
                    null, null);

            if (cursor == null)
            {
                LogUtil.w(TAG, "getAllHistoryInput->cursor is null or move to first failure");
                rm.errorCode = 157;
                return rm;
            }
            // With no rows, body stays null but errorCode is still set to 0 below.
            if (cursor.moveToFirst())
            {
                Map<String, List<String>> valueMap = new HashMap<String, List<String>>();
                List<String> valueList = null;
                do
                {
                    String key = cursor.getString(0);
                    String value= cursor.getString(1);
                    // In a do-while loop, continue jumps to the moveToNext condition, so the
                    // cursor still advances past rows whose value VerifyUtil.isNull rejects.
                    if(VerifyUtil.isNull(value)){
                        continue;
                    }
                    // Groups values under their key in cursor order. For example, rows (a,x),
                    // (b,y), (a,z) give {a: [x, z], b: [y]}.
                    if (valueMap.containsKey(key)){
                        valueList = valueMap.get(key);
                    }else{
                        valueList = new ArrayList<String>();
                        valueMap.put(key, valueList);
                    }
                    valueList.add(value);
                } while (cursor.moveToNext());
                
                // If every value was skipped, the map is empty and body is left null.
                if (!VerifyUtil.isNullOrEmpty(valueMap)){
                    rm.body = valueMap;
                }
            }
            rm.errorCode = 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.w(TAG, "getAllHistoryInput->exception", e);
            rm.errorCode = 156;
            rm.errorMessage = e.getMessage();
            return rm;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }

            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        return rm;
        
    }

    public ReturnMessage queryEqValueByKey(String key, String eqValue)
    {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        StringBuffer selection = new StringBuffer();
        List<String> selectionArgs = new ArrayList<String>();
        selection.append("key = ? ");
        // String.valueOf turns a null key into the literal text "null", which is then matched
        // against the key column.
        selectionArgs.add(String.valueOf(key));
        // The value filter is added only when eqValue passes the check. Otherwise any row with the
        // key matches, and only the first one is returned.
        if (!VerifyUtil.isNull(eqValue))
        {
            selection.append(" AND ").append("value = ?");
            selectionArgs.add(eqValue);
        }
        try
        {
            db = dbHelper.getReadableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                rm.errorCode = 155;
                rm.errorMessage = "queryEqValueByKey db is null.";
                return rm;
            }
            
            String[] columns = QUERY_HISTORY_INPUT_COLUMNS;
            String whereClause=selection.toString();
            cursor = NBSSQLiteInstrumentation.query(db, "history_input", columns, whereClause,
                    selectionArgs.toArray(new String[0]),null, null,null);
            if (cursor == null)
            {
                LogUtil.w(TAG, "queryEqValueByKey->cursor is null or move to first failure");
                rm.errorCode = 157;
                return rm;
            }

            rm.errorCode = 0;

            // errorCode is already 0 here, so a missing row shows up only as a null body.
            if (cursor.moveToFirst())
            {
                HistoryInput historyInput = getHistoryInput(cursor);
                if (null != historyInput)
                {
                    rm.body = historyInput;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.w(TAG, "queryByKey->exception", e);
            rm.errorCode = 156;
            rm.errorMessage = e.getMessage();
            return rm;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }

            if (db != null)
            {
                dbHelper.close(db);
            }
        }

        return rm;
        
    }
    /**
     * Reads by column position, so the cursor must sit on a row of a query projected with
     * QUERY_HISTORY_INPUT_COLUMNS. Otherwise the fields get the wrong columns.
     */
    private HistoryInput getHistoryInput(Cursor cursor)
    {
        int i = 0;
        
        HistoryInput hi = new HistoryInput();
        hi.id = cursor.getInt(i++);
        hi.key = cursor.getString(i++);
        hi.value = cursor.getString(i++);
        hi.count = cursor.getInt(i++);
        hi.updatetimestamp = cursor.getLong(i++);
        return hi;
    }
    
    /**
     * Overwrites count with the given value rather than adding to it, and stamps updatetimestamp
     * with the current time. The id is concatenated into the where clause as an int.
     */
    public ReturnMessage updateHistoryInputById(int id,int count){

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        StringBuffer whereClause = new StringBuffer();
        
        whereClause.append(" id = "+id);
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                rm.errorCode = 155;
                return rm;
            }

            ContentValues contentValue = new ContentValues();
            contentValue.put("count", count);
            // The timestamp comes from DateUtil.getNowTimestamp at the moment of the update, not
            // from the caller.
            contentValue.put("updatetimestamp", DateUtil.getNowTimestamp());
            String whereClause_ = whereClause.toString();
            int counts = 0;
            if(db instanceof SQLiteDatabase) {
                counts = NBSSQLiteInstrumentation.update((SQLiteDatabase)db, "history_input", contentValue, whereClause_, 
                        null);
            } else {
                counts = db.update("history_input", contentValue, whereClause_, 
                        null);
            }
            
            // Zero matched rows is not below zero, so an unknown id still reaches errorCode 0.
            if (counts < 0)
            {
                LogUtil.e(TAG, "updateContacterLeader->update lead info failure");
                rm.errorCode = -1;
                return rm;
            }

            rm.errorCode = 0;
        }
        catch (Exception e)
        {
            // The exception message is only logged, and errorMessage is left unset for this
            // method.
            LogUtil.e(TAG, "insertFileSummaryInfo-> db exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            // The inner try catches errors from endTransaction or close, so they cannot escape the
            // finally block and replace the errorCode already set.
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
                // do nothing
            }
        }

        return rm;
        
    }
    
    /**
     * 
     * 直接插入
     * 
     * @param historyInput
     * @return
     */
    public ReturnMessage insert(HistoryInput historyInput)
    {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try
        {   
            db = dbHelper.getWritableDatabase();
            if (db == null || !dbHelper.isDBNotLock(db))
            {
                rm.errorCode = 155;
                return rm;
            }
            
             // getContentValues leaves out id when it is zero or negative, so such an insert
             // carries no id value.
             ContentValues contentValue = getContentValues(historyInput);
             
             // The insert runs in a transaction, and it is committed only if
             // setTransactionSuccessful is reached before endTransaction in the finally block.
             db.beginTransaction();
             Long rowId = 0L;
             
             if(db instanceof SQLiteDatabase) {
                 rowId = NBSSQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase)db, "history_input", null, contentValue, SQLiteDatabase.CONFLICT_IGNORE);
             } else {
                 rowId = db.insertWithOnConflict("history_input", null, contentValue, SQLiteDatabase.CONFLICT_IGNORE);
             }
             
             // A row id of zero or below, as from a failed or ignored insert, returns 156 without
             // marking the transaction successful, so endTransaction in the finally block rolls it
             // back.
             if (rowId == null || rowId <= 0)
             {
                 rm.errorCode = 156;
                 return rm;
             }
             db.setTransactionSuccessful();
             rm.errorCode = 0;
             // body holds the new row id as a Long.
             rm.body = rowId;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "insertFileSummaryInfo-> db exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            try
            {
                if (db != null)
                {
                    // This check ends the transaction opened above on every path, whether it
                    // succeeded, returned early or threw.
                    if (db.inTransaction())
                    {
                        db.endTransaction();
                    }
                    
                    dbHelper.close(db);
                }
            }
            catch (Exception e)
            {
                // do nothing
            }
        }
        
        return rm;
        
    }
    
    private ContentValues getContentValues(HistoryInput historyInput)
    {
        ContentValues contentValues = new ContentValues();
        // id is put only when positive. The other four columns are always written, null key or
        // value included.
        if(historyInput.id>0){
            contentValues.put("id", historyInput.id);
        }
        contentValues.put("key", historyInput.key);
        contentValues.put("value", historyInput.value);
        contentValues.put("count", historyInput.count);
        contentValues.put("updatetimestamp", historyInput.updatetimestamp);
        
        return contentValues;
    }
}
