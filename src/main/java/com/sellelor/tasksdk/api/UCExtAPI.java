package com.sellelor.tasksdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sellelor.base.local.FileUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.CloudFileData;
import com.sellelor.library.im.util.ChatFileUtil;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.User;
import com.sellelor.tasksdk.core.entity.internal.ManifestInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;

public class UCExtAPI extends IExtAPI {
  private static final String TAG = "UCExtAPI";
  /**
   * Values sent under extra_select_from_type, and in the calendar methods under
   * extra_conf_add_from_type, to tell the receiving screen which flow opened it.
   */
  private static final int SELECT_TYPE_SINGLECHAT_ADDMEMBER = 3;
  private static final int SELECT_TYPE_TASK_MF_ADDMEMBER = 12;
  private static final int SELECT_TYPE_TASK_SELECT_EXECUTOR = 14;
  private static final int SELECT_TYPE_TASK_SELECT_ATTENTIONS = 15;
  private static final int SELECT_TYPE_TASK_SELECT_MANAGER = 16;
  private static final int SELECT_TYPE_TASK_SELECT_INBOX_RULE_MANAGER = 17;

  /**
   * Holder idiom: the instance is created on the first call to instance().
   */
  private static class InstanceHolder {
    private static final UCExtAPI instance = new UCExtAPI();
  }

  private UCExtAPI() {

  }

  public static IExtAPI instance() {
    return InstanceHolder.instance;
  }

  /**
   * 选取成员
   *
   * @param context         上下文环境
   * @param requestCode     请求code
   * @param existMemberIds 已存在的成员id
   */
  @Override
  public void selectContacter(Context context, int requestCode, long[] existMemberIds) {
    String action = "com.sellelor.uc.action.selectContacter";
    Intent intent = new Intent(action);
    intent.putExtra("extra_select_from_type", SELECT_TYPE_TASK_MF_ADDMEMBER);
    // Existing ids go out as an int array through NumberUtil.longToInt. The context must be an
    // Activity, because the result comes back through startActivityForResult and the cast fails
    // otherwise.
    intent.putExtra("extra_userid_list", NumberUtil.longToInt(existMemberIds));
    ((Activity) context).startActivityForResult(intent, requestCode);
  }

  /**
   * 选取执行人
   *
   * @param context         上下文环境
   * @param requestCode     请求code
   * @param existMemberIds 已存在的成员id
   */
  @Override
  public void selectExecutor(Context context, int requestCode, long[] existMemberIds) {
    String externalAction = "com.sellelor.uc.action.selectContacter";
    Intent intent = new Intent(externalAction);
    intent.putExtra("extra_select_from_type", SELECT_TYPE_TASK_SELECT_EXECUTOR);
    // Limits the pick to one person. Unlike selectContacter, existing ids travel under
    // extra_mf_member_ids, and selectManager and selectInboxRuleManager below differ from this
    // method only in the select-from-type code.
    intent.putExtra("extra_member_count_limit", 1);
    intent.putExtra("extra_mf_member_ids", NumberUtil.longToInt(existMemberIds));
    ((Activity) context).startActivityForResult(intent, requestCode);
  }

  /**
   * 选取负责人
   *
   * @param context         上下文环境
   * @param requestCode     请求code
   * @param existMemberIds 已存在的成员id
   */
  @Override
  public void selectManager(Context context, int requestCode, long[] existMemberIds) {
    String externalAction = "com.sellelor.uc.action.selectContacter";
    Intent intent = new Intent(externalAction);
    intent.putExtra("extra_select_from_type", SELECT_TYPE_TASK_SELECT_MANAGER);
    intent.putExtra("extra_member_count_limit", 1);
    intent.putExtra("extra_mf_member_ids", NumberUtil.longToInt(existMemberIds));
    ((Activity) context).startActivityForResult(intent, requestCode);
  }

  @Override
  public void selectInboxRuleManager(Context context, int requestCode, long[] existMemberIds) {
    String externalAction = "com.sellelor.uc.action.selectContacter";
    Intent intent = new Intent(externalAction);
    intent.putExtra("extra_select_from_type", SELECT_TYPE_TASK_SELECT_INBOX_RULE_MANAGER);
    intent.putExtra("extra_member_count_limit", 1);
    intent.putExtra("extra_mf_member_ids", NumberUtil.longToInt(existMemberIds));
    ((Activity) context).startActivityForResult(intent, requestCode);
  }

