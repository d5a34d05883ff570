/*
 * Opens and shapes the app's local SQLite files: provider, per-mount compare, file_sync, mounts,
 * cipher_chat and member. Static getters lazily build one SQLiteOpenHelper per file, or one per
 * mount id for compare files, under the class lock and keep it in a volatile field. Callers share
 * that helper until closeAllDB clears the field; the provider helper is never cleared. When a
 * helper first opens its file, the platform calls onCreate or onUpgrade, and both choose the
 * schema by finding a file name inside the database path. Each create and upgrade helper runs
 * fixed SQL through NBSSQLiteInstrumentation.execSQL. Some catch SQLiteException themselves;
 * others let it reach the platform's transaction.
 */
package com.velvovik.cloud.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.net.ChatDataBaseManager;
import com.velvovik.cloud.net.CompareManager;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.net.NetManager;
import com.velvovik.library.util.DebugFlag;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;

@NBSInstrumented
public class DataBaseHelper extends SQLiteOpenHelper
{
    static final String LOG_TAG = "DataBaseHelper";

    /**
     * The version each getter passes is that file's current schema version. Raising one needs a
     * matching step (a pair for compare and file_sync) in onUpgrade and the new columns in the
     * CREATE used by onCreate.
     */
    private static volatile DataBaseHelper mProviderDB = null;//provider.db
    /**
     * Keys are mount ids. closeAllDB detaches this map and sets the field to null, and the next
     * getCompareDB call builds a new map.
     */
    private static volatile SparseArray<DataBaseHelper> mCompareHelperMaps = null;//compare.db per mount
    private static volatile DataBaseHelper mFileSynDB = null;//file_sync.db
    private static volatile DataBaseHelper mMountDB = null;//mounts.db
    private static volatile DataBaseHelper mChatDB = null;//cipher_chat.db
    private static volatile DataBaseHelper mMemberDB = null;//member.db

    public static DataBaseHelper getProviderDB(Context context)
    {
        // The unlocked null test skips the lock once the helper exists. The second test, under the
        // lock, keeps two threads that both saw null from each building a helper. The field is
        // volatile, so a thread that sees it non-null also sees the finished object.
        if (mProviderDB == null)
        {
            synchronized (DataBaseHelper.class)
            {
                if (mProviderDB == null)
                {
                    // This is a bare file name, so SQLiteOpenHelper resolves it in the app's
                    // default database directory rather than under YKConfig.getUserPath().
                    // Building the helper does not open the file; onCreate or onUpgrade runs on
                    // the first getReadableDatabase or getWritableDatabase call. The context from
                    // the first caller is the one kept, and later contexts are ignored.
                    mProviderDB = new DataBaseHelper(context,"provider.db", 7);
                }
            }
        }

        return mProviderDB;
    }

    /**
     * There is one helper per mount id, each on its own compare.db under
     * YKConfig.getMountDBPath(mount). The map is created under the class lock. Each lookup and
     * each put is done under the same lock, so only one helper is put for each mount.
     */
    public static DataBaseHelper getCompareDB(Context context, int mount)
    {
        // This unlocked block only makes sure a map exists; the lookup below takes the lock
        // anyway.
        if (mCompareHelperMaps == null)
        {
            synchronized (DataBaseHelper.class)
            {
                if (mCompareHelperMaps == null)
                {
                    mCompareHelperMaps = new SparseArray<>();
                }
            }
        }

        synchronized (DataBaseHelper.class)
        {
            // closeAllDB sets the map to null under the same lock, and that can happen between the
            // block above and this one. The null test is therefore repeated here before the map is
            // used.
            if (mCompareHelperMaps == null)
            {
                mCompareHelperMaps = new SparseArray<>();
            }
            if (mCompareHelperMaps.get(mount) == null)
            {
                // The path is YKConfig.getMountDBPath(mount) followed by compare.db, so mount 3
                // and mount 4 get separate files and separate helpers. onCreate and onUpgrade
                // recognise these files by the compare.db part.
                mCompareHelperMaps.put(mount, new DataBaseHelper(context, YKConfig.getMountDBPath(mount) + "compare.db", 6));
            }
            return mCompareHelperMaps.get(mount);
        }
    }

    public static DataBaseHelper getFileSyncDB(Context context)
    {
        if (mFileSynDB == null)
        {
            synchronized (DataBaseHelper.class)
            {
                if (mFileSynDB == null)
                {
                    // Unlike provider.db, this file and the mounts, chat and member files live
                    // under YKConfig.getUserPath(). That path is read once, when the helper is
                    // built. Once closeAllDB clears the field, the next call reads the path again.
                    mFileSynDB = new DataBaseHelper(context, YKConfig.getUserPath() + "file_sync.db", 2);
                }
            }
        }

        return mFileSynDB;
    }

