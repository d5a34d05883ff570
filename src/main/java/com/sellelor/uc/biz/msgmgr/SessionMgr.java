/*
 * Keeps the chat-session layer of the client in one singleton. It saves pushed, offline and pulled
 * messages through the DAOs, builds or updates each session's summary row, sends UI broadcasts and
 * decides whether a system notification is shown and how it looks. Session-list and per-session
 * history pulls record their progress as marker rows in the timestamp DAO ('s' for session lists,
 * 't' per chat session) and in the "last_sessionsync_time" preference, so the next pull resumes
 * from the right point. Deleting or clearing messages moves those points past the removed
 * messages. A chatSessionID packs the conversation type into its upper 32 bits and the peer or
 * group id into its lower 32 bits. The instance also tracks the currently open chat, per-session
 * sync flags and a first-sync state shared by its callers.
 */
package com.sellelor.uc.biz.msgmgr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.sellelor.tasksdk.ui.notify.TaskNotifyActivity;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.MainActivity;
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.activity.appcenter.AppMsgListActivity;
import com.sellelor.uc.activity.appcenter.BBSBoardListActivity;
import com.sellelor.uc.activity.chat.ChatRoomActivity;
import com.sellelor.uc.activity.common.WebViewUi;
import com.sellelor.uc.activity.conf.ConferenceMsgActivity;
import com.sellelor.uc.activity.contact.ContacterTask;
import com.sellelor.uc.activity.msgmgr.CommonMsgListActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.MessageDAO;
import com.sellelor.uc.base.db.SessionInfoDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.NotificationUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.biz.conf.ConfCalendarMgr;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.settings.AppInfo;
import com.sellelor.uc.biz.settings.AppInfoMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.mq.msgsender.MessageDeliver;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.sdk.UCConfig;
import com.sellelor.uc.sdk.UCSessionsCallback;
import com.sellelor.uc.thrift.APIOAContent;
import com.sellelor.uc.thrift.APITextDetailType;
import com.sellelor.uc.thrift.SystemProtoMessageType;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * 会话消息管理
 *
 */
@NBSInstrumented
public class SessionMgr
{
    private static final String TAG = "SessionMgr";

    /**
     * Timestamp of the session-list item that updateLastDraft compares against: when a session's
     * lastUpdateTimestamp is older than this value, it sends a clear broadcast instead of a
     * session broadcast. It is set only through setLastItemUpdateTimetamp and starts at 0.
     */
    private long             lastItemUpdateTimetamp = 0;

    // Map<SessionEventID, SyncFlag> => Map<会话ID(ChatSessionID), 消息同步标志>（true:已同步; false:未同步）
    private LongSparseArray<Boolean> sessionSyncFlagList;

    /**
     * Written by processNotify each time an ordinary (non group-remind) message passes every
     * suppression check. It is volatile so that a write from a worker thread is visible to other
     * threads.
     */
    private volatile long lastPromptTime;
    /**
     * Chat session whose screen is currently shown, or 0 when none is. processBuildSession reads
     * it to skip incrementing the unread count, and processNotify reads it to skip prompting.
     */
    private long          curChatSessionID;
    /**
     * Set to 0 by the constructor and by clearSessionCache(true). Other values come only from
     * callers through setFirstSyncState.
     */
    private int           firstSyncState;

    /**
     * Private so that getInstance is the only way to obtain the manager. The sync-flag map starts
     * empty, so every session reads as unsynced until putSyncFlag is called.
     */
    private SessionMgr()
    {
        super();

        sessionSyncFlagList = new LongSparseArray<>();

        firstSyncState = 0;
    }

    /**
     * Volatile so that the double-checked creation in getInstance never publishes a partly built
     * object to another thread.
     */
    private static volatile SessionMgr instance = null;

    /**
     * Double-checked locking: the unsynchronized null test keeps later calls lock-free, and the
     * second test inside the class lock stops two threads that both saw null from creating two
     * instances.
     */
    public static SessionMgr getInstance()
    {
        if (instance == null)
        {
            synchronized (SessionMgr.class)
            {
                if (instance == null)
                {
                    instance = new SessionMgr();
                }
            }
        }

        return instance;
    }

    public int getFirstSyncState()
    {
        // This getter and the other accessors for firstSyncState and curChatSessionID all lock on
        // the same interned string literal, so reads and writes of these two fields exclude each
        // other. They do not use the instance monitor taken by the synchronized methods.
        synchronized ("SessionMgr")
        {
            return firstSyncState;
        }
    }

    public void setFirstSyncState(int firstSyncState)
    {
        synchronized ("SessionMgr")
        {
            this.firstSyncState = firstSyncState;
        }
    }

    public long getCurChatSessionID()
    {
        synchronized ("SessionMgr")
        {
            return curChatSessionID;
        }
    }

    public void setCurChatSessionID(long curChatSessionID)
    {
        synchronized ("SessionMgr")
        {
            this.curChatSessionID = curChatSessionID;
        }
    }

    /**
     * Clears the open-session id only if it still equals the given id. For example, screen A sets
     * 5, screen B then sets 7, and A closing calls reset(5): the id stays 7, so B keeps
     * suppressing its own prompts.
     */
    public void resetCurChatSessionID(long chatSIDCondition)
    {
        synchronized ("SessionMgr")
        {
            if (curChatSessionID == chatSIDCondition)
            {
                curChatSessionID = 0;
            }
        }
    }

    /**
     * A session with no entry counts as not synced (false), the same as one explicitly marked
     * false.
     */
    public boolean getSyncFlag(long chatSessionID)
    {
        Boolean flag = sessionSyncFlagList.get(chatSessionID);
        if (flag != null)
        {
            return flag.booleanValue();
        }

        return false;
    }

    public void putSyncFlag(long chatSessionID, boolean syncFlag)
    {
        // Set to true by processSyncTimeStamp after a per-session page has been stored. The map is
        // emptied by clearSyncFlag.
        sessionSyncFlagList.put(chatSessionID, syncFlag);
    }

    public void clearSyncFlag()
    {
        sessionSyncFlagList.clear();
    }

    /**
     * 发送会话标题更新广播
     * @param chatSessionID 会话ID
     * @param sessionTitle 会话标题
     */
    public synchronized void updateSessionTitle(long chatSessionID, String sessionTitle)
    {
        // Ignores ids of 0 or below and empty or null titles, so no broadcast is sent for them.
        if (chatSessionID > 0 && !TextUtils.isEmpty(sessionTitle))
        {
            BroadcastUtil.sendSTitleUpdateBroadcast(chatSessionID, sessionTitle, null);
        }
    }

    /**
     * 查询所有新消息总数
     * @return 所有新消息数
     */
    public synchronized int calculateTotalMsgNum()
    {
        // Falls back to 0 if the DAO query fails or returns a body that is not an Integer.
        int totalNewMsgNum = 0;

        // 排除不计入总数的会话
        int[] sessionTypeExclude = { Constants.SESSION_TYPE_CONFERENCE, Constants.SESSION_TYPE_TODO_TASK, Constants.SESSION_TYPE_ROOM_MANAGER };
        // The forum session is excluded by id, not by type, because it is not one of the excluded
        // types listed just above.
        long[] sessionIDExclude = {BBSUtil.getBBSChatSessionID()};

        // The DAO sums the unread counts over every session whose type is not in the first array
        // and whose id is not in the second.
        ReturnMessage rm = AppFactory.getSessionInfoDAO().queryTotalNewMsgNum(sessionTypeExclude, sessionIDExclude);
        if (rm.isSuccessFul() && (rm.body instanceof Integer))
        {
            totalNewMsgNum = (Integer) rm.body;
        }
        else
        {
            LogUtil.w(TAG, "calculateTotalMsgNum->invalid rm: %s", rm);
        }

        return totalNewMsgNum;
    }

    // 获取缓存记录列表
    public synchronized Collection<Message> getMsgListFromCache(long chatSessionID)
    {
        LogUtil.d(TAG, "getMsgListFromCache");

        return null;
    }

    public synchronized void putMsgListToCache(long chatSessionID, Collection<Message> msgList)
    {
        LogUtil.d(TAG, "putMsgListToCache");
    }

    /**
     * 重新初始化session相关信息
     * @param clearFlag 是否清除同步标志
     */
    public synchronized void clearSessionCache(boolean clearFlag)
    {
        // When clearFlag is false this does nothing. When it is true, every session becomes
        // unsynced again and the first-sync state goes back to 0.
        if (clearFlag)
        {
            clearSyncFlag();
            setFirstSyncState(0);
        }
    }

    /**
     * 根据会话ID从本地获取会话信息
     * @param chatSessionID 会话ID
     * @return 会话信息
     */
    public SessionInfo getSessionInfoFromLocal(long chatSessionID)
    {
        LogUtil.d(TAG, "getsInfoLocal->chatSessionID = %d", chatSessionID);

        // On success the body is returned as is, so a successful query with no row yields whatever
        // body the DAO supplied. Any failure returns null after logging the error code.
        ReturnMessage rm = AppFactory.getSessionInfoDAO().querySessionInfo(chatSessionID);
        if (rm.isSuccessFul())
        {
            return (SessionInfo)rm.body;
        }
        else
        {
            LogUtil.i(TAG, "getSInfoLocal->error code = %d", rm.errorCode);
            return null;
        }
    }

    /**
     * 获取离线数据拉取开始的时间段
     * @return 拉取开始的时间段
     */
    public long getOfflineStartTime()
    {
        // Takes the later of two values: the timestamp from queryLastMsg(0) and the stored session
        // sync time. For example, a last message at 1000 and a stored sync time of 1200 give 1200.
        // If no message is found the first value stays 0, so the stored time alone decides.
        long lastMsgTime = 0;
        ReturnMessage rm = AppFactory.getMessageDAO().queryLastMsg(0);
        if (rm.isSuccessFul())
        {
            lastMsgTime = ((Message) (rm.body)).timestamp;
        }

        Long lastSessionSyncTime = PreferenceMgr.getUserInstance().getLongConfigValue("last_sessionsync_time");
        lastMsgTime = Math.max(lastMsgTime, lastSessionSyncTime);

        LogUtil.i(TAG, "getOfflineStartTime->offlineStartTime = %d", lastMsgTime);

        return lastMsgTime;
    }

