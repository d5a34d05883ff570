/*
 * Handles member-related notifications from other devices. It schedules a down-sync, then
 * refreshes cached member data for the ids listed under member_ids in the notification's JSON
 * content. Every dataAction case, including default, calls processDataSync, so the action value
 * does not change the outcome.
 */
package com.sellelor.tasksdk.core.notify;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.JSONUtil;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.SyncUtil;

import org.json.JSONArray;

public class AttentionNotifyProcessor implements IProcessor
{
    private final static String TAG = NotifyProcessor.class.getSimpleName();

    private AttentionNotifyProcessor()
    {
    }

    private static class InstanceHolder
    {
        private static final AttentionNotifyProcessor instance = new AttentionNotifyProcessor();
    }

    public static AttentionNotifyProcessor instance()
    {
        return InstanceHolder.instance;
    }

    @Override
    public void process(NotifyInternal notify)
    {
        switch (notify.dataAction)
        {
            case 1:
                //有新的关注用户，更新成员信息
            {
                processDataSync(notify);
                break;
            }
            case 14:
                //成员信息编辑，更新成员信息
            {
                processDataSync(notify);
                break;
            }
            default:
            {
                processDataSync(notify);
                break;
            }
        }
    }

    /**
     * The current-device check lives here rather than in process, so it covers every switch
     * branch.
     */
    private void processDataSync(NotifyInternal notify)
    {
        if(NotifyUtil.isNotifyFromCurrentDevice(notify))
        {
            //不处理自己端发出去的通知
            return;
        }

        byte[] updateTypes = notify.updateTypes;
        // A null or empty updateTypes falls back to type 16. The sync is scheduled before member
        // ids are parsed, so it still happens when member_ids is missing or malformed.
        if (updateTypes != null && updateTypes.length > 0)
        {
            SyncUtil.scheduleSyncDownSpecial(updateTypes);
        } else
        {
            SyncUtil.scheduleSyncDownSpecial((byte) 16);
        }

        Object memObj = JSONUtil.getValue(notify.dataContent, "member_ids");
        // A missing key or a non-array value only logs a warning, leaving the already scheduled
        // sync in place.
        if(!(memObj instanceof JSONArray))
        {
            LogUtil.w(TAG, "invalid member_ids type: %s in dataContent: %s", memObj, notify.dataContent);
        }
        else
        {
            // A failure while converting the array or checking the cache is caught and logged. A
            // single bad id therefore skips the whole checkAndCache call instead of throwing out
            // of process.
            try
            {
                long[] memberIds = JSONUtil.jsonArrayToLongArray((JSONArray) memObj);
                ServiceFactory.instance().getMemberService().checkAndCache(memberIds, false);
            }
            catch(Exception e)
            {
                LogUtil.e(TAG, "parse json array to longArray exception: %s", e.getMessage());
            }
        }
    }
}
