/*
 * Long-running service that stays in the foreground and starts the UCAC client on request. On
 * creation it launches InnerService, takes the foreground slot with id 666, and registers a
 * receiver that runs MsgSessionsInitTask the first time the first-connect broadcast arrives.
 * startUCAC, callable from any context, sends the request through onStartCommand by way of an
 * extra and starts the client directly as a fallback. onDestroy asks for the service to be started
 * again.
 */
package com.sellelor.uc.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.sellelor.uc.activity.MainActivity;
import com.sellelor.uc.activity.msgmgr.MsgSessionsInitTask;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.mq.UCACClient;

/**
 * 本service 提供应用防止被系统杀，保活的作用
 */
public class NotifyService extends Service {
    private final static String TAG = NotifyService.class.getSimpleName();

    private final static int FORGROUND_SERVICE = 666;

    public static final String ACTION_START_UCAC = "NotifyService.startUCAC";

    /**
     * Five minutes in milliseconds (300000); MyBroadCastReceiver also uses it as its alarm delay.
     */
    public static final long INTERVAL = 5 * 60 * 1000L;

    /**
     * Per-instance guard, set on the first matching broadcast, so MsgSessionsInitTask runs at most
     * once while this instance lives; a recreated service starts again at false.
     */
    public boolean sessionsInit = false;

    public BroadcastReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // InnerService is started when DeviceUtil reports 18 or above. From Android O it goes
        // through startForegroundService, which InnerService answers by calling startForeground in
        // its onCreate.
        if (DeviceUtil.getSDKVersion() >= 18) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, InnerService.class));
            } else {
                startService(new Intent(this, InnerService.class));
            }
        }

        improvePriority();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if ("com.sellelor.uc.action.ucas.first.connect".equals(action)
                        && sessionsInit == false) {
                    sessionsInit = true;

                    MsgSessionsInitTask initTask = new MsgSessionsInitTask();
                    initTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellelor.uc.action.ucas.first.connect");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @SuppressWarnings("deprecation")
    private void improvePriority() {
        // Below API 18 an empty Notification is used. Otherwise the notification opens
        // MainActivity when tapped. Either way it uses id 666, the same id as InnerService.
        if (DeviceUtil.getSDKVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Android 4.3 以下, hack 方式，发送一个空的通知给系统
            startForeground(FORGROUND_SERVICE, new Notification());
        } else {
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(this, 0, new Intent(this, MainActivity.class), 0);
            Notification.Builder builder = new Notification.Builder(this);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.getNotification();
            startForeground(FORGROUND_SERVICE, notification);
        }
    }

    private void startucac() {
        LogUtil.i(TAG, "start ucac");
        UCACClient.startUCAC();
    }

    /**
     * The extra makes onStartCommand call startucac. A failing startService is logged and is
     * followed by a direct start.
     */
    public static void startUCAC(Context context) {
        try {
            Intent intent = new Intent(context, NotifyService.class);
            intent.putExtra(ACTION_START_UCAC, true);
            try {
                context.startService(intent);
            } catch (Exception e1) {
                LogUtil.w(TAG, "startService -> failed, exception :", e1);
                UCACClient.startUCAC();
            }
        } catch (Exception e) {
            // Reached when building or sending the intent throws outside the inner catch; the
            // client is then started directly and the caller's class name is logged.
            UCACClient.startUCAC();
            LogUtil.w(TAG, "start ucac from caller :" + context.getClass().getName());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Only intents carrying the ACTION_START_UCAC extra set to true start the client; a sticky
        // restart with a null intent just keeps the service running.
        if (intent != null && intent.getBooleanExtra(ACTION_START_UCAC, false)) {
            startucac();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters before asking to be started again, so the next instance registers its own
        // receiver in onCreate.
        BroadcastUtil.unregisterReceiver(receiver);
        try {
            // Requests a new start of this service from within onDestroy; a failure here is only
            // logged.
            startService(new Intent(this, NotifyService.class));
        } catch (Exception e) {
            LogUtil.w(TAG, "startService -> failed, exception :", e);
        }
    }

}
