/*
 * Opens a target screen directly when the user is logged in or cached data may be used offline,
 * and otherwise wraps it in a LoadingActivity intent.
 */
package com.sellelor.tasksdk.api;

import android.content.Context;
import android.content.Intent;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.service.IUserService;
import com.sellelor.tasksdk.ui.base.LoadingActivity;
import com.sellelor.tasksdk.util.UserUtil;

class UIIntentProxy {
  private static final String TAG = UIIntentProxy.class.getSimpleName();

  public static void showUI(Context context, Intent intent) {
    if (context == null || intent == null) {
      LogUtil.e(TAG, "invalid param of context %s, intent %s", context, intent);
      return;
    }
    IUserService uService = ServiceFactory.instance().getUserService();
    if (uService.isLogined()) {
      context.startActivity(intent);
    } else {
      // 未登录时，若无可用缓存则先经由LoadingActivity再跳转目标页面
      long userId = TaskListenerAPI.instance().getCallerUserId();
      // The caller's user id from TaskListenerAPI decides whether the cache may be used; with no
      // caller callback that id is 0.
      if (UserUtil.canUseCacheIfOffline(userId)) {
        context.startActivity(intent);
      } else {
        Intent proxyIntent = new Intent(context, LoadingActivity.class);
        // The original intent travels along under extra_intent.
        proxyIntent.putExtra("extra_intent", intent);
        context.startActivity(proxyIntent);
      }
    }
  }
}
