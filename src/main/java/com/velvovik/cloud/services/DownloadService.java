/*
 * Foreground service that starts the transfer pool on every start command and asks the system to
 * restart it if it is killed. It also provides the foreground helper that the compare and sync
 * services call from their onCreate.
 */
package com.velvovik.cloud.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.velvovik.cloud.net.PoolManager;

/**
 * 传输服务：启动上传下载队列
 */
public class DownloadService extends Service {

    /**
     * Package-visible so that the other services' foreground notifications share this channel. The
     * id doubles as the channel's name.
     */
    static final String CHANNEL_ID = "yk_transfer_channel";
    private static final int NOTIFICATION_ID = 667;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this, NOTIFICATION_ID);
    }

    /**
     * O 以上由 startForegroundService 启动的服务须尽快进入前台
     */
    static void startForeground(Service service, int id) {
        // Below Android O no channel is created and the service is not moved to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            // Low importance keeps the persistent transfer notification silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW));
            // A bare notification, built only to meet the foreground requirement.
            Notification notification = new Notification.Builder(service.getApplicationContext(), CHANNEL_ID).build();
            service.startForeground(id, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, including the restart with a null intent that
        // START_STICKY can cause. The intent is never read here.
        PoolManager.getInstance().start(this);
        return START_STICKY;
    }
}
