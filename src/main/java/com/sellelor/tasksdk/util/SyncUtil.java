/*
 * Turns local entities and notifications into JSON job objects for sync requests, maps numeric
 * data-type codes to entity classes, and stores per-type last-sync timestamps in preferences. It
 * also batches down-sync requests. scheduleSyncDownSpecial records a type in a shared pending set
 * and posts a delayed UI-thread task, and runSyncTask later drains every pending type into one
 * syncDownSpecial call. Scheduling and draining both lock on TAG, so they cannot interleave on
 * that set.
 */
package com.sellelor.tasksdk.util;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellelor.base.local.PreferenceMgr;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TimerUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.ILocal;
import com.sellelor.tasksdk.core.entity.internal.AttachInternal;
import com.sellelor.tasksdk.core.entity.internal.FolderInternal;
import com.sellelor.tasksdk.core.entity.internal.InboxRuleInternal;
import com.sellelor.tasksdk.core.entity.internal.Internal;
import com.sellelor.tasksdk.core.entity.internal.ManifestInternal;
import com.sellelor.tasksdk.core.entity.internal.MemTopInternal;
import com.sellelor.tasksdk.core.entity.internal.MfMemInternal;
import com.sellelor.tasksdk.core.entity.internal.MfThirdInternal;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.core.entity.internal.SmartManifestInternal;
import com.sellelor.tasksdk.core.entity.internal.SubTaskInternal;
import com.sellelor.tasksdk.core.entity.internal.SyncJobReq;
import com.sellelor.tasksdk.core.entity.internal.SyncMsgReq;
import com.sellelor.tasksdk.core.entity.internal.TagInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskAttentionInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskRelevanceInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskSourceInternal;
import com.sellelor.tasksdk.core.entity.internal.USetInternal;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class SyncUtil {
    /**
     * Besides tagging log lines, this string is the monitor for the synchronized blocks in
     * scheduleSyncDownSpecial and runSyncTask.
     */
    private static final String TAG = SyncUtil.class.getSimpleName();

    //待定时同步的消息体
    private static CopyOnWriteArraySet<Byte> scheduleSyncContainer = new CopyOnWriteArraySet<>();

    /**
     * Wraps the entity in a SyncJobReq, serializes it with the shared Jackson mapper and re-parses
     * the text as an org.json object. A null entity yields null rather than an exception, which
     * lets toJobList skip it.
     */
    public static JSONObject toJob(Internal data) throws JsonProcessingException, JSONException {
        if (null == data) {
            return null;
        }

        ObjectMapper mapper = JacksonUtil.getJsonSerializeMapper();
        String json = mapper.writeValueAsString(new SyncJobReq(data));
        return NBSJSONObjectInstrumentation.init(json);
    }

    /**
     * Builds the array in list order and skips null entries. One serialization or parse failure
     * discards the whole array and returns null, so callers never get a partial list. A null list
     * returns null, while an empty list gives an empty array.
     */
    public static JSONArray toJobList(List<Internal> dataList) {
        if (null == dataList) {
            return null;
        }

        JSONArray jobList = new JSONArray();
        try {
            for (Internal data : dataList) {
                JSONObject job = toJob(data);
                if (null != job) {
                    jobList.put(job);
                }
            }
        } catch (JsonProcessingException e) {
            LogUtil.i(TAG, "toJobList->jackson mapper exception: %s", e.getMessage());
            jobList = null;
        } catch (JSONException e) {
            LogUtil.i(TAG, "toJobList->json exception: %s", e.getMessage());
            jobList = null;
        }

        return jobList;
    }

    /**
     * Codes without a case, such as 0, 10 to 13, 15, 17 or anything above 21, return null, so
     * callers must check the result.
     */
    public static Class getClassByDataType(int dataType) {
        switch (dataType) {
            case 3: {
                return ManifestInternal.class;
            }

            case 8: {
                return TagInternal.class;
            }

            case 7: {
                return AttachInternal.class;
            }

            case 9: {
                return USetInternal.class;
            }

            case 2: {
                return FolderInternal.class;
            }

            case 5: {
                return TaskInternal.class;
            }

            case 4: {
                return MfMemInternal.class;
            }

            case 6: {
                return SubTaskInternal.class;
            }

            case 1: {
                return SmartManifestInternal.class;
            }

            case 14: {
                return MemTopInternal.class;
            }

            case 20: {
                return MfThirdInternal.class;
            }

            case 19: {
                return InboxRuleInternal.class;
            }

            case 16: {
                return TaskAttentionInternal.class;
            }

            case 18: {
                return TaskRelevanceInternal.class;
            }
            case 21: {
                return TaskSourceInternal.class;
            }
        }

        return null;
    }

    /**
     * The key is the prefix followed by the byte in decimal, so type 5 reads
     * "u_key_last_sync_time5". setLastSyncTime and clearSyncTimeFlag build the same key.
     */
    public static long getLastSyncTime(PreferenceMgr pMgr, byte dataType) {
        return pMgr.getLong("u_key_last_sync_time" + dataType);
    }

    public static void setLastSyncTime(PreferenceMgr pMgr, byte dataType, long syncTime) {
        pMgr.setLong("u_key_last_sync_time" + dataType, syncTime);
    }

    public static void clearSyncTimeFlag(PreferenceMgr pMgr, byte[] dataTypeArr) {
        if (null == pMgr || null == dataTypeArr) {
            LogUtil.w(TAG, "Invalid params of pMgr[%s] or dataTypeArray[%s] empty", pMgr, dataTypeArr);
            return;
        }

        for (byte dataType : dataTypeArr) {
            pMgr.remove("u_key_last_sync_time" + dataType);
        }
    }

    /**
     * 判断是否是应用内部生成ID (本地直接生成)
     * @param uid uid
     * @return 是内部ID, true
     */
    public static boolean isInternalId(String uid) {
        if (null == uid) {
            return false;
        }

        // task_id为数字格式, 且长度不超过20
        if (uid.length() <= 20 && TextUtils.isDigitsOnly(uid)) {
            // For example, "1234567890" qualifies, while "abc123" or any 21-digit string returns
            // false.
            return true;
        }

        return false;
    }

    /**
     * Coalesces requests per type. A type that is already pending schedules nothing new. Otherwise
     * the type is added and a UI-thread task is posted after 0 to 9 whole seconds. The first
     * posted task to run drains every pending type, and later tasks find the set empty and return.
     */
    public static void scheduleSyncDownSpecial(byte dataType) {
        synchronized (TAG) {
            if (scheduleSyncContainer.contains(dataType)) {
                LogUtil.i(TAG, "sync task of msgType = %d already exist", dataType);
                return;
            }

            int delayInSec = new Random().nextInt(10);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    runSyncTask();
                }
            };

            // Adding the type before posting makes a repeat call during the delay return early.
            scheduleSyncContainer.add(dataType);
            TimerUtil.executeOnUI(runnable, delayInSec * 1000);
        }

    }

    /**
     * Returns at the first value of zero or below, so {3, 0, 5} schedules only 3.
     */
    public static void scheduleSyncDownSpecial(byte[] dataTypeArr) {
        if (null == dataTypeArr || dataTypeArr.length <= 0) {
            return;
        }

        for (byte msgType : dataTypeArr) {
            if (msgType <= 0) {
                return;
            }

            scheduleSyncDownSpecial(msgType);
        }
    }

    public static boolean isSyncDown() {
        return ServiceFactory.instance().getSyncService().isSyncDown();
    }

    /**
     * Tasks that were already posted still run, but they find the set empty and return without
     * syncing.
     */
    public static void clearSyncSchedule() {
        scheduleSyncContainer.clear();
        LogUtil.i(TAG, "clear all sync schedule task");
    }

    public static void clearSyncSchedule(byte[] dataTypeArr) {
        if (null == dataTypeArr) {
            LogUtil.w(TAG, "invalid param of dataTypeArr empty", dataTypeArr);
            return;
        }

        for (byte msgType : dataTypeArr) {
            scheduleSyncContainer.remove(msgType);
        }

        LogUtil.i(TAG, "clear sync schedule task of msgType = %d", dataTypeArr);
    }

    private static void runSyncTask() {
        if (scheduleSyncContainer.isEmpty()) {
            LogUtil.i(TAG, "unexpected sync container empty, cancel sync task");
            return;
        }

        byte[] dataTypeArr;
        synchronized (TAG) {
            // The pending values are copied and unboxed, and the set is cleared, while the lock is
            // held. A type scheduled after this point therefore starts a new batch.
            Byte[] pending = scheduleSyncContainer.toArray(new Byte[0]);
            dataTypeArr = new byte[pending.length];
            int i = 0;
            for (Byte type : pending) {
                dataTypeArr[i++] = type;
            }

            scheduleSyncContainer.clear();
        }
        // Called after the lock is released, so scheduling is not blocked while the sync call
        // runs.
        ServiceFactory.instance().getSyncService().syncDownSpecial(dataTypeArr);
    }

    /**
     * Same contract as toJobList, applied to notifications.
     */
    public static JSONArray toMsgJobList(List<NotifyInternal> dataList) {
        if (null == dataList) {
            return null;
        }

        JSONArray jobList = new JSONArray();
        try {
            for (NotifyInternal data : dataList) {
                JSONObject job = toMsgJob(data);
                if (null != job) {
                    jobList.put(job);
                }
            }
        } catch (JsonProcessingException e) {
            LogUtil.i(TAG, "toJobList->jackson mapper exception: %s", e.getMessage());
            jobList = null;
        } catch (JSONException e) {
            LogUtil.i(TAG, "toJobList->json exception: %s", e.getMessage());
            jobList = null;
        }

        return jobList;
    }

    /**
     * An IllegalArgumentException while building or writing the request is logged and yields null,
     * which toMsgJobList skips. Jackson and JSON exceptions still propagate.
     */
    public static JSONObject toMsgJob(NotifyInternal data) throws JsonProcessingException, JSONException {
        if (null == data) {
            return null;
        }

        JSONObject job = null;
        ObjectMapper mapper = JacksonUtil.getJsonSerializeMapper();
        try {
            String json = mapper.writeValueAsString(new SyncMsgReq(data));
            job = NBSJSONObjectInstrumentation.init(json);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "create SyncMsgReq instance failed: %s", e.getMessage());
        }

        return job;
    }

    /**
     * Returns local IDs in list order. When TxtUtil.isEmpty reports the list empty, the result is
     * a zero-length array rather than null.
     */
    public static String[] getUidArray(List<? extends ILocal> dataList) {
        String[] uidArr;
        if (TxtUtil.isEmpty(dataList)) {
            uidArr = new String[0];
        } else {
            uidArr = new String[dataList.size()];
            int index = 0;
            for (ILocal data : dataList) {
                uidArr[index++] = data.getLocalID();
            }
        }
        return uidArr;
    }
}
