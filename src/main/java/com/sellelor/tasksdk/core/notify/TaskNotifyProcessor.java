/*
 * Handles task notifications, dispatched by dataAction in process. Depending on the action it may
 * create a local task from JSON, rewrite a task's internal id, refresh a list's unread count,
 * update a local task's list fields and report it to the task listener, or cache the executor's
 * member data. Nearly every action then schedules a down-sync. The sync, create and member-cache
 * steps skip notifications that came from this device. The processor is a lazily created singleton
 * held by InstanceHolder.
 */
package com.sellelor.tasksdk.core.notify;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.JSONUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.util.JacksonUtil;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.SyncUtil;

import java.io.IOException;

public class TaskNotifyProcessor implements IProcessor {

    private static final String TAG = NotifyProcessor.class.getSimpleName();

    private TaskNotifyProcessor() {
    }

    private static class InstanceHolder {
        private static final TaskNotifyProcessor instance = new TaskNotifyProcessor();
    }

    public static TaskNotifyProcessor instance() {
        return InstanceHolder.instance;
    }

    /**
     * Most branches end with processDataSync, so a down-sync is scheduled after any local
     * handling, while action 19 does nothing at all. The updateInternalId step for action 6 and
     * the handlers run for actions 25 and 20 have no current-device check, unlike the create, sync
     * and member-cache steps.
     */
    @Override
    public void process(NotifyInternal notify) {
        switch (notify.dataAction) {
            case 1:
                processTaskCreate(notify);
                processDataSync(notify);
                break;
            // For action 25 the unread count query runs first, then the local task is updated and
            // reported, then the sync is scheduled.
            case 25:
                processMfLastNotifyUpdate(notify);
                processMoveDel(notify);
                processDataSync(notify);
                break;
            case 19:
                break;
            case 6:
                // Rewrites the stored internal id of the task keyed by dataSubId to the
                // notification's internalTaskId before syncing.
                DBManager.instance().getTaskDAO().updateInternalId(notify.dataSubId, notify.internalTaskId);
                processDataSync(notify);
                break;
            case 11:
                processMemberCache(notify);
                processDataSync(notify);
                break;
            case 20:
                processMfLastNotifyUpdate(notify);
                processDataSync(notify);
                break;
            default:
                processDataSync(notify);
                break;
        }
    }

    /**
     * Skips notifications this device produced. Otherwise an absent or empty updateTypes array
     * falls back to the single type 5, so every foreign notification reaching here schedules some
     * down-sync.
     */
    private void processDataSync(NotifyInternal notify) {
        // 自己设备的同步通知不处理
        if (!NotifyUtil.isNotifyFromCurrentDevice(notify)) {
            byte[] updateTypes = notify.updateTypes;
            if (updateTypes == null || updateTypes.length <= 0) {
                SyncUtil.scheduleSyncDownSpecial((byte) 5);
            } else {
                SyncUtil.scheduleSyncDownSpecial(updateTypes);
            }
        }
    }

    /**
     * Builds a task from the JSON in dataContent and stores it locally. Internal id, mf id,
     * creation time and creator come from the notification envelope and overwrite whatever the
     * JSON held. Empty content, a parse error or a null parse result each log and return without
     * saving, and a failed save is only logged.
     */
    private void processTaskCreate(NotifyInternal notify) {
        // 自己设备的同步通知不处理
        if (!NotifyUtil.isNotifyFromCurrentDevice(notify)) {
            if (TextUtils.isEmpty(notify.dataContent)) {
                LogUtil.w(TAG, "processTaskCreate->Invalid param of notify.dataContent empty: %s", notify);
                return;
            }
            TaskInternal iTask = null;
            try {
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                iTask = mapper.readValue(notify.dataContent, TaskInternal.class);
            } catch (IOException e) {
                LogUtil.e(TAG, "deserilize datacontent to task failed: %s", e.getMessage());
                return;
            }

            if (iTask == null) {
                LogUtil.w(TAG, "unexpected iTask null for json: %s", notify.dataContent);
                return;
            }

            iTask.internalId = notify.internalTaskId;
            iTask.internalMfId = notify.internalMfId;
            iTask.createTime = notify.createTime;
            iTask.creatorId = notify.operateUserId;

            ReturnData<TaskInternal> saveResult = DBManager.instance().getTaskDAO().save(iTask);
            if (!saveResult.isOK()) {
                LogUtil.w(TAG, "save temp task failed: %d", saveResult.getCode());
            }
        }
    }

