/*
 * Foreground service that runs one background pass per start and then stops itself. The pass
 * refreshes the account, enterprises and libraries from the server, compares every stored library
 * with the server, and submits the pending uploads. A start that arrives while a pass is still
 * running does not begin a second one.
 */
package com.velvovik.cloud.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.net.CompareManager;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;

import java.util.ArrayList;

/**
 * 文件对比服务：更新帐号、企业与库，再把各库的文件列表与服务器对比，最后提交待上传的文件
 */
public class CompareService extends Service {

    private static final String LOG_TAG = "CompareService";
    /**
     * Differs from the ids of the transfer service (667) and the sync service (669), so each
     * service has its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 668;

    private Thread mCompareThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground as soon as the service is created, which startForegroundService
        // requires on Android O and later.
        DownloadService.startForeground(this, NOTIFICATION_ID);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service. That case is treated as not
        // a login.
        final boolean isLogin = intent != null && intent.getBooleanExtra("is_login", false);
        // Only one compare thread runs at a time. A start that arrives while it is alive is
        // dropped, including its is_login flag.
        if (mCompareThread == null || !mCompareThread.isAlive()) {
            mCompareThread = new Thread() {
                @Override
                public void run() {
                    compare(isLogin);
                    // Stops the service whether compare finished or returned early.
                    stopSelf();
                }
            };
            mCompareThread.start();
        }
        // If the process is killed, the pass is not restarted.
        return START_NOT_STICKY;
    }

    private void compare(boolean isLogin) {
        // With no bound account or no network, nothing is sent to the server.
        if (!YKConfig.isAccountBind(this) || !Util.isNetworkAvailableEx()) {
            return;
        }
        boolean success = YKHttpEngine.getInstance().getAccountMountsInfo();
        // The main view is told the outcome even when the refresh failed.
        LibraryFragment.notifyToMainView(this, success);
        if (!success) {
            return;
        }
        ArrayList<CompareMount> mounts = MountDataBaseManager.getInstance().getAllMounts(null, null);
        // Libraries are compared one after another on this thread, in the order the database
        // returns them.
        for (CompareMount mount : mounts) {
            CompareManager manager = CompareManager.getInstance(mount.getMountId());
            // A library with no stored version items is given an initial version first, so
            // startToCompare has a baseline.
            if (manager.getAllVersionItem().isEmpty()) {
                manager.initVersion("");
            }
            manager.startToCompare(isLogin);
        }
        DebugFlag.logInfo(LOG_TAG, "compare finish, mounts:" + mounts.size());
        // Runs once after all libraries are compared, not after each one.
        FileDataBaseManager.getInstance().addUploadingFiles();
    }
}
