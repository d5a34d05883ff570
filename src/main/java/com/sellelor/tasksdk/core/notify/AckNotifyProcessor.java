package com.sellelor.tasksdk.core.notify;

import android.content.ContentValues;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.SyncUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies read, play and @-mention acknowledgements to local notify rows and reports the changes
 * to the notify listener. There is one instance, built by the holder class on the first call to
 * instance().
 */
public class AckNotifyProcessor
{
    private final static String TAG = NotifyProcessor.class.getSimpleName();

    private AckNotifyProcessor()
    {
    }

    private static class InstanceHolder
    {
        private static final AckNotifyProcessor instance = new AckNotifyProcessor();
    }

    public static AckNotifyProcessor instance()
    {
        return InstanceHolder.instance;
    }

    /**
     * Handles one acknowledgement for the notify with this seq. An ack by the current user marks
     * the notify read. An ack by another user lowers the unread count, but only on a notify the
     * current user sent. A missing notify is only logged.
     */
    public void processAckRead(String toId, long ackUserId, long seq)
    {
        ReturnData<NotifyInternal> queryResult = DBManager.instance().getNotifyDAO().querySingle(seq);
        if (!queryResult.isOK())
        {
            LogUtil.w(TAG, "not found notify by seq: %d", seq);
        } else
        {
            NotifyInternal notify = queryResult.getData();
            if (ackUserId == CacheManager.instance().getUserId())
            {
                //说明这条AckRead消息中携带的是当前登录的用户Id，更新单个对象的状态即可
                ContentValues values = new ContentValues();
                values.put("msg_state", (byte) 3);
                DBManager.instance().getNotifyDAO().update(notify.uid, values, false);
            } else
            {
                //说明这条AckRead消息中携带的是其他用户的Id，更新单个对象的未读成员数即可
                if (notify.isFromMe())
                {
                    //只有自己发的消息，才会有未读状态更改（已读人数减少）
                    if (notify.unreadCount <= 0)
                    {
                        // A count already at zero or below is left untouched, so it never goes
                        // negative.
                        LogUtil.w(TAG, "invalid notify.urneadCount %d, uid: %s, seq: %d", notify.unreadCount, notify.uid, seq);
                    } else
                    {
                        // Example: an unread count of 3 becomes 2. The new count is saved to the
                        // row and reported in a map keyed by the seq as a string.
                        notify.unreadCount -= 1;
                        updateUnreadCount(notify.uid, notify.unreadCount);
                        Map<String, Integer> data = new HashMap<>(1);
                        data.put(String.valueOf(seq), notify.unreadCount);
                        ServiceFactory.instance().getNotifyListener().onUnreadUserCountQuery(-1, new ReturnData<>(0, data));
                    }
                }
            }
        }
    }

    /**
     * Only a play ack from the current user has any effect. Play acks from other users are
     * ignored.
     */
    public void processAckPlay(String toId, long ackUserId, long seq)
    {
        ReturnData<NotifyInternal> queryResult = DBManager.instance().getNotifyDAO().querySingle(seq);
        if (!queryResult.isOK())
        {
            LogUtil.w(TAG, "not found notify by seq: %d", seq);
        } else
        {
            NotifyInternal notify = queryResult.getData();
            if (ackUserId == CacheManager.instance().getUserId())
            {
                ContentValues values = new ContentValues();
                values.put("msg_state", 4);
                ReturnData updateResult = DBManager.instance().getNotifyDAO().update(notify.uid, values, false);
                // A failed state update is only logged, and the listener is still notified below.
                if (!updateResult.isOK())
                {
                    LogUtil.w(TAG, "update state failed: %d for msgUid: %s", updateResult.getCode(), notify.uid);
                }

                // Fills taskUid from the internal task id so listeners get the task uid. If no uid
                // is found, taskUid keeps whatever it already held.
                ReturnData<String> idConvertResult = DBManager.instance().getTaskDAO().queryUidByInternalId(notify.internalTaskId);
                if (idConvertResult.isOK())
                {
                    notify.taskUid = idConvertResult.getData();
                } else
                {
                    LogUtil.i(TAG, "not found uid by internal taskId: %d", notify.internalTaskId);
                }

                ServiceFactory.instance().getNotifyListener().onNotifyStateUpdate(-1, new ReturnData<>(0, notify));
            }
        }
    }

