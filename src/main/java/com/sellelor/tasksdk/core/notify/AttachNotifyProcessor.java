/*
 * Handles attachment notifications that came from another device. For dataAction 14 it has
 * AttachService re-query the attachment count of the notified internal task id. In every
 * non-skipped case it then schedules a targeted down-sync. The single instance is created lazily
 * through the holder class on the first call to instance().
 */
package com.sellelor.tasksdk.core.notify;

import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.core.service.impl.AttachService;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.SyncUtil;

public class AttachNotifyProcessor implements IProcessor
{
    private final static String TAG = com.sellelor.tasksdk.core.notify.NotifyProcessor.class.getSimpleName();

    private AttachNotifyProcessor()
    {
    }

    private static class InstanceHolder
    {
        private static final AttachNotifyProcessor instance = new AttachNotifyProcessor();
    }

    public static AttachNotifyProcessor instance()
    {
        return InstanceHolder.instance;
    }

    @Override
    public void process(NotifyInternal notify)
    {
        // Notifications echoed back from this device are dropped before any work, including the
        // count refresh.
        if (NotifyUtil.isNotifyFromCurrentDevice(notify))
        {
            return;
        }

        switch (notify.dataAction)
        {
            case 14:
            {
                //重新查询一次附件数，达到修复附件数量的目的
                AttachService attachService = (AttachService)ServiceFactory.instance().getAttachService();
                attachService.nUpdateAttachCount(notify.internalTaskId);
            }
        }

        byte[] updateTypes = notify.updateTypes;
        // A null or empty updateTypes falls back to the single type 7.
        if (updateTypes != null && updateTypes.length > 0)
        {
            SyncUtil.scheduleSyncDownSpecial(updateTypes);
        } else
        {
            SyncUtil.scheduleSyncDownSpecial((byte) 7);
        }
    }
}
