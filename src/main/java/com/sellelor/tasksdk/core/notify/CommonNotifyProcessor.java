/*
 * Handles notifications with no type-specific rule. Unless a notification came from this device,
 * it passes its updateTypes straight to a targeted down-sync, without the fallback type for a null
 * or empty array that the sibling processors apply. The lazily created singleton is reached
 * through instance().
 */
package com.sellelor.tasksdk.core.notify;

import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.SyncUtil;

public class CommonNotifyProcessor implements IProcessor
{
    private final static String TAG = NotifyProcessor.class.getSimpleName();

    private CommonNotifyProcessor()
    {
    }

    private static class InstanceHolder
    {
        private static final CommonNotifyProcessor instance = new CommonNotifyProcessor();
    }

    public static CommonNotifyProcessor instance()
    {
        return InstanceHolder.instance;
    }

    @Override
    public void process(NotifyInternal notify)
    {
        processDataSync(notify);
    }

    private void processDataSync(NotifyInternal notify)
    {
        if(NotifyUtil.isNotifyFromCurrentDevice(notify))
        {
            //不处理自己端发出去的通知
            return;
        }

        SyncUtil.scheduleSyncDownSpecial(notify.updateTypes);
    }
}
