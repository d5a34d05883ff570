/*
 * Acts as a process-wide hub between the SDK's internal user, notify and third-party manifest
 * event sources and the host app's callbacks. The single instance subscribes itself to all three
 * sources when it is first created, then passes each event on to the host objects held in its
 * fields. Hosts hand any object to registerListener, which files it under every callback interface
 * it implements. The list-based slots accept several listeners, and the others hold one at a time.
 * Other SDK code reads the caller and cloud-file callbacks back through the getters, and the
 * helper queries fall back to 0, false or null when no caller callback is set.
 */
package com.sellelor.tasksdk.api;

import android.content.Context;
import android.widget.ImageView;

import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.log.ILogListener;
import com.sellelor.base.log.LogConfig;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.MfThird;
import com.sellelor.tasksdk.core.entity.User;
import com.sellelor.tasksdk.core.event.MfThirdEvent;
import com.sellelor.tasksdk.core.event.NotifyEvent;
import com.sellelor.tasksdk.core.event.UserEvent;
import com.sellelor.tasksdk.util.ScheduleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskListenerAPI implements UserEvent.IUserAuthorizeEvent, UserEvent.IUserLogoutEvent,
        NotifyEvent.IUnreadCountQueryEvent, NotifyEvent.ISessionStatusQueryEvent,
        MfThirdEvent.IMfThirdGetEvent, MfThirdEvent.IMfThirdGetLocalEvent,
        MfThirdEvent.IMfThirdRefreshEvent {
  private static final String TAG = TaskListenerAPI.class.getSimpleName();
  /**
   * Holder idiom: the instance, and so the event subscriptions in the constructor, is created only
   * when instance() is first called, and JVM class initialization makes that creation happen once.
   */
  private static class InstanceHolder {
    private static TaskListenerAPI instance = new TaskListenerAPI();
  }

  /**
   * Login and notify listeners are kept in lists so several hosts can observe them; the remaining
   * callbacks are single slots that a later registration overwrites.
   */
  private List<ILoginListener> loginListeners = new ArrayList<>(1);
  private List<INotifyListener> notifyListeners = new ArrayList<>(1);
  private ICloudFileListener cloudFileListener;
  private ICallerCallBack callerCallBack;
  private IConfMfCallBack confMfCallBack;

  private TaskListenerAPI() {
    // Subscribing here, not on registration, means the instance receives events even before any
    // host listener is added.
    ServiceFactory.instance().getUserListener().registerEvent(this);
    ServiceFactory.instance().getNotifyListener().registerEvent(this);
    ServiceFactory.instance().getMfThirdListener().registerEvent(this);
  }

  public static TaskListenerAPI instance() {
    return InstanceHolder.instance;
  }

  /**
   * 注册Task SDK各种回调监听器
   *
   * @param listener 监听器
   */
  public void registerListener(Object listener) {
    if (listener == null) {
      LogUtil.w(TAG, "invalid param of listener null");
      return;
    }
    // One object may implement several interfaces, so each check runs on its own and the object
    // lands in every matching slot; contains() keeps a listener from being added twice to the same
    // list.
    if (listener instanceof ILoginListener && !loginListeners.contains(listener)) {
      loginListeners.add((ILoginListener) listener);
    }
    if (listener instanceof INotifyListener && !notifyListeners.contains(listener)) {
      notifyListeners.add((INotifyListener) listener);
    }
    if (listener instanceof ICloudFileListener) {
      cloudFileListener = (ICloudFileListener) listener;
    }
    if (listener instanceof ILogFileListener) {
      // Log file listeners are not kept in a field but handed straight to the logging config.
      LogConfig.configLogListener((ILogListener) listener);
    }
    if (listener instanceof ICallerCallBack) {
      callerCallBack = (ICallerCallBack) listener;
    }
    if (listener instanceof IConfMfCallBack) {
      confMfCallBack = (IConfMfCallBack) listener;
    }
    LogUtil.i(TAG, "register listener type: %s", listener);
  }

  public void unregisterListener(Object listener) {
    if (listener == null) {
      LogUtil.w(TAG, "invalid param of listener null");
      return;
    }
    // Removal matches by type: a single-value slot is cleared whenever the argument implements its
    // interface, whichever object was stored there.
    if (listener instanceof ILoginListener) {
      loginListeners.remove(listener);
    }
    if (listener instanceof INotifyListener) {
      notifyListeners.remove(listener);
    }
    if (listener instanceof ICloudFileListener) {
      cloudFileListener = null;
    }
    if (listener instanceof ILogFileListener) {
      LogConfig.configLogListener((ILogListener) null);
    }
    if (listener instanceof ICallerCallBack) {
      callerCallBack = null;
    }
    if (listener instanceof IConfMfCallBack) {
      confMfCallBack = null;
    }
    LogUtil.i(TAG, "unregister listener type: %s", listener);
  }

  /**
   * 自动登录开始回调
   */
  @Override
  public void onAuthorizeStart(int callId, ReturnData rs) {
    for (ILoginListener listener : loginListeners) {
      listener.onLoginStart();
    }
  }

  /**
   * 自动登录返回回调
   *
   * @param rs 登录结果
   */
  @Override
  public void onAuthorizeReturn(int callId, ReturnData<User> rs) {
    // Iterates over a copy so a listener may unregister itself inside onLoginResult without
    // breaking the loop. The cache flag is true only when the result's timestamp equals 1, and
    // listeners hear the result before the session is set up.
    for (ILoginListener listener : new ArrayList<>(loginListeners)) {
      listener.onLoginResult(rs.getCode(), rs.getTimestamp() == 1);
    }
    // Session state is initialised only for an OK result, using the returned user; failures leave
    // it untouched.
    if (rs.isOK()) {
      ServiceFactory.instance().getUserService().initSession(rs.getData());
    }
    LogUtil.i(TAG, "start sync down service, callId = %d", callId);
  }

  /**
   * 注销回调
   *
   * @param callId 通知ID
   * @param rs     返回结果
   */
  @Override
  public void onLogoutReturn(int callId, ReturnData rs) {
    LogUtil.i(TAG, "onLogoutReturn->callId = %d, result = %s", callId, rs);
    // Background sync work is cancelled whatever the logout result, using the application context
    // from ContextHolder.
    ScheduleUtil.cancelSyncTask(ContextHolder.getContext());
  }

  @Override
  public void onUnreadCountsQuery(int callId, ReturnData<Map<String, Integer>> rs) {
    LogUtil.i(TAG, "onUnreadCountQuery, callId = %d, rs = %s", callId, rs);
    // Failed queries are only logged; listeners receive the map, or the status list in the next
    // method, only for an OK result.
    if (rs.isOK()) {
      for (INotifyListener listener : notifyListeners) {
        listener.onUnreadCountQuery(rs.getData());
      }
    }
  }

  @Override
  public void onSessionStatusQuery(int callId, ReturnData<List<SessionStatus>> rs) {
    LogUtil.i(TAG, "onSessionStatusQuery, callId = %d, rs = %s", callId, rs);
    if (rs.isOK()) {
      for (INotifyListener listener : notifyListeners) {
        listener.onSessionStatusQuery(rs.getData());
      }
    }
  }

  /**
   * 获取调用者用户ID
   *
   * @return userId
   */
  public long getCallerUserId() {
    // Falls back to 0 when no caller callback is registered; the same null-callback fallback gives
    // false and null in the next three methods.
    if (callerCallBack != null) {
      return callerCallBack.getCallerUserId();
    }
    return 0;
  }

  public boolean setUserAvatar(ImageView avatarIV, long userId, int defaultAvatarResId) {
    if (callerCallBack != null) {
      return callerCallBack.setUserAvatar(avatarIV, userId, defaultAvatarResId);
    }
    return false;
  }

  /**
   * 根据聊天组或者会话id查询名称
   *
   * @param chatId   聊天组或者会话id
   * @param chatType 聊天类型
   * @return 聊天组或者会话的名称
   */
  public String getChatName(long chatId, long chatType) {
    if (callerCallBack != null) {
      LogUtil.i(TAG, "getChatName, chatId = %d, chatType = %d", chatId, chatType);
      return callerCallBack.getChatName(chatId, chatType);
    }
    return null;
  }

  /**
   * 根据会议id查询人员id
   *
   * @param confId 会议id
   * @return 该会议的人员id
   */
  public long[] getConfMem(long confId) {
    if (callerCallBack != null) {
      LogUtil.i(TAG, "getConfMem, confId = %d", confId);
      return callerCallBack.getConfMem(confId);
    }
    return null;
  }

  public ICloudFileListener getCloudFileListener() {
    return cloudFileListener;
  }

  public ICallerCallBack getCallerCallBack() {
    return callerCallBack;
  }

  /**
   * Maps the result onto onGetConfMf(result, isExist, mfId, isCache). Success with no data gives
   * (true, true, null), and success with data passes its mfUid. Code 609 gives (true, false,
   * null), code 608 gives (false, false, null), and any other failure code sends no callback at
   * all. Nothing happens while no conf manifest callback is registered.
   */
  @Override
  public void onMfThirdGet(int callId, ReturnData<MfThird> rs) {
    LogUtil.i(TAG, "onMfThirdGet, callId = %d, rs = %s", callId, rs);
    if (confMfCallBack != null) {
      if (rs.isSuccess()) {
        if (rs.isEmpty()) {
          confMfCallBack.onGetConfMf(true, true, null, false);
        } else {
          MfThird confThird = rs.getData();
          confMfCallBack.onGetConfMf(true, true, confThird.mfUid, false);
        }
      } else if (rs.getCode() == 609) {
        confMfCallBack.onGetConfMf(true, false, null, false);
      } else if (rs.getCode() == 608) {
        confMfCallBack.onGetConfMf(false, false, null, false);
      }
    }
  }

  /**
   * Same mapping as onMfThirdGet, except that every callback reports isCache as true.
   */
  @Override
  public void onMfThirdGetLocal(int callId, ReturnData<MfThird> rs) {
    LogUtil.i(TAG, "onMfThirdGet, callId = %d, rs = %s", callId, rs);
    if (confMfCallBack != null) {
      if (rs.isSuccess()) {
        if (rs.isEmpty()) {
          confMfCallBack.onGetConfMf(true, true, null, true);
        } else {
          MfThird confThird = rs.getData();
          confMfCallBack.onGetConfMf(true, true, confThird.mfUid, true);
        }
      } else if (rs.getCode() == 609) {
        confMfCallBack.onGetConfMf(true, false, null, true);
      } else if (rs.getCode() == 608) {
        confMfCallBack.onGetConfMf(false, false, null, true);
      }
    }
  }

  @Override
  public void onMfThirdRefresh(int callId, ReturnData<String> rs) {
    LogUtil.i(TAG, "onMfThirdGet, callId = %d, rs = %s", callId, rs);
    // A refresh is forwarded only for an OK result, and the returned string is not passed on.
    if (confMfCallBack != null && rs.isOK()) {
      confMfCallBack.onConfMfRefresh();
    }
  }

  /**
   * 登录事件监听器
   */
  public interface ILoginListener {
    void onLoginStart();

    void onLoginResult(int resultCode, boolean isCACHE);
  }

  /**
   * 通知事件监听器
   */
  public interface INotifyListener {
    void onLastNotifyDelete(long roleId);

    void onUnreadCountQuery(Map<String, Integer> unreadInfo);

    void onAtCountQuery(Map<String, Integer> atCountInfo);

    void onSessionStatusQuery(List<SessionStatus> statusList);
  }

  /**
   * 云盘操作回调事件
   */
  public interface ICloudFileListener {
    void onSaveCloudJsonToCloud(Context context, String fileJson);

    void onCloudFilePreview(Context context, String fileJson);

    void onSaveLocalFileToCloud(Context context, String localPath);

    void onSaveLinkToCloud(Context context, String link, String title);
  }

  /**
   * 日志文件监听器
   */
  public interface ILogFileListener extends ILogListener {

  }

  /**
   * 调用者回调
   */
  public interface ICallerCallBack {
    boolean setUserAvatar(ImageView avatarView, long userId, int defaultAvatar);

    long getCallerUserId();

    String getChatName(long chatId, long chatType);

    long[] getConfMem(long confId);

    /**
     * Invoked by UCExtAPI.updateEarphoneMode; this class itself calls only the other four methods,
     * through its helpers.
     */
    void onEarphoneModeUpdate(boolean isEarphoneMode);
  }

  public interface IConfMfCallBack {
    /**
     * isCache is false for onMfThirdGet results and true for onMfThirdGetLocal ones.
     */
    void onGetConfMf(boolean result, boolean isExist, String mfId, boolean isCache);

    void onConfMfRefresh();
  }
}
