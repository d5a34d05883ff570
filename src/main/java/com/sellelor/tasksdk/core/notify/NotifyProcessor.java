/*
 * Entry point for incoming notification JSON. It deserializes the JSON into a NotifyInternal,
 * marks it, requires a cached current user, dispatches on dataSubType to a singleton processor,
 * and saves the notification when canSave allows. Processing runs before saving, so changes a
 * processor makes to the object, such as the uid set for an IM comment delete, are visible to
 * canSave and to the save. Saving stores the row and fills the task and manifest uids, falling
 * back to the internal ids as text. It then reports to the notify listener, and also pushes to it
 * when the caller flag is set.
 */
package com.sellelor.tasksdk.core.notify;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Notify;
import com.sellelor.tasksdk.core.entity.User;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.util.JacksonUtil;
import com.sellelor.tasksdk.util.NotifyUtil;

public class NotifyProcessor {
  private static final String TAG = NotifyProcessor.class.getSimpleName();

  private NotifyProcessor() {
  }

  public static NotifyProcessor instance() {
    return InstanceHolder.instance;
  }

  public void processNotify(String notifyJson, boolean canSaveForCaller) {
    // JSON that does not deserialize yields null and is dropped without a log.
    NotifyInternal notify = JacksonUtil.deserialize(notifyJson, NotifyInternal.class);
    if (null == notify) {
      return;
    }
    // controlType has bit 2 ORed in and never cleared; for example, controlType 1 becomes 3 when
    // canSaveForCaller is true and stays 1 when it is false.
    notify.msgState = 2;
    notify.controlType |= canSaveForCaller ? 2
        : 0;

    User user = CacheManager.instance().getUser();
    // The user check comes after deserialization but before any processing or saving, so without a
    // cached user the notification is neither acted on nor stored.
    if (null == user) {
      LogUtil.e(TAG, "Invalid current user null");
      return;
    }

    // process msg
    this.process(notify);
    // save msg
    if (notify.canSave()) {
      this.processSave(notify,canSaveForCaller);
    }
  }

  private void process(NotifyInternal notify) {
    IProcessor processor;

    // Each listed dataSubType maps to one singleton processor; any other value, such as 0 or 17,
    // falls to CommonNotifyProcessor.
    switch (notify.dataSubType) {
      case 3:
        processor = ManifestNotifyProcessor.instance();
        break;
      case 5:
        processor = TaskNotifyProcessor.instance();
        break;
      case 6:
        processor = SubTaskNotifyProcessor.instance();
        break;
      case 7:
        processor = AttachNotifyProcessor.instance();
        break;
      case 2:
        processor = FolderNotifyProcessor.instance();
        break;
      case 16:
        processor = AttentionNotifyProcessor.instance();
        break;
      case 8:
        processor = TagNotifyProcessor.instance();
        break;
      case 4:
        processor = MfMemNotifyProcessor.instance();
        break;
      case 9:
        processor = USetNotifyProcessor.instance();
        break;
      case 15:
        processor = IMNotifyProcessor.instance();
        break;
      case 18:
        processor = TaskReleNotifyProcessor.instance();
        break;
      case 1:
        processor = SmartMfNotifyProcessor.instance();
        break;
      case 19:
        processor = InboxRuleNotifyProcessor.instance();
        break;
      case 14:
        processor = MemTopNotifyProcessor.instance();
        break;
      default:
        processor = CommonNotifyProcessor.instance();
        break;
    }

    if (processor != null) {
      LogUtil.d(TAG, "user msg processor: %s", processor);
      processor.process(notify);
    } else {
      LogUtil.w(TAG, "no processor found by dataSubType: %d", notify.dataSubType);
    }
  }

  private void processSave(NotifyInternal notify, boolean canSaveForCaller) {
    // Only IM-type notifications from this device are skipped; non-IM ones from this device are
    // still saved.
    if (NotifyUtil.isNotifyFromCurrentDevice(notify) && notify.isImType()) {
      LogUtil.i(TAG, "no need to process im msg from current user device");
      return;
    }

    ReturnData<NotifyInternal> saveResult = this.saveNotify(notify, canSaveForCaller);
    if (saveResult.isOK()) {
    }
  }

  /**
   * The listeners receive the object returned by the DAO save, not the parsed input. A failed uid
   * lookup, for example for internalTaskId 57, sets taskUid to "57". onNotifySend fires on every
   * successful save, and the DAO result is returned unchanged in every case.
   */
  private ReturnData<NotifyInternal> saveNotify(NotifyInternal notify,boolean canSaveForCaller) {
    ReturnData<NotifyInternal> result = DBManager.instance().getNotifyDAO().save(notify);
    if (result.isOK()) {
      NotifyInternal savedNotify = result.getData();
      ReturnData<String> idConvertResult =
          DBManager.instance().getTaskDAO().queryUidByInternalId(savedNotify.internalTaskId);
      if (!idConvertResult.isOK()) {
        LogUtil.w(TAG, "query uid by internal taskid[%d] failed, will user internal id instead",
            savedNotify.internalTaskId);
        savedNotify.taskUid = String.valueOf(savedNotify.internalTaskId);
      } else {
        savedNotify.taskUid = idConvertResult.getData();
      }
      ReturnData<String> mfIdConvertResult =
          DBManager.instance().getMfDAO().queryUidByInternalId(savedNotify.internalMfId);
      if (!mfIdConvertResult.isOK()) {
        LogUtil.w(TAG, "query uid by internal mfid[%d] failed, will user internal id instead",
            savedNotify.internalMfId);
        savedNotify.mfUid = String.valueOf(savedNotify.internalMfId);
      } else {
        savedNotify.mfUid = mfIdConvertResult.getData();
      }
      ReturnData<Notify> uiNotify = new ReturnData<>(0, savedNotify);
      ServiceFactory.instance().getNotifyListener().onNotifySend(
          -1, uiNotify);
      LogUtil.d(TAG,"canSaveForCaller is %s",String.valueOf(canSaveForCaller));
      if (canSaveForCaller) {
        // 消息在db中保存成功后再通知业务上层
        ServiceFactory.instance().getNotifyListener().onNotifyPush(
            -1, uiNotify);
      }
    }
    return result;
  }

  private void processNotifyForCaller(NotifyInternal notify, boolean canSaveForCaller) {
  }

  private static class InstanceHolder {
    private static final NotifyProcessor instance = new NotifyProcessor();
  }
}