    /**
     * 处理回调推送的消息<br>
     * @param msg 消息
     */
    public ReturnMessage processPushMsg(final Message msg)
    {
        // Pipeline for one pushed message: save it, build or update its session, broadcast to the
        // chat and session lists, then maybe notify. A null message returns code 101 without
        // touching the database.
        ReturnMessage rm;

        if (null == msg)
        {
            LogUtil.e(TAG, "processPushMsg->param of msg is null");
            rm = new ReturnMessage(101);
            return rm;
        }

        // A message the user sent is echoed back by the server with the same id. The local
        // temporary copy is removed first so the saved server copy is not shown next to it. A
        // failed removal is only logged, and the save still goes ahead.
        boolean fromMe = msg.isFromMe();
        if(fromMe)
        {
            ReturnMessage tempRm = AppFactory.getMessageDAO().delTempMsg(msg.id);
            if(!tempRm.isSuccessFul())
            {
                LogUtil.w(TAG, "processPushMsg->unexpect del temp msg %s", msg);
            }
        }

        rm = AppFactory.getMessageDAO().saveMsg(msg);

        // 未创建表，则重试
        if (rm.errorCode == 150)
        {
            rm = AppFactory.getMessageDAO().saveMsg(msg);
        }

        // 需要创建会话的消息类型
        if (rm.errorCode != 1201)
        {
            // 发送聊天消息广播
            BroadcastUtil.sendChatMsgBroadcast(msg);

            // 收到新消息，需要显示在最近会话消息列表中
            SessionInfo sInfo = processBuildSession(msg);

            // 发送会话广播
            BroadcastUtil.sendSessionBroadcast(sInfo);

            // 自己发的消息不需要通知
            if (!fromMe)
            {
                // 获取通知配置开关
                UCConfig sessionConfig = MyApplication.getInstance().getConfig();
                // Notification defaults to on when no configuration is set. Otherwise app sessions
                // use the app-message switch and all other sessions use the common-message switch.
                boolean needNotify = true;
                if (null != sessionConfig)
                {
                    if(sInfo.getConversationType() == Constants.SESSION_TYPE_APPLY)
                    {
                        needNotify = sessionConfig.isAppMsgNotify();
                    }
                    else
                    {
                        needNotify = sessionConfig.isCommonMsgNotify();
                    }
                }

                if (sInfo.getConversationType() == Constants.SESSION_TYPE_APPLY)
                {
                    // 应用消息交由回调处理
                    UCSessionsCallback sessionsCallback = MyApplication.getInstance().getSessionsCallback();
                    // The callback receives the session identity, its title, the detail URL when
                    // the last message carries OA content (null otherwise) and the message itself.
                    int id = sInfo.getIdentify();
                    String url = null;
                    if (sInfo.lastMsg.content instanceof APIOAContent)
                    {
                        url = ((APIOAContent) sInfo.lastMsg.content).detailURL;
                    }
                    
                    // The callback is consulted only when one is registered and the identity is
                    // not that single excluded value. A true return turns off the notification but
                    // leaves sound and broadcast handling to the code above.
                    if (null != sessionsCallback && id != 10488557)
                    {
                        // 如果callback返回true，则系统不做通知栏展示
                        if (sessionsCallback.handleApplyMsg(id, sInfo.sessionTitle, url, sInfo.lastMsg))
                        {
                            needNotify = false;
                        }
                    }
                }
                
                // 是否接管通知判断
                UCConfig config = MyApplication.getInstance().getConfig();
                // When isBJCG is set on the configuration, no notification is shown here, whatever
                // the switches and callback decided.
                if(null != config && config.isBJCG)
                {
                    needNotify = false;
                }
                
                if (needNotify)
                {
                    // 消息提示
                    processNotify(sInfo);
                }
            }
        }

        // The result reflects only the save. The broadcast, session and notification steps never
        // change it.
        return rm;
    }

    /**
     * 发送会话更新广播，用于通知UI更新@ 状态
     * @param chatSessionID 会话ID
     */
    public void sendBroadcastForAtFlagUpdate(long chatSessionID)
    {
        // Rebuilds the stored session with its newest message and a fresh title, then rebroadcasts
        // it so the list can redraw the @ marker. If the session row is missing, nothing is sent.
        SessionInfo sessionInfo = SessionMgr.getInstance().getSessionInfoFromLocal(chatSessionID);
        if (null == sessionInfo)
        {
            return;
        }

        ReturnMessage rm = AppFactory.getMessageDAO().queryLastMsg(chatSessionID);

        // When no last message is found, the session keeps the lastMsg it was loaded with.
        if (null != rm && rm.isSuccessFul() && null != rm.body)
        {
            Message lastMsg = (Message) rm.body;
            sessionInfo.lastMsg = lastMsg;
        }

        sessionInfo.initSessionTitleFromLocal();
        // A missing title or a missing avatar both cause a server lookup, but only the returned
        // title is assigned here.
        if (TextUtils.isEmpty(sessionInfo.sessionTitle) || TextUtils.isEmpty(sessionInfo.avatarUri))
        {
            sessionInfo.sessionTitle = sessionInfo.getMsgTitleFromServer();
        }

        BroadcastUtil.sendSessionBroadcast(sessionInfo);
    }

    /**
     * 判断群是否开启消息免打扰
     * @param chatSessionID 会话ID
     * @return true：开启，false：不开启
     */
    public boolean isNotDisturb(long chatSessionID)
    {
        // The upper 32 bits give the conversation type and the lower 32 bits give the group id.
        // For example, (type << 32) | 1234 with a group type checks the do-not-disturb setting of
        // discussion 1234. Every other type is reported as not muted.
        int convType = (int) (chatSessionID >> 32);
        if (convType == Constants.SESSION_TYPE_GRPCHAT || convType == Constants.SESSION_TYPE_CLUCHAT || convType == Constants.SESSION_TYPE_CLOUDCHAT)
        {
            return AppFactory.getDiscussionDAO().getDiscussionMsgNotDisturb((int) chatSessionID);
        }
        return false;
    }

    /**
     * 删除会话所有消息
     * @param sInfo 会话信息
     * @return 是否删除成功(0删除成功)
     */
    public int delSessionMsg(SessionInfo sInfo)
    {
        // Hides the session instead of deleting message rows here: the unread count goes to 0,
        // hidden is set and the row is saved. A null session returns 101.
        if (null == sInfo)
        {
            LogUtil.e(TAG, "delSessionMsg->param of sInfo is null");
            return 101;
        }

        // The old unread count is kept so that the server is told the messages were read only when
        // some were actually unread.
        int newMsgNum = sInfo.newMsgNum;
        sInfo.newMsgNum = 0;
        sInfo.hidden = true;
        ReturnMessage rm = AppFactory.getSessionInfoDAO().saveOrUpdateSessionInfo(sInfo);

        ReturnMessage tempRm = AppFactory.getMessageDAO().queryLastMsg(sInfo.getChatSessionID());
        if (tempRm.isSuccessFul())
        {
            long lastMsgTime = ((Message) (tempRm.body)).timestamp;
            long lastSessionSyncTime = PreferenceMgr.getUserInstance().getLongConfigValue("last_sessionsync_time");
            // Moves the session sync time past the hidden session's newest message. For example, a
            // last message at 5000 with a stored time of 4800 stores 5001, so a later session pull
            // starts after it. A stored time that is already later is left as it is.
            if (lastMsgTime >= lastSessionSyncTime)
            {
                PreferenceMgr.getUserInstance().setLongConfigValue("last_sessionsync_time", lastMsgTime + 1/* 避免因为删除消息，发生重复拉取的情况 */);
            }
        }

        if(newMsgNum > 0)
        {
            updateMsgStateRead(sInfo.getChatSessionID());
        }

        // Reports the error code of the session-row save (0 on success); the read report and
        // preference update do not affect it.
        return rm.errorCode;
    }

    /**
     * 拉取历史会话列表 一次拉取1页，而每页30个会话
     * @param firstSessionMinTime 拉取的结束时间戳
     * @return 处理结果，body为保存的消息数
     */
    public ReturnMessage pullHistorySessionList(long firstSessionMinTime)
    {
        // Looks up, in the 's' timestamp records, the boundary to use as the lower end of this
        // page, relative to firstSessionMinTime. That value becomes the request's start and the
        // first guess for minTime.
        long nextSessionMinTime = AppFactory.getTimestampDAO().query('s', 0, 0, firstSessionMinTime, (byte) 0, 1);
        long lastContactSyncTime = PreferenceMgr.getUserInstance().getLongConfigValue("last_contactersync_time");
        long lastGroupSyncTime = PreferenceMgr.getUserInstance().getLongConfigValue("last_discussionsync_time");

        int saveCount = 0;
        final int pageCount = 30;
        long minTime = nextSessionMinTime;

        // Asks for one page of up to 30 sessions between the boundary and firstSessionMinTime. The
        // contact and group sync times let the response include contacts and groups changed since
        // then, which are saved by handleSessionMsgList.
        ReturnMessage rm = UCClient.getInstance().requestSessionMsgSessions(1, pageCount, nextSessionMinTime, firstSessionMinTime, lastContactSyncTime, lastGroupSyncTime, 0);

        if (rm.isSuccessFul())
        {
            @SuppressWarnings("unchecked") Map<String, Object> data = (Map<String, Object>) rm.body;
            List<Message> tempMsgList = (List<Message>) data.get("msg_list");
            SparseIntArray unreadList = (SparseIntArray) data.get("conv_status");
            SparseIntArray groupAtList = (SparseIntArray) data.get("groupat_counts");
            List<Contacter> contacterList = (List<Contacter>) data.get("contact_info");
            List<Discussion> groupList = (List<Discussion>) data.get("group_info");

            // A non-empty page is saved and shrinks the covered range. An empty page means the
            // whole range between the boundary and firstSessionMinTime holds no sessions.
            if (tempMsgList.size() > 0)
            {
                // The server's sync time travels in errorMessage. If it cannot be parsed as a
                // long, the current device time is used.
                long nowSyncTime = StringUtil.parseStringToLong(rm.errorMessage, System.currentTimeMillis());
                ReturnMessage localRm = handleSessionMsgList(tempMsgList, unreadList, groupAtList, contacterList, groupList, nowSyncTime);

                if (localRm.isSuccessFul())
                {
                    if (localRm.body instanceof Integer)
                    {
                        saveCount += (Integer) (localRm.body);
                    }
                    // After sorting by the messages' natural order, the first element's timestamp
                    // becomes minTime, and the 's' records from there up to firstSessionMinTime
                    // are removed as covered.
                    Collections.sort(tempMsgList);
                    minTime = tempMsgList.get(0).timestamp;

                    // 保存同步位置
                    AppFactory.getTimestampDAO().delete('s', 0, minTime, firstSessionMinTime);
                }
                else
                {
                    LogUtil.w(TAG, "pullHistorySessionList->Invalid localRm.errorCode = %d", localRm.errorCode);
                    // On a local save failure the save result replaces the server result. minTime
                    // stays at the boundary, so no new marker is inserted below.
                    rm = localRm;
                }
            }
            else
            {
                AppFactory.getTimestampDAO().delete('s', 0, minTime, firstSessionMinTime);
            }

            // The three lists are cleared after use. They are the same objects held in the
            // response body map.
            tempMsgList.clear();
            contacterList.clear();
            groupList.clear();

            // When the page stopped above the boundary, a resume marker (flag 1) goes just below
            // the oldest session fetched. For example, a boundary of 1000 and minTime of 1500 put
            // the marker at 1499, so the next history pull continues from there.
            if (minTime > nextSessionMinTime)
            {
                AppFactory.getTimestampDAO().insert('s', 0, minTime - 1, (byte) 1);
            }
        }
        // The body is always replaced by the number of saved messages, which is 0 when the request
        // or the save failed.
        rm.body = saveCount;
        return rm;
    }

