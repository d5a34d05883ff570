/*
 * Reacts to connectivity broadcasts by reading the active network from ConnectivityManager. When
 * it is connected it starts an upload-and-download sync, and in every case it then tells the
 * system listener about the change, so disconnections are reported too.
 */
package com.sellelor.tasksdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.sellelor.tasksdk.core.ServiceFactory;

/**
 * 网络改变监听器
 */

public class NetChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "NetChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive->net state changed");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        processNetworkChanged(info, context);
    }


    private void processNetworkChanged(NetworkInfo info, Context context) {
        // A null NetworkInfo means there is no active network and is treated the same as a
        // disconnected one.
        boolean isConnected = (info != null ? info.isConnected() : false);
        if (isConnected) {
            //如果网络又可用，则唤醒一次同步作业
            ServiceFactory.instance().getSyncService().syncUpAndDown();
        }
        //网络状态改变通知外部
        ServiceFactory.instance().getSystemListener().onNetworkChange();
    }
}
