/*
 * Holds the file names, schema version numbers and table names of the app's SQLite databases, plus
 * a stateless singleton that wraps SQLiteDatabase calls. Each wrapper routes the call through
 * NBSSQLiteInstrumentation when db is a SQLiteDatabase, catches any exception and logs it through
 * DebugFlag.logDB, so callers never see a failure: writes just do nothing, and queries return
 * null. Query cursors come back already moved to their first row, and closing them is up to the
 * caller. isTableExists builds on openQuery against sqlite_master, while getTables queries
 * sqlite_master directly and does not catch exceptions.
 */
package com.velvovik.cloud.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvovik.library.util.DebugFlag;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;

@NBSInstrumented
public class UtilSQLite{

    /**
     * One schema version per database file; the numbers are independent, so raising one affects no
     * other database.
     */
    public static final int FILE_SYNC_DB_VERSION=2;
    public static final int MEMBER_DB_VERSION=9;
    /**
     * 群聊数据库版本
     */
    public static final int CHAT_DB_VERSION=11;
    public static final int COMPARE_DB_VERSION=6;
    public static final int MOUNTS_DB_VERSION=17;

    public static final int PROVIDER_DB_VERSION=7;

    public static final String DB_NAME_PROVIDER="provider.db";

    public static final String DB_NAME_CHAT="cipher_chat.db";

    public static final String DB_NAME_MEMBER="member.db";

    public static final String DB_NAME_MOUNTS="mounts.db";

    public static final String DB_NAME_COMPARE="compare.db";

    public static final String DB_NAME_FILE_SYNC="file_sync.db";


    public static final String CHAT_TABLE_NAME_DIALOG_MEMBER="dialog_member";

    public static final String CHAT_TABLE_NAME_DIALOG_LIST="dialog_list";

    public static final String CHAT_TABLE_NAME_MEMBERIDS_TEMP="memberids_temp";

    /**
     * A String.format pattern: String.format(CHAT_TABLE_NAME_DIALOG_FORMAT, "42") gives
     * "dialog_42".
     */
    public static final String CHAT_TABLE_NAME_DIALOG_FORMAT="dialog_%s";

    public static final String CHAT_TABLE_NAME_DIALOG_MEMBER_RELATIVE = "dialog_member_relative";

    @Deprecated
    public static final String CHAT_TABLE_NAME_DIALOG_MEMBER_FORMAT = "dialog_member_%s";

    @Deprecated
    public static final String CHAT_TABLE_NAME_CHAT_DATELINE_RECORD = "chat_dateline_record";


    @Deprecated
    public static final String MEMBER_TABLE_MEMBER_FORMAT = "member_member_%s";

    //用于记录历史联系人的表
    public final static String MEMBER_TABLE_COMMON_CONTACT = "common_contact";

    //通讯录组的表
    public final static String MEMBER_TABLE_CONTACT_GROUP = "contact_group";

    //组员信息的表
    public final static String MEMBER_TABLE_CONTACT_MEMBERS = "contact_member";

    //组员在库中的信息表
    public final static String MEMBER_TABLE_CONTACT_MEMBERS_IN_LIBRARY = "contact_member_in_library";

    //组员在组中的信息表
    public final static String MEMBER_TABLE_CONTACT_MEMBERS_IN_GROUP = "contact_member_in_group";

    //组在库中的信息表
    public final static String MEMBER_TABLE_CONTACT_GROUP_IN_LIBRARY = "contact_group_in_library";

    public final static String COMPARE_TABLE_NAME_SHORT_CUTS = "compare_short_cuts";

    public final static String COMPARE_TABLE_NAME_MOUNTS = "compare_mounts";

    public final static String COMPARE_TABLE_NAME_MOUNTS_RELATIVE = "compare_mounts_relative";

    public final static String COMPARE_TABLE_NAME_ENT = "compare_ent";

    public final static String COMPARE_TABLE_NAME_SHARE = "compare_share";

    public final static String COMPARE_TABLE_NAME_SYNC = "compare_sync";

    public final static String COMPARE_TABLE_NAME_MEMBER_FOLDER_PERMISSION = "member_folder_permission";

    public final static String COMPARE_TABLE_NAME_GROUP_FOLDER_PERMISSION = "group_folder_permission";

    public final static String COMPARE_TABLE_NAME_VERSION = "compare_version";

    public final static String FILE_TABLE_NAME_SYNC = "file_sync";

    @Deprecated
    public static final String DB_NAME_DEPRECATED_DB ="chat.db";

    /**
     * SQLite's built-in catalog table, with one row per table, index, view or trigger, holding its
     * type, name and tbl_name.
     */
    public static final String SQLITE_MASTER_TABLE = "sqlite_master";

    private static final String LOG_TAG = "SQLiteUtil";

