/*
 * Converts each connectivity broadcast into one UCACClient.processNetworkChange call. That call
 * gets the connected flag, the previous network type from global params and the current network
 * type.
 */
package com.sellelor.uc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.mq.UCACClient;

public class NetStateChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "NetStateChangedReceiver";

    /**
     * @param context context
     * @param intent  intent
     * @see BroadcastReceiver#onReceive(Context, Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive->net state changed");
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which processNetworkChanged treats as
        // disconnected.
        NetworkInfo info = conn.getActiveNetworkInfo();
        processNetworkChanged(info, context);
    }

    /**
     * processNetworkChanged-处理网络状态变化
     *
     * @param info    net info
     * @param context context
     */
    private void processNetworkChanged(NetworkInfo info, Context context) {
        boolean state = false;
        if (null != info) {
            state = info.isConnected();
        }

        // A missing global_net_type entry is treated as 0.
        Integer temp = MyApplication.getInstance().getGlobalParams().getAsInteger("global_net_type");
        int oldNetType = (temp != null) ? temp : 0;
        // While disconnected the type is 0 whatever the APN, so checkApn is only consulted when
        // connected.
        int netType = (state) ? DeviceUtil.checkApn(context) : 0 /* NO DATA */;
        // The network style is only used in the log line.
        String s = state ? NetworkUtil.getNetworkStyle(context) : null;

        LogUtil.i(TAG, "processNetworkChanged->network state = %b, oldNetType = %d, netType = %d. netStyle = %s",
                state, oldNetType, netType, s);
        UCACClient.processNetworkChange(context, state, oldNetType, netType);
    }
}