    public static DataBaseHelper getMountsDB(Context context)
    {
        if (mMountDB == null)
        {
            synchronized (DataBaseHelper.class)
            {
                if (mMountDB == null)
                {
                    // Version 17 matches updateMount16to17, the last mounts step in onUpgrade.
                    mMountDB = new DataBaseHelper(context, YKConfig.getUserPath() + "mounts.db", 17);
                }
            }
        }

        return mMountDB;
    }

    public static DataBaseHelper getChatDB(Context context)
    {
        if (mChatDB == null)
        {
            synchronized (DataBaseHelper.class)
            {
                if (mChatDB == null)
                {
                    mChatDB = new DataBaseHelper(context, YKConfig.getUserPath() + "cipher_chat.db", 11);
                }
            }
        }

        return mChatDB;
    }

    public static DataBaseHelper getMemberDB(Context context)
    {
        if (mMemberDB == null)
        {
            synchronized (DataBaseHelper.class)
            {
                if (mMemberDB == null)
                {
                    // Version 9 matches updateMember8to9, the last member step in onUpgrade.
                    mMemberDB = new DataBaseHelper(context, YKConfig.getUserPath() + "member.db", 9);
                }
            }
        }

        return mMemberDB;
    }

    /**
     * Both public paths reach this form with a null factory, so the platform uses its default
     * cursor.
     */
    private DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                           int version) {
        super(context, name, factory, version);
    }

    /**
     * This constructor is public, so other code can open a helper on any name. onCreate and
     * onUpgrade build tables only when the path contains one of the six known file names; any
     * other name opens with no tables.
     */
    public DataBaseHelper(Context context, String name, int version)
    {
        this(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        DebugFlag.logInfo(LOG_TAG, "onCreate");

        // The first substring that matches picks the schema, so the order of these tests decides
        // the branch for a path that contains several of the names. The platform runs onCreate
        // inside a transaction. When a create helper with no try of its own, such as
        // createMountsTable, throws, the whole create rolls back and is tried again on the next
        // open.
        if(db.getPath().contains("compare.db")){
            createCompareTables(db);
        }else if(db.getPath().contains("file_sync.db")){
            createFileSyncTables(db);
        }else if(db.getPath().contains("mounts.db")){
            // The mounts file gets five table groups. createFolderPermissionTable alone makes two
            // tables: member_folder_permission and group_folder_permission.
            createMountsTable(db);
            createMountsRelative(db);
            createEntTable(db);
            createShortCutsTable(db);
            createFolderPermissionTable(db);
        }else if(db.getPath().contains("provider.db")){
            createProviderTable(db);
        }else if(db.getPath().contains("cipher_chat.db")){
            createChatDialogDatelineTable(db);
        }else if(db.getPath().contains("member.db")){
            // onUpgrade runs these same six create calls for files below version 7, so a new
            // member table has to be added in both places.
            createMemberTable(db);
            createGroupTable(db);
            createMemberInGroupTable(db);
            createMemberInLibraryTable(db);
            createGroupInLibraryTable(db);
            createCommonMemberTable(db);
        }
    }

    /**
     * For provider, chat, mounts and member files each step runs when the file's known old
     * version is below the step's target and newVersion reaches it. For compare and file_sync
     * files only the exact (oldVersion, newVersion) pairs listed change the schema; for any other
     * pair the method returns without touching the tables. A pair that spans several
     * versions calls each single-step method in ascending order, because each step expects the
     * tables and columns left by the one before it. SQLiteOpenHelper runs this call inside a
     * transaction. If an SQLiteException escapes from a step that has no try of its own, every
     * step in this call rolls back, the stored version stays at oldVersion, and the same upgrade
     * is tried again on the next open.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if(db.getPath().contains("provider.db")){
            // Provider files below version 2 skip every step and keep their old layout, while the
            // stored version still moves to newVersion once this method returns.
            if(oldVersion >= 2){
                if(oldVersion < 3 && newVersion >= 3){
                    updateProviderVersion2to3(db);
                }
                if(oldVersion < 4 && newVersion >= 4){
                    updateProvideVersion3to4(db);
                }
                if(oldVersion < 5 && newVersion >= 5){
                    updateProvideVersion4to5(db);
                }
                if(oldVersion < 6 && newVersion >= 6){
                    updateProvideVersion5to6(db);
                }
                if(oldVersion < 7 && newVersion >= 7){
                    updateProviderVersion6to7(db);
                }
            }
        }else if(db.getPath().contains("compare.db")){
            // Each compare_sync step adds columns that createCompareTables already declares. A
            // file created fresh at version 6 and one upgraded along these pairs therefore end
            // with the same column names.
            if(oldVersion == 2 && newVersion == 5){
                updateCompareVersion2to3(db);
                updateCompareVersion3to4(db);
                updateCompareVersion4to5(db);
            }else if(oldVersion == 4 && newVersion == 5){
                updateCompareVersion4to5(db);
            }else if(oldVersion == 3 && newVersion == 5){
                updateCompareVersion3to4(db);
                updateCompareVersion4to5(db);
            }else if(oldVersion == 5 && newVersion == 6){
                updateCompareVersion5to6(db);
            }
        }else if(db.getPath().contains("cipher_chat.db")){
            // Only files at version 3 or 4 get dialog_list here. A file at 5 or above already has
            // the table from onCreate, and nothing runs for a file at version 1 or 2.
            if((oldVersion == 4 || oldVersion == 3) && newVersion >= 5){
                createChatDialogDatelineTable(db);
            }
        }else if(db.getPath().contains("mounts.db")){
            // Worked example: a mounts file at version 10 opened with version 17 fails the first
            // six tests below. It then runs updateMount10to11, createFolderPermissionTable,
            // updateMount12to13, 13to14, 14to15, 15to16 and 16to17, in that order, as seven steps
            // in one transaction. Files below version 4 run no step at all.
            if(oldVersion >= 4){
                if(oldVersion < 5 && newVersion >= 5){
                    updateMounts4to5(db);
                }
                if(oldVersion < 6 && newVersion >= 6){
                    updateMount5to6(db);
                }
                if(oldVersion < 7 && newVersion >= 7){
                    updateMount6to7(db);
                }
                if(oldVersion < 8 && newVersion >= 8){
                    updateMount7to8(db);
                }
                if(oldVersion < 9 && newVersion >= 9){
                    updateMount8to9(db);
                }
                if(oldVersion < 10 && newVersion >= 10){
                    updateMount9to10(db);
                }
                if(oldVersion < 11 && newVersion >= 11){
                    updateMount10to11(db);
                }
                if(oldVersion < 12 && newVersion >= 12){
                    // Version 12 adds the two folder permission tables through the create method
                    // itself. That method catches its own errors, and its boolean result is
                    // ignored here.
                    createFolderPermissionTable(db);
                }
                if(oldVersion < 13 && newVersion >= 13){
                    updateMount12to13(db);
                }
                if(oldVersion < 14 && newVersion >= 14){
                    updateMount13to14(db);
                }
                if(oldVersion < 15 && newVersion >= 15){
                    updateMount14to15(db);
                }
                if(oldVersion < 16 && newVersion >= 16){
                    updateMount15to16(db);
                }
                if(oldVersion < 17 && newVersion >= 17){
                    updateMount16to17(db);
                }
            }
        }else if(db.getPath().contains("member.db")){
            // Every version below 7 jumps straight to the current layout. The old per-member
            // tables are dropped and all contact tables are created from scratch, so no rows from
            // before version 7 survive.
            if(oldVersion < 7 && newVersion >= 7){
                dropOldMemberTable(db);
                createMemberTable(db);
                createGroupTable(db);
                createMemberInGroupTable(db);
                createMemberInLibraryTable(db);
                createGroupInLibraryTable(db);
                createCommonMemberTable(db);
            }else{
                // Files at version 7 or above take only the column steps. Worked example: a file
                // at 7 opened with 9 runs updateMember7to8, then updateMember8to9, and creates
                // common_contact, which first appears in version 9. The boolean results of these
                // calls are ignored.
                if(oldVersion < 8 && newVersion >= 8){
                    updateMember7to8(db);
                }
                if(oldVersion < 9 && newVersion >= 9){
                    updateMember8to9(db);
                    createCommonMemberTable(db);
                }
            }

        }else if(db.getPath().contains("file_sync.db")){
            if(oldVersion == 1 && newVersion == 2){
                updateFileSync1to2(db);
            }
        }
    }
    /**
     * Removes every table whose name starts with member_member_, the prefix left once the %s
     * placeholder is stripped from the pattern. Each DROP has its own try, so a failure on one
     * table is printed and the loop goes on to the rest.
     */
    private void dropOldMemberTable(SQLiteDatabase db){
        String PREF = "member_member_%s";
        String prefix = PREF.replace("%s","");
        ArrayList<String> tables = UtilSQLite.getInstance().getTables(db);
        for(String table : tables){
            try{
                if(table.startsWith(prefix)){
                    String sqlSep = "DROP TABLE "+ table +";";

                    // For a non-null db this test is true, so the statement runs through
                    // NBSSQLiteInstrumentation.execSQL with the same SQL. Every method below
                    // repeats this pattern.
                    if (!(db instanceof SQLiteDatabase)) {
                        db.execSQL(sqlSep);
                    } else {
                        NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
                    }
                }
            }catch (SQLiteException e){
                e.printStackTrace();
            }


        }
    }

    /**
     * Adds compare_sync.type with default 0, so rows that already existed read 0. Any
     * SQLiteException, such as a duplicate column error when the column is already there, is
     * printed and swallowed. onUpgrade carries on and the version still advances.
     */
    void updateCompareVersion2to3(SQLiteDatabase db){
        try{
            String sqlSep = "ALTER TABLE compare_sync ADD COLUMN type INTEGER default 0;";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both ALTERs share one try. If adding file_url fails, photo_dateline is not attempted either,
     * and the error is only printed.
     */
    void updateCompareVersion3to4(SQLiteDatabase db)
    {
        try
        {
            String sqlSep = "ALTER TABLE compare_sync ADD COLUMN file_url varchar[1000];";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
            sqlSep = "ALTER TABLE compare_sync ADD COLUMN photo_dateline bigint;";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds compare_sync.property. As in the other compare steps, an error is printed and the
     * upgrade continues.
     */
    void updateCompareVersion4to5(SQLiteDatabase db){
        try {
            String sqlSep = "ALTER TABLE compare_sync ADD COLUMN property varchar[300];";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Adds isupdate with default 0. This is the only step for the 5 to 6 pair.
     */
    void updateCompareVersion5to6(SQLiteDatabase db){
        try {

            String sqlSep = "ALTER TABLE compare_sync ADD COLUMN isupdate int default 0;";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds netinfo.file_version as TEXT with no default, so rows already present read null.
     */
    void updateProvideVersion3to4(SQLiteDatabase db){

        try {
            String sqlSep = "ALTER TABLE netinfo ADD COLUMN file_version TEXT;";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * createdateline gets default 0, so old rows read 0 rather than null.
     */
    void updateProvideVersion4to5(SQLiteDatabase db){

        try {
            String sqlSep = "ALTER TABLE netinfo ADD COLUMN createdateline BIGINT default 0;";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds error_description. createTableNetInfo declares the same column, so new and upgraded
     * files match.
     */
    void updateProvideVersion5to6(SQLiteDatabase db){

        try {
            String sqlSep = "ALTER TABLE netinfo ADD COLUMN error_description VARCHAR[200];";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds dialogid, the last provider step; version 7 in getProviderDB matches it.
     */
    void updateProviderVersion6to7(SQLiteDatabase db){
        try {
            String sqlSep = "ALTER TABLE netinfo ADD COLUMN dialogid VARCHAR[50];";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds account as an untyped four-column table while keeping its rows: copy into
     * account_backup, drop account, recreate it, copy back, then drop the backup. The copy has to
     * run before the drop, or the rows would be lost. The new table declares no types or
     * constraints. A failing statement ends the method with nothing logged, and statements already
     * run stay applied inside the upgrade transaction.
     */
    void updateProviderVersion2to3(SQLiteDatabase db)
    {
        try
        {
            String sqlSep = "CREATE TABLE account_backup(_id,domain,name,account_id); ";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
            sqlSep = "INSERT INTO account_backup SELECT _id,domain,name,account_id FROM account; ";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
            sqlSep = "DROP TABLE account; ";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
            sqlSep = "CREATE TABLE account(_id,domain,name,account_id); ";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
            sqlSep = "INSERT INTO account SELECT _id,domain,name,account_id FROM account_backup; ";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
            sqlSep = "DROP TABLE account_backup;";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
        } catch (SQLiteException e) {

        }
    }

    /**
     * Adds file_sync.dateline with no default, so existing rows read null. createFileSyncTables
     * already declares this column for new files.
     */
    void updateFileSync1to2(SQLiteDatabase db)
    {
        try
        {
            String sqlSep = "ALTER TABLE file_sync ADD COLUMN dateline bigint;";

            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * uripath is the primary key, so the table holds at most one row per uripath value.
     */
    private void createFileSyncTables(SQLiteDatabase db)
    {
        try
        {
            String sqlSep = "CREATE TABLE file_sync(uripath varchar[500],member_id int,mount_id int,path varchar[50],filedate char[40],filesize bigint,status int,dateline bigint,PRIMARY KEY (uripath));";


            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * dialogid is the key, giving one row per dialog, and sticky defaults to 0. When onUpgrade
     * calls this on a file that already has dialog_list, the CREATE fails and the error is only
     * printed.
     */
    private void createChatDialogDatelineTable(SQLiteDatabase db)
    {
        try
        {
            String sqlSep = "CREATE TABLE dialog_list(dialogid VARCHAR[100],dateline BIGINT,readmessagedateline BIGINT,getsettingdateline BIGINT,lastmessage varchar[1000],setting VARCHAR[300],name VARCHAR[100],createdateline BIGINT,type  VARCHAR[20],creator VARCHAR[20],sticky INTEGER DEFAULT 0,PRIMARY KEY (dialogid));";


            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops chat_dateline_record when UtilSQLite reports that it exists and db is open. It then
     * drops every table whose name begins with orgid_. Each per-table DROP has its own try, so one
     * failure does not stop the loop; the outer try covers the first drop.
     */
    private void dropOldChatTable(SQLiteDatabase db)
    {
        try
        {
            if(UtilSQLite.getInstance().isTableExists("chat_dateline_record", db) && db!=null && db.isOpen())
            {
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL("DROP TABLE chat_dateline_record");
                } else {
                    NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,"DROP TABLE chat_dateline_record");
                }
            }

            if(db!=null && db.isOpen())
            {
                String PREF = "orgid_";
                String prefix = PREF;
                ArrayList<String> tables = UtilSQLite.getInstance().getTables(db);
                for(String table : tables){
                    try{
                        if(table.startsWith(prefix)){
                            String sqlSep = "DROP TABLE "+ table +";";

                            if (!(db instanceof SQLiteDatabase)) {
                                db.execSQL(sqlSep);
                            } else {
                                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
                            }
                        }
                    }catch (SQLiteException e){
                        e.printStackTrace();
                    }
                }
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three tables are keyed by path with COLLATE NOCASE, so two paths that differ only in
     * ASCII letter case are the same key: inserting /A.txt after /a.txt is a key conflict. The
     * statements share one try that catches with no log. If one fails, the later tables are not
     * created and onCreate still returns normally.
     */
    private void createCompareTables(SQLiteDatabase db)
    {
        try
        {
            String sqlSep = "CREATE TABLE compare_share(path varchar[1000] COLLATE NOCASE,dir int, synctype int,local int,org int,PRIMARY KEY (path));";


            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
            sqlSep = "CREATE TABLE compare_version(path varchar[1000] COLLATE NOCASE,version int,dateline bigint,changekey char[40],local int,org int,synctype int,PRIMARY KEY (path));";


            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

            // compare_sync already carries the columns that updateCompareVersion2to3 through 5to6
            // add: type, file_url, photo_dateline, property and isupdate.
            sqlSep = "CREATE TABLE compare_sync(path varchar[1000] COLLATE NOCASE,parent varchar[1000] COLLATE NOCASE,filename varchar[40], dir int, filehash char[40],filesize bigint,uuidhash char[40],lasttime bigint,lastid int,lastname varchar[50],creatortime bigint,creatorid int,creatorname varchar[50],lock int,locktime bigint,lockid int,lockname varchar[50],status int,version int,diskversion int,actlast bigint,share int,publish INTEGER default 0,type INTEGER default 0,file_url varchar[1000],photo_dateline bigint,property varchar[400],isupdate int default 0,PRIMARY KEY (path));";


            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

        } catch (SQLiteException e) {

        }
    }

    private void createMountsTable(SQLiteDatabase db)
    {
        // storagepoint is declared with no type, so SQLite gives it no type affinity and keeps
        // values in the type they are passed; updateMount16to17 adds the column as VARCHAR[50]
        // instead. There is no try here, so an error escapes onCreate and rolls back every table
        // created in the same call.
        String sqlSep = "CREATE TABLE compare_mounts(" +
                "mountid int," +
                "name varchar[100]," +
                "orgid int," +
                "orgname varchar[100]," +
                "membercount int," +
                "use bigint," +
                "total bigint," +
                "orguse bigint," +
                "orgtotal bigint," +
                "orgdescription varchar[500]," +
                "orgfind int," +
                "orglogurl varchar[200]," +
                "membertype int," +
                "orgbackground varchar[200]," +
                "property varchar[4000]," +
                "orgtype INTEGER default 0," +
                "adddateline bigint default 0," +
                "entid int default 0," +
                "allownotify int default 1, " +
                "memberinitflag int default 0, " +
                "memberdifferdateline bigint default 0, " +
                "ownmemberid int default 0, " +
                "groupcount int default 0, " +
                "roleids varchar[500]," +
                "storagepoint," +
                "PRIMARY KEY (mountid)" +
                ");";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    /**
     * The table has two int columns and no key, so the same parent and sub pair can appear more
     * than once.
     */
    private void createMountsRelative(SQLiteDatabase db)
    {
        String sqlSep = "CREATE TABLE compare_mounts_relative (" +
                "parent int," +
                "sub int" +
                ");";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    private void createEntTable(SQLiteDatabase db)
    {
        // Holds one row per entid. Its later columns, such as roles, the enable flags, membername
        // and entadmin, are the ones the mounts upgrade steps add one at a time.
        String sqlSep = "CREATE TABLE compare_ent(" +
                "entid int," +
                "entname varchar[100]," +
                "addtime varchar[30]," +
                "property varchar[4000]," +
                "adddateline int default 0," +
                "roles varchar[1000]," +
                "enablemanagemember int default 0," +
                "enablecreateorg int default 0," +
                "enablepublishnotice int default 0," +
                "membername varchar[50]," +
                "entadmin int default 0," +
                "entmemberinitflag int default 0," +
                "membercount int default 0," +
                "entsuperadmin int default 0," +
                "PRIMARY KEY (entid)" +
                ");";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    /**
     * 创建"常用库"表
     */
    private void createShortCutsTable(SQLiteDatabase db)
    {
        // The table has a single list column and no key; the schema itself sets no limit on the
        // number of rows.
        String sqlSep = "CREATE TABLE compare_short_cuts(" +
                "list varchar[4000]" +
                ");";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    /**
     * Version 5 introduced compare_mounts_relative, so the upgrade reuses the create method. Like
     * that method, it catches no errors here.
     */
    private void updateMounts4to5(SQLiteDatabase db)
    {
        createMountsRelative(db);
    }

    /**
     * This step must run before updateMount6to7 and the later compare_ent steps. It creates
     * compare_ent with only its first five columns, and those steps add the rest. There is no try,
     * so a failure aborts the whole mounts upgrade and rolls it back.
     */
    private void updateMount5to6(SQLiteDatabase db) {
        String sqlSep = "ALTER TABLE compare_mounts ADD COLUMN entid  INTEGER default 0;";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }

        sqlSep = "CREATE TABLE compare_ent(" +
                "entid int," +
                "entname varchar[100]," +
                "addtime varchar[30]," +
                "property varchar[4000]," +
                "adddateline int default 0," +
                "PRIMARY KEY (entid)" +
                ");";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    private void updateMount6to7(SQLiteDatabase db) {
        // roles is added as varchar[4000]. SQLite does not enforce the declared length.
        String sqlSep = "ALTER TABLE compare_ent ADD COLUMN roles  varchar[4000];";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    private void updateMount7to8(SQLiteDatabase db) {
        // allownotify defaults to 1, matching createMountsTable, so existing mounts read 1 after
        // the upgrade.
        String sqlSep = "ALTER TABLE compare_mounts ADD COLUMN allownotify  INTEGER default 1;";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    /**
     * The five ALTERs share one try. The first failure, for example a duplicate column, skips the
     * rest and is only printed, while the upgrade goes on.
     */
    private void updateMount8to9(SQLiteDatabase db){
        try{
            String sqlSep = "ALTER TABLE compare_mounts ADD COLUMN membercount  int;";

            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

            sqlSep = "ALTER TABLE compare_ent ADD COLUMN enablemanagemember int default 0;";

            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

            sqlSep = "ALTER TABLE compare_ent ADD COLUMN enablecreateorg int default 0;";

            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

            sqlSep = "ALTER TABLE compare_ent ADD COLUMN enablepublishnotice int default 0;";

            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

            sqlSep = "ALTER TABLE compare_ent ADD COLUMN entadmin int default 0;";

            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
        }catch (SQLiteException e){
            e.printStackTrace();
        }
    }

    /**
     * memberdifferdateline is INTEGER here and bigint in createMountsTable. Both give integer
     * affinity in SQLite, so the stored values behave alike. There is no try, so an error rolls
     * back the whole upgrade.
     */
    private void updateMount9to10(SQLiteDatabase db){
        String sqlSep = "ALTER TABLE compare_mounts ADD COLUMN memberinitflag  INTEGER default 0;";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }

        sqlSep = "ALTER TABLE compare_mounts ADD COLUMN memberdifferdateline  INTEGER default 0;";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    /**
     * There is no try here; an error rolls back every mounts step of the same onUpgrade call.
     */
    private void updateMount10to11(SQLiteDatabase db){
        String sqlSep = "ALTER TABLE compare_ent ADD COLUMN entmemberinitflag  INTEGER default 0;";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    /**
     * 版本12更新到版本13
     */
    private void updateMount12to13(SQLiteDatabase db){
        // entsuperadmin defaults to 0, so existing compare_ent rows read 0.
        String sqlSep = "ALTER TABLE compare_ent ADD COLUMN entsuperadmin  INTEGER default 0;";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    /**
     * This step touches both compare_mounts and compare_ent. The three ALTERs run in order with no
     * try, so a failure in a later one also undoes the earlier ones through the upgrade
     * transaction.
     */
    private void updateMount13to14(SQLiteDatabase db){
        String sqlSep = "ALTER TABLE compare_mounts ADD COLUMN ownmemberid int default 0;";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }

        sqlSep = "ALTER TABLE compare_mounts ADD COLUMN groupcount int default 0;";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }

        sqlSep = "ALTER TABLE compare_ent ADD COLUMN membername  VARCHAR[50];";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    /**
     * 版本14更新到版本15
     */
    private void updateMount14to15(SQLiteDatabase db){
        // roleids has no default, so existing compare_mounts rows read null.
        String sqlSep = "ALTER TABLE compare_mounts ADD COLUMN roleids  VARCHAR[500];";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    /**
     * compare_ent.membercount is a separate column from compare_mounts.membercount, which
     * updateMount8to9 adds.
     */
    private void updateMount15to16(SQLiteDatabase db){
        String sqlSep = "ALTER TABLE compare_ent ADD COLUMN membercount int default 0;";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    /**
     * This is the final mounts step; version 17 in getMountsDB matches it.
     */
    private void updateMount16to17(SQLiteDatabase db){
        String sqlSep = "ALTER TABLE compare_mounts ADD COLUMN storagepoint VARCHAR[50];";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    /**
     * Returns true only when the ALTER succeeds. Any Exception is swallowed with no log, and
     * onUpgrade ignores the result.
     */
    private boolean updateMember7to8(SQLiteDatabase db){
        DebugFlag.logInfo(LOG_TAG, "updateMember7to8:");
        boolean ret = false;

        try {
            String sqlSep = "ALTER TABLE contact_member ADD COLUMN outid  varchar[200];";

            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

            ret = true;
        } catch (Exception e) {

        }

        return ret;
    }

    /**
     * Both ALTERs share one try. If adding roleids fails, the child column on contact_group is not
     * added either, and the method returns false.
     */
    private boolean updateMember8to9(SQLiteDatabase db){
        DebugFlag.logInfo(LOG_TAG, "updateMember8to9:");
        boolean ret = false;

        try {
            String sqlSep = "ALTER TABLE contact_member_in_library ADD COLUMN roleids  varchar[500];";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

            sqlSep = "ALTER TABLE contact_group ADD COLUMN child int default 0;";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

            ret = true;
        } catch (Exception e) {

        }

        return ret;
    }

    /**
     * Builds provider.db's two tables. Neither call catches errors, so a failure rolls back the
     * whole onCreate.
     */
    void createProviderTable(SQLiteDatabase db)
    {
        createTableNetInfo(db);
        createTableAccount(db);
    }

    private void createTableNetInfo(SQLiteDatabase db)
    {
        // UNIQUE (uri,_data) ON CONFLICT REPLACE means that inserting a row whose uri and _data
        // match an existing row deletes that row and inserts the new one, which gets a fresh _id
        // from AUTOINCREMENT. uri, _data and account are NOT NULL, and status defaults to 1.
        String sqlSep = " CREATE TABLE netinfo ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uri TEXT" + " NOT NULL, " + "_data" + " TEXT NOT NULL,"
                + "lastmodify" + " INTEGER," + "mimetype" + " TEXT," + "status"
                + " INTEGER default 1 ," + "title" + " TEXT," + "filehash" + " TEXT,"
                + "current" + " INTEGER default 0, " + "total" + " INTEGER,"
                + "operation" + " INTEGER default 0,"
                + "mount_id" + " INTEGER, " + "server_path" + " TEXT, "
                + "type" + " INTEGER,"
                + "visible" + " INTEGER default 0,"
                + "sync" + " INTEGER default 0,"
                + "account" + " TEXT NOT NULL,"
                + "upload_server" + " TEXT,"
                + "upload_session" + " TEXT,"
                + "data_type"+ " INTEGER default 0,"
                + "file_version"+ " TEXT,"
                + "createdateline"  + " BIGINT default 0,"
                + "error_description" + " VARCHAR[200],"
                + "dialogid" + " VARCHAR[50],"
                +  " UNIQUE (uri,_data) ON CONFLICT REPLACE ) ";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    private void createTableAccount(SQLiteDatabase db)
    {
        // A second row with the same domain and name replaces the first through the UNIQUE ON
        // CONFLICT REPLACE rule.
        String sqlSep = " CREATE TABLE account ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "domain" + " TEXT," + "name" + " TEXT,"
				+ " UNIQUE (domain,name)"
                + " ON CONFLICT REPLACE ) " ;

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlSep);
        } else {
            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
        }
    }

    private boolean createMemberTable(SQLiteDatabase db)
    {
        DebugFlag.logInfo(LOG_TAG, "createMemberTable:");
        boolean ret = false;

        try {
            // id is unique only within an entid: the primary key is (id, entid), so id 5 may
            // appear once under each entid. The method returns false if the CREATE throws, and
            // both callers ignore that.
            String sqlSep = "CREATE TABLE contact_member(entid int ,id int,name varchar[50],title varchar[50],letter varchar[50],email varchar[100],phone varchar[50],property varchar[4000] ,state int,outid varchar[200],PRIMARY KEY (id,entid));";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

            ret = true;
        } catch (Exception e) {

        }

        return ret;
    }

    private boolean createGroupTable(SQLiteDatabase db)
    {
        DebugFlag.logInfo(LOG_TAG, "createGroupTable");
        boolean ret = false;

        try {
            // Keyed by (id, entid). parentid and code are stored as given, and the schema links no
            // rows.
            String sqlSep = "CREATE TABLE contact_group(entid int ,id int ,name varchar[100],parentid int,code varchar[2000],count int,child int,property varchar[4000],PRIMARY KEY (id,entid));";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

            ret = true;
        } catch (Exception e) {

        }

        return ret;
    }

    private boolean createMemberInGroupTable(SQLiteDatabase db)
    {
        DebugFlag.logInfo(LOG_TAG, "createMemberInGroupTable");
        boolean ret = false;

        try {
            // Each row links one memberid to a group id under an entid. The three-column key stops
            // the same link from being stored twice.
            String sqlSep = "CREATE TABLE contact_member_in_group(entid int ,id int,memberid int,PRIMARY KEY (id,memberid,entid));";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

            ret = true;
        } catch (Exception e) {

        }

        return ret;
    }

    private boolean createMemberInLibraryTable(SQLiteDatabase db)
    {
        DebugFlag.logInfo(LOG_TAG, "createMemberInLibraryTable");
        boolean ret = false;

        try {
            // Holds one row per (mountid, memberid, entid). roleids is the column that
            // updateMember8to9 adds to older files.
            String sqlSep = "CREATE TABLE contact_member_in_library(entid int ,mountid int,memberid int,membertype int,roleid int,roleids varchar[500],state int,addtime bigint,property varchar[4000],PRIMARY KEY (mountid,memberid,entid));";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

            ret = true;
        } catch (Exception e) {

        }

        return ret;
    }

    private boolean createGroupInLibraryTable(SQLiteDatabase db)
    {
        DebugFlag.logInfo(LOG_TAG, "createGroupInLibraryTable:");
        boolean ret = false;

        try {
            // Keyed by (mountid, entid, groupid), giving one row per groupid in each mountid and
            // entid.
            String sqlSep = "CREATE TABLE contact_group_in_library(entid int ,mountid int ,groupid int,roleid int,path varchar[4000],property varchar[4000],PRIMARY KEY (mountid,entid,groupid));";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

            ret = true;
        } catch (Exception e) {

        }

        return ret;
    }

    /**
     * Runs from onCreate and, for files reaching version 9, from onUpgrade. Keyed by (memberid,
     * entid).
     */
    private boolean createCommonMemberTable(SQLiteDatabase db)
    {
        DebugFlag.logInfo(LOG_TAG, "createCommonMemberTable:");
        boolean ret = false;

        try {
            String sqlSep = "CREATE TABLE common_contact(entid int ,memberid int,outid varchar[200],userid int,membername varchar[50],membertitle varchar[50],memberemail varchar[100],memberphone varchar[50],memberletter varchar[50],state int,PRIMARY KEY (memberid,entid));";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

            ret = true;
        } catch (Exception e) {

        }

        return ret;
    }

    /**
     * Creates two tables, each in its own try, so a failure in the first still lets the second be
     * attempted. Returns false if either CREATE threw, and both callers ignore the result. Both
     * tables are keyed by (mountid, fullpath), giving one row per folder path in each mount.
     */
    private boolean createFolderPermissionTable(SQLiteDatabase db)
    {
        boolean ret = true;

        try {
            String sqlSep = "CREATE TABLE member_folder_permission(mountid int ,fullpath char[4000] ,memberid int ,permission char[4000] ,PRIMARY KEY (mountid,fullpath));";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }
        } catch (Exception e) {
            ret = false;
        }

        try {
            String sqlSep = "CREATE TABLE group_folder_permission(mountid int ,fullpath char[4000] ,groudid int ,permission char[4000] ,PRIMARY KEY (mountid,fullpath));";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sqlSep);
            } else {
                NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db,sqlSep);
            }

        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    /**
     * Closes and clears each shared helper except the provider one, which keeps its instance. Each
     * close and clear happens under the lock object of the matching manager, so it waits for any
     * thread holding that lock. After a field is cleared, the next getter call builds a new
     * helper.
     */
    public static void closeAllDB() {
        synchronized (MountDataBaseManager.getInstance().getLock()) {
            if (mMountDB != null) {
                mMountDB.close();
                mMountDB = null;
            }
        }

        // Compare helpers are closed one mount at a time, each under that mount's CompareManager
        // lock. The whole map is first detached under the class lock, so later calls to
        // getCompareDB start with an empty map.
        SparseArray<DataBaseHelper> compareMaps;
        synchronized (DataBaseHelper.class) {
            compareMaps = mCompareHelperMaps;
            mCompareHelperMaps = null;
        }
        if (compareMaps != null) {
            for (int i = 0; i < compareMaps.size(); i++) {
                int key = compareMaps.keyAt(i);
                synchronized (CompareManager.getInstance(key).getLock()) {
                    // The detached map is read outside the class lock. A getCompareDB call running
                    // at the same time puts its helpers in a new map, not this one.
                    SQLiteOpenHelper db = compareMaps.get(key);
                    db.close();
                }
            }
        }

        // file_sync.db is closed under the NetManager lock.
        synchronized (NetManager.getInstance().getLock()) {
            if (mFileSynDB != null) {
                mFileSynDB.close();
                mFileSynDB = null;
            }
        }

        synchronized (ChatDataBaseManager.getInstance().getLock()) {
            if (mChatDB != null) {
                mChatDB.close();
                mChatDB = null;
            }
        }

        // member.db is closed under the MemberDataManager lock.
        synchronized (MemberDataManager.getInstance().getLock()) {
            if (mMemberDB != null) {
                mMemberDB.close();
                mMemberDB = null;
            }
        }

        DebugFlag.logInfo(LOG_TAG, "DB close complete");
    }
}
