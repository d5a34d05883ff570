package com.sellelor.tasksdk.core.service.impl;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.api.SessionStatus;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.conn.AttachRestAPI;
import com.sellelor.tasksdk.core.conn.NotifyRestAPI;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.AtMsg;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.Notify;
import com.sellelor.tasksdk.core.entity.SessionManifestData;
import com.sellelor.tasksdk.core.entity.TaskNotify;
import com.sellelor.tasksdk.core.entity.content.FileContent;
import com.sellelor.tasksdk.core.entity.content.IContent;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskNotifyInternal;
import com.sellelor.tasksdk.core.event.listener.NotifyEventListener;
import com.sellelor.tasksdk.core.service.INotifyService;
import com.sellelor.tasksdk.util.DBUtil;
import com.sellelor.tasksdk.util.ImDataUtil;
import com.sellelor.tasksdk.util.JacksonUtil;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.SyncUtil;
import com.sellelor.tasksdk.util.TaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class NotifyService implements INotifyService {

    private static final String TAG = NotifyService.class.getSimpleName();

    // 创建消息
    private static final int ACTION_CREATE_MESSAGE = 1;
    // 删除消息
    private static final int ACTION_DELETE_MESSAGE = 2;
    // 撤销删除评论
    private static final int ACTION_UNDO_DELETE_COMMENT = 3;
    // 按照任务id查询消息列表
    private static final int ACTION_QUERY_BY_TASK_ID = 4;
    // 查询任务的未读消息数
    private static final int ACTION_QUERY_TASK_UNREAD_COUNT = 5;
    // 查询用户消息列表
    private static final int ACTION_QUERY_TASKNOTIFY_LIST = 6;
    // 查询未读消息数
    private static final int ACTION_QUERY_UNREAD_COUNTS = 7;
    // 将用户的任务消息标记为已读
    private static final int ACTION_READ_TASKNOTIFY = 8;
    // 请求该任务未读消息人数汇总
    private static final int ACTION_QUERY_UNREAD_USER_COUNT = 9;
    // 根据任务消息SEQ，查询任务消息未读成员列表
    private static final int ACTION_QUERY_UNREAD_USER_LIST = 10;
    // @提醒消息列表
    private static final int ACTION_QUERY_ATMSG_LIST = 11;
    // 删除@提醒消息列表
    private static final int ACTION_DELETE_ATMSG = 12;
    // 撤回(删除)消息
    private static final int ACTION_REVOCATION_MSG = 13;
    // 更新消息内容（主要针对contentUrl
    private static final int ACTION_UPDATE_MSG_CONTENT = 14;
    // 更新消息状态
    private static final int ACTION_UPDATE_MSG_STATE = 15;
    // 查询本地未读消息汇总
    private static final int ACTION_QUERY_UNREAD_COUNTS_LOCAL = 16;
    // 查询所有任务的未读消息汇总
    private static final int ACTION_QUERY_UNREAD_SESSIONS = 17;


    private NotifyEventListener mListener;
    private Executor mExecutor;
    private int mCallId;

    public NotifyService(NotifyEventListener listener) {
        this.mListener = listener;
        this.mExecutor = ThreadUtil.COMMON_THREAD_POOL;
    }

    @Override
    public int createNotify(String taskId, IContent content) {
        executeTask(mCallId, ACTION_CREATE_MESSAGE, taskId, content);
        return mCallId++;
    }

    @Override
    public int createNotify(String taskId, IContent content, String localUid) {
        executeTask(mCallId, ACTION_CREATE_MESSAGE, taskId, content, localUid);
        return mCallId++;
    }

    @Override
    public int updateContentUrl(String uid, String contentUrl, Object... args) {
        executeTask(mCallId, ACTION_UPDATE_MSG_CONTENT, uid, contentUrl, args);
        return mCallId++;
    }

    @Override
    public int updateMsgState(String uid, byte state) {
        executeTask(mCallId, ACTION_UPDATE_MSG_STATE, uid, state);
        return mCallId++;
    }

    @Override
    public int deleteMessage(String uid) {
        executeTask(mCallId, ACTION_DELETE_MESSAGE, uid);
        return mCallId++;
    }

    @Override
    public int undoDeleteComment(String uid) {
        executeTask(mCallId, ACTION_UNDO_DELETE_COMMENT, uid);
        return mCallId++;
    }

    @Override
    public int queryMsgListByTaskId(String taskId, long startTime, long endTime, int pageSize, boolean ascOrder) {
        executeTask(mCallId, ACTION_QUERY_BY_TASK_ID, taskId, startTime, endTime, pageSize, ascOrder);
        return mCallId++;
    }

    @Override
    public int queryUnreadCountByTaskId(String taskId) {
        executeTask(mCallId, ACTION_QUERY_TASK_UNREAD_COUNT, taskId);
        return mCallId++;
    }

    @Override
    public int queryTaskMsgList(long userSeq, long beginSeq, long endSeq, int limit) {
        executeTask(mCallId, ACTION_QUERY_TASKNOTIFY_LIST, userSeq, beginSeq, endSeq, limit);
        return mCallId++;
    }

    @Override
    public int queryUnreadCount(long[] targetSeqs, int targetType) {
        executeTask(mCallId, ACTION_QUERY_UNREAD_COUNTS, targetSeqs, targetType);
        return mCallId++;
    }

    @Override
    public int queryUnreadCount(String[] targetUids, int targetType) {
        executeTask(mCallId, ACTION_QUERY_UNREAD_COUNTS_LOCAL, targetUids, targetType);
        return mCallId++;
    }

    @Override
    public int queryUnreadSessions(long[] targetSeqs, int targetType) {
        executeTask(mCallId, ACTION_QUERY_UNREAD_SESSIONS, targetSeqs, targetType);
        return mCallId++;
    }

    @Override
    public int changeNotifyUnread(String taskUid) {
        executeTask(mCallId, ACTION_READ_TASKNOTIFY, taskUid);
        return mCallId++;
    }

    @Override
    public int queryUnreadUserCount(String taskUid, long[] lastSeqArray) {
        executeTask(mCallId, ACTION_QUERY_UNREAD_USER_COUNT, taskUid, lastSeqArray);
        return mCallId++;
    }

    @Override
    public int queryUnreadUserList(String taskUid, long[] memberSeqArray) {
        executeTask(mCallId, ACTION_QUERY_UNREAD_USER_LIST, taskUid, memberSeqArray);
        return mCallId++;
    }

    @Override
    public int queryAtMsgList(String taskUid, int page, int size) {
        executeTask(mCallId, ACTION_QUERY_ATMSG_LIST, taskUid, page, size);
        return mCallId++;
    }

    @Override
    public int deleteAtMsg(String taskUid, long[] seqArray) {
        executeTask(mCallId, ACTION_DELETE_ATMSG, taskUid, seqArray);
        return mCallId++;
    }

    @Override
    public int revocationMsg(String taskUid, String uid) {
        executeTask(mCallId, ACTION_REVOCATION_MSG, taskUid, uid);
        return mCallId++;
    }

    private void executeTask(int callId, int action, Object...params) {
        LoadTask task = new LoadTask(callId, action);
        task.executeOnExecutor(mExecutor, params);
    }

    private ReturnData<Notify> nCreateNotify(String taskId, IContent content, String localUid) {
        ReturnData<Notify> rs = new ReturnData<>();
        if (TextUtils.isEmpty(taskId) || content == null) {
            LogUtil.w(TAG, "nCreateNotify->invalid param of taskUid: %s, content: %s", taskId, content);
            return rs.setCode(11);
        }
        // get task internalTaskId
        ReturnData<Long> mfIdRs = DBManager.instance().getTaskDAO().queryInternalIdByUid(taskId);
        if (!mfIdRs.isOK()) {
            LogUtil.w(TAG, "query internal taskid for uid[%s] failed", taskId);
            return rs.setCode(mfIdRs.getCode());
        }
        long mfId = mfIdRs.getData();
        // save to db
        NotifyInternal internal = new NotifyInternal();
        internal.uid = localUid;
        internal.internalId = DBUtil.genLocalInternalId();
        internal.internalTaskId = mfId;
        internal.dataType = 5;
        internal.dataSubType = 15;
        internal.msgType = NotifyUtil.getMsgTypeByContent(content);
        internal.operateUserId = CacheManager.instance().getUserId();
        internal.operateUserName = CacheManager.instance().getUserName();
        internal.createTime = DateUtil.getCurrentTimeMillis();
        internal.updateTime = internal.createTime;
        internal.dataAction = 1;
        internal.setAction((byte) 1);
        internal.msgState = 0;
        internal.syncState = ImDataUtil.needUpload(content) ? 0 : 1;
        internal.dataContent = content.toJson();
        internal.taskUid = taskId;
        ReturnData<NotifyInternal> dbRs = DBManager.instance().getNotifyDAO().save(internal);
        if (!dbRs.isOK()) {
            return rs.setCode(dbRs.getCode());
        }
        nUpdateNotifyCount(internal.internalTaskId);
        return rs.setCode(dbRs.getCode()).setData(dbRs.getData());
    }

    private ReturnData nDeleteNotify(String uid) {
        ReturnData<String> rs = new ReturnData<String>().setData(uid);
        if (TextUtils.isEmpty(uid)) {
            LogUtil.w(TAG, "invalid param of uid null");
            return rs.setCode(11);
        }
        ReturnData delRs = DBManager.instance().getNotifyDAO().delete(uid);
        if (!delRs.isOK()) {
            return rs.setCode(delRs.getCode());
        }
        ReturnData<NotifyInternal> queryRs = DBManager.instance().getNotifyDAO().querySingle(uid);
        if (!queryRs.isOK()) {
            return rs.setCode(delRs.getCode());
        }
        NotifyInternal internal = queryRs.getData();
        nUpdateNotifyCount(internal.internalTaskId);
        return rs.setCode(delRs.getCode());
    }

    private ReturnData<Notify> nUndoDeleteComment(String uid) {
        ReturnData<Notify> rs = new ReturnData<>();
        if (TextUtils.isEmpty(uid)) {
            LogUtil.w(TAG, "invalid param of uid null");
            return rs.setCode(11);
        }
        ContentValues values = new ContentValues();
        values.put("is_deleted", (byte) 0);
        values.put("action_type", (byte) 16);
        ReturnData dbRs = DBManager.instance().getNotifyDAO().update(uid, values);
        if (!dbRs.isOK()) {
            LogUtil.w(TAG, "undo delete failed, uid = %s, errCode = %d", uid, dbRs.getCode());
            return rs.setCode(dbRs.getCode());
        }
        // re-query this msg
        ReturnData<NotifyInternal> queryRs = DBManager.instance().getNotifyDAO().querySingle(uid);
        if (!queryRs.isOK()) {
            LogUtil.w(TAG, "query notify internal failed for uid:%s", uid);
            return rs.setCode(queryRs.getCode());
        }
        NotifyInternal internal = queryRs.getData();
        ReturnData<String> uidRs = DBManager.instance().getTaskDAO().queryUidByInternalId(internal.internalTaskId);
        if (!uidRs.isOK()) {
            LogUtil.w(TAG, "query notify.taskUid failed for internalTaskId[%d], errCode = %d", internal.internalTaskId, uidRs.getCode());
            return rs.setCode(uidRs.getCode());
        }
        internal.taskUid = uidRs.getData();
        nUpdateNotifyCount(internal.internalTaskId);
        return rs.setCode(queryRs.getCode()).setData(internal);
    }

    private ReturnData<List<Notify>> nQueryNotifyList(String taskId, long startTime, long endTime, int pageSize, boolean ascOrder) {
        ReturnData<List<Notify>> rs = new ReturnData<>();
        if (TextUtils.isEmpty(taskId)) {
            LogUtil.w(TAG, "invalid param of taskUid null");
            return rs.setCode(11);
        }
        long mfId = 0;
        if (SyncUtil.isInternalId(taskId)) { // 纯数字系统ID
            mfId = StrUtil.stringToLong(taskId, 0L);
        } else { // 转换UID
            ReturnData<Long> idRs = DBManager.instance().getTaskDAO().queryInternalIdByUid(taskId);
            if (!idRs.isOK()) {
                LogUtil.w(TAG, "query internal taskid for uid[%s] failed", taskId);
                return rs.setCode(idRs.getCode());
            }
            mfId = idRs.getData();
        }

        // query server
        ReturnData<List<NotifyInternal>> netRs = NotifyRestAPI.instance().requestNotifyList(mfId, startTime, endTime, pageSize,
            ascOrder);
        if (netRs.isOK()) {
            List<NotifyInternal> data = netRs.getData();
            saveDataToLocalCache(data, mfId, startTime, endTime, ascOrder);
        } else {
            LogUtil.e(TAG, "get notify list from server failed by id:%d, errCode: %d", mfId, netRs.getCode());
            if (!ErrHandler.canIgnoreServerError(netRs.getCode())) {
                return rs.setCode(netRs.getCode());
            }
        }
        // query database
        ReturnData<List<Notify>> dbRs = DBManager.instance().getNotifyDAO().getNotifyList(mfId, 0, startTime, endTime,
                                                                                          pageSize, ascOrder);
        if (!dbRs.isOK()) {
            return rs.setCode(dbRs.getCode());
        } else {
            List<Notify> list = dbRs.getData();
            for (Notify msg : list) {
                msg.taskUid = taskId;
            }
            return rs.setCode(0).setData(list);
        }
    }

    private void saveDataToLocalCache(List<NotifyInternal> notifyList, long taskInternalId, long startTime, long endTime, boolean ascOrder) {
        if (TxtUtil.isEmpty(notifyList)) {
            return;
        }
        // get startTime and endTime
        long deleteStartTime, deleteEndTime;
        if (ascOrder) {
            deleteStartTime = startTime > 0 ? startTime : notifyList.get(0).createTime;
            deleteEndTime = notifyList.get(notifyList.size() - 1).createTime;
        } else {
            deleteStartTime = notifyList.get(notifyList.size() - 1).createTime;
            deleteEndTime = endTime > 0 ? endTime : System.currentTimeMillis();
        }
        DBManager.instance().getNotifyDAO().deleteByTime(taskInternalId, deleteStartTime, deleteEndTime);
        NotifyUtil.processReadState(notifyList);
        DBManager.instance().getNotifyDAO().saveInternalList(notifyList, true);
    }

    public static ReturnData<List<TaskNotify>> nQueryTaskNotifyList(long userSeq, long beginSeq, long endSeq, int limit) {
        ReturnData<List<TaskNotify>> rs = new ReturnData<>();
        ReturnData<List<TaskNotifyInternal>> serverRs = NotifyRestAPI.instance().requestTaskMsgList(userSeq, beginSeq, endSeq, limit);
        if (!serverRs.isOK()) {
            return rs.setCode(serverRs.getCode());
        }
        List<TaskNotifyInternal> internalList = serverRs.getData();
        if (TxtUtil.isEmpty(internalList)) {
            return rs.setCode(serverRs.getCode()).setData(new ArrayList<TaskNotify>(0));
        }

        List<TaskInternal> taskList = TaskUtil.getTaskListFromTaskNotifyList(internalList);
        if (!TxtUtil.isEmpty(taskList)) {
            ReturnData tmpRs = DBManager.instance().getTaskDAO().saveInternalList(taskList, false);
            if (!tmpRs.isOK()) {
                LogUtil.w(TAG, "save tasklist in taskNotify failed: %s");
            }
        }

        long[] taskIdArr = TaskUtil.getTaskIdArrayFromTaskList(internalList);
        ReturnData<Map<Long, String>> taskIdRs = DBManager.instance().getTaskDAO().queryUidByInternalIdArray(taskIdArr);
        Map<Long, String> taskMap;
        if (taskIdRs.isOK()) {
            taskMap = taskIdRs.getData();
        } else {
            taskMap = new HashMap<>(0);
        }
        List<TaskNotify> data = new ArrayList<>(internalList.size());
        for (TaskNotifyInternal internal : internalList) {
            String taskUid = taskMap.get(internal.getTaskId());
            if (TextUtils.isEmpty(taskUid)) {
                taskUid = String.valueOf(internal.internalTaskId);
            }
            internal.taskUid = taskUid;
            internal.uid = String.valueOf(internal.internalId);
            internal.convertUTCTimeToLocal();
            data.add(internal);
        }
        return rs.setCode(0).setData(data);
    }

    private ReturnData<String> nReadTaskNotify(String taskUid) {
        ReturnData<String> rs = new ReturnData<String>().setData(taskUid);
        if (TextUtils.isEmpty(taskUid)) {
            LogUtil.w(TAG, "invalid param of taskUid null");
            return rs.setCode(11);
        }
        // query task internal id
        long taskId = 0;
        if (SyncUtil.isInternalId(taskUid)) {
            taskId = StrUtil.stringToLong(taskUid, 0L);
        } else {
            ReturnData<Long> idRs = DBManager.instance().getTaskDAO().queryInternalIdByUid(taskUid);
            if (!idRs.isOK()) {
                LogUtil.w(TAG, "query internal taskid for uid[%s] failed", taskUid);
                return rs.setCode(idRs.getCode());
            }
            taskId = idRs.getData();
        }

        // query local unread message
        ReturnData<List<NotifyInternal>> unreadRs = DBManager.instance().getNotifyDAO().queryUnreadNotifyList(taskId);
        if (!unreadRs.isOK()) {
            LogUtil.w(TAG, "query local unread count failed: %d", unreadRs.getCode());
            return rs.setCode(unreadRs.getCode());
        }
        List<NotifyInternal> unreadList = unreadRs.getData();
        if (unreadList.isEmpty()) {
        }
        // change server status
        ReturnData netRs = NotifyRestAPI.instance().requestUnreadChange(taskId, (byte) 0);
        if (!netRs.isOK()) {
            LogUtil.w(TAG, "change task notify unread state failed: %d", netRs.getCode());
            return rs.setCode(netRs.getCode());
        }
        // update unread message database
        String[] uidArr = SyncUtil.getUidArray(unreadList);
        ContentValues values = new ContentValues();
        values.put("msg_state", 3);
        ReturnData updateRs = DBManager.instance().getNotifyDAO().batchUpdate(uidArr, values, false);
        if (!updateRs.isOK()) {
            LogUtil.w(TAG, "update unread state failed: %d", updateRs.getCode());
        }
        return rs.setCode(netRs.getCode());
    }

    private ReturnData<Map<String, Integer>> nQueryTaskUnreadCount(String taskUid) {
        ReturnData<Map<String, Integer>> rs = new ReturnData<>();
        if (TextUtils.isEmpty(taskUid)) {
            LogUtil.w(TAG, "invalid param of taskUid null");
            return rs.setCode(11);
        }
        // query task internal id
        long taskId = 0;
        if (SyncUtil.isInternalId(taskUid)) {
            taskId = StrUtil.stringToLong(taskUid, 0L);
        } else {
            ReturnData<Long> idRs = DBManager.instance().getTaskDAO().queryInternalIdByUid(taskUid);
            if (!idRs.isOK()) {
                LogUtil.w(TAG, "query internal taskid for uid[%s] failed", taskUid);
                return rs.setCode(idRs.getCode());
            }
            taskId = idRs.getData();
        }

        long[] targetSeqs = new long[]{taskId};
        int targetType = 0;
        ReturnData<Map<String, Integer>> netRs = NotifyRestAPI.instance().requestUnreadCounts(targetSeqs, targetType);
        if (!netRs.isOK()) {
            LogUtil.w(TAG, "change task notify unread state failed: %d", netRs.getCode());
            return rs.setCode(netRs.getCode());
        }
        Map<String, Integer> map = netRs.getData();
        Integer result = map.get(String.valueOf(taskId));
        if (result == null) {
            LogUtil.w(TAG, "invalid unread count null for taskId: %d", taskId);
            result = 0;
        }
        // replace with taskUid
        map.clear();
        map.put(taskUid, result);
        return rs.setCode(netRs.getCode()).setData(map);
    }

    private ReturnData<Map<String, Integer>> nQueryUnreadUserCount(String taskUid, long[] lastSeqArray) {
        ReturnData<Map<String, Integer>> rs = new ReturnData<>();
        if (TextUtils.isEmpty(taskUid)) {
            LogUtil.w(TAG, "invalid param of taskUid null");
            return rs.setCode(11);
        }
        // query task internal id
        long taskId = 0;
        if (SyncUtil.isInternalId(taskUid)) {
            taskId = StrUtil.stringToLong(taskUid, 0L);
        } else {
            ReturnData<Long> idRs = DBManager.instance().getTaskDAO().queryInternalIdByUid(taskUid);
            if (!idRs.isOK()) {
                LogUtil.w(TAG, "query internal taskid for uid[%s] failed", taskUid);
                return rs.setCode(idRs.getCode());
            }
            taskId = idRs.getData();
        }
        // query server
        int sessionType = 0;
        ReturnData<Map<String, Integer>> netRs = NotifyRestAPI.instance().requestUnreadUserCount(taskId, (byte)sessionType, lastSeqArray);
        if (!netRs.isOK()) {
            LogUtil.w(TAG, "request unread user count failed: %d", netRs.getCode());
            return rs.setCode(netRs.getCode());
        }
        // save to local database
        DBManager.instance().getNotifyDAO().saveUnreadCountList(netRs.getData());
        return rs.setCode(netRs.getCode()).setData(netRs.getData());
    }

    private ReturnData<Map<String, List<Member>>> nQueryUnreadUserList(String taskUid, long[] memberSeqArray) {
        ReturnData<Map<String, List<Member>>> rs = new ReturnData<>();
        if (TextUtils.isEmpty(taskUid)) {
            LogUtil.w(TAG, "invalid param of taskUid null");
            return rs.setCode(11);
        }
        // query task internal id
        long taskId = 0;
        if (SyncUtil.isInternalId(taskUid)) {
            taskId = StrUtil.stringToLong(taskUid, 0L);
        } else {
            ReturnData<Long> idRs = DBManager.instance().getTaskDAO().queryInternalIdByUid(taskUid);
            if (!idRs.isOK()) {
                LogUtil.w(TAG, "query internal taskid for uid[%s] failed", taskUid);
                return rs.setCode(idRs.getCode());
            }
            taskId = idRs.getData();
        }
        // query server
        int sessionType = 0;
        ReturnData<Map<String, List<Long>>> netRs = NotifyRestAPI.instance().requestUnreadUserList(taskId, (byte)sessionType, memberSeqArray);
        if (!netRs.isOK()) {
            return rs.setCode(netRs.getCode());
        }
        // query member info
        long[] memberIds = NotifyUtil.getMemberIds(netRs.getData());
        if (NumberUtil.isEmpty(memberIds)) { // null
            return rs.setCode(netRs.getCode()).setData(new HashMap<String, List<Member>>(0));
        } else {
            MemberService memberService = (MemberService)ServiceFactory.instance().getMemberService();
            ReturnData<List<Member>> memberRs = memberService.nQueryMembers(memberIds);
            if (!memberRs.isOK()) {
                return rs.setCode(memberRs.getCode());
            }
            // convert map result
            Map<String, List<Member>> unreadMemList = NotifyUtil.convertToUnreadMemberMap(netRs.getData(), memberRs.getData());
            return rs.setCode(netRs.getCode()).setData(unreadMemList);
        }
    }

    private ReturnData<List<AtMsg>> nQueryAtMsgList(String taskUid, int page, int size) {
        ReturnData<List<AtMsg>> rs = new ReturnData<>();
        if (TextUtils.isEmpty(taskUid)) {
            LogUtil.w(TAG, "invalid param of taskUid null");
            return rs.setCode(11);
        }
        // query task internal id
        long taskId = 0;
        if (SyncUtil.isInternalId(taskUid)) {
            taskId = StrUtil.stringToLong(taskUid, 0L);
        } else {
            ReturnData<Long> idRs = DBManager.instance().getTaskDAO().queryInternalIdByUid(taskUid);
            if (!idRs.isOK()) {
                LogUtil.w(TAG, "query internal taskid for uid[%s] failed", taskUid);
                return rs.setCode(idRs.getCode());
            }
            taskId = idRs.getData();
        }
        // query server
        int sessionType = 0;
        ReturnData<List<AtMsg>> netRs = NotifyRestAPI.instance().requestAtMsgList(taskId, (byte)sessionType, page, size);
        if (!netRs.isOK()) {
            return rs.setCode(netRs.getCode());
        }
        List<AtMsg> atMsgList = netRs.getData();
        if (TxtUtil.isEmpty(atMsgList)) {
            // clear local database
            ReturnData tmpRs = DBManager.instance().getAtDAO().delAtMsgByToId(String.valueOf(taskId));
            if (!tmpRs.isOK()) {
                LogUtil.w(TAG, "clear local at msg failed: %d, toId = %s", tmpRs.getCode(), taskId);
            }
            return rs.setCode(netRs.getCode()).setData(atMsgList);
        } else {
            // save to local
            ReturnData tmpRs = DBManager.instance().getAtDAO().insertAtMsgByToId(String.valueOf(taskId), atMsgList);
            if (!tmpRs.isOK()) {
                LogUtil.w(TAG, "save at msg list to local db failed: %d", tmpRs.getCode());
            }
        }
        // query member info
        long[] memberIds = NotifyUtil.getMemberIds(atMsgList);
        if (NumberUtil.isEmpty(memberIds)) { // null
            return rs.setCode(netRs.getCode()).setData(atMsgList);
        } else {
            MemberService memberService = (MemberService)ServiceFactory.instance().getMemberService();
            ReturnData<List<Member>> memberRs = memberService.nQueryMembers(memberIds);
            if (!memberRs.isOK()) {
                return rs.setCode(memberRs.getCode());
            }
            NotifyUtil.setMemberForAtMsgList(atMsgList, memberRs.getData());
            return rs.setCode(netRs.getCode()).setData(atMsgList);
        }
    }

    private ReturnData<long[]> nDeleteAtMsg(String taskUid, long[] seqArray) {
        ReturnData<long[]> rs = new ReturnData<long[]>().setData(seqArray);
        if (TextUtils.isEmpty(taskUid)) {
            LogUtil.w(TAG, "invalid param of taskUid null");
            return rs.setCode(11);
        }
        // query task internal id
        long taskId = 0;
        if (SyncUtil.isInternalId(taskUid)) {
            taskId = StrUtil.stringToLong(taskUid, 0L);
        } else {
            ReturnData<Long> idRs = DBManager.instance().getTaskDAO().queryInternalIdByUid(taskUid);
            if (!idRs.isOK()) {
                LogUtil.w(TAG, "query internal taskid for uid[%s] failed", taskUid);
                return rs.setCode(idRs.getCode());
            }
            taskId = idRs.getData();
        }
        // query server
        int sessionType = 0;
        ReturnData netRs = NotifyRestAPI.instance().requestDelAtMsg(taskId, (byte)sessionType, seqArray);
        if (!netRs.isOK()) {
            return rs.setCode(netRs.getCode());
        }
        // local database
        ReturnData localRs = DBManager.instance().getAtDAO().delAtMsgBySeq(String.valueOf(taskId), seqArray);
        if (!localRs.isOK()) {
            LogUtil.i(TAG, "del local msg seq failed: %d", localRs.getCode());
        }
        return rs.setCode(netRs.getCode());
    }

    private ReturnData<String> nRevocationMsg(String taskUid, String msgUid) {
        ReturnData<String> rs = new ReturnData<String>().setData(msgUid);
        if (TextUtils.isEmpty(taskUid)) {
            LogUtil.w(TAG, "invalid param of taskUid null");
            return rs.setCode(11);
        }
        // query task internal id
        long taskId = 0;
        if (SyncUtil.isInternalId(taskUid)) {
            taskId = StrUtil.stringToLong(taskUid, 0L);
        } else {
            ReturnData<Long> idRs = DBManager.instance().getTaskDAO().queryInternalIdByUid(taskUid);
            if (!idRs.isOK()) {
                LogUtil.w(TAG, "query internal taskid for uid[%s] failed", taskUid);
                return rs.setCode(idRs.getCode());
            }
            taskId = idRs.getData();
        }
        // query msg internal seq
        long msgSeq = 0;
        if (SyncUtil.isInternalId(msgUid)) {
            msgSeq = StrUtil.stringToLong(msgUid, 0L);
        } else {
            ReturnData<Long> seqRs = DBManager.instance().getNotifyDAO().queryInternalIdByUid(msgUid);
            if (!seqRs.isOK()) {
                LogUtil.w(TAG, "query internal seq for localUid[%s] failed", msgUid);
                return rs.setCode(seqRs.getCode());
            }
            msgSeq = seqRs.getData();
        }
        // query server
        int sessionType = 0;
        ReturnData netRs = NotifyRestAPI.instance().requestRevocationMsg(taskId, (byte)sessionType, msgSeq);
        if (!netRs.isOK()) {
            LogUtil.w(TAG, "revocation msg failed: %d", netRs.getCode());
            return rs.setCode(netRs.getCode());
        }
        // query local msg
        ReturnData<NotifyInternal> localRs = DBManager.instance().getNotifyDAO().querySingle(msgSeq);
        if (!localRs.isOK()) {
            LogUtil.w(TAG, "query msg by seq failed, seq: %d, errorCode:%d", msgSeq, localRs.getCode());
            return rs.setCode(netRs.getCode());
        }
        NotifyInternal msg = localRs.getData();
        // remove file if exist
        if (msg.isImType() && msg.msgType == 5) {
            nRevocationFile(msg);
        }
        // remove local msg
        ReturnData tmpRs = DBManager.instance().getNotifyDAO().delete(msgUid);
        if (!tmpRs.isOK()) {
            LogUtil.w(TAG, "delete local msg failed, localId = %d, code = %d", msgUid, tmpRs.getCode());
        }
        return rs.setCode(netRs.getCode());
    }

    public void nUpdateNotifyCount(long taskId) {
        // no-op
    }

    private ReturnData nQueryUnreadCounts(long[] targetSeqs, int targetType) {
        return NotifyRestAPI.instance().requestUnreadCounts(targetSeqs, targetType);
    }

    private ReturnData nQueryUnreadCounts(String[] taskUids, int sessionType) {

        ReturnData<Map<String, Long >> queryTaskInternalIdReturnData = DBManager.instance().getTaskDAO().queryInternalIdByUid(taskUids);
        Map<String, Long > taskUidTaskIdMap;
        if (queryTaskInternalIdReturnData.isOK()) {
            taskUidTaskIdMap = queryTaskInternalIdReturnData.getData();
        } else {
            taskUidTaskIdMap = new HashMap<>(0);
        }

        long[] taskIds = new long[taskUidTaskIdMap.size()];
        int index = 0;
        for (String taskUid: taskUidTaskIdMap.keySet()) {
            taskIds[index++] = taskUidTaskIdMap.get(taskUid);
        }

        ReturnData<Map<String, Integer>> returnData = NotifyRestAPI.instance().requestUnreadCounts(taskIds, sessionType);
        if (returnData.isOK()) {
            Map<String, Integer> result = new HashMap<>(returnData.getData().size());
            for (String taskId: returnData.getData().keySet()) {
                ReturnData<String> queryTaskUidReturnData = DBManager.instance().getTaskDAO().queryUidByInternalId(Long.valueOf(taskId));
                if (queryTaskUidReturnData.isOK()) {
                    result.put(queryTaskUidReturnData.getData(), returnData.getData().get(taskId));
                }
            }
            ReturnData<Map<String, Integer>> rs = new ReturnData<>();
            rs.setCode(returnData.getCode());
            rs.setMessage(returnData.getMessage());
            rs.setRequestId(returnData.getRequestId());
            rs.setTimestamp(returnData.getTimestamp());
            rs.setData(result);
            return rs;
        } else {
            return returnData;
        }
    }

    private ReturnData nQueryUnreadSessions(long[] targetSeqs, int sessionScope) {
        ReturnData<List<SessionStatus>> rs = new ReturnData<>();
        ReturnData<List<SessionManifestData>> returnData = NotifyRestAPI.instance().requestUnreadSessions(targetSeqs, sessionScope);
        if (returnData.isOK()) {
            List<SessionManifestData> manifestDatas = returnData.getData();
            List<SessionStatus> sessionStatuses = new ArrayList<>();
            for (int i = 0; i < manifestDatas.size(); i++) {
                SessionStatus sessionStatus = new SessionStatus();
                SessionManifestData manifestData = manifestDatas.get(i);
                sessionStatus.mfId = manifestData.dataId;
                sessionStatus.unreadCount = manifestData.unreadCount;
                sessionStatus.isDeleted = manifestData.manifestInternal.isDeleted;
                sessionStatus.isArchived = manifestData.manifestInternal.isArchived;

                sessionStatuses.add(sessionStatus);
            }
            rs.setCode(returnData.getCode());
            rs.setMessage(returnData.getMessage());
            rs.setRequestId(returnData.getRequestId());
            rs.setTimestamp(returnData.getTimestamp());
            rs.setData(sessionStatuses);
        }
        return rs;
    }

    private ReturnData<Notify> nUpdateMsgContent(String notifyUid, String contentUrl, Object[] params) {
        ReturnData<Notify> rs = new ReturnData<>();

        ReturnData<NotifyInternal> queryRs = DBManager.instance().getNotifyDAO().querySingle(notifyUid);
        if (!queryRs.isOK()) {
            LogUtil.w(TAG, "not found notify by uid: %s", notifyUid);
            return rs.setCode(queryRs.getCode());
        }
        // check content
        NotifyInternal notify = queryRs.getData();
        if (!notify.isImType()) {
            LogUtil.w(TAG, "unexpected data_sub_type for msg: %s", notify);
            return rs.setCode(-1);
        }
        IContent content = notify.getContent();
        if (content == null) {
            LogUtil.w(TAG, "invalid content empty for msg: %s", notify);
            return rs.setCode(-1);
        }
        // update content
        content.updateContentUrl((byte) 0, contentUrl);
        // save to db
        ContentValues values = new ContentValues();
        values.put("data_content", content.toJson());
        ReturnData dbRs = DBManager.instance().getNotifyDAO().update(notifyUid, values);
        if (!dbRs.isOK()) {
            LogUtil.w(TAG, "update content failed: %d for msg: %s", dbRs.getCode(), notify);
            return rs.setCode(dbRs.getCode());
        }
        return rs.setCode(dbRs.getCode()).setData(notify);
    }

    private ReturnData nUpdateMsgState(String notifyUid, byte state) {
        ReturnData<Notify> rs = new ReturnData<>();

        // update state
        ContentValues values = new ContentValues();
        values.put("msg_state", state);
        ReturnData dbRs = DBManager.instance().getNotifyDAO().update(notifyUid, values, false);
        if (!dbRs.isOK()) {
            LogUtil.w(TAG, "update state failed: %d for msgUid: %s", dbRs.getCode(), notifyUid);
            return rs.setCode(dbRs.getCode());
        }

        ReturnData<NotifyInternal> queryRs = DBManager.instance().getNotifyDAO().querySingle(notifyUid);
        if (!queryRs.isOK()) {
            LogUtil.w(TAG, "not found notify by uid: %s", notifyUid);
            return rs.setCode(queryRs.getCode());
        }

        NotifyInternal notify = queryRs.getData();
        // change notify server play state
        if (NotifyUtil.isPlayState(state)) {
            ReturnData netRs = NotifyRestAPI.instance().requestPlayStateChange(notify.internalTaskId, (byte)0, notify.internalId);
            if (!netRs.isOK()) {
                LogUtil.w(TAG, "change play state failed: %d", netRs.getCode());
            }
        }

        ReturnData<String> idRs = DBManager.instance().getTaskDAO().queryUidByInternalId(notify.internalTaskId);
        if (idRs.isOK()) {
            notify.taskUid = idRs.getData();
        } else {
            LogUtil.i(TAG, "not found uid by internal taskId: %d", notify.internalTaskId);
        }

        return rs.setCode(dbRs.getCode()).setData(notify);
    }

    private void nRevocationFile(NotifyInternal msg) {
        FileContent content = JacksonUtil.deserialize(msg.dataContent, FileContent.class);
        if (content == null) {
            LogUtil.e(TAG, "deserilize file from dataContent failed, seq: %d", msg.getSeq());
            return;
        }
        // delete remote file
        ReturnData netRs = AttachRestAPI.instance().requestDeleteFile(content.fileId, msg.internalTaskId, false);
        if (!netRs.isOK()) {
            LogUtil.w(TAG, "request delete file failed, fileId: %d, errorCode: %d", content.fileId, netRs.getCode());
            return;
        }
        // delete local attach
        ReturnData dbRs = DBManager.instance().getAttachDAO().deleteInternal(content.fileId);
        if (!dbRs.isOK()) {
            LogUtil.w(TAG, "delete local attach failed, fileId: %d, errorCode: %d", content.fileId, dbRs.getCode());
        }
    }

    private class LoadTask extends AsyncTask<Object, Void, ReturnData> {
        private int callId;
        private int action;

        public LoadTask(int callId, int action) {
            this.callId = callId;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ReturnData rs) {
            switch (action) {
                case ACTION_CREATE_MESSAGE:
                    mListener.onNotifyCreate(callId, rs);
                    break;
                case ACTION_DELETE_MESSAGE:
                    mListener.onNotifyDelete(callId, rs);
                    break;
                case ACTION_UNDO_DELETE_COMMENT:
                    mListener.onCommentUndoDelete(callId, rs);
                    break;
                case ACTION_QUERY_BY_TASK_ID:
                    mListener.onNotifyQuery(callId, rs);
                    break;
                case ACTION_QUERY_TASK_UNREAD_COUNT:
                    mListener.onTaskUnreadCountQuery(callId, rs);
                    break;
                case ACTION_QUERY_TASKNOTIFY_LIST:
                    mListener.onTaskNotifyQueryList(callId, rs);
                    break;
                case ACTION_QUERY_UNREAD_COUNTS:
                    mListener.onUnreadCountsQuery(callId, rs);
                    break;
                case ACTION_READ_TASKNOTIFY:
                    mListener.onTaskNotifyRead(callId, rs);
                    break;
                case ACTION_QUERY_UNREAD_USER_COUNT:
                    mListener.onUnreadUserCountQuery(callId, rs);
                    break;
                case ACTION_QUERY_UNREAD_USER_LIST:
                    mListener.onUnreadUserListQuery(callId, rs);
                    break;
                case ACTION_QUERY_ATMSG_LIST:
                    mListener.onAtMsgListQuery(callId, rs);
                    break;
                case ACTION_DELETE_ATMSG:
                    mListener.onAtMsgDel(callId, rs);
                    break;
                case ACTION_REVOCATION_MSG:
                    mListener.onNotifyRevocation(callId, rs);
                    break;
                case ACTION_UPDATE_MSG_CONTENT:
                    mListener.onNotifyContentUpdate(callId, rs);
                    break;
                case ACTION_UPDATE_MSG_STATE:
                    mListener.onNotifyStateUpdate(callId, rs);
                    break;
                case ACTION_QUERY_UNREAD_COUNTS_LOCAL:
                    mListener.onUnreadCountsQueryLocal(callId, rs);
                    break;
                case ACTION_QUERY_UNREAD_SESSIONS:
                    mListener.onSessionStatusQuery(callId, rs);
                    break;
                default:
                    break;
            }
            super.onPostExecute(rs);
        }

        @Override
        protected ReturnData doInBackground(Object... params) {
            ReturnData rs = new ReturnData<>(-1);
            switch (action) {
                case ACTION_CREATE_MESSAGE:
                    rs = nCreateNotify((String) params[0], (IContent) params[1],
                                       params.length >= 3 ? (String)params[2] : null);
                    break;
                case ACTION_DELETE_MESSAGE:
                    rs = nDeleteNotify((String) params[0]);
                    break;
                case ACTION_UNDO_DELETE_COMMENT:
                    rs = nUndoDeleteComment((String) params[0]);
                    break;
                case ACTION_QUERY_BY_TASK_ID:
                    rs = nQueryNotifyList((String) params[0], (long)params[1], (long)params[2], (int)params[3], (boolean)params[4]);
                    break;
                case ACTION_QUERY_TASK_UNREAD_COUNT:
                    rs = nQueryTaskUnreadCount((String)params[0]);
                    break;
                case ACTION_QUERY_TASKNOTIFY_LIST:
                    rs = nQueryTaskNotifyList((long)params[0], (long)params[1], (long)params[2], (int)params[3]);
                    break;
                case ACTION_QUERY_UNREAD_COUNTS:
                    rs = nQueryUnreadCounts((long[]) params[0], (int) params[1]);
                    break;
                case ACTION_READ_TASKNOTIFY:
                    rs = nReadTaskNotify((String)params[0]);
                    break;
                case ACTION_QUERY_UNREAD_USER_COUNT:
                    rs = nQueryUnreadUserCount((String)params[0], (long[])params[1]);
                    break;
                case ACTION_QUERY_UNREAD_USER_LIST:
                    rs = nQueryUnreadUserList((String)params[0], (long[])params[1]);
                    break;
                case ACTION_QUERY_ATMSG_LIST:
                    rs = nQueryAtMsgList((String)params[0], (int)params[1], (int)params[2]);
                    break;
                case ACTION_DELETE_ATMSG:
                    rs = nDeleteAtMsg((String)params[0], (long[])params[1]);
                    break;
                case ACTION_REVOCATION_MSG:
                    rs = nRevocationMsg((String)params[0], (String)params[1]);
                    break;
                case ACTION_UPDATE_MSG_CONTENT:
                    rs = nUpdateMsgContent((String)params[0], (String)params[1], (Object[])params[2]);
                    break;
                case ACTION_UPDATE_MSG_STATE:
                    rs = nUpdateMsgState((String)params[0], (byte)params[1]);
                    break;
                case ACTION_QUERY_UNREAD_COUNTS_LOCAL:
                    rs = nQueryUnreadCounts((String[]) params[0], (int) params[1]);
                    break;
                case ACTION_QUERY_UNREAD_SESSIONS:
                    rs = nQueryUnreadSessions((long[]) params[0], (int) params[1]);
                    break;
                default:
                    break;
            }
            return rs;
        }
    }
}