    /**
     * Holder-class idiom: the JVM builds INSTANCE only when getInstance first touches this class,
     * and class initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final UtilSQLite INSTANCE = new UtilSQLite();
    }

    public static UtilSQLite getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private UtilSQLite() {

    }

    /**
     * Runs a statement that returns no rows. Any exception is logged and swallowed, so the caller
     * can't tell whether it ran.
     */
    public void execQuery(String sql, SQLiteDatabase db){
        try{
            if(!(db instanceof SQLiteDatabase)){
                db.execSQL(sql);
            }else{
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase)db,sql);
            }
        }catch (Exception e){
            DebugFlag.logDB(LOG_TAG,"execQuery:" + e.getMessage());
        }
    }

    /**
     * The new row id (or -1) returned by insert is discarded, so callers can't tell whether the
     * row went in.
     */
    public void insert(String table,String col,ContentValues values,SQLiteDatabase db)
    {
        try
        {
            if(!(db instanceof SQLiteDatabase)){
                db.insert(table,col,values);
            }else{
                NBSSQLiteInstrumentation.insert((SQLiteDatabase)db,table,col,values);
            }

        }
        catch (Exception e)
        {
            DebugFlag.logDB(LOG_TAG,"insert:" + e.getMessage());
        }
    }

    /**
     * All rows go in one transaction. A null list throws at the loop and is caught, and
     * endTransaction in finally then rolls back because setTransactionSuccessful was never
     * reached; an empty list commits an empty transaction.
     */
    public void insert(String table,String col,ArrayList<ContentValues> valuesArr,SQLiteDatabase db)
    {
        try
        {
            db.beginTransaction();
            for(ContentValues values:valuesArr)
            {
                try
                {
                    if(!(db instanceof SQLiteDatabase)){
                        db.insert(table,col,values);
                    }else{
                        NBSSQLiteInstrumentation.insert((SQLiteDatabase)db,table,col,values);
                    }
                }
                catch (Exception e)
                {
                    // a failed row is skipped so the rest of the batch still goes in
                }
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            DebugFlag.logDB(LOG_TAG,"insert:" + e.getMessage());
        }finally{
            db.endTransaction();
        }
    }

    /**
     * Android treats a null where as "delete all rows"; the number of deleted rows is discarded.
     */
    public void delete(String table,String where,String[] whereArgs,SQLiteDatabase db){
        try
        {
            if(!(db instanceof SQLiteDatabase)){
                db.delete(table,where,whereArgs);
            }else{
                NBSSQLiteInstrumentation.delete((SQLiteDatabase)db,table,where,whereArgs);
            }
        }
        catch (Exception e)
        {
            DebugFlag.logDB(LOG_TAG,"delete:" + e.getMessage());
        }
    }

    /**
     * A null where updates every row in the table; the number of rows changed is not returned.
     */
    public void update(String table,ContentValues values,String where,String[] whereArgs,SQLiteDatabase db){
        try
        {
            if(!(db instanceof SQLiteDatabase)){
                db.update(table,values,where,whereArgs);
            }else{
                NBSSQLiteInstrumentation.update((SQLiteDatabase)db,table,values,where,whereArgs);
            }
        }
        catch (Exception e)
        {
            DebugFlag.logDB(LOG_TAG,"update:" + e.getMessage());
        }
    }


    /**
     * The parameter order differs from SQLiteDatabase.query: groupBy comes last here, is passed
     * into query's groupBy slot, and having is always null. The method returns null if the query
     * throws. Otherwise the cursor is already on its first row, or past the end when empty, since
     * moveToFirst's result is ignored, and the caller must close it.
     */
    public Cursor openQuery(String tableName,String[] cols,String condStr,String[] selectArgs,String limit,SQLiteDatabase db,String orderBy,String groupBy) {
        Cursor cursor=null;
        try
        {
            if(!(db instanceof SQLiteDatabase)){
                cursor=db.query(tableName, cols, condStr, selectArgs, groupBy, null, orderBy, limit);
            }else{
                cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase)db,tableName,cols,condStr,selectArgs,groupBy,null,orderBy,limit);
            }

            cursor.moveToFirst();
        }
        catch (Exception e)
        {
            DebugFlag.logDB(LOG_TAG,"openQuery:" + e.getMessage());
        }


        return cursor;
    }

    /**
     * Behaves like openQuery: null on an exception, otherwise a cursor already moved to its first
     * row that the caller closes.
     */
    public Cursor openRawQuery(String sql,String[] selectionArgs,SQLiteDatabase db) {
        Cursor cursor=null;
        try
        {
            if(!(db instanceof SQLiteDatabase)){
                cursor=db.rawQuery(sql, selectionArgs);
            }else{
                cursor=NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase)db,sql,selectionArgs);
            }
            cursor.moveToFirst();
        }
        catch (Exception e)
        {
            DebugFlag.logDB(LOG_TAG,"openRawQuery:" + e.getMessage());
        }


        return cursor;
    }


    public boolean isTableExists(String tableName, SQLiteDatabase db) {

        // The limit "1" caps the result at one row, so count is 0 or 1. Comparing tbl_name is
        // case-sensitive, so "Dialog_list" doesn't match "dialog_list"; a null cursor from a
        // failed query yields false.
        Cursor cursor=openQuery(SQLITE_MASTER_TABLE,null,"(tbl_name=?)",new String[]{tableName},"1",db,null,null);
        int count = 0;
        if(cursor!=null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count>0;
    }

    /**
     * Unlike the other methods, this one has no try/catch, so a failing query throws to the
     * caller. The list also contains SQLite's own tables, such as sqlite_sequence, when they
     * exist.
     */
    public ArrayList<String>  getTables(SQLiteDatabase db){
        Cursor cursor=null;
        if(!(db instanceof SQLiteDatabase)){
            cursor=db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'",null);
        }else{
            cursor=NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase)db,"SELECT name FROM sqlite_master WHERE type='table'",null);
        }
        ArrayList<String> tables=new ArrayList<String>();
        if(cursor!=null){
            if(cursor.getCount()>0){
                for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
                    String table = cursor.getString(0);
                    tables.add(table);
                }
            }
            cursor.close();
        }
        return tables;
    }
}
