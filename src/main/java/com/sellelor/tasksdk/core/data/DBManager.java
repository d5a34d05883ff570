/*
 * Opens one SQLite database per signed-in user, named by `CacheManager`'s current user DB name,
 * and holds one DAO per table, each built with this helper so all of them share its connection.
 * `instance()` keeps a single process-wide helper and replaces it whenever the current user's DB
 * name differs from the one it was opened with. A new database runs the table SQL and then the
 * index SQL from `DBConfig`. Any version upgrade drops every table, clears stored sync-time
 * markers and recreates the schema, so local data is discarded. `getSyncDAO` maps a sync data-type
 * byte to the DAO that handles that type.
 */
package com.sellelor.tasksdk.core.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.config.DBConfig;
import com.sellelor.tasksdk.common.constants.Constants;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.util.SyncUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

@NBSInstrumented
public class DBManager extends SQLiteOpenHelper {
    private static final String TAG = DBManager.class
            .getSimpleName();

    private Context context;
    private String dbName;

    private ManifestDAO mfDAO;
    private MemberDAO userDAO;
    private SmartManifestDAO smartMfDAO;
    private TagDAO tagDAO;
    private TaskDAO taskDAO;
    private SubTaskDAO subTaskDAO;
    private AttachDAO attachDAO;
    private NotifyDAO notifyDAO;
    private FolderDAO folderDAO;
    private MfMemDAO mfMemDAO;
    private UserSetDAO uSetDAO;
    private MemTopDAO mTopDAO;
    private AtMsgDAO atDAO;
    private TaskAttentionDAO mAttenDAO;
    private TaskChatDraftDAO mDraftDAO;
    private TaskRelevanceDAO mTaskRelevanceDAO;
    private InboxRuleDAO mInboxRuleDAO;
    private MfThirdDAO mfThirdDAO;
    private TaskSourceDAO taskSourceDAO;

    //单例
    private static volatile DBManager instance;

    /**
     * Builds every DAO eagerly with this helper; no database is opened here, since
     * `SQLiteOpenHelper` opens lazily on the first `getReadableDatabase` or `getWritableDatabase`
     * call.
     */
    private DBManager(Context context, String dbName, int version) {
        super(context, dbName, null, version);
        LogUtil.i(TAG, "constructor, dbName = %s, version = %d", dbName, version);
        this.context = context;
        this.dbName = dbName;

        this.mfDAO = new ManifestDAO(this);
        this.userDAO = new MemberDAO(this);
        this.smartMfDAO = new SmartManifestDAO(this);
        this.tagDAO = new TagDAO(this);
        this.taskDAO = new TaskDAO(this);
        this.subTaskDAO = new SubTaskDAO(this);
        this.attachDAO = new AttachDAO(this);
        this.notifyDAO = new NotifyDAO(this);
        this.folderDAO = new FolderDAO(this);
        this.mfMemDAO = new MfMemDAO(this);
        this.uSetDAO = new UserSetDAO(this);
        this.mTopDAO = new MemTopDAO(this);
        this.atDAO = new AtMsgDAO(this);
        this.mAttenDAO=new TaskAttentionDAO(this);
        this.mDraftDAO=new TaskChatDraftDAO(this);
        this.mTaskRelevanceDAO=new TaskRelevanceDAO(this);
        this.mInboxRuleDAO=new InboxRuleDAO(this);
        this.mfThirdDAO=new MfThirdDAO(this);
        this.taskSourceDAO=new TaskSourceDAO(this);
    }

