/*
 * Foreground service that, while the sync setting is on, registers new media files into the sync
 * database every five minutes and submits the pending uploads. It stops itself once the setting is
 * found off. onDestroy interrupts the loop so that a sleeping thread exits.
 */
package com.velvovik.cloud.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.net.SyncManager;

/**
 * 相册同步服务：同步开启时把新的照片、视频、音乐登记到同步库并提交上传
 */
public class SyncService extends Service {

    private static final int NOTIFICATION_ID = 669;
    /**
     * 5 × 60 × 1000 = 300000 ms between rounds.
     */
    private static final long SYNC_PERIOD = 5 * 60 * 1000;

    private Thread mSyncThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DownloadService.startForeground(this, NOTIFICATION_ID);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only one sync loop runs at a time. Later starts just return START_STICKY.
        if (mSyncThread == null || !mSyncThread.isAlive()) {
            mSyncThread = new Thread() {
                @Override
                public void run() {
                    // The setting is read before each round, so turning sync off takes effect only
                    // after the current sleep, up to five minutes later. If it is off from the
                    // start, the service stops at once.
                    while (YKConfig.getSyncStatus(SyncService.this)) {
                        // Registration comes before submission, so files found in this round are
                        // uploaded in the same round.
                        SyncManager.addSyncFileToDB();
                        FileDataBaseManager.getInstance().addUploadingFiles();
                        try {
                            Thread.sleep(SYNC_PERIOD);
                        } catch (InterruptedException e) {
                            // An interrupt from onDestroy ends the thread without calling stopSelf
                            // again.
                            return;
                        }
                    }
                    stopSelf();
                }
            };
            mSyncThread.start();
        }
        // The system restarts the service after a kill, and the loop starts again if sync is still
        // on.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mSyncThread != null) {
            // Wakes the thread from its sleep so that it returns instead of running one more
            // round.
            mSyncThread.interrupt();
        }
        super.onDestroy();
    }
}
