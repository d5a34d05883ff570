/*
 * Handles IM notifications. It ignores action 19 and anything sent from this device. For comment
 * deletion or message revocation it removes the stored notification and tells the UI, and in every
 * case it schedules a special down-sync of any update types listed. The two removal helpers follow
 * the same steps: map an internal id to its uid, delete the local row, refresh the task's
 * notification count only when the delete succeeds, then report the deletion with the uid.
 * Revocation also requests unread counts afterwards.
 */
package com.sellelor.tasksdk.core.notify;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.core.service.impl.NotifyService;
import com.sellelor.tasksdk.util.DBUtil;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.SyncUtil;

public class IMNotifyProcessor implements IProcessor {
  private static final String TAG = NotifyProcessor.class.getSimpleName();

  private IMNotifyProcessor() {
  }

  /**
   * The instance is created when the holder class is first initialised on this call, so every
   * caller shares one processor.
   */
  public static IMNotifyProcessor instance() {
    return InstanceHolder.instance;
  }

  @Override
  public void process(NotifyInternal notify) {
    // dataAction 19 不做响应
    if (notify.dataAction == 19) {
      return;
    }

    // The device check comes before every branch, so notifications from this device neither delete
    // local data nor trigger a sync.
    if (NotifyUtil.isNotifyFromCurrentDevice(notify)) {
      return;
    }

    // 评论删除
    if (notify.dataAction == 14) {
      this.processCommentDelNotify(notify);
    }

    // 撤回消息
    if (notify.dataAction == 21) {
      this.processNotifyRevocation(notify);
    }

    //存储桶更新
    if (notify.updateTypes != null && notify.updateTypes.length > 0) {
      // Runs after the action branches, so a 14 or 21 notification can also trigger it. It needs
      // at least one update type and schedules the listed types.
      SyncUtil.scheduleSyncDownSpecial(
        notify.updateTypes);
    }
  }

  /**
   * The row is keyed by notify.internalId. If no uid is found, nothing is deleted and the UI is
   * not told. The resolved uid is written into notify.uid, so the caller's object carries it after
   * processing. The UI callback runs even when the delete fails, and only the count refresh
   * depends on it.
   */
  private void processCommentDelNotify(NotifyInternal notify) {
    ReturnData<String> notifyIdConvertResult =
      DBManager.instance().getNotifyDAO().queryUidByInternalId(notify.internalId);
    if (!notifyIdConvertResult.isOK()) {
      LogUtil.i(TAG, "notify not exist in local db, no need to notify ui: %s", notify);
      return;
    }
    notify.uid = notifyIdConvertResult.getData();
    ReturnData delResult = DBManager.instance().getNotifyDAO().deleteInternal(notify.internalId);
    if (delResult.isOK()) {
      NotifyService notifyService = (NotifyService) ServiceFactory.instance().getNotifyService();
      notifyService.nUpdateNotifyCount(notify.internalTaskId);
    }
    ReturnData<String> uiNotify = new ReturnData<>(0, notify.uid);
    ServiceFactory.instance().getNotifyListener().onNotifyDelete(-1, uiNotify);
  }

  /**
   * Keyed by notify.notifyId rather than internalId, and the uid stays in a local variable, so
   * notify.uid is left unchanged.
   */
  private void processNotifyRevocation(NotifyInternal notify) {
    ReturnData<String> notifyIdConvertResult =
      DBManager.instance().getNotifyDAO().queryUidByInternalId(notify.notifyId);
    if (!notifyIdConvertResult.isOK()) {
      LogUtil.i(TAG, "notify not exist in local db, no need to notify ui: %s", notify);
      return;
    }
    String deleteNotifyUid = notifyIdConvertResult.getData();
    ReturnData delResult = DBManager.instance().getNotifyDAO().deleteInternal(notify.notifyId);
    if (delResult.isOK()) {
      NotifyService notifyService = (NotifyService) ServiceFactory.instance().getNotifyService();
      notifyService.nUpdateNotifyCount(notify.internalTaskId);
    }
    ReturnData<String> uiNotify = new ReturnData<>(0, deleteNotifyUid);
    ServiceFactory.instance().getNotifyListener().onNotifyDelete(-1, uiNotify);
    // Unread counts are refreshed for the manifest with flag 1, then for the task with flag 0,
    // only after the UI has been told of the delete.
    ServiceFactory.instance().getNotifyService().queryUnreadCount(new long[]{notify.internalMfId},
      1);
    String taskUid = DBUtil.getUid(notify.internalTaskId, (byte) 5);
    // An empty task uid from the lookup skips the task-level unread query, while the manifest
    // query has already run.
    if (!TxtUtil.isEmpty(taskUid)) {
      ServiceFactory.instance().getNotifyService().queryUnreadCount(new String[]{taskUid}, 0);
    }
  }

  private static class InstanceHolder {
    private static final IMNotifyProcessor instance = new IMNotifyProcessor();
  }
}