    /**
     * Double-checked locking keyed on the DB name, not on null alone. After a user switch the name
     * differs, so a new helper for the other file is built. After `clear()` the stored name is
     * null, so `String.valueOf(...).equals(null)` is false and a new helper is built too.
     */
    public static DBManager instance() {
        String dbName = CacheManager.instance().getUserDBName();
        if(instance != null && String.valueOf(dbName).equals(instance.dbName)) {
            return instance;
        }
        // Locks on the static `TAG` string. The name is checked again inside the lock because
        // another thread may already have replaced the instance while this one waited.
        synchronized(TAG) {
            if(instance == null || !String.valueOf(dbName).equals(instance.dbName)) {
                // 56 is the schema version handed to `SQLiteOpenHelper`. Opening a file stored
                // with a lower version runs `onUpgrade`, and a higher one runs `onDowngrade`.
                instance = new DBManager(ContextHolder.getContext(), dbName, 56);
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created before indexes because the index statements need the tables to exist.
        initDB(db, DBConfig.USER_DB_INIT_SQL);
        initDB(db, DBConfig.USER_DB_INDEX_INIT_SQL);
        LogUtil.i(TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        LogUtil.i(TAG, "db upgrade, oldVer = %d, newVer = %d", oldVer, newVer);
        try {
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists folder");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists manifest");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists member");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists smart_manifest");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists mf_mem_relation");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists task");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists sub_task");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists attach");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists tag");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists user_settings");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists notify_msg");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists member_top");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists at_msg");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists task_attention");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists task_chat_draft");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists task_relevance");
            NBSSQLiteInstrumentation.execSQL(db,"drop table if exists inbox_rule");
            NBSSQLiteInstrumentation.execSQL(db,"drop table mf_third");
            NBSSQLiteInstrumentation.execSQL(db,"drop table task_source");
        } catch (SQLException e) {
            LogUtil.e(TAG, "drop table exception: ", e);
        }
        // 清除增量信息
        SyncUtil.clearSyncTimeFlag(CacheManager.instance().getUserPref(), Constants.SYNC_ORDER);

        // Recreates the full schema on the same connection, inside the upgrade transaction that
        // `SQLiteOpenHelper` opens around `onUpgrade`.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {
        LogUtil.i(TAG, "nothing to do for db downgrade, oldVer = %d, newVer = %d, do nothing", oldVer, newVer);
    }

    /**
     * Runs one array of statements in a single transaction and skips null or empty entries. On
     * `SQLException` the error is logged and not rethrown. Because `setTransactionSuccessful` was
     * not reached, `endTransaction` rolls back that whole array, and the caller carries on with
     * its next step.
     */
    private void initDB(SQLiteDatabase db, String[] initSqls) {
        try {
            db.beginTransaction();
            for(String sql : initSqls) {
                if(!TextUtils.isEmpty(sql)) {
                    if(!(db instanceof SQLiteDatabase)) {
                        db.execSQL(sql);
                    } else {
                        NBSSQLiteInstrumentation.execSQL(db, sql);
                    }
                }
            }
            db.setTransactionSuccessful();
            LogUtil.i(TAG, "init db successful");
        } catch (SQLException e) {
            LogUtil.e(TAG, "init db failure: ", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * DAOs call this after each query. It has no body, so the database returned by
     * `getReadableDatabase` stays open and is reused by later calls.
     */
    public void close(SQLiteDatabase db) {
    }

    @Override
    protected void finalize() throws Throwable {
        // `close()` here is `SQLiteOpenHelper.close()`, which closes any database still open when
        // the helper is collected.
        close();
        super.finalize();
    }

    public ManifestDAO getMfDAO() {
        return this.mfDAO;
    }

    public MemberDAO getUserDAO() {
        return this.userDAO;
    }

    public TagDAO getTagDAO() {
        return this.tagDAO;
    }

    public SmartManifestDAO getSmartMfDAO() {
        return this.smartMfDAO;
    }

    public TaskDAO getTaskDAO() {
        return this.taskDAO;
    }

    public SubTaskDAO getSubTaskDAO() {
        return this.subTaskDAO;
    }

    public AttachDAO getAttachDAO() {
        return this.attachDAO;
    }

    public FolderDAO getFolderDAO() {
        return this.folderDAO;
    }

    public NotifyDAO getNotifyDAO() {
        return this.notifyDAO;
    }

    public MfMemDAO getMfMemDAO() {
        return this.mfMemDAO;
    }

    public UserSetDAO getuSetDAO() {
        return uSetDAO;
    }

    public MemTopDAO getmTopDAO() {
        return mTopDAO;
    }

    public AtMsgDAO getAtDAO() {
        return atDAO;
    }
    
    public TaskAttentionDAO getAttenDAO() {
    	return mAttenDAO;
    }

    public TaskChatDraftDAO getDraftDAO() {
        return mDraftDAO;
    }

    public TaskRelevanceDAO getTaskRelevanceDAO(){ return mTaskRelevanceDAO; }

    public InboxRuleDAO getInboxRuleDAO() {
        return mInboxRuleDAO;
    }

    public MfThirdDAO getMfThirdDAO() {
        return mfThirdDAO;
    }

    public TaskSourceDAO getTaskSourceDAO() {
        return taskSourceDAO;
    }

    /**
     * Returns null for any code with no case (for example 0, 10, 12, 13, 15 or 17), so callers
     * must check the result. Example: `dataType` 5 yields `taskDAO` and 19 yields `mInboxRuleDAO`.
     * `userDAO`, `atDAO` and `mDraftDAO` have no code and are never returned.
     */
    public ISyncDAO getSyncDAO(byte dataType) {
        ISyncDAO iSyncDAO = null;
        switch(dataType) {
            case 1:
                iSyncDAO = this.smartMfDAO;
                break;
            case 2:
                iSyncDAO = this.folderDAO;
                break;
            case 3:
                iSyncDAO = this.mfDAO;
                break;
            case 4:
                iSyncDAO = this.mfMemDAO;
                break;
            case 5:
                iSyncDAO = this.taskDAO;
                break;
            case 6:
                iSyncDAO = this.subTaskDAO;
                break;
            case 7:
                iSyncDAO = this.attachDAO;
                break;
            case 8:
                iSyncDAO = this.tagDAO;
                break;
            case 9:
                iSyncDAO = this.uSetDAO;
                break;
            case 11:
                iSyncDAO = this.notifyDAO;
                break;
            case 14:
                iSyncDAO = this.mTopDAO;
                break;
            case 16:
                iSyncDAO = this.mAttenDAO;
                break;
            case 18:
                iSyncDAO = this.mTaskRelevanceDAO;
                break;
            case 19:
                iSyncDAO = this.mInboxRuleDAO;
                break;
            case 20:
                iSyncDAO = this.mfThirdDAO;
                break;
            case 21:
                iSyncDAO = this.taskSourceDAO;
                break;
        }
        return iSyncDAO;
    }

    /**
     * Drops all references. After this every getter returns null. The null `dbName` also makes the
     * next `instance()` call build a fresh helper instead of returning this one.
     */
    public void clear() {
        context = null;
        dbName = null;
        mfDAO = null;
        smartMfDAO = null;
        taskDAO = null;
        tagDAO = null;
        subTaskDAO = null;
        attachDAO = null;
        folderDAO = null;
        notifyDAO = null;
        mfMemDAO = null;
        userDAO = null;
        uSetDAO = null;
        mTopDAO = null;
        atDAO = null;
        mAttenDAO = null;
        mDraftDAO = null;
        mTaskRelevanceDAO = null;
        mInboxRuleDAO = null;
        mfThirdDAO = null;
        taskSourceDAO = null;
        LogUtil.i(TAG, "clear");
    }
}
