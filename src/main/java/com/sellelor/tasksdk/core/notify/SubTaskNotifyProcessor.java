/*
 * For notifications not sent from this device, schedules a special down-sync of the listed update
 * types, falling back to type 6 alone when the list is null or empty.
 */
package com.sellelor.tasksdk.core.notify;

import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.SyncUtil;

public class SubTaskNotifyProcessor implements IProcessor {
  private static final String TAG = NotifyProcessor.class.getSimpleName();

  private SubTaskNotifyProcessor() {
  }

  public static SubTaskNotifyProcessor instance() {
    return InstanceHolder.instance;
  }

  @Override
  public void process(NotifyInternal notify) {
    if (NotifyUtil.isNotifyFromCurrentDevice(notify)) {
      return;
    }

    // For example, updateTypes {5, 6} schedules both types, while null or {} schedules type 6
    // only.
    if (null != notify.updateTypes && notify.updateTypes.length > 0) {
      SyncUtil.scheduleSyncDownSpecial(notify.updateTypes);
    } else {
      SyncUtil.scheduleSyncDownSpecial(
          (byte) 6);
    }
  }

  private static class InstanceHolder {
    private static final SubTaskNotifyProcessor instance = new SubTaskNotifyProcessor();
  }
}
