/*
 * Posts status-bar notifications through one shared instance: a chat notification that sums up
 * buffered chat messages, and one slot for app-update download progress or failure. Chat items are
 * buffered by addNotificationChat and flushed by updateNotification. Both methods are synchronized
 * on the instance, so an add cannot interleave with a flush. Every post goes through manager(),
 * which also registers the channel on Android O and later.
 */
package com.velvovik.cloud.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.data.ChatNotificationData;
import com.velvovik.library.CustomApplication;

import java.util.ArrayList;

/**
 * 通知栏：新聊天消息与新版本下载进度
 */
public class NotifyManager {

    /**
     * The one channel used by every notification from this class.
     */
    private static final String CHANNEL_ID = "yk_notify_channel";
    /**
     * A receiver starting with this prefix marks a library dialog. The rest of the string is
     * passed to the activity as org_id.
     */
    private static final String ORG_DIALOG_ID_PREFIX = "org:";
    /**
     * Fixed notification ids, so each new post replaces the earlier one in the same slot rather
     * than stacking.
     */
    private static final int ID_CHAT = 1001;
    private static final int ID_APP_DOWNLOAD = 1002;

    private static final NotifyManager INSTANCE = new NotifyManager();

    private final ArrayList<ChatNotificationData> mChats = new ArrayList<ChatNotificationData>();

    private NotifyManager() {
    }

    public static NotifyManager getInstance() {
        return INSTANCE;
    }

    /**
     * Uses the application context, so no activity reference is held by the singleton.
     */
    private static Context context() {
        return CustomApplication.getInstance();
    }

    /**
     * Registers the channel on every call. Creating a channel whose id already exists does not add
     * a second channel.
     */
    private static NotificationManager manager() {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context().getString(R.string.embed_part_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return manager;
    }

    /**
     * Only buffers the message. Nothing is shown until updateNotification runs.
     */
    public synchronized void addNotificationChat(ChatNotificationData data) {
        mChats.add(data);
    }

    /**
     * 显示最新一条聊天消息，点开进入消息页
     */
    public synchronized void updateNotification() {
        // With nothing buffered, any chat notification already on screen is left as it is.
        if (mChats.isEmpty()) {
            return;
        }
        // Only the newest buffered message is shown, and setNumber carries the batch size. Three
        // adds followed by one update show the third message with the number 3.
        ChatNotificationData last = mChats.get(mChats.size() - 1);
        Intent intent = new Intent(context(), MainViewActivity.class);
        intent.putExtra("has_chats", true);
        String receiver = last.getReceiver();
        if (receiver != null && receiver.startsWith(ORG_DIALOG_ID_PREFIX)) {
            // replace strips every occurrence of the prefix, so "org:42" gives "42".
            intent.putExtra("org_id", receiver.replace(ORG_DIALOG_ID_PREFIX, ""));
        }
        // NEW_TASK is needed because the intent is started from the application context. CLEAR_TOP
        // reuses an existing MainViewActivity on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and overwrites its
        // extras with the latest message's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cloud_default)
                .setContentTitle(last.getMemberName())
                .setContentText(last.getContent())
                .setNumber(mChats.size())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Sound is added only when the user's ringtone setting is on. Otherwise the notification
        // posts silently.
        if (YKConfig.getSettingRingtone(context())) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        manager().notify(ID_CHAT, builder.build());
        // Cleared after posting, so the next batch counts from zero.
        mChats.clear();
    }

    /**
     * progress is a percentage against a maximum of 100, and it is also shown as text, so 45 shows
     * "45%". Ongoing keeps the notification from being swiped away while the download runs.
     */
    public void setNewAppDownloadNotification(String fileName, int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(fileName)
                .setContentText(progress + "%")
                .setProgress(100, progress, false)
                .setOngoing(true);
        manager().notify(ID_APP_DOWNLOAD, builder.build());
    }

    /**
     * Uses the same id as the progress notification, so it replaces the progress. Because it is
     * not ongoing, the user can dismiss it.
     */
    public void setDownloadFailedNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_fail)
                .setContentTitle(context().getString(R.string.tip_download_occur_error))
                .setAutoCancel(true);
        manager().notify(ID_APP_DOWNLOAD, builder.build());
    }

    /**
     * Static, so it can be called without the instance. It removes whichever of the progress or
     * failure notification is showing.
     */
    public static void clearNewAppDownloadNotification() {
        manager().cancel(ID_APP_DOWNLOAD);
    }
}
