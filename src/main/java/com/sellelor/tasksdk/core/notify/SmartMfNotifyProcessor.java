/*
 * For notifications not sent from this device, schedules a special down-sync of the listed update
 * types, falling back to type 1 alone when the list is null or empty.
 */
package com.sellelor.tasksdk.core.notify;

import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.SyncUtil;

public class SmartMfNotifyProcessor implements IProcessor {
  private static final String TAG = NotifyProcessor.class.getSimpleName();

  private SmartMfNotifyProcessor() {
  }

  public static SmartMfNotifyProcessor instance() {
    return InstanceHolder.instance;
  }

  @Override
  public void process(NotifyInternal notify) {
    if (NotifyUtil.isNotifyFromCurrentDevice(notify)) {
      return;
    }
    // For example, updateTypes {3} schedules only type 3, while a null or zero-length array
    // schedules type 1.
    if (null != notify.updateTypes && notify.updateTypes.length > 0) {
      SyncUtil.scheduleSyncDownSpecial(notify.updateTypes);
    } else {
      SyncUtil.scheduleSyncDownSpecial(
          (byte) 1);
    }
  }

  private static class InstanceHolder {
    private static final SmartMfNotifyProcessor instance = new SmartMfNotifyProcessor();
  }
}
