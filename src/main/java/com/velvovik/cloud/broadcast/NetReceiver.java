/*
 * A broadcast receiver that dispatches on the intent action to one of three hooks: download
 * progress, upload complete or connectivity change. The hooks do nothing here, so a subclass
 * overrides the ones it needs.
 */
package com.velvovik.cloud.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velvovik.cloud.net.UIConstant;

/**
 * 按广播的 action 分发：下载进度、上传完成、网络变化
 */
public class NetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Actions other than these three are ignored.
        if (UIConstant.ACTION_DOWNLOAD.equals(action)) {
            onReceiverDownload(intent);
        } else if (UIConstant.ACTION_UPLOAD_COMPLETE.equals(action)) {
            onReceiverUploadComplete(intent);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            onReceiverConnect(intent);
        }
    }

    /**
     * Default is a no-op; override to react to download broadcasts.
     */
    public void onReceiverDownload(Intent intent) {
    }

    public void onReceiverUploadComplete(Intent intent) {
    }

    public void onReceiverConnect(Intent intent) {
    }
}