    /**
     * 拉取更新的会话列表 拉取的是最新的一页，最多30个会话
     * @param top 是否拉取置顶会话，1表示是
     * @return 处理结果，body为保存的消息数
     */
    public ReturnMessage pullUpdateSessionList(int top)
    {
        // 以上次会话同步时间为起点拉取
        long lastSyncMsgTime = PreferenceMgr.getUserInstance().getLongConfigValue("last_sessionsync_time");
        long lastContactSyncTime = PreferenceMgr.getUserInstance().getLongConfigValue("last_contactersync_time");
        long lastGroupSyncTime = PreferenceMgr.getUserInstance().getLongConfigValue("last_discussionsync_time");

        // An end time of 0 together with the last sync time as the start asks the server for the
        // newest page since the last sync.
        long endSyncMsgTime = 0;
        int totalRealCount = 0;
        int saveCount = 0;
        final int pageCount = 30;
        int page = 1;

        ReturnMessage rm = UCClient.getInstance().requestSessionMsgSessions(page, pageCount, lastSyncMsgTime, endSyncMsgTime, lastContactSyncTime, lastGroupSyncTime, top);

        if (rm.isSuccessFul())
        {
            @SuppressWarnings("unchecked") Map<String, Object> data = (Map<String, Object>) rm.body;
            List<Message> tempMsgList = (List<Message>) data.get("msg_list");
            SparseIntArray unreadList = (SparseIntArray) data.get("conv_status");
            // 群组中的@ 状态
            SparseIntArray groupAtList = (SparseIntArray) data.get("groupat_counts");
            List<Contacter> contacterList = (List<Contacter>) data.get("contact_info");
            List<Discussion> groupList = (List<Discussion>) data.get("group_info");

            // Every stored pin is cleared before the page is saved, so a session the server no
            // longer lists as pinned loses its pin. This happens even when the page comes back
            // empty.
            if (top == 1) // 如果是置顶,先清空置顶
            {
                AppFactory.getSessionInfoDAO().clearAllTopValue();
            }

            if (tempMsgList.size() > 0)
            {
                long nowSyncTime = StringUtil.parseStringToLong(rm.errorMessage, System.currentTimeMillis());
                ReturnMessage localRm = handleSessionMsgList(tempMsgList, unreadList, groupAtList, contacterList, groupList, nowSyncTime);

                if (localRm.isSuccessFul())
                {
                    if (localRm.body instanceof Integer)
                    {
                        saveCount += (Integer) (localRm.body);
                    }
                    totalRealCount = tempMsgList.size();

                    // 取最后一条非置顶消息的时间戳
                    for (int i = totalRealCount - 1; i >= 0; i--)
                    {
                        if (TextUtils.isEmpty(tempMsgList.get(i).topindex))
                        {
                            endSyncMsgTime = tempMsgList.get(i).timestamp;
                            break;
                        }
                    }

                    // 保存会话同步时间
                    if (nowSyncTime > 0)
                    {
                        PreferenceMgr.getUserInstance().setLongConfigValue("last_sessionsync_time", nowSyncTime);
                    }
                    // Passes on whatever the save step placed in other.
                    rm.other = localRm.other;
                }
                else
                {
                    LogUtil.w(TAG, "pullUpdateSessionList->Invalid localRm.errorCode = %d", localRm.errorCode);
                    rm = localRm;
                }
            }
            else
            {
                totalRealCount = 0;
            }

            tempMsgList.clear();
            contacterList.clear();
            groupList.clear();

            // A full page (30 or more) means older sessions may still be on the server, so a
            // resume marker (flag 1) is stored at endSyncMsgTime for pullHistorySessionList to
            // continue from.
            if (totalRealCount >= pageCount)
            {
                AppFactory.getTimestampDAO().insert('s', 0, endSyncMsgTime, (byte) 1);
            }
        }
        rm.body = saveCount;
        return rm;
    }

    /**
     * 对拉取的会话列表进行处理
     * @param tempMsgList 消息列表
     * @param unreadList 会话未读数列表
     * @param groupAtList 群组@ 计数列表
     * @param contacterList 联系人列表
     * @param groupList 群组列表
     * @param nowServerSyncTime 服务端同步时间
     * @return 消息保存结果
     */
    private ReturnMessage handleSessionMsgList(List<Message> tempMsgList, SparseIntArray unreadList, SparseIntArray groupAtList, List<Contacter> contacterList, List<Discussion> groupList, long nowServerSyncTime)
    {
        LogUtil.i(TAG, "handleSessionMsgList->nowServerSyncTime: %d", nowServerSyncTime);
        // Saves every message in one DAO call that also records the per-conversation unread counts
        // and the server sync time. Then it builds one session row per chat session that has
        // unread messages or a pin.
        SparseIntArray conversations = new SparseIntArray();
        ReturnMessage rm = AppFactory.getMessageDAO().saveAndRecordMsgList(tempMsgList, unreadList, nowServerSyncTime, conversations);

        // 未创建表，则重试
        if (rm.errorCode == 150)
        {
            rm = AppFactory.getMessageDAO().saveAndRecordMsgList(tempMsgList, unreadList, nowServerSyncTime, conversations);
        }

        // On failure the DAO result is returned unchanged, and no sessions, contacts or groups are
        // saved.
        if (rm.isSuccessFul())
        {
            int realSaveCount = 0;

            if (rm.body instanceof Integer)
            {
                realSaveCount = (Integer) (rm.body);
            }

            Map<Long, SessionInfo> sessionMap = new HashMap<Long, SessionInfo>();
            SessionInfo sInfo;
            for (Message msg : tempMsgList)
            {
                // Only messages whose canSave flag is set contribute a session row.
                if (msg.canSave)
                {
                    // SparseIntArray.get returns 0 for a missing key, so a conversation absent
                    // from unreadList counts as having no unread messages. It still gets a row
                    // when the message carries a topindex.
                    Integer unreadNum = unreadList.get(msg.conversation);
                    if ((unreadNum != null && unreadNum > 0) || !TextUtils.isEmpty(msg.topindex))
                    {
                        // Messages of the same chat session share one SessionInfo: the first one
                        // creates it and later ones add to it.
                        sInfo = sessionMap.get(msg.getChatSessionID());
                        if (null == sInfo)
                        {
                            sInfo = new SessionInfo(msg);
                            sessionMap.put(msg.getChatSessionID(), sInfo);
                        }

                        if (sInfo.getConversationType() == Constants.SESSION_TYPE_TODO_TASK)
                        {
                            // 十件事,处理新消息总数显示"."
                            sInfo.newMsgNum = -1;
                        }
                        else
                        {
                            // Each qualifying message adds its conversation's unread count to the
                            // session total.
                            sInfo.newMsgNum += unreadNum;
                            // The @ count is looked up by the receiving group's id, and any
                            // positive count sets atFlag. When several messages share a session,
                            // the last one processed decides the flag.
                            int atCount = groupAtList.get(msg.to.userID);
                            if(atCount > 0)
                            {
                                sInfo.atFlag = true;
                            }
                            else
                            {
                                sInfo.atFlag = false;
                            }
                        }
                    }
                }
            }

            LogUtil.i(TAG, "handleSessionMsgList->size of sessions: %d", sessionMap.size());

            SessionInfoDAO sessionDAO = AppFactory.getSessionInfoDAO();

            ReturnMessage tempRm = sessionDAO.saveOrUpdateSessionInfoList(sessionMap.values());
            // Retries once when the table was missing; the retry's result is not checked.
            if(tempRm.errorCode == 150)
            {
                sessionDAO.saveOrUpdateSessionInfoList(sessionMap.values());
            }

            // Contacts and groups delivered with the page are stored so that session titles and
            // avatars can be resolved locally.
            ContacterMgr.getInstance().saveContacterList(contacterList, false);
            AppFactory.getDiscussionDAO().saveOrUpdateDiscussions(groupList);

            // 处理relateUIds列表中的联系人关系
            processMsgListRelateUIds(tempMsgList);

            // The body becomes the number of messages the DAO reported as actually saved, not the
            // number of sessions.
            rm.body = Integer.valueOf(realSaveCount);
        }

        return rm;
    }

    /**
     * 从数据库中拉取指定个数的会话列表
     * @param pageSize 会话个数
     * @return 会话列表
     */
    public ReturnMessage getSessionListFromLocal(long startTime, long endTime, int pageSize)
    {
        // Reads up to pageSize sessions in the time window, retrying once on 150. On success the
        // titles and avatars are filled in place, and the room-manager entry may be removed.
        ReturnMessage rm = AppFactory.getSessionInfoDAO().querySessionMsgList(startTime, endTime, pageSize);
        if (rm.errorCode == 150)
        {
            rm = AppFactory.getSessionInfoDAO().querySessionMsgList(startTime, endTime, pageSize);
        }
        if (rm.isSuccessFul())
        {
            // 需要进一步填充会话信息属性，如title和avatarUri
            @SuppressWarnings("unchecked") List<SessionInfo> infos = (List<SessionInfo>) rm.body;
            getTitleAndAvatar(infos);
        }
        return rm;
    }

