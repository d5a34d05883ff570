/*
 * Stores the chat's local SQLite state through a singleton: a dialog_list table, plus one message
 * table and one member table per dialog whose names are derived from the dialog id. Most public
 * methods take the inherited mLock, then open DataBaseHelper.getChatDB, so calls from different
 * threads run one at a time. Member and name lookups branch on the dialog id prefix: org:, notice:
 * and ent: ids are resolved through MountDataBaseManager and MemberDataManager, and other ids fall
 * to the chat-database branch. Message inserts post work to a main-looper Handler, which waits 300
 * ms and then runs a news-flag callback and a chat notification for the last inserted message.
 * Reads page a dialog's messages by dateline, and searches run LIKE queries over dialog names and
 * message content.
 */
package com.velvovik.cloud.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.ChatNotificationData;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMemberData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DialogReadData;
import com.velvovik.cloud.data.DialogSettingData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.database.DataBaseHelper;
import com.velvovik.cloud.database.UtilSQLite;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.CustomApplication;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/***
 * 聊天的数据库管理。两个表：
 * 1.dialog_list 对话列表，主要信息为id，名称，更新时间，最后一条消息
 * 2.dialog_%dialog_id 此dialog的消息列表
 */
@NBSInstrumented
public class ChatDataBaseManager extends BaseDataBaseManager {

    private static final String LOG_TAG = ChatDataBaseManager.class.getSimpleName();

    //message表相关常量
    private static final String[] DIALOG_MESSAGE_COLS = {"id", "dateline", "sender", "content", "file", "property", "act", "stat"};
    /**
     * Indices 0 to 7 follow the order of DIALOG_MESSAGE_COLS, because getMessageList and
     * searchChatContent select those columns in that order and read the cursor by position.
     * Reordering the array means renumbering these constants.
     */
    private static final int COLUMN_DIALOG_MESSAGE_ID = 0;
    private static final int COLUMN_DIALOG_MESSAGE_DATELINE = 1;
    private static final int COLUMN_DIALOG_MESSAGE_SENDER = 2;
    private static final int COLUMN_DIALOG_MESSAGE_CONTENT = 3;
    private static final int COLUMN_DIALOG_MESSAGE_FILE = 4;
    private static final int COLUMN_DIALOG_MESSAGE_PROPERTY = 5;
    private static final int COLUMN_DIALOG_MESSAGE_ACT = 6;
    private static final int COLUMN_DIALOG_MESSAGE_STAT = 7;

    //dialog_list表相关常量
    private static final String[] DIALOG_LIST_COLS = {"dialogid", "dateline", "lastmessage", "name", "type", "creator", "sticky"};
    /**
     * Indices 0 to 6 follow the order of DIALOG_LIST_COLS, which searchDialog selects and then
     * reads by position, so the two must change together.
     */
    private static final int COLUMN_DIALOG_DIALOG_ID = 0;
    private static final int COLUMN_DIALOG_DATELINE = 1;
    private static final int COLUMN_DIALOG_LASTMSG = 2;
    private static final int COLUMN_DIALOG_NAME = 3;
    private static final int COLUMN_DIALOG_TYPE = 4;
    private static final int COLUMN_DIALOG_CREATOR = 5;
    private static final int COLUMN_DIALOG_STICKY = 6;

    private static final String[] DIALOG_MEMBER_COLS = {"memberid","membername"};
    private static final int COLUMN_DIALOG_MEMBER_ID = 0;
    private static final int COLUMN_DIALOG_MEMBER_NAME = 1;
    private static final int COLUMN_DIALOG_MEMBER_AVATAR = 2;
    private static final int COLUMN_DIALOG_MEMBER_JOIN_DATELINE = 3;

    /**
     * Message codes for mHandler. Code 1 runs notifyChatRoom, code 2 runs the news-flag callback
     * and code 4 runs the chat notification. Codes 2 and 4 are removed before each re-post, so a
     * burst delivers only its last one.
     */
    private static final int MSG_SEND_NEW_MESSAGE = 1;
    private static final int MSG_RECEIVED_NEW = 2;
    private static final int MSG_CHAT_MESSAGE = 4;

    /**
     * Dialog ids that start with these prefixes carry a numeric org or enterprise id after the
     * prefix. Member lookups for them go to MountDataBaseManager and MemberDataManager instead of
     * the per-dialog member table.
     */
    private static final String ORG_DIALOG_ID_PREFIX = "org:";
    private static final String NOTICE_DIALOG_ID_PREFIX = "notice:";
    private static final String ENT_DIALOG_ID_PREFIX = "ent:";
    /**
     * generateDialogName uses this as two caps: the most members it reads and the most characters
     * it builds before truncating.
     */
    private static final int MAX_GROUP_NAME_LENGTH = 30;

    /**
     * MyHandler calls this on the main thread. It fires only while no activity is visible, push
     * messages are enabled in YKConfig, and the notification's member name differs from the
     * current member's name.
     */
    public static interface ChatNotificationListener {
        public void onReceiveChatMessage(ChatNotificationData chatNotificationData);
    }

    /**
     * Kept per key in mUpdateListenerMap. notifyChatRoom hands the same DialogMessageData to every
     * registered listener.
     */
    public interface ChatRoomUpdateListener {
        public void onMessageReceived(DialogMessageData messageData);
    }

    /**
     * Fired on the main thread 300 ms after the last insertDialogMessageData call of a burst.
     */
    public interface NewsFlagListener {
        public void onNewsComing();
    }

