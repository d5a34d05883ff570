/*
 * Hosts the account authenticator for the system: onCreate builds an Authenticator tied to this
 * service, and onBind hands out its binder, so onCreate must run before onBind, which the service
 * lifecycle ensures. On Android O and later the service also moves itself to the foreground with a
 * bare notification on a high-importance channel that it creates first.
 */
package com.velvovik.cloud.authenticator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class AuthenticationService extends Service
{
    private static final String TAG = "AuthenticationService";

    private Authenticator mAuthenticator;

    @Override
    public void onCreate()
    {
        // Notification channels exist only from API 26. The builder below uses the same channel
        // id, so the channel must be created before the notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("com_sellelor_bee_channel_id", "com_sellelor_bee_channel_name", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(getApplicationContext(), "com_sellelor_bee_channel_id").build();
            startForeground(666, notification);
        }

        if (Log.isLoggable(TAG, Log.VERBOSE))
        {
            Log.v(TAG, "SampleSyncAdapter Authentication Service started.");
        }
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public void onDestroy()
    {
        if (Log.isLoggable(TAG, Log.VERBOSE))
        {
            Log.v(TAG, "SampleSyncAdapter Authentication Service stopped.");
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (Log.isLoggable(TAG, Log.VERBOSE))
        {
            Log.v(TAG,
                    "getBinder()...  returning the AccountAuthenticator binder for intent "
                            + intent);
        }
        return mAuthenticator.getIBinder();
    }
}