    /**
     * 获取置顶会话列表
     * @return 置顶会话列表
     */
    public ReturnMessage getTopSessionListFromLocal()
    {
        // Pinned sessions get their titles and avatars filled first and are then sorted by
        // SessionInfo's natural order; the list in the body is changed in place.
        ReturnMessage re = AppFactory.getSessionInfoDAO().queryTopSessionMsgList();
        if (re.isSuccessFul())
        {
            @SuppressWarnings("unchecked") List<SessionInfo> infos = (List<SessionInfo>) re.body;
            getTitleAndAvatar(infos);
            Collections.sort(infos);
        }

        return re;
    }

    /**
     * 获取title和头像
     * @param infos 会话列表
     */
    private void getTitleAndAvatar(List<SessionInfo> infos)
    {
        // Fills sessionTitle and avatarUri from local contacts, groups or conferences according to
        // the conversation type. Conference sessions get only a title. Rows whose lookup fails
        // keep their stored values.
        int temp = -1;
        for (int i = 0; i < infos.size(); i++)
        {
            SessionInfo sInfo = infos.get(i);
            // The identity is the lower 32 bits of the chat session id, so it serves as a contact,
            // group or conference id depending on the type.
            int id = sInfo.getIdentify();
            if (sInfo.getConversationType() == Constants.SESSION_TYPE_SINGLECHAT)
            {
                ReturnMessage r = AppFactory.getContacterDAO().queryContacter(id);
                if (r.isSuccessFul())
                {
                    Contacter user = (Contacter) (r.body);
                    sInfo.sessionTitle = user.realName;
                    sInfo.avatarUri = user.avatarUrl;
                }
            }
            else if (sInfo.getConversationType() == Constants.SESSION_TYPE_GRPCHAT || sInfo.getConversationType() == Constants.SESSION_TYPE_CLUCHAT
                    || sInfo.getConversationType() == Constants.SESSION_TYPE_CLOUDCHAT)
            {
                Discussion discs = DiscussionMgr.getInstance().getDiscussionFromLocal(id);
                if (null != discs)
                {
                    sInfo.sessionTitle = discs.name;
                    sInfo.avatarUri = discs.avatarUrl;
                }
            }
            else if (sInfo.getConversationType() == Constants.SESSION_TYPE_CONFERENCE)
            {
                ReturnMessage r = AppFactory.getConferenceDAO().queryConference(id, 0);
                if (r.isSuccessFul())
                {
                    Conference cf = (Conference) r.body;
                    sInfo.sessionTitle = cf.confName;
                }
            }
            else if(sInfo.getConversationType() == Constants.SESSION_TYPE_ROOM_MANAGER)
            {
                UserInfo info = MyApplication.getInstance().getUserInfo();
                //当前用户不是会议室管理员时屏蔽该会话
                if(null!=info&&(null==info.manager||(info.manager!=null&&info.manager.role==(-1))))
                {
                   // Only the index of the last matching row is remembered, so at most one entry
                   // is removed, after the loop, where removing it cannot shift indexes still
                   // being visited.
                   temp = i;
                }
                else
                {
                    sInfo.sessionTitle = MyApplication.getInstance().getString(R.string.uc_room_manager);
                    // The room-manager row always shows zero unread, whatever is stored.
                    sInfo.newMsgNum = 0;
                }
            }
        }
        if(temp!=-1)
        {
            infos.remove(temp);
        }
    }

    /**
     * 处理会话消息同步的时间戳
     * @param chatSessionID 会话ID
     * @param requestCount 请求的消息数
     * @param totalRealCount 实际拉取的消息数
     * @param minMsgTime 最小消息时间戳
     * @param maxMsgTime 最大消息时间戳
     */
    private void processSyncTimeStamp(long chatSessionID, int requestCount, int totalRealCount, long minMsgTime, long maxMsgTime)
    {
        // 删除最小和最大时间戳之间的所有时间戳
        AppFactory.getTimestampDAO().delete('t', chatSessionID, minMsgTime, maxMsgTime);

        // 当前实拉数大于等于用户请求数，说明还可能存在更久的历史消息没有拉取
        if (totalRealCount >= requestCount)
        {
            AppFactory.getTimestampDAO().insert('t', chatSessionID, minMsgTime, (byte) 1);
        }

        // 服务器端的最大时间戳，表示前端最近同步到的数据
        AppFactory.getTimestampDAO().insert('t', chatSessionID, maxMsgTime, (byte) 0);

        putSyncFlag(chatSessionID, true);
    }

    /**
     * 同步离线消息
     * @param startTime 同步起始时间戳
     * @return 总的同步消息数
     */
    public ReturnMessage syncOfflineMsgList(long startTime)
    {
        // Pages through offline messages from startTime, 500 per request. After each full page,
        // endTime moves to the last message's timestamp and the page number rises. For example, if
        // page 1 returns 500 messages ending at 9000 and startTime is 5000, page 2 is requested
        // with endTime 9000.
        int page = 0;
        int totalCount = 0;
        List<Message> tempList;
        final int pageSize = 500;
        long endTime = 0;
        int count;

        ReturnMessage rm;

        do
        {
            count = 0;
            // A failed request leaves count at 0, which ends the loop. The loop also stops once
            // endTime is no longer after startTime.
            rm = UCClient.getInstance().requestOfflineMsg(++page, pageSize, startTime, endTime);
            if (rm.isSuccessFul())
            {
                tempList = (List<Message>) rm.body;
                if (null != tempList && tempList.size() > 0)
                {
                    handleOfflineMsgList(tempList);

                    count = tempList.size();
                    totalCount += count;
                    endTime = tempList.get(count - 1).timestamp;

                    tempList.clear();
                }
            }

            LogUtil.d(TAG, "syncOffline->endTime = %d, count = %d", endTime, count);
        } while (count >= pageSize && endTime > startTime);

        // The body becomes the total saved. Any synced message forces code 0, even when a later
        // page failed, so callers see success if anything arrived.
        rm.body = totalCount;
        if(totalCount > 0)
        {
            rm.errorCode = 0;
        }

        return rm;
    }

    /**
     * 将离线消息保存至数据库，失败则重试一次
     * @param offlineMsgList 离线消息列表
     */
    private void handleOfflineMsgList(final List<Message> offlineMsgList)
    {
        // Any failure triggers one more attempt with the same list; the second result is not
        // checked.
        ReturnMessage rm = AppFactory.getMessageDAO().saveMsgList(offlineMsgList);
        if (!rm.isSuccessFul())
        {
            AppFactory.getMessageDAO().saveMsgList(offlineMsgList);
        }
    }

    /**
     * 清除会话消息未读数
     * @param chatSessionID 会话ID
     */
    public void clearNewMsgNum(final long chatSessionID)
    {
        // Runs on the thread pool and does nothing when the stored unread count is already 0 or
        // below. That stops repeated opens from resending the broadcast and the read report. Ids
        // of 0 or below are ignored.
        if (chatSessionID > 0)
        {
            ThreadPool.executeAsyncTask(new Runnable()
            {
                @Override
                public void run()
                {
                    int newMsgNum = AppFactory.getSessionInfoDAO().getNewMsgNum(chatSessionID);

                    if (newMsgNum > 0)
                    {
                        ReturnMessage rm = AppFactory.getSessionInfoDAO().updateNewMsgNum(chatSessionID, 0);
                        // 失败则重试
                        if (!rm.isSuccessFul())
                        {
                            AppFactory.getSessionInfoDAO().updateNewMsgNum(chatSessionID, 0);
                        }
                        BroadcastUtil.sendMsgNumUpdateBroadcast(chatSessionID, 0);
                        // 上报消息已读
                        updateMsgStateRead(chatSessionID);
                    }
                }
            });
        }
    }

    /**
     * 清除会话消息未读状态（会话消息未读数）
     * @param chatSessionID 会话ID
     */
    public void clearLocalNewMsgNum(long chatSessionID)
    {
        // Unlike clearNewMsgNum, this runs on the calling thread, also updates message states and
        // does not report the read state to the server.
        if (chatSessionID <= 0)
        {
            LogUtil.w(TAG, "clearLocalNewMsgNum->Invalid param of chatSessionID: %d", chatSessionID);
            return;
        }

        // 更新会话表
        AppFactory.getSessionInfoDAO().updateNewMsgNum(chatSessionID, 0);
        // 更新消息表的状态为已读
        AppFactory.getMessageDAO().updateState(chatSessionID, null, 4);

        // 发送广播
        BroadcastUtil.sendMsgNumUpdateBroadcast(chatSessionID, 0);
    }

    /**
     * 更新消息状态为已读
     * @param chatSessionID 会话ID
     */
    public void updateMsgStateRead(long chatSessionID)
    {
        LogUtil.i(TAG, "updateMsgStateRead->chatSessionID = %d", chatSessionID);

        // Splits the id into type and identity. Casting to int keeps the lower 32 bits,
        // sign-extended back to long, so an identity with the top bit set becomes negative and is
        // skipped by the userID > 0 test.
        int conversationType = (int) (chatSessionID >> 32);
        int type = Message.getSessionTypeByConvType(conversationType);
        long userID = (int) chatSessionID;

        // 会议需要区分处理
        if (conversationType == Constants.SESSION_TYPE_CONFERENCE)
        {
            // 获取会议讨论组ID
            ReturnMessage rm = AppFactory.getConferenceDAO().queryConference(userID, 0);
            if (null != rm && rm.isSuccessFul() && null != rm.body)
            {
                Conference conf = (Conference) rm.body;
                int groupID = conf.relateDiscussionID;
                UCClient.getInstance().requestUpdateMsgState(type, groupID);
            }
            else
            {
                LogUtil.w(TAG, "updateMsgStateRead->failed to query conf group id From db: %d", chatSessionID);
            }
        }
        else if (type != -1 && userID > 0)
        {
            UCClient.getInstance().requestUpdateMsgState(type, userID);
        }
    }

