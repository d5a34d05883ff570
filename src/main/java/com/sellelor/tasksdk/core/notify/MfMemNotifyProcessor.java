/*
 * Handles the MfMem notification sub-type, skipping anything sent from this device. Actions other
 * than 13 and 1 sync the listed update types, or types 4 and 3 in two separate calls when none are
 * listed. Actions 13 and 1 both go to processMfMemAddMsg. That helper checks whether the manifest
 * is stored locally and picks either the listed types or a fixed broader set.
 */
package com.sellelor.tasksdk.core.notify;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.internal.ManifestInternal;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.SyncUtil;

public class MfMemNotifyProcessor implements IProcessor {
  private static final String TAG = NotifyProcessor.class.getSimpleName();

  private MfMemNotifyProcessor() {
  }

  public static MfMemNotifyProcessor instance() {
    return InstanceHolder.instance;
  }

  @Override
  public void process(NotifyInternal notify) {
    if (notify.dataAction == 13) {
    } else if (notify.dataAction == 14) {
    } else if (notify.dataAction == 1) {
    } else if (notify.dataAction == 17) {
    }
    if (NotifyUtil.isNotifyFromCurrentDevice(notify)) {
      return;
    }

    // Trace: action 17 takes this branch and returns; action 1 takes the else-if; action 13 skips
    // both and reaches the final call, so 13 and 1 end in the same helper.
    if (notify.dataAction != 13 &&
        notify.dataAction != 1) {
      if (null != notify.updateTypes && notify.updateTypes.length > 0) {
        SyncUtil.scheduleSyncDownSpecial(notify.updateTypes);
      } else {
        SyncUtil.scheduleSyncDownSpecial(
            (byte) 4);
        SyncUtil.scheduleSyncDownSpecial((byte) 3);
      }
      return;
    } else if (notify.dataAction == 1) {
      processMfMemAddMsg(notify);
      return;
    }

    processMfMemAddMsg(notify);
  }

  private void processMfMemAddMsg(NotifyInternal notify) {
    long internalMfId = 0L;
    // The manifest id falls back to dataSubId when internalMfId is zero or negative; for example,
    // internalMfId 0 with dataSubId 42 queries manifest 42.
    if (notify.internalMfId > 0) {
      internalMfId = notify.internalMfId;
    } else {
      internalMfId = notify.dataSubId;
    }
    ReturnData<ManifestInternal> localResult =
        DBManager.instance().getMfDAO().querySingle(internalMfId);
    // Only a manifest already stored locally limits the sync to the notification's own update
    // types. Otherwise the fixed set of eight types below is scheduled, whatever updateTypes
    // holds.
    if (localResult.isOK()) {
      // local db has this manifest, just sync update
      SyncUtil.scheduleSyncDownSpecial(notify.updateTypes);
    } else {
      SyncUtil.scheduleSyncDownSpecial(
          new byte[]{3, 4,
              5,
              6, 18,
              16, 19,
              20});
    }
  }

  private static class InstanceHolder {
    private static final MfMemNotifyProcessor instance = new MfMemNotifyProcessor();
  }
}
