/*
 * Handles manifest notifications. Actions 14 and 20 request unread-session data for the manifest
 * before the own-device check, so this runs even for this device's own changes. Other own-device
 * notifications stop there. Action 26 reports a recycle-bin clean to the task-list listener. All
 * remaining actions schedule a sync of the listed update types, or of type 3 alone when none are
 * listed.
 */
package com.sellelor.tasksdk.core.notify;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.SyncUtil;

public class ManifestNotifyProcessor implements IProcessor {
  private static final String TAG = NotifyProcessor.class.getSimpleName();

  private ManifestNotifyProcessor() {
  }

  public static ManifestNotifyProcessor instance() {
    return InstanceHolder.instance;
  }

  @Override
  public void process(NotifyInternal notify) {
    if (14 == notify.dataAction
        || 20 == notify.dataAction) {
      // The manifest id is wrapped in a one-element array with flag 1, so only this manifest is
      // queried.
      ServiceFactory.instance().getNotifyService().queryUnreadSessions(
          new long[]{notify.internalMfId}, 1);
    }
    if (NotifyUtil.isNotifyFromCurrentDevice(notify)) {
      return;
    }
    // 清空回收站：特殊处理
    if (notify.dataAction == 26) {
      processRecycleClean(notify);
    } else {
      if (null != notify.updateTypes && notify.updateTypes.length > 0) {
        SyncUtil.scheduleSyncDownSpecial(notify.updateTypes);
      } else {
        SyncUtil.scheduleSyncDownSpecial((byte) 3);
      }
    }
  }

  /**
   * The internal manifest id is resolved to a uid. On failure only a warning with the result code
   * is logged and no listener is called. On success the uid is passed in a ReturnData with code 0.
   */
  private void processRecycleClean(NotifyInternal internal) {
    ReturnData<String> idConvertResult =
        DBManager.instance().getMfDAO().queryUidByInternalId(internal.internalMfId);
    if (!idConvertResult.isOK()) {
      LogUtil.w(TAG, "convert internal mf_id[%d] to uid failed: %d", internal.internalMfId,
          idConvertResult.getCode());
    } else {
      String mfUid = idConvertResult.getData();
      ReturnData<String> returnData = new ReturnData<>(0, mfUid);
      ServiceFactory.instance().getTaskListListener().onArchiveListClean(-1,
          returnData);
    }
  }

  private static class InstanceHolder {
    private static final ManifestNotifyProcessor instance = new ManifestNotifyProcessor();
  }
}