    /**
     * toId gives both the task id and the mf id. Without a positive task id the whole ack is
     * dropped and nothing is logged.
     */
    public void processBatchAckRead(String toId, long ackUserId, long startSeq, long endSeq, List<Long> seqList)
    {
        long taskId = NotifyUtil.getTaskIdFromToId(toId);
        long mfId = NotifyUtil.getMfIdFromToId(toId);
        if (taskId > 0)
        {
            ReturnData<List<NotifyInternal>> queryResult;
            // A null or empty seqList means the ack covers startSeq to endSeq. Otherwise only the
            // listed seqs are updated.
            if (TxtUtil.isEmpty(seqList))
            {
                queryResult = DBManager.instance().getNotifyDAO().queryNotifyList(taskId, startSeq, endSeq, false);
            } else
            {
                queryResult = DBManager.instance().getNotifyDAO().queryNotifyList(taskId, StrUtil.collectionsToLongArray(seqList), false);
            }
            if (!queryResult.isOK())
            {
                LogUtil.w(TAG, "not found any notify by taskId: %d, startSeq = %d, endSeq = %d, seqList: %s",
                    taskId, startSeq, endSeq, StrUtil.listToStr(seqList));
            } else
            {
                List<NotifyInternal> notifyList = queryResult.getData();
                if (ackUserId == CacheManager.instance().getUserId())
                {
                    //说明这条AckRead消息中携带的是当前登录的用户Id，批量更新多个对象的状态即可
                    String[] uidArr = SyncUtil.getUidArray(notifyList);
                    ContentValues values = new ContentValues();
                    values.put("msg_state", (byte) 3);
                    ReturnData result = DBManager.instance().getNotifyDAO().batchUpdate(uidArr, values, false);

                    // After the rows are marked read, this asks for a fresh unread count for the
                    // mf id. Listeners are then told that the whole task was read.
                    ServiceFactory.instance().getNotifyService().queryUnreadCount(new long[]{mfId}, 1);
                    LogUtil.i(TAG, "batch update read state result: %s", result);

                    ReturnData<String> idConvertResult = DBManager.instance().getTaskDAO().queryUidByInternalId(taskId);
                    if (!idConvertResult.isOK())
                    {
                        LogUtil.i(TAG, "not found uid by internal taskId: %d", taskId);
                    } else
                    {
                        ServiceFactory.instance().getNotifyListener().onTaskNotifyRead(-1, new ReturnData<>(0, idConvertResult.getData()));
                    }
                } else
                {
                    //说明这条AckRead消息中携带的是其他用户的Id，更新各对象的未读成员数即可
                    Map<String, Integer> data = new HashMap<>(1);
                    for (NotifyInternal notify : notifyList)
                    {
                        if (!notify.isFromMe() || notify.unreadCount <= 0)
                        {
                            return;
                        }
                        notify.unreadCount -= 1;
                        updateUnreadCount(notify.uid, notify.unreadCount);
                        // This map is keyed by internalId, while processAckRead keys the same
                        // listener map by seq.
                        data.put(String.valueOf(notify.internalId), notify.unreadCount);
                    }
                    ServiceFactory.instance().getNotifyListener().onUnreadUserCountQuery(-1, new ReturnData<>(0, data));
                }
            }

        }
    }

    /**
     * Writes the absolute count, not a decrement, so callers lower the value first. A failed
     * update is only logged.
     */
    public void updateUnreadCount(String notifyUid, int unreadCount)
    {
        ContentValues values = new ContentValues();
        values.put("unread_count", unreadCount);
        ReturnData updateResult = DBManager.instance().getNotifyDAO().update(notifyUid, values, false);
        if (!updateResult.isOK())
        {
            LogUtil.w(TAG, "update state failed: %d for msgUid: %s", updateResult.getCode(), notifyUid);
        }
    }

    /**
     * Only acks from the current user remove cached @-messages. A task id from toId that is not
     * positive stops processing early.
     */
    public void processAtMsgRead(String toId, long ackUserId, List<Long> seqList)
    {
        long taskId = NotifyUtil.getTaskIdFromToId(toId);
        if (taskId <= 0)
        {
            LogUtil.w(TAG, "not found valid taskId from toId: %s", toId);
            return;
        }

        if (ackUserId == CacheManager.instance().getUserId())
        {
            //说明这条AckRead消息中携带的是当前登录的用户Id，删除AtMsg缓存即可
            long[] seqArray = StrUtil.collectionsToLongArray(seqList);
            ReturnData atDelResult = DBManager.instance().getAtDAO().delAtMsgBySeq(String.valueOf(taskId), seqArray);
            if (!atDelResult.isOK())
            {
                LogUtil.e(TAG, "del at msg for taskId = %d and seqArray = %s failed: %d", taskId, StrUtil.longArrayToStr(seqArray), atDelResult.getCode());
            }
            // Listeners get the seq array even when the deletion failed.
            ServiceFactory.instance().getNotifyListener().onAtMsgDel(-1, new ReturnData<>(0, seqArray));
        }
    }

}
