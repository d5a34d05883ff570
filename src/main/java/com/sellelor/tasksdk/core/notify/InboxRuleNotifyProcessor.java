/*
 * Handles inbox-rule notifications by scheduling a special down-sync of the notification's update
 * types, unless the notification came from this device; every dataAction value reaches the same
 * helper.
 */
package com.sellelor.tasksdk.core.notify;

import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.SyncUtil;

public class InboxRuleNotifyProcessor implements IProcessor {
  private static final String TAG = NotifyProcessor.class.getSimpleName();

  private InboxRuleNotifyProcessor() {
  }

  public static InboxRuleNotifyProcessor instance() {
    return InstanceHolder.instance;
  }

  @Override
  public void process(NotifyInternal notify) {
    switch (notify.dataAction) {
      case 1:
        this.processDataSync(notify);
        break;
      case 14:
        this.processDataSync(notify);
        break;
      default:
        this.processDataSync(notify);
        break;
    }
  }

  /**
   * Unlike its sibling processors there is no fallback type: updateTypes is passed on as received,
   * even when it is null or empty.
   */
  private void processDataSync(NotifyInternal notify) {
    if (NotifyUtil.isNotifyFromCurrentDevice(notify)) {
      return;
    }

    SyncUtil.scheduleSyncDownSpecial(notify.updateTypes);
  }

  private static class InstanceHolder {
    private static final InboxRuleNotifyProcessor instance = new InboxRuleNotifyProcessor();
  }
}
