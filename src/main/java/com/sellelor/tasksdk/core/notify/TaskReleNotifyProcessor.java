/*
 * Singleton handler for a category of notifications in which every dataAction, including 1 and 14,
 * takes the same path. Unless the notification came from this device, a down-sync is scheduled
 * with notify.updateTypes passed through unchanged; no default type is substituted when the array
 * is null or empty.
 */
package com.sellelor.tasksdk.core.notify;

import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.SyncUtil;

public class TaskReleNotifyProcessor implements IProcessor {

    private static final String TAG = NotifyProcessor.class.getSimpleName();

    private TaskReleNotifyProcessor() {
    }

    private static class InstanceHolder {
        private static final TaskReleNotifyProcessor instance = new TaskReleNotifyProcessor();
    }

    public static TaskReleNotifyProcessor instance() {
        return TaskReleNotifyProcessor.InstanceHolder.instance;
    }

    @Override
    public void process(NotifyInternal notify) {
        switch (notify.dataAction) {
            case 1:
                processDataSync(notify);
                break;
            case 14:
                processDataSync(notify);
                break;
            default:
                processDataSync(notify);
                break;
        }
    }

    private void processDataSync(NotifyInternal notify) {
        // 自己设备的同步通知不处理
        if (!NotifyUtil.isNotifyFromCurrentDevice(notify)) {
            // 调度同步任务
            SyncUtil.scheduleSyncDownSpecial(notify.updateTypes);
        }
    }
}
