/*
 * Bridges the task SDK and this app. A process-wide singleton registers itself once as the SDK's
 * listener, logs in with the app's access token, forwards to-do messages and UI requests to
 * TaskAPI, and answers the SDK's callbacks for names, avatars, conference members and cloud files.
 * Login state lives in isAuthrized: only onLoginResult sets it, and logout clears it.
 * processSessionList does nothing until that flag is true. The onUnreadCountQuery and
 * onSessionStatusQuery callbacks map each manifest id to its to-do session id, then push unread
 * counts and archived or deleted state into the session table and broadcasts.
 */
package com.sellelor.uc.biz.appcenter;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.sellelor.tasksdk.api.SessionStatus;
import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.common.config.ServerEnv;
import com.sellelor.tasksdk.core.entity.MFNotify;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.JSONUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;
import com.sellelor.uc.biz.conf.ConferencePart;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.settings.AuthTokenInfo;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.yunku.CloudFileManager;
import com.sellelor.uc.thrift.SessionType;
import com.sellelor.uc.thrift.TextContent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 任务（土豆）SDK的桥接：把待办消息、任务界面在本模块和任务SDK之间传递，并接收任务SDK的回调
 */
public class TudouManager implements TaskListenerAPI.ILoginListener, TaskListenerAPI.INotifyListener,
        TaskListenerAPI.ICallerCallBack, TaskListenerAPI.ICloudFileListener, TaskListenerAPI.IConfMfCallBack {

    private static final String TAG = TudouManager.class.getSimpleName();

    // 任务SDK的授权参数
    private static final int CONSUMER_TYPE_UC = 1;
    private static final int AUTH_TYPE_TOKEN = 1;

    /**
     * Created lazily by getInstance under the class lock and never reset, so the listener
     * registration survives logout.
     */
    private static TudouManager instance;

    /**
     * Service id whose messages isTudouMessage treats as to-do messages; it stays -1 until
     * setTodoServiceId is called, and any value of 0 or below turns that check off.
     */
    private long todoServiceId = -1;
    /**
     * Written by the SDK's login callback and read from other threads, hence volatile; it becomes
     * true only after a login result code of 0.
     */
    private volatile boolean isAuthrized = false;
    /**
     * Keeps repeated authorize calls from registering this object with the SDK more than once.
     */
    private boolean listenerRegistered = false;
    // 最近一次查询会议清单的会议ID
    private long lastConfId;

    private TudouManager() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized TudouManager getInstance() {
        if (instance == null) {
            instance = new TudouManager();
        }
        return instance;
    }

    public void setTodoServiceId(long serviceId) {
        this.todoServiceId = serviceId;
    }

    public long getTodoServiceId() {
        return todoServiceId;
    }

    public boolean isAuthrized() {
        return isAuthrized;
    }

    /**
     * 当前用户开通了任务功能
     */
    public boolean canShowTudou() {
        UserInfo user = MyApplication.getInstance().getCurLoginUser();
        // False when no user is logged in or the user has no config.
        return user != null && user.getConfig() != null && user.getConfig().canUseTudou();
    }

    /**
     * 用UC的授权token登录任务服务器
     */
    public void authorize(AuthTokenInfo authToken, String serverUrl) {
        // A missing or empty token stops here, before listener registration or environment setup.
        if (authToken == null || TextUtils.isEmpty(authToken.accessToken)) {
            LogUtil.w(TAG, "authorize->invalid token");
            return;
        }
        if (!listenerRegistered) {
            // Registered before login so that onLoginResult receives the outcome of authorizeToken
            // below.
            TaskListenerAPI.instance().registerListener(this);
            listenerRegistered = true;
        }
        // Picks the SDK's online or test environment from the app's own environment flag, then
        // points it at serverUrl; this has to happen before authorizeToken.
        int env = Constants.isOnlineEnv() ? ServerEnv.ENV_ONLINE.getValue() : ServerEnv.ENV_TEST.getValue();
        TaskAPI.getInstance().initEnv(env, serverUrl);
        // user_id and site_id are added only when a user is logged in; otherwise an empty params
        // map is sent.
        Map<String, String> params = new HashMap<String, String>();
        UserInfo user = MyApplication.getInstance().getCurLoginUser();
        if (user != null) {
            params.put("user_id", String.valueOf(user.userID));
            params.put("site_id", String.valueOf(user.siteID));
        }
        // The login result does not come back from this call; isAuthrized changes only when
        // onLoginResult arrives.
        TaskAPI.getInstance().authorizeToken(authToken.accessToken, CONSUMER_TYPE_UC, AUTH_TYPE_TOKEN, params);
        LogUtil.i(TAG, "authorize->server: %s", serverUrl);
    }

    public void logout() {
        // The SDK's logout is called only after a successful login, but the local flag is cleared
        // either way; the listener stays registered.
        if (isAuthrized) {
            TaskAPI.getInstance().logout();
        }
        isAuthrized = false;
    }

    public void showMainUI(Context context) {
        TaskAPI.getInstance().showMainUI(context);
    }

    public void showSettings(Context context) {
        TaskAPI.getInstance().showSettings(context);
    }

    public void showNotifyList(Context context, long mfId, String mfName) {
        // Hands the manifest id and name to the SDK's notification list under the two Bundle keys
        // below.
        Bundle extras = new Bundle();
        extras.putLong("extra_mf_id", mfId);
        extras.putString("extra_mf_name", mfName);
        TaskAPI.getInstance().showNotifyList(context, extras);
    }

    public void createChatTask(Context context, long sessionId, long sessionType, String sessionName) {
        // The long session type is narrowed to int and mapped to a task source type before the
        // call.
        TaskAPI.getInstance().createTask(context, sessionId, getTaskSourceType((int) sessionType), sessionName);
    }

    /**
     * 会话类型转为任务的来源类型（1单聊 2群 3讨论组 4会议，即SessionType的值）；云库群按群打开
     */
    private static long getTaskSourceType(int conversationType) {
        SessionType type = Message.getSessionTypeByConversationType(conversationType);
        if (type == SessionType.CloudFileChat) {
            type = SessionType.GroupChat;
        }
        // An unknown conversation type yields 0.
        return type != null ? type.getValue() : 0;
    }

    public void getConfMf(Context context, long confId, long userId, long hostId, boolean isLocal) {
        // Stored before the call because the SDK's onGetConfMf result carries no conference id of
        // its own.
        lastConfId = confId;
        TaskAPI.getInstance().getConfMf(context, confId, userId, hostId, isLocal);
    }

    public void createConfMf(Context context, long confId, String confName, long hostId, long[] memberIds) {
        // Stored for the same reason as in getConfMf, so onGetConfMf can name this conference.
        lastConfId = confId;
        TaskAPI.getInstance().createConfMf(context, confId, confName, hostId, memberIds);
    }

    public void showConfMf(Context context, String mfUid) {
        TaskAPI.getInstance().showConfMf(context, mfUid);
    }

    public void updateEarphoneMode(boolean isEarphoneMode) {
        TaskAPI.getInstance().updateEarphoneMode(isEarphoneMode);
    }

    /**
     * 待办消息交给任务SDK处理
     */
    public void onReceiveTudouMessage(Message msg, boolean needSaveDB) {
        // A message whose body is neither a String nor TextContent gives null and is not passed
        // on.
        String json = getNotifyJson(msg);
        if (json != null) {
            TaskAPI.getInstance().onNotifyReceived(json, needSaveDB);
        }
    }

    public void processAtMsgRead(String toId, long ackUserId, List<Long> seqs) {
        TaskAPI.getInstance().processAtMsgRead(toId, ackUserId, seqs);
    }

    /**
     * 会话列表中新出现的待办会话，向任务SDK查询未读数和清单状态
     */
    public void processSessionList(List<SessionInfo> oldList, List<SessionInfo> newList) {
        // Nothing is queried before login or when the new list is null; a null old list makes
        // every to-do session in the new list count as new.
        if (!isAuthrized || newList == null) {
            return;
        }
        // Ids of to-do sessions that were already present, used to skip them below.
        Set<Long> oldIds = new HashSet<Long>();
        if (oldList != null) {
            for (SessionInfo info : oldList) {
                if (info != null && info.getConversationType() == Constants.SESSION_TYPE_TODO_TASK) {
                    oldIds.add((long) info.getIdentify());
                }
            }
        }
        List<Long> mfIds = new ArrayList<Long>();
        // Example: old to-do ids {5} and new to-do ids {5, 7} give mfIds [7]; null entries and
        // other session types are skipped.
        for (SessionInfo info : newList) {
            if (info != null && info.getConversationType() == Constants.SESSION_TYPE_TODO_TASK
                    && !oldIds.contains((long) info.getIdentify())) {
                mfIds.add((long) info.getIdentify());
            }
        }
        // When no new to-do session appeared, no SDK request is made.
        if (mfIds.isEmpty()) {
            return;
        }
        // The SDK takes a primitive long array, so the boxed list is copied into one here.
        long[] ids = new long[mfIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = mfIds.get(i);
        }
        TaskAPI.getInstance().requestLastNotify(ids);
        TaskAPI.getInstance().requestSessionManifestStatus(ids);
    }

    public static String getNotifyJson(Message msg) {
        // A String body is returned as is, a TextContent body gives its text, and anything else,
        // including a null message, gives null.
        if (msg != null && msg.content instanceof String) {
            return (String) msg.content;
        }
        // 消息通道的待办消息：通知数据在文本内容里（TodoContentParser）
        if (msg != null && msg.content instanceof TextContent) {
            return ((TextContent) msg.content).text;
        }
        return null;
    }

    public static boolean isTudouMessage(Message msg) {
        if (msg == null) {
            return false;
        }
        // A message counts as to-do if its conversation type is the to-do type, or if a positive
        // service id has been set and the message's serviceId equals it.
        return msg.getConversationType() == Constants.SESSION_TYPE_TODO_TASK
                || (getInstance().todoServiceId > 0 && msg.serviceId == getInstance().todoServiceId);
    }

    private MFNotify parseNotify(String json) {
        // Empty input returns null without calling the SDK, and any parse exception is logged and
        // also becomes null, so callers only check for null.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return TaskAPI.getInstance().parseFromNotify(json);
        } catch (Exception e) {
            LogUtil.w(TAG, "parseNotify->invalid notify: %s", e.getMessage());
            return null;
        }
    }

    /**
     * 待办消息的标题和头像：{标题, 头像资源ID}
     */
    public String[] getNotifyTitle(String json) {
        // Returns {title, avatar id as a decimal string}, so callers must parse element 1 back to
        // int; unparseable json gives an empty title and the normal avatar.
        MFNotify notify = parseNotify(json);
        String title = notify != null && notify.mfName != null ? notify.mfName : "";
        int avatarResId = getNotifyAvatarResId(notify != null ? (int) notify.mfId : 0, notify != null && notify.mfIsDeleted);
        return new String[]{title, String.valueOf(avatarResId)};
    }

    public String getNotifyContent(String json) {
        MFNotify notify = parseNotify(json);
        // Returns an empty string, not null, when parsing fails or the task name is missing.
        return notify != null && notify.taskName != null ? notify.taskName : "";
    }

    public boolean isMfDeleted(String json) {
        MFNotify notify = parseNotify(json);
        // Unparseable json counts as not deleted.
        return notify != null && notify.mfIsDeleted;
    }

    public int getNotifyAvatarResId(int mfId, boolean isDeleted) {
        // mfId has no effect on the result; only the deleted flag picks the drawable.
        return isDeleted ? R.drawable.todo_mf_deleted_avatar : R.drawable.todo_mf_avatar;
    }

    private static long getTodoSessionId(long mfId) {
        // The cast keeps only the low 32 bits of mfId when building the to-do session's chat
        // session id.
        return Message.getChatSessionID(Constants.SESSION_TYPE_TODO_TASK, (int) mfId);
    }

    // ILoginListener

    @Override
    public void onLoginStart() {
        LogUtil.i(TAG, "onLoginStart");
    }

    @Override
    public void onLoginResult(int resultCode, boolean isCache) {
        // Any nonzero result code, whether from a cached login or not, leaves the manager
        // unauthorized.
        isAuthrized = resultCode == 0;
        LogUtil.i(TAG, "onLoginResult->resultCode = %d, isCache = %b", resultCode, isCache);
    }

    // INotifyListener

    @Override
    public void onLastNotifyDelete(long roleId) {
        LogUtil.i(TAG, "onLastNotifyDelete->roleId = %d", roleId);
    }

    @Override
    public void onUnreadCountQuery(Map<String, Integer> unreadInfo) {
        if (unreadInfo == null) {
            return;
        }
        for (Map.Entry<String, Integer> entry : unreadInfo.entrySet()) {
            // Keys are manifest ids as strings; an unparseable key becomes 0 and, like any
            // non-positive id or null count, is skipped.
            long mfId = StringUtil.parseStringToLong(entry.getKey(), 0);
            if (mfId > 0 && entry.getValue() != null) {
                long sessionId = getTodoSessionId(mfId);
                // The stored unread count is replaced first, then listeners are told the new value
                // for the same session.
                AppFactory.getSessionInfoDAO().updateNewMsgNum(sessionId, entry.getValue());
                BroadcastUtil.sendMsgNumUpdateBroadcast(sessionId, entry.getValue());
            }
        }
    }

    @Override
    public void onAtCountQuery(Map<String, Integer> atCountInfo) {
        LogUtil.i(TAG, "onAtCountQuery->%s", atCountInfo);
    }

    @Override
    public void onSessionStatusQuery(List<SessionStatus> statusList) {
        if (statusList == null) {
            return;
        }
        for (SessionStatus status : statusList) {
            // Both archived and deleted state are broadcast for each manifest, whether or not they
            // changed.
            long sessionId = getTodoSessionId(status.mfId);
            BroadcastUtil.sendTudouMfArchivedBroadcast(sessionId, status.isArchived);
            BroadcastUtil.sendTudouMfDeletedBroadcast(sessionId, status.isDeleted);
        }
    }

    // ICallerCallBack

    @Override
    public boolean setUserAvatar(ImageView avatarView, long userId, int defaultAvatar) {
        // Returns false and leaves the view untouched for a null view or a non-positive user id;
        // otherwise it loads the contact avatar with the id narrowed to int.
        if (avatarView == null || userId <= 0) {
            return false;
        }
        AvatarUtil.setContacterAvatar(avatarView, (int) userId);
        return true;
    }

    @Override
    public long getCallerUserId() {
        return MyApplication.getInstance().getAppUserId();
    }

    /**
     * Single chats resolve to the contact's real name, conferences to the locally stored
     * conference name, and every other type to a local discussion's name; the result is null when
     * nothing is found locally.
     */
    @Override
    public String getChatName(long chatId, long chatType) {
        // chatType为任务的来源类型（见getTaskSourceType）
        if (chatType == SessionType.SingleChat.getValue()) {
            Contacter contacter = ContacterMgr.getInstance().getContacter((int) chatId);
            return contacter != null ? contacter.realName : null;
        }
        if (chatType == SessionType.ConferenceType.getValue()) {
            Conference conference = ConferenceMgrImpl.getInstance().getConferenceFromLocal((int) chatId, 0L);
            return conference != null ? conference.confName : null;
        }
        Discussion discussion = DiscussionMgr.getInstance().getDiscussionFromLocal((int) chatId);
        return discussion != null ? discussion.name : null;
    }

    @Override
    public long[] getConfMem(long confId) {
        // Reads the conference through the local DAO; a failed query or a body that is not a
        // Conference gives null, while a conference without a participant list gives an empty
        // array.
        ReturnMessage rm = AppFactory.getConferenceDAO().queryConference(confId, 0);
        if (rm == null || !rm.isSuccessFul() || !(rm.body instanceof Conference)) {
            return null;
        }
        Conference conference = (Conference) rm.body;
        if (conference.partList == null) {
            return new long[0];
        }
        // One entry per participant, in list order.
        long[] ids = new long[conference.partList.size()];
        int index = 0;
        for (ConferencePart part : conference.partList) {
            ids[index++] = part.userID;
        }
        return ids;
    }

    @Override
    public void onEarphoneModeUpdate(boolean isEarphoneMode) {
        AppFactory.getSettingsMgr().updateEarphoneState(isEarphoneMode);
    }

    // ICloudFileListener

    @Override
    public void onSaveCloudJsonToCloud(Context context, String fileJson) {
        // Pulls hash, filename and filesize out of the SDK's file JSON; a missing or non-numeric
        // size becomes 0.
        String hash = JSONUtil.getValueByKey(fileJson, "hash");
        String name = JSONUtil.getValueByKey(fileJson, "filename");
        long size = StringUtil.parseStringToLong(JSONUtil.getValueByKey(fileJson, "filesize"), 0);
        CloudFileManager.getInstance().saveFileFromYunku(context, hash, size, name);
    }

    @Override
    public void onCloudFilePreview(Context context, String fileJson) {
        CloudFileManager.getInstance().previewFile(context, fileJson);
    }

    @Override
    public void onSaveLocalFileToCloud(Context context, String localPath) {
        // The local path is wrapped as a file Uri for the cloud-file manager.
        CloudFileManager.getInstance().saveFileFromLocal(context, Uri.fromFile(new File(localPath)));
    }

    @Override
    public void onSaveLinkToCloud(Context context, String link, String title) {
        CloudFileManager.getInstance().saveFileByLink(context, link, title);
    }

    // IConfMfCallBack

    @Override
    public void onGetConfMf(boolean result, boolean isExist, String mfId, boolean isCache) {
        // Tags the SDK's result with the conference stored by the latest getConfMf or createConfMf
        // call.
        BroadcastUtil.sendConfMfUpdateBroadcast(lastConfId, result, isExist, mfId, isCache);
    }

    @Override
    public void onConfMfRefresh() {
        BroadcastUtil.sendConfMfRefreshBroadcast();
    }
}