  /**
   * 选取关注人
   *
   * @param context         上下文环境
   * @param requestCode     请求code
   * @param existAttenIds 已存在的关注人
   * @param existMemberIds 已存在的成员id
   */
  @Override
  public void selectAttentions(Context context, int requestCode, long[] existAttenIds, long[] existMemberIds) {
    String externalAction = "com.sellelor.uc.action.selectContacter";
    Intent intent = new Intent(externalAction);
    intent.putExtra("extra_select_from_type", SELECT_TYPE_TASK_SELECT_ATTENTIONS);
    // Two id sets are passed, current attention users under extra_userid_list and manifest members
    // under extra_mf_member_ids, with no member count limit.
    intent.putExtra("extra_userid_list", NumberUtil.longToInt(existAttenIds));
    intent.putExtra("extra_mf_member_ids", NumberUtil.longToInt(existMemberIds));
    ((Activity) context).startActivityForResult(intent, requestCode);
  }

  /**
   * 将当前任务添加至日历
   *
   * @param context     上下文
   * @param task        任务
   * @param attenMemIds 关注人员
   * @param requestCode 请求码
   */
  @Override
  public void addCalendarEvent(Context context, Task task, long[] attenMemIds, int requestCode) {
    String action = "android.intent.action.VIEW";
    Intent intent = new Intent(action);
    intent.setData(Uri.parse("gnet://com.sellelor.uc/conference/new/"));
    intent.putExtra("extra_conf_add_from_type", SELECT_TYPE_SINGLECHAT_ADDMEMBER);
    intent.putExtra("extra_conf_add_conf_name", task.taskName);
    NumberUtil.addElement(attenMemIds, task.executorId);
    // The executor joins the party list only if it has a positive id and is not already present.
    // For example, attenMemIds {5, 7} with executorId 9 gives {5, 7, 9}, while executorId 7 or 0
    // leaves {5, 7}.
    int[] partyIds = NumberUtil.longToInt((task.executorId > 0) && !NumberUtil.contains(attenMemIds, task.executorId)
        ? NumberUtil.addElement(attenMemIds, task.executorId) : attenMemIds);
    // The party extra is left out for an empty list.
    if (!NumberUtil.isEmpty(partyIds)) {
      intent.putExtra("extra_conf_add_party_ids", partyIds);
    }
    User user = CacheManager.instance().getUser();
    if (user != null) {
      // ucThirdAppId comes from the cached user; with no cached user the extra is left out.
      intent.putExtra("extra_conf_add_third_app_id", user.ucThirdAppId);
    }
    if (task instanceof TaskInternal) {
      // Only internal tasks carry the sub type and sub id, taken from internalMfId and internalId.
      intent.putExtra("extra_conf_add_third_sub_type", ((TaskInternal) task).internalMfId);
      intent.putExtra("extra_conf_add_third_sub_id", ((TaskInternal) task).internalId);
    }
    // An Activity can receive the result, so extra_for_result is set. Any other context must add
    // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity outside an activity
    // context, and then no result is returned.
    if (context instanceof Activity) {
      intent.putExtra("extra_for_result", true);
      ((Activity) context).startActivityForResult(intent, requestCode);
    } else {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

  /**
   * 将当前任务清单添加至日历
   *
   * @param context 上下文
   * @param mf      任务清单
   * @param memIds  关注人员
   */
  @Override
  public void addCalendarEvent(Context context, Manifest mf, int[] memIds) {
    String action = "android.intent.action.VIEW";
    Intent intent = new Intent(action);
    intent.setData(Uri.parse("gnet://com.sellelor.uc/conference/new/"));
    intent.putExtra("extra_conf_add_from_type", SELECT_TYPE_SINGLECHAT_ADDMEMBER);
    intent.putExtra("extra_conf_add_conf_name", mf.mfName);
    // memIds is sent as given, with no executor merge or emptiness check. For internal manifests
    // the sub type is the manifest's internalId and the sub id is fixed at 0.
    intent.putExtra("extra_conf_add_party_ids", memIds);
    User user = CacheManager.instance().getUser();
    if (user != null) {
      intent.putExtra("extra_conf_add_third_app_id", user.ucThirdAppId);
    }
    if (mf instanceof ManifestInternal) {
      intent.putExtra("extra_conf_add_third_sub_type", ((ManifestInternal) mf).internalId);
      intent.putExtra("extra_conf_add_third_sub_id", 0);
    }
    // Started without a request code, so no result comes back to the caller.
    context.startActivity(intent);
  }

  /**
   * 显示日历中任务详情
   *
   * @param context   上下文
   * @param eventId   该任务的事件id
   * @param startTime 该任务的开始时间
   */
  @Override
  public void showCalendarDetail(Context context, long eventId, long startTime) {
    String action = "android.intent.action.VIEW";
    Intent intent = new Intent(action);
    // eventId and startTime identify the calendar entry to open, and both are passed as long
    // extras.
    intent.setData(Uri.parse("gnet://com.sellelor.uc/conference/view/"));
    intent.putExtra("extra_event_id", eventId);
    intent.putExtra("extra_conference_start_time", startTime);
    context.startActivity(intent);
  }

  /**
   * 显示聊天详情
   *
   * @param context   上下文环境
   * @param chatId    聊天组或者会话id
   * @param chatType  聊天类型
   * @param chatTitle 聊天组或者会话名称
   */
  @Override
  public void showChatDetail(Context context, long chatId, long chatType, String chatTitle) {
    String action = "com.sellelor.uc.action.externalChat";
    Intent singleChatIntent = new Intent(action);
    singleChatIntent.putExtra("extra_session_id", chatId);
    singleChatIntent.putExtra("extra_chat_type", chatType);
    singleChatIntent.putExtra("extra_session_title", chatTitle);
    context.startActivity(singleChatIntent);
  }

  /**
   * 选择云盘文件
   *
   * @param activity    上下文环境（Activity）
   * @param requestCode 请求码
   */
  @Override
  public void selectCloudFile(Activity activity, int requestCode) {
    // The picked file returns to the activity's onActivityResult with this requestCode; no extras
    // are sent.
    Intent intent = new Intent("com.velvovik.yunku.embed.fileSelect");
    activity.startActivityForResult(intent, requestCode);
  }

  /**
   * 预览云盘文件
   *
   * @param context  上下文环境
   * @param fileJson 预览的云盘文件
   */
  @Override
  public void previewCloudFile(Context context, String fileJson) {
    // Preview is delegated to the host's cloud-file listener; without one the request is only
    // logged.
    TaskListenerAPI.ICloudFileListener listener = TaskListenerAPI.instance().getCloudFileListener();
    if (listener != null) {
      listener.onCloudFilePreview(context, fileJson);
    } else {
      LogUtil.i(TAG, "invalid cloud file listener null");
    }
  }

  /**
   * 保存文件到云盘
   *
   * @param context  上下文环境
   * @param baseData 保存的文件
   */
  @Override
  public void saveFileToCloud(Context context, BaseData baseData) {
    TaskListenerAPI.ICloudFileListener listener = TaskListenerAPI.instance().getCloudFileListener();
    if (listener == null) {
      LogUtil.w(TAG, "Invalid cloud file listener null, Do you register it ?");
      return;
    }
    String fileContentUrl = baseData.getDataContentUrl();
    // Dispatch order matters. Cloud file data is checked first and sends its content URL as the
    // JSON argument. A local path is then saved as a file, and anything else is treated as a link
    // named by ChatFileUtil.
    if (baseData instanceof CloudFileData) {
      listener.onSaveCloudJsonToCloud(context, fileContentUrl);
    } else if (FileUtil.isLocalPath(fileContentUrl)) {
      listener.onSaveLocalFileToCloud(context, fileContentUrl);
    } else {
      String fileName = ChatFileUtil.getChatFileName(baseData);
      listener.onSaveLinkToCloud(context, fileContentUrl, fileName);
    }
  }

  @Override
  public void showUserCard(Context context, long userId) {
    String action = "android.intent.action.VIEW";
    Intent intent = new Intent(action);
    // The user id is appended directly to the contacter URI path.
    intent.setData(Uri.parse("gnet://com.sellelor.uc/contacter/" + userId));
    context.startActivity(intent);
  }

  @Override
  public void updateEarphoneMode(boolean isEarphoneMode) {
    // Forwards to the caller callback's onEarphoneModeUpdate; when none is registered it only logs
    // a warning.
    TaskListenerAPI.ICallerCallBack listener = TaskListenerAPI.instance().getCallerCallBack();
    if (listener == null) {
      LogUtil.w(TAG, "Invalid caller callBack null, Do you register it ?");
      return;
    }
    listener.onEarphoneModeUpdate(isEarphoneMode);
  }

}