    /**
     * 显示通知提示
     * @param sInfo 会话信息
     */
    public void sendNotification(final SessionInfo sInfo)
    {
        // Builds the Intent that opens the right screen for the session type, picks a large icon
        // and then shows the notification on one of three paths: group reminder, group message
        // from an uncached sender, or the normal case.
        final Context context = MyApplication.getInstance();

        final Intent intent = new Intent();

        String title = sInfo.getLastMsgTitle();

        Bitmap avatar = null;
        if (sInfo.getConversationType() == Constants.SESSION_TYPE_SINGLECHAT)
        {
            intent.setClass(context, ChatRoomActivity.class);
            // A single chat uses the cached avatar when one exists and falls back to the default
            // bitmap otherwise. Group types decode their fixed drawables instead.
            String avatarUrl = sInfo.avatarUri;
            if (!TextUtils.isEmpty(avatarUrl))
            {
                avatar = ImageUtil.getBitmapFromCache(avatarUrl, true);
            }
            if (null == avatar)
            {
                avatar = AvatarUtil.getDefaultBitmap();
            }
        }
        else if (sInfo.getConversationType() == Constants.SESSION_TYPE_GRPCHAT)
        {
            intent.setClass(context, ChatRoomActivity.class);
            avatar = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.group_project_default_icon);
        }
        else if (sInfo.getConversationType() == Constants.SESSION_TYPE_CLUCHAT)
        {
            intent.setClass(context, ChatRoomActivity.class);
            avatar = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.group_project_default_icon);
        }
        else if (sInfo.getConversationType() == Constants.SESSION_TYPE_CLOUDCHAT)
        {
            intent.setClass(context, ChatRoomActivity.class);
            avatar = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.cloud_group_default_icon);
        }
        else if (sInfo.getConversationType() == Constants.SESSION_TYPE_CONFERENCE)
        {
            String icalendar = MessageHelper.getIcalendarFromMsg(sInfo.lastMsg);
            // The conference key packs the event id in the upper 32 bits and the original start
            // time in the lower 32 bits. For example, (7L << 32) | 500 gives eventId 7 and
            // oriStartTime 500; the int cast sign-extends a lower half with its top bit set.
            long confKey = MessageHelper.getConfIdFromMsg(sInfo.lastMsg);
            long eventId = confKey >> 32;
            long oriStartTime = (int) confKey;

            intent.putExtra("extra_event_id", eventId);
            intent.putExtra("extra_ori_start_time", oriStartTime);
            intent.putExtra("extra_share_id", 0);
            intent.putExtra("extra_conference_icanlender", icalendar);
            intent.setAction("com.sellelor.uc.action.confinfo");
            intent.setClass(context, ConferenceMsgActivity.class);
        }
        else if (sInfo.getConversationType() == Constants.SESSION_TYPE_AUDIOCHAT)
        {
            intent.setClass(context, MainActivity.class);
            intent.putExtra("extra_target_tab", R.id.home_message_radiobtn);
        }
        else if (sInfo.getConversationType() == Constants.SESSION_TYPE_APPLY)
        {
            // Forum messages open the board list. Other app messages open a web view when the
            // content carries a detail URL, and the app message list otherwise.
            if (BBSUtil.isBBSMsg(sInfo.lastMsg))
            {
                // 处理论坛消息点击
                intent.setClass(context, BBSBoardListActivity.class);
            }
            else
            {
                if (sInfo.lastMsg.content instanceof APIOAContent)
                {
                    	int appId = ComplexViewEngine.getAppIdByMsg(sInfo.lastMsg);
                    	APIOAContent content = (APIOAContent)sInfo.lastMsg.content;

                    	intent.setClass(context, WebViewUi.class);
                    	intent.putExtra("extra_start_from", true);
                    	// When the app is not cached, the name passed to the web view is empty
                    	// rather than null.
                    	AppInfo appInfo = AppInfoMgr.getInstance().getAppInfo(appId);
                    	String appName = "";
                    	if (null != appInfo)
                    	{
                    	    appName = appInfo.name;
                    	}
                    	intent.putExtra("extra_app_name", appName);
                    	intent.putExtra("extra_app_id", appId);
                    	intent.putExtra("extra_detail_type", (byte) APITextDetailType.URLType.getValue());
                    	intent.putExtra("extra_detail_content", content.detailURL);
                    	intent.putExtra("extra_detail_auth", content.detailAuth);
                }
                else
                {
                    intent.setClass(context, AppMsgListActivity.class);
                }
                // SINGLE_TOP applies to both the web view and the app message list, and is
                // kept together with the flags added below.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        }
        else if (sInfo.getConversationType() == Constants.SESSION_TYPE_TODO_TASK)
        {
            intent.setClass(context, TaskNotifyActivity.class);
            intent.putExtra("extra_mf_id", (long) sInfo.getIdentify());
            intent.putExtra("extra_mf_name", sInfo.getLastMsgTitle());
        }
        else
        {
            intent.setClass(context, CommonMsgListActivity.class);
        }

        // These extras are added for every type on top of any set above. CLEAR_TOP and NEW_TASK
        // are added to existing flags, so the earlier SINGLE_TOP is kept.
        intent.putExtra("extra_session_id", sInfo.getChatSessionID());
        intent.putExtra("extra_session_title", sInfo.getLastMsgTitle());
        intent.putExtra("extra_conversation", sInfo.getConversation());
        intent.putExtra("extra_chat_tojid", sInfo.getChatJID());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A null title becomes "" so the format and length checks below never see null.
        if (null == title)
        {
            title = "";
        }

        String statusBarText;
        // A group reminder uses the reminder text formatted with the title as both the body and
        // the status-bar text.
        if (sInfo.lastMsg.protocoltype == SystemProtoMessageType.GroupRemind.getValue())
        {
            String msg = String.format(context.getString(R.string.chat_group_remind_notify_msg), title);
            statusBarText = msg;
            NotificationUtil.showMsgNotify(sInfo.getChatSessionID(), avatar, title, msg, statusBarText, intent, sInfo.needSoundPrompt, sInfo.needVibratePrompt);
        }
        else if (sInfo.lastMsg.isGroupMsg() && null == ContacterMgr.getInstance().getContacter(sInfo.lastMsg.from.userID))
        {
            // 群组消息发送者不在缓存中时，先拉取联系人信息再通知
            LogUtil.i(TAG, "no cache user info :" + sInfo.lastMsg.from.userID);
            final String tempTitle = title;
            final Bitmap tempAvatar = avatar;

            new ContacterTask<Void>(null, sInfo.lastMsg.from.userID, new OnAsyncTaskFinishListener<Contacter>() {
                @Override
                public void onFinish(Contacter result, Object param) {
                    // The description is read inside the callback so it can use the sender just
                    // loaded; the callback's result argument is not used directly.
                    String msg = sInfo.getLastMsgDesc();
                    String statusBarText;
                    if (TextUtils.isEmpty(tempTitle))
                    {
                        statusBarText = msg;
                    }
                    else
                    {
                        // The status-bar text is the title cut to at most 6 characters, a colon,
                        // then the message. For example, the title "ProjectTeamA" gives "Projec:"
                        // followed by the message, while an empty title gives the message alone.
                        statusBarText = (tempTitle.length() > 6 ? tempTitle.substring(0, 6) : tempTitle) + ":" + msg;
                    }

                    NotificationUtil.showMsgNotify(sInfo.getChatSessionID(), tempAvatar, tempTitle, msg, statusBarText, intent, sInfo.needSoundPrompt, sInfo.needVibratePrompt);
                }
            }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
        else
        {
            String msg = sInfo.getLastMsgDesc();
            if (TextUtils.isEmpty(title))
            {
                statusBarText = msg;
            }
            else
            {
                statusBarText = (title.length() > 6 ? title.substring(0, 6) : title) + ":" + msg;
            }
            NotificationUtil.showMsgNotify(sInfo.getChatSessionID(), avatar, title, msg, statusBarText, intent, sInfo.needSoundPrompt, sInfo.needVibratePrompt);
        }

    }

    /**
     * 删除某一条消息 同时更新同步时间戳，用于同步
     * @param msg 需要删除的消息
     * @return 是否删除成功(0删除成功)
     */
    public ReturnMessage delMsg(Message msg)
    {
        // Deletes one message and, for a message the server has already numbered, advances the
        // sync markers so the deleted message is not fetched again. A null message returns 101.
        ReturnMessage rm;

        if (null == msg)
        {
            LogUtil.e(TAG, "delMsg->param of msg is null");
            rm = new ReturnMessage(101);
            return rm;
        }

        MessageDAO msgDAO = AppFactory.getMessageDAO();
        boolean isTemp;
        // A sequence of 0 or below means the message has no server number yet. It is first looked
        // up in the temporary table by id and, failing that, deleted by sender id and message id.
        if (msg.seq <= 0)
        {
            isTemp = true;
            rm = msgDAO.delTempMsg(msg.id);
            if(!rm.isSuccessFul())
            {
                rm = msgDAO.delMsg(msg.from.userID, msg.id);
            }
        }
        else
        {
            isTemp = false;
            rm = msgDAO.delMsg(msg.getChatSessionID(), msg.seq);
        }
        if (rm.isSuccessFul())
        {
            BroadcastUtil.sendMsgDelBroadcast(msg.getChatSessionID());
            // Temporary messages skip marker updates because they never came from a sync.
            if(!isTemp)
            {
                // Moves the session's flag-0 latest marker up to the deleted message's time when
                // that time is at or after the marker. For example, a marker at 800 and a message
                // at 900 move the marker to 900. With no marker (0) one is inserted.
                long lastUpdateTimestamp = AppFactory.getTimestampDAO().query('t', msg.getChatSessionID(), 0, 0, (byte) 0, 1);
                if (msg.timestamp >= lastUpdateTimestamp)
                {
                    if (lastUpdateTimestamp > 0)
                    {
                        AppFactory.getTimestampDAO().update('t', msg.getChatSessionID(), lastUpdateTimestamp, msg.timestamp, (byte) 0);
                    }
                    else
                    {
                        AppFactory.getTimestampDAO().insert('t', msg.getChatSessionID(), msg.timestamp, (byte) 0);
                    }
                }
    
                // Moves the session sync time to one past the deleted message when it is not
                // already later. For example, a deleted message at 900 and a stored time of 850
                // store 901.
                long lastSessionSyncTime = PreferenceMgr.getUserInstance().getLongConfigValue("last_sessionsync_time");
                if (msg.timestamp >= lastSessionSyncTime)
                {
                    PreferenceMgr.getUserInstance().setLongConfigValue("last_sessionsync_time", msg.timestamp + 1);
                }
            }
        }

        return rm;
    }

    /**
     * 清除消息
     * @param chatSessionID 会话ID
     */
    public ReturnMessage clearSessionMsg(long chatSessionID)
    {
        // Removes all messages of a session and moves both the session's 't' markers and the
        // session sync time past the newest one removed. Ids of 0 or below return 101.
        ReturnMessage rm;

        if (chatSessionID <= 0)
        {
            LogUtil.w(TAG, "clearMsg->param of chatSessionID less than 0");
            rm = new ReturnMessage(101);
            return rm;
        }

        long lastMsgTime = 0;
        // The newest message time is read before deletion, because afterwards the query has
        // nothing to return; without a message it stays 0.
        ReturnMessage tempRm = AppFactory.getMessageDAO().queryLastMsg(chatSessionID);
        if (tempRm.isSuccessFul())
        {
            lastMsgTime = ((Message) (tempRm.body)).timestamp;
        }

        rm = AppFactory.getMessageDAO().delSessionMsg(chatSessionID);
        if (rm.isSuccessFul())
        {
            // 清空会话表中的新消息数
            AppFactory.getSessionInfoDAO().updateNewMsgNum(chatSessionID, 0);

            long lastUpdateTimestamp = AppFactory.getTimestampDAO().query('t', chatSessionID, 0, 0, (byte) 0, 1);
            // Moves or inserts the flag-0 latest marker at one past the newest cleared message.
            // For example, a marker at 700 and a last message at 900 move it to 901.
            if (lastMsgTime >= lastUpdateTimestamp)
            {
                if (lastUpdateTimestamp > 0)
                {
                    AppFactory.getTimestampDAO().update('t', chatSessionID, lastUpdateTimestamp, lastMsgTime + 1, (byte) 0);
                }
                else
                {
                    AppFactory.getTimestampDAO().insert('t', chatSessionID, lastMsgTime + 1, (byte) 0);
                }
            }

            // Drops every 't' marker from 0 up to the newest cleared message, including older
            // resume markers. The latest marker now at lastMsgTime + 1 lies above this range.
            AppFactory.getTimestampDAO().delete('t', chatSessionID, 0, lastMsgTime);

            long lastSessionSyncTime = PreferenceMgr.getUserInstance().getLongConfigValue("last_sessionsync_time");
            if (lastMsgTime >= lastSessionSyncTime)
            {
                PreferenceMgr.getUserInstance().setLongConfigValue("last_sessionsync_time", lastMsgTime + 1);
            }
            // The clear broadcast is sent only after the deletion succeeds.
            BroadcastUtil.sendMsgClearBroadcast(chatSessionID);
        }
        return rm;
    }

    /**
     * 从服务端拉取某段时间的历史消息
     * @param chatSessionID 会话ID
     * @param fromUserId 消息发送者ID
     * @param toUserId 消息接收者ID
     * @param startTime 历史消息拉取的开始时间戳
     * @param endTime 历史消息拉取的结束时间戳
     * @param page 拉取页数
     * @param count 每页的消息数
     * @return 消息总量
     */
    public ReturnMessage pullHistoryMsg(long chatSessionID, int fromUserId, int toUserId, int type, long startTime, long endTime, int page, int count)
    {
        // Fetches and saves one page of older messages, then moves the session's resume marker
        // down to the oldest message received. An id of 0 is accepted; only negative ids return
        // 101.
        ReturnMessage rm;

        if (chatSessionID < 0)
        {
            LogUtil.d(TAG, "pullHistoryMsg->invalid param, chatSId = %d", chatSessionID);
            rm = new ReturnMessage(101);
        }
        else
        {
            rm = getMsgListFromServer(fromUserId, toUserId, type, startTime, endTime, page, count);
            // The body is a long[] only when getMsgListFromServer got past its parameter check.
            // Otherwise the result is returned untouched.
            if(rm.body instanceof long[])
            {
                long[] result = (long[]) rm.body;
                int totalRealCount = (int) result[0];
                long minMsgTime = result[1];

                // 拉取消息成功，则会话需要处理消息同步
                if (rm.isSuccessFul())
                {
                    // Moves the flag-1 marker at endTime to the oldest time fetched. For example,
                    // endTime 5000 and an oldest message at 3200 leave the marker at 3200 for the
                    // next history pull.
                    AppFactory.getTimestampDAO().update('t', chatSessionID, endTime, minMsgTime, (byte) 1);
                    rm.body = totalRealCount;
                }
                else
                {
                    // On a failed request the marker moves only when messages were counted and
                    // have a positive time.
                    if (totalRealCount > 0 && minMsgTime > 0)
                    {
                        AppFactory.getTimestampDAO().update('t', chatSessionID, endTime, minMsgTime, (byte) 1);
                    }
                }
            }
        }

        return rm;
    }

    /**
     * 同步某一会话的最新一页的消息
     * @param fromUserId 消息发送者ID
     * @param toUserId 消息接收者ID
     * @param startTime 消息拉取的起始时间戳
     * @param endTime 消息拉取的结束时间戳
     * @param page 同步的Page
     * @param count 每页的消息数
     * @return 同步消息的总数
     */
    public ReturnMessage pullUpdateMsgById(int fromUserId, int toUserId, int type, long startTime, long endTime, int page, int count)
    {
        // Fetches the newest page of one conversation, saves it and rewrites that session's 't'
        // markers through processSyncTimeStamp. Either id being 0 or below returns 101.
        ReturnMessage rm;

        if (fromUserId <= 0 || toUserId <= 0)
        {
            LogUtil.w(TAG, "pullUpdateMsgById->invalid param, fromUserId = %d, toUserId = %d", fromUserId, toUserId);
            rm = new ReturnMessage(101);
            return rm;
        }

        rm = UCClient.getInstance().requestMsgListById(fromUserId, toUserId, type, startTime, endTime, page, count);
        if (rm.isSuccessFul())
        {
            List<Message> tempMsgList = (List<Message>) rm.body;
            if (null != tempMsgList && tempMsgList.size() > 0)
            {
                AppFactory.getMessageDAO().saveMsgList(tempMsgList);
                int realCount = tempMsgList.size();
                // The list is read as newest first: the last entry gives the minimum time and the
                // first entry gives the maximum.
                long minMsgTime = tempMsgList.get(realCount - 1).timestamp;
                long maxMsgTime = tempMsgList.get(0).timestamp;
                // 列表中的消息属于同一会话，取第一条即可确定会话ID
                long chatSessionID = tempMsgList.get(0).getChatSessionID();
                // The requested page size, compared with the count received, decides whether
                // processSyncTimeStamp adds a resume marker.
                int requestCount = count;
                rm.body = realCount;

                LogUtil.i(TAG, "syncLatestMsgList->chatSessionID: %d, realCount = %d", chatSessionID, realCount);

                processSyncTimeStamp(chatSessionID, requestCount, realCount, minMsgTime, maxMsgTime);
            }
            else
            {
                // An empty page yields a body of 0 and leaves markers and sync flags untouched.
                rm.body = 0;
            }
        }

        return rm;
    }

    /**
     * 从服务端拉取消息列表
     * @param fromUserId 消息发送者ID
     * @param toUserId 消息接收者ID
     * @param startTime 消息拉取的起始时间戳
     * @param endTime 消息拉取的结束时间戳
     * @param page 拉取页数
     * @param count 每页的消息数
     * @return 拉取消息列表结果，body为{实拉数, 最小时间戳, 最大时间戳}
     */
    private ReturnMessage getMsgListFromServer(int fromUserId, int toUserId, int type, long startTime, long endTime, int page, int count)
    {
        // Unlike pullUpdateMsgById, this also fetches unknown related contacts and leaves markers
        // to its caller. A failed request returns zeros in the body while keeping the request's
        // error code.
        ReturnMessage rm;

        if (fromUserId <= 0 || toUserId <= 0)
        {
            LogUtil.w(TAG, " getMsgListFromServer->invalid param, fromUserId = %d,toUserId=%d", fromUserId, toUserId);
            rm = new ReturnMessage(101);
            return rm;
        }

        List<Message> tempMsgList;
        long minMsgTime = 0;
        long maxMsgTime = 0;
        int totalRealCount = 0;

        rm = UCClient.getInstance().requestMsgListById(fromUserId, toUserId, type, startTime, endTime, page, count);
        if (rm.isSuccessFul())
        {
            tempMsgList = (List<Message>) rm.body;
            int realCount = tempMsgList.size();
            if (realCount > 0)
            {
                AppFactory.getMessageDAO().saveMsgList(tempMsgList);
                processMsgListRelateUIds(tempMsgList);

                minMsgTime = tempMsgList.get(realCount - 1).timestamp;
                // The maximum starts at 0, so it equals the first entry's timestamp unless that
                // timestamp is negative.
                maxMsgTime = Math.max(maxMsgTime, tempMsgList.get(0).timestamp);
                totalRealCount += realCount;
            }
        }

        LogUtil.i(TAG, "getMsgListFromServer->totalRealCount = %d, minMsgTime = %d, maxMsgTime = %d", totalRealCount, minMsgTime, maxMsgTime);

        rm.body = new long[] { totalRealCount, minMsgTime, maxMsgTime };
        return rm;
    }

    /**
     * 从本地获取消息列表
     * @param chatSessionID 会话ID
     * @param msgType 拉取消息的类型
     * @param startTime 拉取的起始时间
     * @param endTime 拉取的结束时间
     * @param page 拉取页数
     * @param count 拉取消息的个数
     * @return 消息列表
     */
    public ReturnMessage getMsgListFromLocal(long chatSessionID, int[] msgType, long startTime, long endTime, int page, int count)
    {
        // Reads a page of stored messages of the given types, retrying once when the table was
        // missing. Negative ids return 101, while 0 is passed through.
        ReturnMessage rm;

        if (chatSessionID < 0)
        {
            LogUtil.d(TAG, "getMsgList->param of chatSessionID less or equal than 0");
            rm = new ReturnMessage(101);
            return rm;
        }

        rm = AppFactory.getMessageDAO().queryMsg(chatSessionID, msgType, startTime, endTime, page, count);
        // 表不存在则重试
        if (rm.errorCode == 150)
        {
            rm = AppFactory.getMessageDAO().queryMsg(chatSessionID, msgType, startTime, endTime, page, count);
        }

        return rm;
    }

    /**
     * 根据条件查找msg的数量
     * @param chatSessionID 会话ID
     * @param msgType 拉取的条件-消息的类型
     * @param startTime 时间的开始值
     * @param endTime 时间的结束值
     * @param msgState 消息状态
     * @return 返回对应条件下，数据的个数
     */
    public ReturnMessage getMsgCount(long chatSessionID, int[] msgType, long startTime, long endTime, int[] msgState)
    {
        // Counts stored messages matching types, time window and states, with the same single
        // retry on 150. Negative ids return 101.
        ReturnMessage rm;

        if (chatSessionID < 0)
        {
            LogUtil.d(TAG, "getMsgCount->param of chatSessionID less or equal than 0");
            rm = new ReturnMessage(101);
            return rm;
        }
        rm = AppFactory.getMessageDAO().queryMsgCount(chatSessionID, msgType, startTime, endTime, msgState);
        if (rm.errorCode == 150)
        {
            rm = AppFactory.getMessageDAO().queryMsgCount(chatSessionID, msgType, startTime, endTime, msgState);
        }
        return rm;
    }

    /**
     * 保存文档消息到讨论组<br>
     * @param content 文档消息内容
     * @param discussion 讨论组对象
     * @param operation 操作类型
     * @param sendMsgFlag 发送消息标识
     * @return 操作结果
     */
    public ReturnMessage saveDocumentMsgToGroup(Object content, Discussion discussion, int operation, int sendMsgFlag)
    {
        // Checks run in order: a null content or group returns 101, content that cannot become a
        // DocumentInfo returns 102, and no logged-in user returns 10101. Only then is the document
        // filled in and sent.
        if (null == content || null == discussion)
        {
            LogUtil.w(TAG, "forwardDocumentMsg->Invalid param of content = %s, discussion = %s", content, discussion);
            return new ReturnMessage(101);
        }

        DocumentInfo document = DocumentInfo.fromMsgContent(content);
        if (null == document)
        {
            LogUtil.w(TAG, "forwardDocumentMsg->Invalid document msg = %s", content);
            return new ReturnMessage(102);
        }

        UserInfo user = MyApplication.getInstance().getCurLoginUser();
        if (user == null)
        {
            LogUtil.w(TAG, "forwardDocumentMsg->current user not login");
            return new ReturnMessage(10101);
        }

        // The uploader and the group are taken from the current login and the target group,
        // overriding any values the content carried.
        document.uploadUserId = user.userID;
        document.uploadUserName = user.realName;
        document.groupId = discussion.ID;

        // 调用UCClient发送文档消息
        return UCClient.getInstance().requestSendDocument(discussion.ID, operation, document, sendMsgFlag);
    }

    /**
     * 转发文档消息
     * @param content 文档消息内容
     * @param to_user_id 消息接收者用户ID
     * @param op_type 操作类型
     * @return 操作结果
     */
    public ReturnMessage sendDocumentP2P(Object content, int to_user_id, int op_type)
    {
        // Returns 102 when the content cannot be turned into a DocumentInfo; otherwise the server
        // call's result is returned as is.
        DocumentInfo document = DocumentInfo.fromMsgContent(content);
        if (null == document)
        {
            LogUtil.w(TAG, "sendDocumentP2P->Invalid document msg = %s", content);
            return new ReturnMessage(102);
        }

        // 调用UCClient发送（转发）文档消息
        return UCClient.getInstance().requestSendDocumentP2P(to_user_id, op_type, document);
    }

    /**
     * 发送聊天消息
     * @param msg 聊天消息
     * @return 是否发送成功
     */
    public boolean sendChatMsg(Message msg)
    {
        // Returns false for a null message; otherwise returns what MessageDeliver reports.
        boolean isSend = false;
        
        if (null == msg)
        {
            LogUtil.e(TAG, "saveMsg->param of msg is null");
            return isSend;
        }

        // 消息投递
        isSend = MessageDeliver.sendChatMessage(msg);
        return isSend;
    }

    /**
     * 构建会话
     * @param msg 聊天消息
     * @return 会话对象
     */
    public SessionInfo processBuildSession(Message msg)
    {
        // Loads or creates the session for a message, updates its unread count, shows it again and
        // saves it. Only a message from someone else arriving while its chat is not open adds to
        // the unread count.
        final long chatSessionID = msg.getChatSessionID();
        boolean fromMe = msg.isFromMe();
        boolean chatSessionVisible = (chatSessionID == getCurChatSessionID());
        ReturnMessage rm = AppFactory.getSessionInfoDAO().querySessionInfo(chatSessionID);
        int newMsgNum = 0;
        // 已有SessionInfo
        SessionInfo sInfo = null;
        if (rm.isSuccessFul() && (null != rm.body))
        {
            sInfo = (SessionInfo) rm.body;
            newMsgNum = sInfo.newMsgNum;
        }

        // For example, a stored count of 3 becomes 4 for an incoming message in a closed chat and
        // stays 3 if the chat is open. A negative to-do count restarts at 1 or 0 instead of being
        // incremented.
        if (newMsgNum >= 0)
        {
            newMsgNum += ((!fromMe && !chatSessionVisible) ? 1 : 0);
        }
        else
        {
            // 已为未知状态，说明为首次收到十件事新消息
            newMsgNum = ((!fromMe && !chatSessionVisible) ? 1 : 0);
        }

        // 尚未创建SessionInfo则新建
        if (null == sInfo)
        {
            sInfo = new SessionInfo(msg);
        }
        else
        {
            sInfo.lastMsg = msg;
        }

        sInfo.newMsgNum = newMsgNum;
        // Clearing hidden makes a session hidden by delSessionMsg show up again once a new message
        // arrives.
        sInfo.hidden = false;
        // The @ flag is only ever set here, never cleared, so an older @ mention survives later
        // ordinary messages.
        if (msg.atMe())
        {
            sInfo.atFlag = true;
        }

        // 会话信息入库
        AppFactory.getSessionInfoDAO().saveOrUpdateSessionInfo(sInfo);

        String sessionTitle = sInfo.getLastMsgTitle();
        if (TextUtils.isEmpty(sessionTitle))
        {
            // 会话标题为空时从服务端获取
            sInfo.getMsgTitleFromServer();
        }

        return sInfo;
    }

    /**
     * 处理消息接收提示（声音、震动、通知）
     * @param sInfo 会话对象
     */
    public void processNotify(final SessionInfo sInfo)
    {
        // 消息免打扰
        boolean noDisturb = UserStatusManager.getInstance().isNoDisturb();
        // The global do-not-disturb status and the desktop-online setting suppress everything,
        // including group reminders. A null session or last message also ends processing.
        boolean noNotifyWithPCOnline = isPCOnlineNoDisturb();
        
        if (sInfo==null || sInfo.lastMsg == null || noDisturb || noNotifyWithPCOnline)
        {
            return;
        }

        // A group reminder always gets sound and vibration, without the foreground, group-mute and
        // configuration checks applied below.
        if (sInfo.lastMsg.protocoltype == SystemProtoMessageType.GroupRemind.getValue())
        {
            sInfo.needSoundPrompt = true;
            sInfo.needVibratePrompt = true;

            LogUtil.i(TAG, "processNotify-> msg is GroupRemind");
        }
        else
        {
            // 应用在前台且正处于该会话时不提醒
            boolean okToPrompt = DeviceUtil.isTopTask(MyApplication.getInstance());
            // The prompt is skipped only when the app is the top task and this very chat is open.
            // In the background it still prompts for the open chat.
            if (okToPrompt && (getCurChatSessionID() == sInfo.getChatSessionID()))
            {
                return;
            }

            // 群免扰
            if (this.isNotDisturb(sInfo.getChatSessionID())){
                return;
            }

            long curTime = System.currentTimeMillis();

            // 消息通知配置（声音、震动）
            sInfo.needSoundPrompt = Constants.CHATNOTICE_SOUND_SWITCH;
            sInfo.needVibratePrompt = Constants.CHATNOTICE_VIBRATE_SWITCH;
            UCConfig config = MyApplication.getInstance().getConfig();
            if (config != null)
            {
                sInfo.needSoundPrompt = sInfo.needSoundPrompt && config.isNeedSound();
                sInfo.needVibratePrompt = sInfo.needVibratePrompt && config.isNeedVibrator();
            }
            else
            {
                LogUtil.w(TAG, "UCConfig is null");
            }
            LogUtil.i(TAG, "processNotify-> needSoundPrompt:" + Constants.CHATNOTICE_SOUND_SWITCH + "  needVibratePrompt:" + Constants.CHATNOTICE_VIBRATE_SWITCH);

            lastPromptTime = curTime;
        }

        sendNotification(sInfo);
    }

    /**
     * PC或Mac在线且开启了在线免推送时不提醒
     * @return 是否免打扰
     */
    private boolean isPCOnlineNoDisturb()
    {
        // Returns true only when all three cache entries exist and the online-no-push setting
        // equals 1 together with either the PC or the Mac status equal to 1. A missing entry for
        // any of the three gives false.
        Object pcStatusObj = MyApplication.getInstance().pullFromCache("pc_status");
        Object macStatusObj = MyApplication.getInstance().pullFromCache("mac_status");
        Object dnPushPCObj = MyApplication.getInstance().pullFromCache("dnpush_pconline");

        boolean noNotifyWithPCOnline = false;
        if (pcStatusObj != null && macStatusObj != null && dnPushPCObj != null && ((((Integer) dnPushPCObj) == 1 && ((Integer) pcStatusObj) == 1) || ((Integer) dnPushPCObj == 1 && (Integer) macStatusObj == 1)))
        {
            noNotifyWithPCOnline = true;
        }
        return noNotifyWithPCOnline;
    }

    /**
     * 从服务器获取会话标题
     * @param contacterID 联系人ID
     * @return 标题（0）和头像（1），获取失败为null
     */
    public String[] getSingleChatTitleFromServer(int contacterID)
    {
        // Asks ContacterMgr for the single contact and returns its real name and avatar URL.
        // Returns null when the request fails or yields no contact.
        ReturnMessage rm = ContacterMgr.getInstance().getContacterList(new int[] { contacterID });
        if (rm.isSuccessFul())
        {
            Contacter contacter;
            @SuppressWarnings("unchecked") List<Contacter> contacters = (List<Contacter>) rm.body;
            if (null != contacters && contacters.size() > 0)
            {
                contacter = contacters.get(0);
            }
            else
            {
                contacter = null;
            }
            if (null != contacter)
            {
                return new String[] { contacter.realName, contacter.avatarUrl };
            }
        }

        return null;
    }

    /**
     * 从服务器获取会话标题和头像
     * @param groupID 群组ID
     * @return 标题（0）和头像（1），获取失败为null
     */
    public String[] getGroupChatTitleFromServer(int groupID)
    {
        // Returns the group's name and avatar URL, or null when the request fails or has no body.
        ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionFromServer(groupID, 0);
        if (rm.isSuccessFul() && (null != rm.body))
        {
            Discussion discussion = (Discussion) rm.body;
            return new String[] { discussion.name, discussion.avatarUrl };
        }

        return null;
    }

    /**
     * 从服务器获取会议会话标题
     * @param eventId 日历事件ID
     * @return 标题（0）和头像（1），获取失败为null
     */
    public String[] getConfChatTitleFromServer(long eventId)
    {
        Conference conf = null;
        // Looks the conference up by event id alone and uses the first match. Its avatar string is
        // built locally from the conference.
        ReturnMessage rm = ConfCalendarMgr.getInstance().requestConferenceInfoById(0, 0, 0, eventId);
        if (rm.isSuccessFul())
        {
            @SuppressWarnings("unchecked") List<Conference> confList = (List<Conference>) rm.body;
            if (null != confList && confList.size() > 0)
            {
                conf = confList.get(0);
            }
            else
            {
                conf = null;
            }
        }

        return (null != conf) ? new String[] { conf.confName, AvatarUtil.buildConfMsgAvatar(conf) } : null;
    }

    /**
     * 从服务器获取应用会话标题
     * @param appId 应用ID
     * @return 标题（0）和图标（1），获取失败为null
     */
    public String[] getAppTitleFromServer(int appId)
    {
        AppInfo appInfo = null;
        // A fetched app is also cached in AppInfoMgr, so later notifications can read its name
        // without another request.
        ReturnMessage r = UCClient.getInstance().requestAppInfo(appId);
        if (r.isSuccessFul() && null != r.body)
        {
            appInfo = (AppInfo) r.body;
            
            // 缓存应用信息
            AppInfoMgr.getInstance().putAppInfo(appInfo.appId, appInfo);
        }

        return (null != appInfo) ? new String[] { appInfo.name, appInfo.logoUrl } : null;
    }

    /**
     * 异步构建会话并发送会话广播
     * @param msg 聊天消息
     */
    public void addSessionInfo(final Message msg)
    {
        // Runs processBuildSession on the thread pool, so the database write and any title lookup
        // stay off the caller's thread; the broadcast follows on the same worker.
        ThreadPool.executeAsyncTask(new Runnable()
        {
            @Override
            public void run()
            {
                SessionInfo sInfo = processBuildSession(msg);
                BroadcastUtil.sendSessionBroadcast(sInfo);
            }
        });
    }

    /**
     * 取出消息关联的userId，本地不存在的联系人从服务端拉取
     * @param msgList 原始消息列表
     */
    public void processMsgListRelateUIds(List<Message> msgList)
    {
        // Gathers every positive related user id across the messages, without duplicates thanks to
        // the set. It asks the contact DAO which ones are not stored locally and requests those
        // from the server.
        if (null == msgList)
        {
            return;
        }

        HashSet<Integer> userIdArray = new HashSet<Integer>();
        for (Message msg : msgList)
        {
            if (null != msg.relateUIds)
            {
                for (int uid : msg.relateUIds)
                {
                    if (uid > 0)
                    {
                        userIdArray.add(uid);
                    }
                }
            }
        }

        int[] userIds = ArrayUtils.toPrimitive(userIdArray.toArray(new Integer[userIdArray.size()]));

        int[] notExistIds = AppFactory.getContacterDAO().queryLocalNotExistsIds(userIds);

        LogUtil.i(TAG, "processMsgListRelateUIds->userIds.length = %d", userIds.length);

        // A null answer from the DAO is retried once with the same ids; an empty array means every
        // contact is already stored.
        if (notExistIds == null)
        {
            notExistIds = AppFactory.getContacterDAO().queryLocalNotExistsIds(userIds);
        }
        if (null != notExistIds && notExistIds.length > 0)
        {
            LogUtil.i(TAG, "processMsgListRelateUIds->notExistIds.length = %d", notExistIds.length);

            // 拉取联系人信息插入本地
            ContacterMgr.getInstance().getContacterList(notExistIds);
        }
    }

    /**
     * 更新指定会话的草稿消息
     * @param chatSessionID 会话ID
     * @param lastDraft 草稿内容
     * @param draftAtUserString 草稿中@用户记录
     * @return 处理结果，0成功
     */
    public ReturnMessage updateLastDraft(long chatSessionID, String lastDraft, String draftAtUserString)
    {
        // Saves the draft text and its @ string for a session, creating the session row if needed,
        // then broadcasts either a refreshed session or a clear. Returns code 0 when nothing had
        // to be written.
        ReturnMessage rm;
        SessionInfo sessionInfo = getSessionInfoFromLocal(chatSessionID);
        long nowTimestamp = DateUtil.getNowTimestamp();

        // 不存在会话，且草稿信息不为空，则需要创建一个会话
        if (null == sessionInfo)
        {
            // No session and an empty draft: there is nothing to store and no broadcast is sent.
            if (VerifyUtil.isNull(lastDraft))
            {
                rm = new ReturnMessage(0);
                return rm;
            }

            sessionInfo = new SessionInfo();
            sessionInfo.setChatSessionID(chatSessionID);
            sessionInfo.lastDraft = lastDraft;
            sessionInfo.lastDraftTimestamp = nowTimestamp;
            sessionInfo.draftAtUserString = draftAtUserString;

            ReturnMessage tempRm = AppFactory.getSessionInfoDAO().saveOrUpdateSessionInfo(sessionInfo);

            if (tempRm.isSuccessFul())
            {
                // Do Nothing
            }
            else
            {
                rm = tempRm;
                return rm;
            }
        }
        else
        {
            String preDraft = sessionInfo.lastDraft;
            String preDraftAtUserString = sessionInfo.draftAtUserString;
            // Both the old and the new draft are empty, so nothing changes.
            if (VerifyUtil.isNull(preDraft) && VerifyUtil.isNull(lastDraft))
            {
                // 前后草稿都为空，则直接返回成功
                rm = new ReturnMessage(0);
                return rm;
            }
            else if (VerifyUtil.isNull(lastDraft))
            {
                // An empty new draft clears the draft timestamp to 0 and the @ string to "".
                nowTimestamp = 0;
                draftAtUserString = "";
            }
            else if (!VerifyUtil.isNull(preDraft) && (preDraft.equals(lastDraft)) &&
                     preDraftAtUserString != null && draftAtUserString != null && preDraftAtUserString.equals(draftAtUserString))
            {
                // 草稿没有变，提前退出
                rm = new ReturnMessage(0);
                return rm;
            }
            ReturnMessage tempRm = AppFactory.getSessionInfoDAO().updateLastDraft(chatSessionID, lastDraft, draftAtUserString, nowTimestamp);

            if (tempRm.isSuccessFul())
            {
                // Do Nothing
            }
            else
            {
                rm = tempRm;
                return rm;
            }
        }

        // From here on the result comes from the last-message query, not from the draft save.
        rm = AppFactory.getMessageDAO().queryLastMsg(chatSessionID);
        // A session with no messages and an empty draft has nothing left to show, so it is cleared
        // from the list.
        if (!rm.isSuccessFul() && VerifyUtil.isNull(lastDraft))
        {
            // 当前会话没有消息记录，且草稿信息为空，则通知清除该会话
            BroadcastUtil.sendMsgClearBroadcast(chatSessionID);
        }
        else
        {
            // With no last message, the failed result is replaced by code 0 and lastMsg becomes
            // that result's body.
            if (!rm.isSuccessFul())
            {
                rm = new ReturnMessage(0);
            }
            Message lastMsg = (Message) (rm.body);
            sessionInfo.lastMsg = lastMsg;
            sessionInfo.lastDraft = lastDraft;
            sessionInfo.lastDraftTimestamp = nowTimestamp;

            // 如果会话的更新时间戳小于会话列表中记录的item时间戳，发送清除广播
            if (sessionInfo.lastUpdateTimestamp() < lastItemUpdateTimetamp)
            {
                BroadcastUtil.sendMsgClearBroadcast(chatSessionID);
            }
            else
            {
                sessionInfo.initSessionTitleFromLocal();

                // 会话标题或头像为空时从服务端获取
                if (TextUtils.isEmpty(sessionInfo.sessionTitle) || TextUtils.isEmpty(sessionInfo.avatarUri))
                {
                    sessionInfo.sessionTitle = sessionInfo.getMsgTitleFromServer();
                }

                BroadcastUtil.sendSessionBroadcast(sessionInfo);
            }
        }

        return rm;
    }

    /**
     * 清除指定会话的草稿消息
     * @param chatSessionID 会话ID
     * @return 处理结果，0成功
     */
    public ReturnMessage clearLastDraft(long chatSessionID)
    {
        // Writes an empty draft, an empty @ string and timestamp 0 straight to the DAO. No
        // broadcast is sent, unlike updateLastDraft.
        return AppFactory.getSessionInfoDAO().updateLastDraft(chatSessionID, "", "", 0);
    }

    /**
     * @param lastItemUpdateTimetamp the lastItemUpdateTimetamp to set
     */
    public void setLastItemUpdateTimetamp(long lastItemUpdateTimetamp)
    {
        // Read only by updateLastDraft to decide between a clear broadcast and a session
        // broadcast.
        this.lastItemUpdateTimetamp = lastItemUpdateTimetamp;
    }

    /**
     * Returns the server's raw message page for two users. Unlike getMsgListFromServer, nothing is
     * saved, no contacts are fetched and the body is left as the server's list.
     */
    public ReturnMessage getHistoryMsgList(int fromUserId, int toUserId, int type, long startTime, long endTime, int page, int count)
    {
        ReturnMessage rm;

        if (fromUserId <= 0 || toUserId <= 0)
        {
            LogUtil.w(TAG, " getMsgListFromServer->invalid param, fromUserId = %d,toUserId=%d", fromUserId, toUserId);
            rm = new ReturnMessage(101);
            return rm;
        }

        rm = UCClient.getInstance().requestMsgListById(fromUserId, toUserId, type, startTime, endTime, page, count);
        return rm;
    }
}
