/*
 * Reacts to notifications from other devices by scheduling a targeted down-sync for the types
 * listed in the notification. It is a lazily created singleton reached through instance().
 */
package com.sellelor.tasksdk.core.notify;

import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.SyncUtil;

public class FolderNotifyProcessor implements IProcessor
{
    private final static String TAG = NotifyProcessor.class.getSimpleName();

    private FolderNotifyProcessor()
    {
    }

    private static class InstanceHolder
    {
        private static final FolderNotifyProcessor instance = new FolderNotifyProcessor();
    }

    public static FolderNotifyProcessor instance()
    {
        return InstanceHolder.instance;
    }

    @Override
    public void process(NotifyInternal notify)
    {
        if(NotifyUtil.isNotifyFromCurrentDevice(notify))
        {
            //不处理自己端发出去的通知
            return;
        }

        byte[] updateTypes = notify.updateTypes;
        // A null or empty updateTypes array falls back to the single type 2, so a down-sync is
        // always scheduled for any notification that passes the device check.
        if(updateTypes != null && updateTypes.length > 0)
        {
            SyncUtil.scheduleSyncDownSpecial(updateTypes);
        }
        else
        {
            SyncUtil.scheduleSyncDownSpecial((byte) 2);
        }
    }
}
