/*
 * Service that puts itself in the foreground under id 666 with an empty notification when created,
 * then stops itself as soon as it receives a start command.
 */
package com.sellelor.uc.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class InnerService extends Service {

    private final static String TAG = "InnerService";

    private final static int FORGROUND_SERVICE = 666;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(FORGROUND_SERVICE, new Notification.Builder(this).getNotification());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stopping on the first start command means the service lives only from onCreate until
        // that command arrives.
        stopService(new Intent(this, InnerService.class));
        return super.onStartCommand(intent, flags, startId);
    }
}
