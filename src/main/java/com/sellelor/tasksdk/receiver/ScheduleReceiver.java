/*
 * Handles the scheduled sync broadcast by filtering on the sync action. It skips the run when the
 * network is down and cancels the recurring schedule when no user is logged in. Otherwise it holds
 * a timed partial wake lock and starts an upload-and-download sync.
 */
package com.sellelor.tasksdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.local.NetworkUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.util.ScheduleUtil;

public class ScheduleReceiver extends BroadcastReceiver {
    private static final String TAG = ScheduleReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.i(TAG, "receive broadcast : %s", intent.getAction());
        // Comparing from the literal side means a null action does not throw, and any other action
        // is only logged.
        if ("com.sellelor.task.action.sync".equals(intent.getAction())) {
            onSyncActionReceive(context, intent);
        }
    }

    private void onSyncActionReceive(Context context, Intent intent) {
        //如果网络不可用，则不执行
        if (!NetworkUtil.isNetworkAvailable(context)) {
            LogUtil.i(TAG, "network unavailable, cancel sync task");
            return;
        }
        //如果用户没登录，则取消同步
        if (!CacheManager.instance().isLogined()) {
            LogUtil.i(TAG, "current user not login, cancel sync task");
            // A missing network only skips this run, but a logged-out user also cancels the
            // scheduled sync task.
            ScheduleUtil.cancelSyncTask(context);
            return;
        }
        //保持CPU唤醒5秒
        PowerManager powerManager = (PowerManager) ContextHolder.getContext().getSystemService(Context.POWER_SERVICE);
        // The timed acquire releases the lock after 5 * 1000 = 5000 ms with no explicit release
        // call, which keeps the CPU awake while the sync starts.
        powerManager
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG).acquire(5 * 1000);
        //启动同步
        ServiceFactory.instance().getSyncService().syncUpAndDown();
    }
}
