/*
 * Builds and posts the app's status-bar notifications: chat and invite messages, meeting
 * monitoring, trip reminders, and a foreground-service notification. On Android 8.0 and later,
 * createChannelId makes a notification channel whose id encodes the vibration and sound flags, and
 * each show method posts under that channel. Chat and invite notices share one fixed notification
 * id, so each new one replaces the last. numberStatistic keeps a per-session count that becomes
 * the notification number. The cancel methods clear that count whenever the message notification
 * is removed.
 */
package com.sellelor.uc.base.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LongSparseArray;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.sdk.UCConfig;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 通知管理类
 * <p>
 */
@NBSInstrumented
public class NotificationUtil {

    private static final String TAG = "NotificationUtil";

    /**
     * Shared by showMsgNotify and showInviteMsgNotify, so either one replaces what the other
     * posted. Cancelling this id also resets every per-session message count.
     */
    public static final int NEW_MSG_NOTIFY_ID = 1;

    public static final int CONF_MONITOR_NOTIFY_ID = 2;

    /**
     * 行程提醒通知ID（不要用于其它通知）
     */
    public static final int CONF_TRIP_REMIND_NOTIFY_ID = 4;

    /**
     * Maps a chat session id to how many message notifications it has posted since the last clear.
     * It is only reset through cancelNotify(NEW_MSG_NOTIFY_ID) or cancelAllNotify, and no lock
     * guards it.
     */
    private static LongSparseArray<Integer> numberStatistic = new LongSparseArray<>();


    public static void createChannelIdForGround(Service service) {
        // Promotes the service to the foreground with notification id 666. On Android 8.0 and
        // later it first creates the "cydelix" channel and attaches it, because the notification
        // needs a channel there.
        Notification.Builder nBuilder = new Notification.Builder(service);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String newChannelId = "cydelix";
            NotificationChannel channel = new NotificationChannel(newChannelId, "testname", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager mNotifiManager = (NotificationManager) MyApplication.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifiManager.createNotificationChannel(channel);
            nBuilder.setChannelId(newChannelId);
        }
        service.startForeground(666, nBuilder.getNotification());
    }
    /**
     * 显示新消息、新语音通知
     * @param chatSessionID 会话ID，用于分通知
     * @param icon 通知图标
     * @param title 通知标题
     * @param msg   通知内容
     * @param statusBarText 状态栏文本
     * @param intent   PendingIntent
     * @param vibratePrompt 震动提示
     * @param soundPrompt 声音提示
     */
    public static void showMsgNotify(long chatSessionID, Bitmap icon, String title, String msg, String statusBarText, Intent intent,
                                     boolean soundPrompt, boolean vibratePrompt) {
        try {
            // Exceptions anywhere in this method are caught and logged, so a failed build or post
            // only drops the notification.
            Context context = MyApplication.getInstance();
            NotificationManager mNotifiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = createChannelId(vibratePrompt, soundPrompt, context, mNotifiManager);
            UCConfig config = MyApplication.getInstance().getConfig();
            NotificationCompat.Builder nbuilder;
            // When the config has isBJCG set, the builder is made without a channel id. Otherwise
            // the channel from createChannelId is used; on Android versions before 8.0 that id is
            // the empty string.
            if(config != null && config.isBJCG) {
                nbuilder = new NotificationCompat.Builder(context);
            } else {
                nbuilder = new NotificationCompat.Builder(context, channelId);
            }
            nbuilder.setContentTitle(title);
            nbuilder.setContentText(msg);
            nbuilder.setOnlyAlertOnce(false);
            nbuilder.setOngoing(false); //设置为可以清除的通知
            nbuilder.setAutoCancel(true);

            // Counts per session: the first message of a session gives 1, so no number is shown,
            // and the third gives 3. Because all sessions share one notification id, the number
            // shown is that of the session that posted last.
            int number = NotificationUtil.getNumAndAutoIncrease(chatSessionID);
            if (number > 1) {
                nbuilder.setNumber(number);
            }

            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Request code 0 and FLAG_UPDATE_CURRENT mean an earlier pending intent that
                // matches this one has its extras replaced by the newest intent's.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); //PendingIntent intent based on the intent
                nbuilder.setContentIntent(pIntent);
            }
            nbuilder.setSmallIcon(R.drawable.icon_notify_icon_small);
            if (icon != null) {
                nbuilder.setLargeIcon(icon);
            } else {
                nbuilder.setLargeIcon(NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.icon_notify_icon));
            }
            if (statusBarText != null) {
                nbuilder.setTicker(statusBarText);
            }