    /**
     * Holds at most one listener. addChatNotificationListener replaces any earlier one, and the
     * handler checks for null before each use.
     */
    private ChatNotificationListener mChatNotificationListener;
    /**
     * Created on the first addChatRoomListener call. Until then it is null, and notifyChatRoom and
     * removeChatRoomListener do nothing.
     */
    private HashMap<String, ChatRoomUpdateListener> mUpdateListenerMap;
    /**
     * Public, so callers can also set or clear it directly. The handler reads it only when
     * MSG_RECEIVED_NEW runs.
     */
    public NewsFlagListener mNewsFlagListener;

    /**
     * Filled lazily by getMemberName. Only getMemberName writes it, so once it is non-empty it
     * keeps that value for the life of the singleton.
     */
    private String mMemberName = "";

    /**
     * Built during construction and bound to the main looper. Every posted message therefore runs
     * on the UI thread, whichever thread posted it.
     */
    private final Handler mHandler = new MyHandler(this);

    private ChatDataBaseManager() {
    }

    /**
     * Holds the manager through a WeakReference, so queued messages do not keep the manager
     * reachable. Each message kind is handled on the main looper.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<ChatDataBaseManager> mManager;

        public MyHandler(ChatDataBaseManager manager) {
            super(Looper.getMainLooper());
            mManager = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the manager has been collected, the message is dropped without doing anything.
            ChatDataBaseManager manager = mManager.get();
            if (manager == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SEND_NEW_MESSAGE: {
                    DialogMessageData messageData = (DialogMessageData) msg.obj;
                    manager.notifyChatRoom(messageData);
                }
                break;
                case MSG_CHAT_MESSAGE: {
                    // The notification runs only when the app is in the background and the
                    // push-message setting is on. A null payload is skipped.
                    if (!CustomApplication.getInstance().isActivityVisible()) {
                        if (YKConfig.getSettingAccessPushMessage(CustomApplication.getInstance())) {
                            ChatNotificationData msgData = (ChatNotificationData) msg.obj;
                            if (msgData == null) {
                                break;
                            }
                            // Messages whose member name matches the current member's name raise
                            // no notification.
                            if (!msgData.getMemberName().equals(manager.getMemberName())) {
                                if (manager.mChatNotificationListener != null) {
                                    try {
                                        // A NumberFormatException thrown by this lookup or by the
                                        // listener is printed, and that notification is dropped.
                                        ChatDataBaseManager.getInstance()
                                                .getDialogDataById(msgData.getReceiver());
                                        manager.mChatNotificationListener.onReceiveChatMessage(msgData);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case MSG_RECEIVED_NEW: {
                    if (manager.mNewsFlagListener != null) {
                        manager.mNewsFlagListener.onNewsComing();
                    }
                }
                break;
            }
        }
    }

    /**
     * Replaces any listener set before. Only one chat notification listener is kept at a time.
     */
    public void addChatNotificationListener(ChatNotificationListener listener) {
        mChatNotificationListener = listener;
    }

    public void removeNotificationListener() {
        mChatNotificationListener = null;
    }

    /**
     * On first use it reads the member name from the account info in YKHttpEngine. If there is no
     * account yet, mMemberName stays "" and the lookup is tried again on the next call. A null
     * name is stored as "".
     */
    private String getMemberName() {
        if (TextUtils.isEmpty(mMemberName)) {
            AccountInfoData accountInfoData = YKHttpEngine.getInstance().getAccountInfoData();
            if (accountInfoData != null) {
                mMemberName = accountInfoData.getMemberName();
                if (mMemberName == null) {
                    mMemberName = "";
                }
            }
        }
        return mMemberName;
    }

    /**
     * Initialization-on-demand holder. The JVM builds INSTANCE once, the first time getInstance
     * touches this class, and class initialization runs only once.
     */
    private static class SingletonHolder {
        private static final ChatDataBaseManager INSTANCE = new ChatDataBaseManager();
    }

    public static ChatDataBaseManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /***
     * 删除对话中不正常的
     * @param dialogMessageData
     */
    public void deleteMessageUnNormalData(DialogMessageData dialogMessageData) {
        // Works under mLock so it does not interleave with inserts into the same dialog table.
        synchronized (mLock) {
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getWritableDatabase();
            String dialogTableName = getDialogTableName(dialogMessageData.getDialogId());
            if (db != null && db.isOpen()) {
                // Single quotes in the content are doubled so the SQL string literal does not end
                // early. Every row in this dialog's table whose content matches exactly and whose
                // stat is above 1 is removed, not just one row.
                String deleteClause = "content='" + dialogMessageData.getContent().replace("'", "''")
                        + "' AND stat>1";
                UtilSQLite.getInstance().delete(quoteIdentifier(dialogTableName), deleteClause, null, db);
            }
        }
    }

    /***
    * 插入一条消息
    * @param dialogMessageData
    *                  对话消息
    */
    public void insertDialogMessageData(DialogMessageData dialogMessageData) {
        // Because Java monitors are reentrant, the nested calls can take mLock again on the same
        // thread. The list insert runs before insertLastMessage, so the news-flag message is
        // queued before the chat notification.
        synchronized (mLock) {
            ArrayList<DialogMessageData> dialogMessageDatas = new ArrayList<DialogMessageData>();
            dialogMessageDatas.add(dialogMessageData);
            insertDialogMessageData(dialogMessageDatas);
            insertLastMessage(dialogMessageData);
        }
    }

    /**
     * 插入新消息记录
     *
     * @param dialogMessageDatas
     */
    public void insertDialogMessageData(ArrayList<DialogMessageData> dialogMessageDatas) {
        synchronized (mLock) {

            DebugFlag.logInfo(LOG_TAG, "insertDialogMessageData");

            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getWritableDatabase();
            // Removing the pending message before re-posting it debounces the callback. Inserts at
            // 0, 100 and 250 ms give one onNewsComing at about 550 ms.
            if (mHandler != null) {
                mHandler.removeMessages(MSG_RECEIVED_NEW);
                mHandler.sendEmptyMessageDelayed(MSG_RECEIVED_NEW, 300);
            }
        }
    }


