/*
 * Sticky background service that reacts to command intents carrying an int under TYPE: close the
 * push client, check that it is alive, or refresh it after a login. On a login success, the push
 * client's session id, user id and server address are compared with values reloaded from
 * PreferenceMgr to decide whether a new connect is needed. A Handler turns incoming push payloads
 * into either an activity launch or a notification.
 */
package com.sellelor.uc.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.sellelor.uc.activity.MainActivity;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.NotificationUtil;
import com.sellelor.uc.service.push.ANPushClient;

import java.util.HashMap;

public class CoreService extends Service {
    public static final String TAG = "CoreService";

    public static final String TYPE = "type";
    public static final int TYPE_CHECK_ALIVE = 1;
    public static final int TYPE_CLOSE_PUSH = 0;
    public static final int TYPE_LOGIN_SUCC = 2;

    /**
     * Static, so it is shared across instances and set in each onCreate. The alive check uses it
     * as a grace period, so no restart is tried within 5 seconds of creation.
     */
    private static long startTime;
    private static final int PORT = 443;

    private String pushAddress;
    private int userId;
    private String sessionId;

    private ANPushClient client = new ANPushClient();

    /**
     * Acts only on messages whose what is 888 and whose obj is a HashMap holding strings under
     * "msgtype" and "alert". Any exception is printed and the message is dropped.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 888:
                    try {
                        HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                        String msgtype = (String) map.get("msgtype");

                        int appid = 0, protocoltype = 0, protocolid = 0;
                        try {
                            // msgtype is read as three underscore-separated integers; for "11_4_1"
                            // this gives appid 11, protocoltype 4 and protocolid 1. Parsing stops
                            // at the first failure and leaves that field at 0, so a bad msgtype
                            // always falls to the notification branch.
                            String[] s = msgtype.split("_");
                            appid = Integer.parseInt(s[0]);
                            protocoltype = Integer.parseInt(s[1]);
                            protocolid = Integer.parseInt(s[2]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(CoreService.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Only appid 11 with protocoltype 1, 4 or 5 and protocolid 1 opens
                        // MainActivity directly. Something like "11_2_1" instead posts a
                        // notification built with the same intent and with the alert text passed
                        // twice.
                        if (appid == 11 && (protocoltype == 1 || protocoltype == 4 || protocoltype == 5)
                                && protocolid == 1) {
                            startActivity(intent);
                        } else {
                            NotificationUtil.showMsgNotify(0, null, "蜜蜂",
                                    (String) map.get("alert"),
                                    (String) map.get("alert"), intent,
                                    Constants.CHATNOTICE_SOUND_SWITCH, Constants.CHATNOTICE_VIBRATE_SWITCH);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startConnect();
        startTime = System.currentTimeMillis();
    }

    /**
     * Reloads the push server address, user id and session id from preferences. It is called only
     * on a login success while the client runs, so until then these fields hold null or 0.
     */
    private void initParam() {
        pushAddress = PreferenceMgr.getInstance().getStringConfigValue("push");
        userId = PreferenceMgr.getInstance().getIntConfigValue("user_id");
        sessionId = PreferenceMgr.getInstance().getStringConfigValue("session_id");
    }

    private void startConnect() {
        //empty method
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            int t = intent.getIntExtra(TYPE, -1);
            if (client != null) {
                switch (t) {
                    case TYPE_CLOSE_PUSH:
                        LogUtil.d(TAG, "onStartCommand -> stop push connect", userId);
                        client.stopRecvPushMsg();
                        break;
                    case TYPE_CHECK_ALIVE:
                        if (!client.isRunning()) {
                            // Restarts only when the client is not running and more than 5000 ms
                            // have passed since onCreate.
                            if (System.currentTimeMillis() - startTime > 5 * 1000L) {
                                client.stopRecvPushMsg();
                                startConnect();
                            }
                        }
                        break;
                    case TYPE_LOGIN_SUCC:
                        // The userId logged here is the value from the previous initParam, read
                        // before this branch reloads it.
                        LogUtil.d(TAG, "onStartCommand -> login success userid: %d", userId);
                        if (client.isRunning()) {
                            // After reloading, a null session id or server address on the client
                            // also counts as a change and leads to connect.
                            initParam();
                            // reconnect only when the session, user or push server changed
                            if (!(client.getSessionId() != null && client.getSessionId().equals(sessionId)
                                    && client.getUserId() == userId && client.getServerAddress() != null
                                    && client.getServerAddress().equals(pushAddress))) {
                                connect();
                            }
                        } else {
                            startConnect();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                LogUtil.e(TAG, "onStartCommand -> client is null , this is impossible!!!");
            }
        }
        return START_STICKY;
    }

    private void connect() {
        //empty method
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the push client and removes the foreground notification as the service goes away.
        client.stopRecvPushMsg();
        stopForeground(true);
    }
}