            // DEFAULT_SOUND is never added here. The custom sound set through setSound is
            // therefore not overridden by the system default.
            int defaults = 0;
            if(vibratePrompt) {
                defaults |= Notification.DEFAULT_VIBRATE; //设置默认震动
            }
            if (soundPrompt) {
                nbuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + Constants.CHATNOTICE_SOUND_RESID)); //设置自定义通知声音
            }

            // The lights flag is added only when the screen is off, so with the screen on only
            // vibration can come from the defaults.
            if (!DeviceUtil.isScreenOn(context)) {
                defaults |= Notification.DEFAULT_LIGHTS;
            }
            nbuilder.setDefaults(defaults);
            Notification notification = nbuilder.build();
            mNotifiManager.notify(NEW_MSG_NOTIFY_ID, notification);

        } catch (Exception e) {
            LogUtil.e(TAG, "showMsgNotify erro: " + e.getMessage());
        }
    }

    private static String createChannelId(boolean vibratePrompt, boolean soundPrompt, Context context, NotificationManager mNotifiManager) {
        // The id is "im_" followed by one digit for vibration and one for sound, with the sound
        // resource appended when sound is on. For example, vibration on and sound off gives
        // "im_10". Each combination has its own channel because the sound and vibration of a
        // created channel are fixed.
        String channelId = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//android 8.0
            channelId = "im_" + (vibratePrompt ? "1" : "0") + (soundPrompt ? "1" : "0");
            if (soundPrompt){
                channelId += Constants.CHATNOTICE_SOUND_RESID;
            }
            String newChannelName = context.getString(R.string.home_message_label);
            NotificationChannel channel = new NotificationChannel(channelId, newChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(vibratePrompt);
            if (soundPrompt) {
                channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + Constants.CHATNOTICE_SOUND_RESID), new AudioAttributes.Builder().build()); //设置自定义通知声音
            } else {
                // A null sound gives a silent channel, so "im_x0" channels do not play the default
                // sound.
                channel.setSound(null, new AudioAttributes.Builder().build());
            }
            mNotifiManager.createNotificationChannel(channel);
        }
        // Below Android 8.0 no channel is created and the empty string is returned.
        return channelId;
    }

    /**
     * show invite message notify
     */
    public static void showInviteMsgNotify(Bitmap icon, String title, String msg, Intent intent) {
        // Always vibrates and plays the chat sound, and uses the "im_11…" channel. It posts under
        // NEW_MSG_NOTIFY_ID, replacing any chat notification. Unlike showMsgNotify it has no
        // try/catch, so exceptions reach the caller.
        Context context = MyApplication.getInstance();
        NotificationManager mNotifiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder nbuilder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nbuilder.setChannelId(createChannelId(true, true, context, mNotifiManager));
        }
        nbuilder.setContentTitle(title);
        nbuilder.setContentText(msg);
        nbuilder.setOnlyAlertOnce(false);
        nbuilder.setOngoing(false); //设置为可以清除的通知
        nbuilder.setAutoCancel(true);
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); //PendingIntent intent based on the intent
            nbuilder.setContentIntent(pIntent);
        }
        nbuilder.setSmallIcon(R.drawable.icon_small);
        nbuilder.setLargeIcon(icon);

        int defaults = 0;

        defaults |= Notification.DEFAULT_VIBRATE; //设置默认震动

        nbuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + Constants.CHATNOTICE_SOUND_RESID)); //设置自定义通知声音

        if (!DeviceUtil.isScreenOn(context)) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }
        nbuilder.setDefaults(defaults);
        Notification notification = buildNotification(nbuilder);
        mNotifiManager.notify(NEW_MSG_NOTIFY_ID, notification);
    }

    public static void playSoundPrompt() {
        AudioManager amanger = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // Plays the short chat sound only in normal ringer mode. In silent or vibrate mode nothing
        // plays.
        if (amanger.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            VoiceUtil.playShortPrompt(MyApplication.getInstance(), Constants.CHATNOTICE_SOUND_RESID, false);
        }
    }

    /*
     * Notification.Builder.build() is only available from API16,
     * below that getNotification() is used.
     * */
    @SuppressWarnings("deprecation")
    private static Notification buildNotification(Notification.Builder nBuilder) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return nBuilder.build();
        } else {
            return nBuilder.getNotification();
        }
    }

    /**
     * 显示会议监控通知
     * @param title 通知标题
     * @param msg   通知内容
     * @param statusBarText 状态栏文本
     * @param intent   PendingIntent
     */
    public static void showConfNotify(String title, String msg, String statusBarText, Intent intent) {
        // Posts the meeting monitoring notice under CONF_MONITOR_NOTIFY_ID, using the silent,
        // non-vibrating "im_00" channel on Android 8.0 and later.
        Context context = MyApplication.getInstance();
        NotificationManager mNotifiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder nbuilder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nbuilder.setChannelId(createChannelId(false, false, context, mNotifiManager));
        }
        nbuilder.setSmallIcon(R.drawable.conf_calendar_up);
        nbuilder.setContentTitle(title);
        nbuilder.setContentText(msg);
        // Once posted it alerts only the first time; later posts under the same id update the
        // notice quietly. Ongoing keeps the user from swiping it away.
        nbuilder.setOnlyAlertOnce(true);
        nbuilder.setOngoing(true);
        nbuilder.setAutoCancel(true);
        if (intent != null) {
            // addFlags keeps any flags the caller already set on the intent, unlike the message
            // methods, which replace them with setFlags.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); //PendingIntent intent based on the intent
            nbuilder.setContentIntent(pIntent);
        }
        nbuilder.setLargeIcon(NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.icon_launcher));
        if (statusBarText != null) {
            nbuilder.setTicker(statusBarText);
        }

        Notification notification = buildNotification(nbuilder);
        mNotifiManager.notify(CONF_MONITOR_NOTIFY_ID, notification);
    }

    /**
     * 显示行程提醒
     * @param title 通知标题
     * @param msg   通知内容
     * @param statusBarText 状态栏文本
     * @param intent   PendingIntent
     */
    public static void showTripRemindNotify(String title, String msg, String statusBarText, Intent intent) {
        // Posts the trip reminder under its own id 4, with the chat sound, vibration and lights.
        // The isBJCG choice between builders works the same way as in showMsgNotify.
        Context context = MyApplication.getInstance();
        NotificationManager mNotifiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = createChannelId(true, true, context, mNotifiManager);
        UCConfig config = MyApplication.getInstance().getConfig();
        NotificationCompat.Builder nbuilder;
        if(config != null && config.isBJCG) {
            nbuilder = new NotificationCompat.Builder(context);
        }else {
            nbuilder = new NotificationCompat.Builder(context, channelId);
        }
        nbuilder.setSmallIcon(R.drawable.icon_launcher);
        nbuilder.setContentTitle(title);
        nbuilder.setContentText(msg);
        nbuilder.setOnlyAlertOnce(true);
        nbuilder.setOngoing(true);
        nbuilder.setAutoCancel(true);
        nbuilder.setLargeIcon(NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.icon_launcher));
        if (statusBarText != null) {
            nbuilder.setTicker(statusBarText);
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); //PendingIntent intent based on the intent
            nbuilder.setContentIntent(pIntent);
        }

        nbuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + Constants.CHATNOTICE_SOUND_RESID)); //设置自定义通知声音
        int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        nbuilder.setDefaults(defaults);

        Notification notification = nbuilder.build();
        mNotifiManager.notify(CONF_TRIP_REMIND_NOTIFY_ID, notification);
    }

    /**
     * clear notify by notifyId
     * @param notifyId
     */
    public static void cancelNotify(int notifyId) {
        NotificationManager notiMgr = (NotificationManager) MyApplication.getInstance().getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Cancelling the message id also clears every per-session count, so the next message of
        // any session starts again at 1. Other ids leave the counts alone.
        notiMgr.cancel(notifyId);
        switch (notifyId) {
            case NEW_MSG_NOTIFY_ID:
                numberStatistic.clear();
                break;
            default:
                break;
        }
    }

    /**
     * clear all notification
     */
    public static void cancelAllNotify() {
        NotificationManager notiMgr = (NotificationManager) MyApplication.getInstance().getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Removes only the monitoring and message notifications. A trip reminder posted under
        // CONF_TRIP_REMIND_NOTIFY_ID stays visible.
        notiMgr.cancel(CONF_MONITOR_NOTIFY_ID);
        notiMgr.cancel(NEW_MSG_NOTIFY_ID);
        numberStatistic.clear();
    }

    private static int getNumAndAutoIncrease(long key) {
        // Stores and returns the count after this call. An unseen key starts at 1, and a key
        // already at 2 is stored and returned as 3.
        Integer num = numberStatistic.get(key);
        if (null == num) {
            num = 1;
        } else {
            ++num;
        }
        numberStatistic.put(key, num);
        return num;
    }
}