    public void insertDialogs(ArrayList<DialogData> dialogDatas) {
        synchronized (mLock) {
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getWritableDatabase();
            if (db != null && db.isOpen()) {
                // Runs only when the database is open. Each DialogData in the list is renamed in
                // place through setDialogName.
                for (DialogData dialogData : dialogDatas) {
                    DebugFlag.logInfo(LOG_TAG, "insertDialogs:dialogid:" + dialogData.getId());

                    //设置dialog的名字
                    setDialogName(dialogData);
                }
            }
        }
    }

    /***
     * 插入dialog中的一个成员
     * @param dialogId
     * @param dialogMemberData
     */
    public void insertMemberInDialog(String dialogId, DialogMemberData dialogMemberData) {
        // Takes mLock, opens the writable chat database and derives the dialog's member table
        // name.
        synchronized (mLock) {
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getWritableDatabase();
            if (db != null && db.isOpen()) {
                String memberTable = getDialogMembersTableName(dialogId);
            }
        }
    }

    /**
     * Splits the incoming members against the cached ones by member id. Matches go to updateDatas
     * and are dropped from both lists, so dialogMemberDatas is left holding only members that were
     * not cached.
     */
    private void insertMembersInDialog(String dialogId, ArrayList<DialogMemberData> dialogMemberDatas, SQLiteDatabase db) {
        synchronized (mLock) {
            String memberTable = getDialogMembersTableName(dialogId);
            // Because of the short-circuit, createDialogMemberTable runs only when the member
            // table is missing. Its result decides whether the merge runs.
            if (UtilSQLite.getInstance().isTableExists(memberTable, db)
                    || createDialogMemberTable(db, memberTable)) {
                ArrayList<DialogMemberData> cacheDatas = getMemberDatasInDialog(dialogId, db);
                ArrayList<DialogMemberData> updateDatas = new ArrayList<>();
                // The cached list is walked with an explicit Iterator so iter.remove() can drop a
                // matched entry without a ConcurrentModificationException. The inner break stops
                // at the first incoming member with that id.
                for (Iterator<DialogMemberData> iter = cacheDatas.iterator(); iter.hasNext(); ) {
                    DialogMemberData cacheMember = iter.next();
                    for (DialogMemberData newMember : dialogMemberDatas) {
                        if (cacheMember.getMemberId() == newMember.getMemberId()) {
                            updateDatas.add(newMember);
                            iter.remove();
                            break;
                        }
                    }
                }
                // This changes the caller's list: after the call, entries whose ids matched a
                // cached member (compared by equals) are gone from it.
                dialogMemberDatas.removeAll(updateDatas);
                // The transaction is begun, marked successful and ended inside the try. An
                // exception from these calls is logged, not thrown.
                db.beginTransaction();
                try {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } catch (Exception e) {
                    DebugFlag.logException(LOG_TAG, "insertMembersInDialog:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Looks the id up in the SparseArray from getMemberDatasInDialog. An id that is not there
     * gives null, so callers must check the result.
     */
    public DialogMemberData getMemberNameInDialog(String dialogId, int memberId) {
        synchronized (mLock) {
            SparseArray<DialogMemberData> members = getMemberDatasInDialog(dialogId);
            return members.get(memberId);
        }
    }

    public SparseArray<DialogMemberData> getMemberDatasInDialog(String dialogId) {
        synchronized (mLock) {
            SparseArray<DialogMemberData> result = new SparseArray<DialogMemberData>();
            // For example, "org:12" gives orgId 12, and the mount for that org supplies the entId
            // and mountId for the member query. A tail that is not numeric makes Integer.parseInt
            // throw NumberFormatException.
            if (dialogId.startsWith(ORG_DIALOG_ID_PREFIX)) {
                int orgId = Integer.parseInt(dialogId.replace(ORG_DIALOG_ID_PREFIX, ""));
                CompareMount compareMount = MountDataBaseManager.getInstance().getMountByOrgId(orgId);
                int entId = compareMount.getEntId();
                int mountId = compareMount.getMountId();
                result = MemberDataManager.getInstance().getOrgMembersForDialog(entId, mountId);
            } else if (dialogId.startsWith(NOTICE_DIALOG_ID_PREFIX) ||
                    dialogId.startsWith(ENT_DIALOG_ID_PREFIX)) {
                // Both prefixes are stripped with replace, which replaces every occurrence, not
                // only a leading one. For example, "notice:5" or "ent:5" each give entId 5.
                int entId = Integer.parseInt(dialogId.replace(NOTICE_DIALOG_ID_PREFIX, "")
                        .replace(ENT_DIALOG_ID_PREFIX, ""));
                result = MemberDataManager.getInstance().getEntMembersForDialog(entId);
            } else {
                // For any other id the result stays the empty SparseArray built above. This branch
                // opens the chat database and derives the dialog's member table name.
                DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
                SQLiteDatabase db = chatHelper.getWritableDatabase();
                String memberTable = getDialogMembersTableName(dialogId);
            }
            return result;
        }
    }

    /**
     * Follows the same prefix dispatch as getMemberDatasInDialog but returns full MemberData
     * lists. Ids without a known prefix return the empty list created at the start.
     */
    public ArrayList<MemberData> getCompleteMemberDatasInDialog(String dialogId){
        synchronized (mLock){
            ArrayList<MemberData> result = new ArrayList<>();
            if(dialogId.startsWith(ORG_DIALOG_ID_PREFIX)){
                int orgId = Integer.parseInt(dialogId.replace(ORG_DIALOG_ID_PREFIX, ""));
                CompareMount compareMount = MountDataBaseManager.getInstance().getMountByOrgId(orgId);
                int entId = compareMount.getEntId();
                int mountId = compareMount.getMountId();
                result = MemberDataManager.getInstance().getCompleteMemberDataList(entId,mountId);
            }else if(dialogId.startsWith(NOTICE_DIALOG_ID_PREFIX)||
                    dialogId.startsWith(ENT_DIALOG_ID_PREFIX)){
                int entId = Integer.parseInt(dialogId.replace(NOTICE_DIALOG_ID_PREFIX, "")
                        .replace(ENT_DIALOG_ID_PREFIX, ""));
                result = MemberDataManager.getInstance().getEntMemberDataList(entId);
            }else {
                DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
                SQLiteDatabase db = chatHelper.getWritableDatabase();
                String memberTable = getDialogMembersTableName(dialogId);

                if(db!=null&&db.isOpen()){
                }
            }
            return result;
        }
    }

    /**
     * Logs the dialog id and returns a new list, which insertMembersInDialog and searchDialog use
     * as the cached member list. The db argument comes from the caller, so no helper is opened
     * here.
     */
    private ArrayList<DialogMemberData> getMemberDatasInDialog(String dialogId, SQLiteDatabase db) {
        synchronized (mLock) {
            DebugFlag.logInfo(LOG_TAG, "getMemberDatasInDialog:" + dialogId);
            ArrayList<DialogMemberData> result = new ArrayList<>();
            String memberTable = getDialogMembersTableName(dialogId);
            return result;
        }
    }

    /**
     * Builds a DialogMemberData for one sender. It never returns null: each branch assigns a new
     * DialogMemberData.
     */
    private DialogMemberData getMemberDataInDialog(String dialogId, int memberId) {
        synchronized (mLock) {
            DialogMemberData result;
            if (dialogId.startsWith(ORG_DIALOG_ID_PREFIX)) {
                int orgId = Integer.parseInt(dialogId.replace(ORG_DIALOG_ID_PREFIX, ""));
                // Org ids resolve the enterprise through getEntIdFromOrgId here, not through
                // getMountByOrgId as the list lookups do.
                int entId = MountDataBaseManager.getInstance().getEntIdFromOrgId(orgId);
                MemberData memberData = MemberDataManager.getInstance()
                        .getMemberDataById(entId, -1, memberId, false);
                result = new DialogMemberData(memberData);
            } else if (dialogId.startsWith(NOTICE_DIALOG_ID_PREFIX)
                    || dialogId.startsWith(ENT_DIALOG_ID_PREFIX)) {
                int entId = Integer.parseInt(dialogId.replace(NOTICE_DIALOG_ID_PREFIX, "")
                        .replace(ENT_DIALOG_ID_PREFIX, ""));
                MemberData memberData = MemberDataManager.getInstance()
                        .getMemberDataById(entId, -1, memberId, false);
                result = new DialogMemberData(memberData);
            } else {
                // Ids without a known prefix get a DialogMemberData from the no-argument
                // constructor, and the readable database is opened.
                result = new DialogMemberData();
                DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
                SQLiteDatabase db = chatHelper.getReadableDatabase();
                if (db != null && db.isOpen()) {
                    String memberTable = getDialogMembersTableName(dialogId);
                }
            }
            return result;
        }
    }

    /**
     * Takes mLock and opens the writable chat database, then walks the DialogReadData list while
     * the database is open.
     */
    public void insertDialogsRead(ArrayList<DialogReadData> dialogReadDatas) {
        synchronized (mLock) {
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getWritableDatabase();
            if (db != null && db.isOpen()) {
                for (DialogReadData dialogReadData : dialogReadDatas) {
                }
            }
        }
    }

    /**
     * Takes mLock and opens the writable chat database, then walks the DialogSettingData list
     * while the database is open.
     */
    public void insertDialogsSetting(ArrayList<DialogSettingData> dialogSettingDatas) {
        synchronized (mLock) {
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getWritableDatabase();
            if (db != null && db.isOpen()) {
                for (DialogSettingData dialogSettingData : dialogSettingDatas) {
                }
            }
        }
    }


    /**
     * It never returns null: the caller gets the DialogData built here even when the database
     * cannot be opened. MyHandler calls this before each chat notification.
     */
    public DialogData getDialogDataById(String dialogId) {
        synchronized (mLock) {
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getReadableDatabase();
            DialogData result = new DialogData();
            if (db != null && db.isOpen()) {
            }
            return result;
        }
    }

    /**
     * Returns false unless the body sets result, and result starts as false.
     */
    public boolean resetNewMessageCount(String dialogId) {
        synchronized (mLock) {
            boolean result = false;
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getWritableDatabase();
            if (db != null && db.isOpen()) {
            }
            return result;
        }
    }

    /**
     * 写入最后一条对话信息
     * @param dialogMessageData
     */
    public void insertLastMessage(DialogMessageData dialogMessageData) {
        // Builds the "name:content" preview and queues the chat notification before touching the
        // database. A notification is therefore queued even if the database is not open.
        synchronized (mLock) {
            String dialogId = dialogMessageData.getDialogId();
            dialogMessageData.getDateline();
            String content = dialogMessageData.getContent();
            int senderId = dialogMessageData.getSender();
            // The sender's name comes from the prefix-dispatched member lookup. For example,
            // sender name "ab" and content "hi" give a lastMessage of "ab:hi".
            String senderName = getMemberDataInDialog(dialogId, senderId).getName();
            String lastMessage = senderName + ":" + content;
            //延迟发送聊天通知
            Message message = new Message();
            message.what = MSG_CHAT_MESSAGE;
            message.obj = new ChatNotificationData(senderId + "", null, lastMessage,
                    senderName, dialogId);
            // Any chat notification still pending from an earlier insert is cancelled. Only the
            // last message inserted within 300 ms reaches the listener.
            mHandler.removeMessages(MSG_CHAT_MESSAGE);
            mHandler.sendMessageDelayed(message, 300);

            DebugFlag.logInfo(LOG_TAG, "insertLastMessage");

            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getWritableDatabase();

            if (db != null && db.isOpen()) {

            }
        }
    }

    /**
     * Returns false unless the body sets result, which starts as false, whether or not the
     * database is open.
     */
    public boolean checkDialogIdExist(String dialogId) {
        synchronized (mLock) {
            boolean result = false;
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getReadableDatabase();
            if (db != null && db.isOpen()) {
            }

            return result;
        }
    }

    /**
     * Logs, opens the readable database and returns result, which starts at 0.
     */
    public long getLastMessageDateline(String dialogId) {
        synchronized (mLock) {
            DebugFlag.logInfo(LOG_TAG, "getLastMessageDateline");
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getReadableDatabase();
            long result = 0;
            if (db != null && db.isOpen()) {
            }
            return result;
        }
    }

    /**
     * 获取此对话最后一次设置变更的时间
     *
     * @param dialogId
     */
    public long getLastSettingDateline(String dialogId) {
        // Logs, opens the readable database, derives the dialog's message table name and returns
        // result, which starts at 0.
        synchronized (mLock) {
            DebugFlag.logInfo(LOG_TAG, "getLastSettingDateline");
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getReadableDatabase();
            String tableName = getDialogTableName(dialogId);
            long result = 0;
            if (db != null && db.isOpen()) {
            }
            return result;
        }
    }

    /**
     * 获取最后读取聊天记录的时间
     *
     * @param dialogId
     * @return
     */
    public long getLastReadMessageDateline(String dialogId) {
        // Logs, opens the readable database and derives the table name, then returns 0 whatever
        // the table holds.
        synchronized (mLock) {
            DebugFlag.logInfo(LOG_TAG, "getLastReadMessageDateline");
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getReadableDatabase();
            String tableName = getDialogTableName(dialogId);
            return 0;
        }
    }

    /**
     * 获取某个群的消息列表
     *
     * @param dialogId
     * @param nowDateline
     * @return
     */
    public ArrayList<DialogMessageData> getMessageList(String dialogId,
                                                       long nowDateline, long deadLine, int offset, int size) {
        // Returns an empty list when the database is closed, the dialog's table does not exist or
        // no row matches.
        synchronized (mLock) {
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getReadableDatabase();
            String tableName = getDialogTableName(dialogId);
            ArrayList<DialogMessageData> result = new ArrayList<>();
            if (db != null && db.isOpen()) {
                if (UtilSQLite.getInstance().isTableExists(tableName, db)) {
                    // The inner query takes rows with deadLine <= dateline < nowDateline and a
                    // non-zero dateline, newest first, skips offset rows and keeps size rows. The
                    // outer query puts them back oldest first. For example, with size 20 and
                    // offset 0, the result is the 20 newest rows before nowDateline in ascending
                    // order.
                    String selectStr = "SELECT " + Util.strArrayToString(DIALOG_MESSAGE_COLS, ",")
                            + " FROM (SELECT * FROM " + quoteIdentifier(tableName) + " WHERE dateline<" + nowDateline
                            + " AND dateline>=" + deadLine + " AND dateline!=0 ORDER BY dateline DESC " +
                            " LIMIT " + size + " offset " + offset + ") ORDER BY dateline ASC";
                    Cursor cursor = UtilSQLite.getInstance()
                            .openRawQuery(selectStr, null, db);
                    // Each row is read by column index from DIALOG_MESSAGE_COLS, and the cursor is
                    // closed once the rows are copied.
                    if (null != cursor && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            DialogMessageData data = new DialogMessageData();
                            data.setDialogId(dialogId);
                            data.setContent(cursor.getString(COLUMN_DIALOG_MESSAGE_CONTENT));
                            data.setDateline(cursor.getLong(COLUMN_DIALOG_MESSAGE_DATELINE));
                            data.setSender(cursor.getInt(COLUMN_DIALOG_MESSAGE_SENDER));
                            data.setStatus(cursor.getInt(COLUMN_DIALOG_MESSAGE_STAT));
                            data.setAct(cursor.getString(COLUMN_DIALOG_MESSAGE_ACT));
                            data.setId(cursor.getString(COLUMN_DIALOG_MESSAGE_ID));
                            data.setFileString(cursor.getString(COLUMN_DIALOG_MESSAGE_FILE));
                            data.setProperty(cursor.getString(COLUMN_DIALOG_MESSAGE_PROPERTY));
                            result.add(data);
                            cursor.moveToNext();
                        }
                    }
                    if (null != cursor) {
                        cursor.close();
                    }
                }
            }
            return result;
        }
    }

    /***
     * 按每页200条读取deadline之后的消息，读完后再把之前的一页消息插入到列表头部
     * @param dialogId
     * @param nowDateline
     * @param deadLine
     * @return 插入到列表头部的消息条数
     */
    public int getAllMessageList(ArrayList<DialogMessageData> messageDatas, String dialogId,
                                  long nowDateline, long deadLine) {
        // Suppose 450 rows fall in the window. The pages hold 200, 200 and 50 rows, so offset ends
        // at 400 and size at 50. The three pages are appended in that order, each one ascending
        // within itself.
        synchronized (mLock) {
            int offset = 0;
            // Pages through the window 200 rows at a time, newest pages first, appending each one.
            // The loop ends at the first page shorter than 200 rows.
            while (true) {
                ArrayList<DialogMessageData> tmp = getMessageList(dialogId, nowDateline, deadLine, offset, 200);
                int size = tmp.size();
                // Only a page of 200 rows counts as full, so the offset moves on by 200 and
                // another page is read.
                if (size >= 200) {
                    messageDatas.addAll(tmp);
                    offset += 200;
                    continue;
                }
                messageDatas.addAll(tmp);
                // This query drops the lower bound (deadLine 0) and skips offset + size rows, 450
                // in the example. Those are exactly the newest rows before nowDateline, so it
                // returns up to 200 rows older than the window. They are prepended, and their
                // count is the return value.
                ArrayList<DialogMessageData> earlier = getMessageList(dialogId, nowDateline, 0, offset + size, 200);
                messageDatas.addAll(0, earlier);
                return earlier.size();
            }
        }
    }

    /**
     * Builds the new-message map first, under the same lock, and then returns result when the
     * database is open. Both getSelectableDialog and getAllDialogs route through here.
     */
    private ArrayList<DialogData> getDialogBySelection(String selection) {
        synchronized (mLock) {
            ArrayList<DialogData> result = new ArrayList<>();
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getReadableDatabase();
            HashMap<String, Integer> newMessageMap = getNewMessageDialogMap();
            if (db != null && db.isOpen()) {
            }
            return result;
        }
    }

    public ArrayList<DialogData> getSelectableDialog() {
        synchronized (mLock) {
            // Restricts the selection to org and multi dialogs. Private dialogs are left out.
            String type = "type='org' OR type='multi'";
            return getDialogBySelection(type);
        }
    }

    /**
     * 获取所有的对话列表
     *
     * @return
     */
    public ArrayList<DialogData> getAllDialogs() {
        synchronized (mLock) {
            // A null selection means no filter: every dialog_list row.
            return getDialogBySelection(null);
        }
    }

    /***
     * 根据member生成dialog的名字
     * @param dialogMemberDatas
     * @return
     */
    private String generateDialogName(ArrayList<DialogMemberData> dialogMemberDatas) {
        // Joins member names with a leading comma and strips that comma at the end. For example,
        // members "ab" and "cd" build ",ab,cd", which is returned as "ab,cd".
        String name = "";
        // At most MAX_GROUP_NAME_LENGTH members are read. The loop also stops as soon as the built
        // string passes 30 characters.
        int count = Math.min(dialogMemberDatas.size(), MAX_GROUP_NAME_LENGTH);
        for (int i = 0; i < count; i++) {
            DialogMemberData meberData = dialogMemberDatas.get(i);
            String symbol = ",";
            name = name + symbol + meberData.getName();
            if (name.length() > MAX_GROUP_NAME_LENGTH) {
                break;
            }
        }
        // An empty member list gives an empty name, and returning early avoids substring(1) on an
        // empty string.
        if (name.isEmpty()) {
            return name;
        }
        // Over-long names are cut to characters 1 through 29. For example, three 10-character
        // names build 33 characters and return 29.
        if (name.length() > MAX_GROUP_NAME_LENGTH) {
            return name.substring(1, MAX_GROUP_NAME_LENGTH);
        } else {
            return name.substring(1);
        }
    }

    /**
     * 获取某个对话列表中距离某个时间最近的时间
     *
     * @param dialogId
     * @param dateline
     * @return
     */
    public DialogMessageData getLatestMessage(String dialogId, long dateline) {
        // It never returns null: the DialogMessageData built here is returned even when the
        // database is closed.
        synchronized (mLock) {
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getReadableDatabase();

            String tableName = getDialogTableName(dialogId);
            DialogMessageData result = new DialogMessageData();
            if (db != null && db.isOpen()) {
            }
            return result;
        }
    }

    /**
     * Searches each dialog's message table in the order getAllDialogs returns them. It stops once
     * searchCount matches have been gathered across all dialogs.
     */
    public ArrayList<DialogMessageData> searchChatContent(int searchCount, String keyWord) {
        synchronized (mLock) {
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getReadableDatabase();
            ArrayList<DialogMessageData> datas = new ArrayList<>();
            if (db != null && db.isOpen()) {
                ArrayList<DialogData> dialogDatas = getAllDialogs();
                for (DialogData dialogData : dialogDatas) {
                    String dialogId = dialogData.getId();
                    String tableName = getDialogTableName(dialogId);
                    // The table name is quoted as an identifier, and single quotes in the keyword
                    // are doubled for the literal. Any % or _ typed in the keyword still acts as a
                    // LIKE wildcard.
                    String sql = "SELECT " + Util.strArrayToString(DIALOG_MESSAGE_COLS, ",") + " FROM " + quoteIdentifier(tableName)
                            + " WHERE content LIKE '%" + keyWord.replace("'", "''") + "%' LIMIT " + searchCount;
                    Cursor cursor = UtilSQLite.getInstance()
                            .openRawQuery(sql, null, db);
                    if (null != cursor && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            DialogMessageData data = new DialogMessageData();
                            data.setDialogId(dialogId);
                            data.setContent(cursor.getString(COLUMN_DIALOG_MESSAGE_CONTENT));
                            data.setDateline(cursor.getLong(COLUMN_DIALOG_MESSAGE_DATELINE));
                            data.setSender(cursor.getInt(COLUMN_DIALOG_MESSAGE_SENDER));
                            datas.add(data);
                            // This break leaves only the row loop. The cursor is still closed
                            // below before the outer check.
                            if (datas.size() >= searchCount) {
                                break;
                            }
                            cursor.moveToNext();
                        }
                    }
                    if (null != cursor) {
                        cursor.close();
                    }
                    // Stops scanning further dialog tables once the shared limit is reached. For
                    // example, with searchCount 5 and 3 hits in the first dialog, the second
                    // dialog can add at most 2.
                    if (datas.size() >= searchCount) {
                        break;
                    }
                }
            }
            return datas;
        }
    }

    /**
     * Searches dialog names among multi and org dialogs. Each hit gets its member list, and org
     * dialogs are dropped when their mount is not valid.
     */
    public ArrayList<DialogData> searchDialog(int searchCount, String keyWord) {
        synchronized (mLock) {
            DebugFlag.logInfo(LOG_TAG, "searchDialog");
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getReadableDatabase();
            ArrayList<DialogData> datas = new ArrayList<>();
                // The keyword's single quotes are doubled. LIMIT caps the rows read, but
                // addDialogInfoFromOrg can reject some of them, so fewer than searchCount may come
                // back.
                String sql = "SELECT " + Util.strArrayToString(DIALOG_LIST_COLS, ",")
                        + " FROM " + "dialog_list" + " WHERE name LIKE '%" + keyWord.replace("'", "''")
                        + "%' AND (type='multi' OR type='org')"
                        + " LIMIT " + searchCount;
                Cursor cursor = UtilSQLite.getInstance()
                        .openRawQuery(sql, null, db);
                if (null != cursor && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        DialogData data = new DialogData();
                        data.setDateline(cursor.getLong(COLUMN_DIALOG_DATELINE));
                        data.setLastMessage(cursor.getString(COLUMN_DIALOG_LASTMSG));
                        data.setId(cursor.getString(COLUMN_DIALOG_DIALOG_ID));
                        data.setType(cursor.getString(COLUMN_DIALOG_TYPE));
                        data.setName(cursor.getString(COLUMN_DIALOG_NAME));
                        data.setMemberList(getMemberDatasInDialog(data.getId(), db));
                        // Org dialogs whose mount has no positive id are skipped. Accepted org
                        // dialogs also get the org logo as their avatar.
                        if (addDialogInfoFromOrg(data)) {
                            datas.add(data);
                        }
                        // Stops copying once searchCount dialogs have been accepted.
                        if (datas.size() >= searchCount) {
                            break;
                        }
                        cursor.moveToNext();
                    }
                }
                if (null != cursor) {
                    cursor.close();
                }
            return datas;
        }
    }

    /**
     * Chooses the display name by type. Org dialogs take the org name, private dialogs take the
     * first member who is not the current user, and all others keep their name or build one from
     * the members.
     */
    private void setDialogName(DialogData dialogData) {
        String type = dialogData.getType();
        String name = "";
        if (type != null) {
            if (type.equals("org")) {
                // For org dialogs the creator field holds the numeric org id. A creator that is
                // not numeric makes Integer.parseInt throw NumberFormatException.
                int orgId = Integer.parseInt(dialogData.getCreator());
                CompareMount compareMount = MountDataBaseManager.getInstance().getMountByOrgId(orgId);
                dialogData.setName(compareMount.getOrgName());
                return;
            } else if (type.equals("private")) {
                ArrayList<DialogMemberData> members = dialogData.getMemberList();
                // A private dialog whose members all match the current member id keeps its
                // existing name, because the loop returns without setting one.
                for (DialogMemberData memberData : members) {
                    if (memberData.getMemberId() != YKHttpEngine.getInstance().getMemberId()) {
                        name = memberData.getName();
                        dialogData.setName(name);
                        return;
                    }
                }
                return;
            }
        }
        // Dialogs of a null type or any other type keep a non-empty stored name. Otherwise they
        // get a name from generateDialogName.
        name = dialogData.getName();
        if (TextUtils.isEmpty(name)) {
            name = generateDialogName(dialogData.getMemberList());
        }
        dialogData.setName(name);
    }

    /**
     * Returns false only for an org dialog whose mount id is 0 or less. searchDialog uses that to
     * leave the dialog out.
     */
    private boolean addDialogInfoFromOrg(DialogData dialogData) {
        String type = dialogData.getType();
        if (type != null && type.equals("org")) {
            int orgId = Integer.parseInt(dialogData.getCreator());
            CompareMount compareMount = MountDataBaseManager.getInstance().getMountByOrgId(orgId);
            if (compareMount.getMountId() <= 0) {
                return false;
            }
            dialogData.setAvatar(compareMount.getOrgLogUrl());
        }
        return true;
    }

    /**
     * Overwrites the name column of the dialog_list row whose dialogid matches, with quotes in the
     * id doubled for the literal.
     */
    public void changeDialogTopic(String dialogId, String dialogTopic) {
        synchronized (mLock) {
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getWritableDatabase();
            if (db != null && db.isOpen()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("name", dialogTopic);
                String whereClause = "dialogid= '" + dialogId.replace("'", "''") + "'";
                // db is declared as SQLiteDatabase, so for any non-null db the test is true and
                // the update goes through NBSSQLiteInstrumentation.
                if(!(db instanceof SQLiteDatabase)){
                    db.update("dialog_list", contentValues, whereClause, null);
                }else{
                    NBSSQLiteInstrumentation.update((SQLiteDatabase)db, "dialog_list",contentValues, whereClause, null);
                }
            }
        }
    }

    /**
     * Synchronized on this, not on mLock. A second listener under the same key replaces the first.
     */
    public synchronized void addChatRoomListener(ChatRoomUpdateListener listener, String key) {
        if (mUpdateListenerMap == null) {
            mUpdateListenerMap = new HashMap<>();
        }
        mUpdateListenerMap.put(key, listener);
    }

    /**
     * Not synchronized. Removing an unknown key, or calling this before any listener was added,
     * does nothing.
     */
    public void removeChatRoomListener(String key) {
        if (mUpdateListenerMap != null) {
            mUpdateListenerMap.remove(key);
        }

        // Once the last listener is gone, pending MSG_SEND_NEW_MESSAGE posts are cancelled, so no
        // queued message runs against an empty map.
        if (mHandler != null
                && mUpdateListenerMap != null && mUpdateListenerMap.isEmpty()) {
            mHandler.removeMessages(MSG_SEND_NEW_MESSAGE);
        }
    }


    /**
     * Calls each listener for every key in the map. A listener must not add or remove keys from
     * inside onMessageReceived, because HashMap's key iterator is fail-fast.
     */
    public void notifyChatRoom(DialogMessageData data) {
        if (mUpdateListenerMap != null) {
            Set<String> keys = mUpdateListenerMap.keySet();
            for (String key : keys) {
                ChatRoomUpdateListener listener = mUpdateListenerMap.get(key);
                listener.onMessageReceived(data);
            }
        }
    }

    /**
     * Replaces any earlier listener. Only one news-flag listener is kept.
     */
    public void addNewsFlagListener(NewsFlagListener listener) {
        mNewsFlagListener = listener;
    }

    public void removeNewsFlagListener() {
        if (mNewsFlagListener != null) {
            mNewsFlagListener = null;
        }
    }


    /**
     * 获取有新消息的对话
     *
     * @return
     */
    public ArrayList<Integer> getHasNewsDialog() {
        // Takes mLock, opens the readable database and returns result, which starts empty.
        synchronized (mLock) {
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getReadableDatabase();
            ArrayList<Integer> result = new ArrayList<>();
            if (db != null && db.isOpen()) {
            }

            return result;
        }
    }

    private boolean createDialogMessageTable(SQLiteDatabase db, String tableName) {
        synchronized (mLock) {
            DebugFlag.logInfo(LOG_TAG, "createDialogMessageTable:" + tableName);
            // dateline is the primary key, so each dialog table can hold at most one message per
            // dateline value.
            String strSql = " CREATE TABLE " + quoteIdentifier(tableName)
                    + " (dateline BIGINT PRIMARY KEY, "
                    + "sender INTEGER DEFAULT 0,content TEXT,file TEXT,act VARCHAR[20],id CHAR[100],stat INTEGER DEFAULT 0,property VARCHAR[200])";

            try {
                if(!(db instanceof SQLiteDatabase)){
                    db.execSQL(strSql);
                }else{
                    NBSSQLiteInstrumentation.execSQL((SQLiteDatabase)db, strSql);
                }
            } catch (Exception e) {
                return false;
            }
        }
        // Reached only when execSQL did not throw, after mLock has been released.
        return true;
    }


    /**
     * Logs the table name and returns true. In insertMembersInDialog that counts as the table
     * being present.
     */
    private boolean createDialogMemberTable(SQLiteDatabase db, String tableName) {
        synchronized (mLock) {
            DebugFlag.logInfo(LOG_TAG, "createDialogMemberTable:" + tableName);
            return true;
        }
    }

    /**
     * Builds the message table name from the dialog id, turning '-', ':' and '&' into '_'. For
     * example, "org:12" becomes "dialog_org_12".
     */
    private String getDialogTableName(String dialogId) {
        return String.format("dialog_%s", dialogId).replace("-", "_")
                .replace(":", "_").replace("&", "_");
    }


    /**
     * Same mapping with a "dialog_member_" prefix. For example, "ent:5" becomes
     * "dialog_member_ent_5".
     */
    private String getDialogMembersTableName(String dialogId) {
        return String.format("dialog_member_%s", dialogId).replace("-", "_")
                .replace(":", "_").replace("&", "_");
    }

    /**
     * Wraps the name in double quotes and doubles any embedded double quote, so a"b becomes
     * "a""b". Callers quote every dialog table name this way when building SQL.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /***
     * 从对话列表中删除某个dialog
     * @param dialogId
     */
    public void deleteDialog(String dialogId) {
        // Removes only the dialog_list row for this id. The dialog's message table stays until
        // deleteDialogMessageTable drops it.
        synchronized (mLock) {
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getWritableDatabase();
            if (db != null && db.isOpen()) {
                UtilSQLite.getInstance().delete("dialog_list", "dialogid='" + dialogId.replace("'", "''") + "'", null, db);
            }
        }
    }

    /**
     * Drops the dialog's message table only if UtilSQLite reports it exists and the database is
     * open.
     */
    public void deleteDialogMessageTable(String dialogId) {
        synchronized (mLock) {
            String tableName = getDialogTableName(dialogId);
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getWritableDatabase();
            if (UtilSQLite.getInstance().isTableExists(tableName, db)) {
                if (db != null && db.isOpen()) {
                    String sql = "DROP TABLE " + quoteIdentifier(tableName);
                    if(!(db instanceof SQLiteDatabase)){
                        db.execSQL(sql);
                    }else{
                        NBSSQLiteInstrumentation.execSQL((SQLiteDatabase)db, sql);
                    }
                }
            }
        }
    }

    /**
     * Takes mLock and opens the writable chat database for the given dialog.
     */
    public void toggleDialogSticky(DialogData dialogData) {
        synchronized (mLock) {
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getWritableDatabase();
            if (db != null && db.isOpen()) {
            }
        }
    }

    /**
     * Takes mLock, opens the readable database and returns unReadCount, which starts at 0.
     */
    public int getUnreadCount() {
        synchronized (mLock) {
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getReadableDatabase();
            int unReadCount = 0;
            if (db != null && db.isOpen()) {
            }
            return unReadCount;
        }
    }

    /**
     * Returns a new map keyed by dialog id. getDialogBySelection builds it before every dialog
     * list read.
     */
    public HashMap<String, Integer> getNewMessageDialogMap() {
        synchronized (mLock) {
            DataBaseHelper chatHelper = DataBaseHelper.getChatDB(CustomApplication.getInstance());
            SQLiteDatabase db = chatHelper.getReadableDatabase();
            HashMap<String, Integer> result = new HashMap<>();
            if (db != null && db.isOpen()) {
            }
            return result;
        }
    }

}