    /**
     * Asks the notify service for the unread count of just this notification's internalMfId,
     * passing 1 as the second argument.
     */
    private void processMfLastNotifyUpdate(NotifyInternal notify) {
        ServiceFactory.instance().getNotifyService().queryUnreadCount(new long[]{notify.internalMfId}, 1);
    }

    /**
     * 处理任务移动与删除通知
     */
    private void processMoveDel(NotifyInternal notify) {
        //查询本地任务信息
        ReturnData<TaskInternal> result = DBManager.instance().getTaskDAO().querySingle(notify.internalTaskId);
        // A task missing locally ends handling here, so the task listener is not called.
        if (!result.isOK()) {
            LogUtil.w(TAG, "query task failed by taskId: %d, code: %d", notify.internalTaskId, result.getCode());
            return;
        }

        //动态修改mf_id和mf_name
        TaskInternal task = result.getData();
        // mf_id and mf_name from dataContent replace the stored values; a missing or non-numeric
        // mf_id falls back to the default 0 given to stringToLong.
        task.internalMfId = StrUtil.stringToLong(JSONUtil.getValueByKey(notify.dataContent, "mf_id"), 0L);
        task.mfName = JSONUtil.getValueByKey(notify.dataContent, "mf_name");

        // The public mfId is set only when the internal mf id maps to a uid and the current user
        // is among that list's member ids. For example, with members {7, 9} and user 9 the uid is
        // set; with user 8, mfId keeps the value read from the database.
        ReturnData<String> idConvertResult = DBManager.instance().getMfDAO().queryUidByInternalId(task.internalMfId);
        if (idConvertResult.isOK()) {
            // 仅当自己是清单成员时才设置mfId
            ReturnData<long[]> mfMemberIdsResult = DBManager.instance().getMfMemDAO().queryMfMemberIds(task.internalMfId);
            if (mfMemberIdsResult.isOK()) {
                long[] mfMemberIds = mfMemberIdsResult.getData();
                long meId = CacheManager.instance().getUserId();
                boolean isAllow = false;
                for (int i = 0; i < mfMemberIds.length; i++) {
                    if (meId == mfMemberIds[i]) {
                        isAllow = true;
                        break;
                    }
                }
                if (isAllow) {
                    task.mfId = idConvertResult.getData();
                }
            }
        } else {
            // A failed uid conversion is only logged; the task is still reported to the task
            // listener below with callId -1 and code 0.
            LogUtil.w(TAG, "convert internal mf_id[%d] to uid failed, code: %d", task.internalMfId, idConvertResult.getCode());
        }

        // 通知上层任务被移动或删除
        ServiceFactory.instance().getTaskListener().onTaskMoveDelete(-1, new ReturnData<>(0, task));
    }

    /**
     * Parses dataContent as a task and, when it names a non-zero executorId, asks the member
     * service to check and cache that single user. Any exception from that call is logged and
     * swallowed, so the processDataSync that follows in process still runs.
     */
    private void processMemberCache(NotifyInternal notify) {
        // 自己设备的同步通知不处理
        if (!NotifyUtil.isNotifyFromCurrentDevice(notify)) {
            TaskInternal task = JacksonUtil.deserialize(notify.dataContent, TaskInternal.class);
            if (task == null) {
                LogUtil.w(TAG, "parse task  from json failed: %s", notify.dataContent);
                return;
            }

            if (task.executorId != 0L) {
                try {
                    ServiceFactory.instance().getMemberService().checkAndCache(new long[]{task.executorId}, false);
                } catch (Exception e) {
                    LogUtil.e(TAG, "parse json array to longArray exception: %s", e.getMessage());
                }
            }
        }
    }
}
