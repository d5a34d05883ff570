/*
 * Keeps one shared socket.io connection to the chat server and builds the chat HTTP calls on the
 * address that connection uses. connect() starts a background thread that, while the static server
 * address is empty, queries the server list and picks a host. It then builds a signed socket URL
 * in initSocketConnect, registers the event listeners and connects. Outgoing events go through
 * sendSocket, which tags each payload with a session id and caches the listener in an LRU map. The
 * response and err listeners look that id up and call the listener on the main thread through
 * mHandler. Token errors from the server refresh the token and post a delayed message to mHandler
 * that rebuilds the thread. The HTTP helpers need mAddress, which is set only in
 * initSocketConnect.
 */
package com.velvovik.cloud.websocket;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.ChatNotificationData;
import com.velvovik.cloud.data.DataDifferentialData;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMemberData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DialogMessageListData;
import com.velvovik.cloud.data.DialogReadData;
import com.velvovik.cloud.data.DialogReadListData;
import com.velvovik.cloud.data.DialogSettingData;
import com.velvovik.cloud.data.DialogSettingListData;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.ServerData;
import com.velvovik.cloud.data.ServerListData;
import com.velvovik.cloud.exception.OauthException;
import com.velvovik.cloud.net.ChatDataBaseManager;
import com.velvovik.cloud.net.DataDifferentialHelper;
import com.velvovik.cloud.net.MemberDataFetcher;
import com.velvovik.cloud.net.UIConstant;
import com.velvovik.cloud.notification.NotifyManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * socket.io 管理
 */
@NBSInstrumented
public class YKSocketIOManager implements ChatDataBaseManager.ChatNotificationListener {
    private static final String LOG_TAG = "YKSocketIOManager";
    /**
     * Volatile so the double-checked locking in getInstance never exposes a half-built manager;
     * release() sets it back to null so the next getInstance builds a new one.
     */
    private static volatile YKSocketIOManager instance = null;
    /**
     * Null until initSocketConnect succeeds, and set back to null by socketRelease; callers check
     * it or use isConnected before touching it.
     */
    private Socket mSocket;
    private static final String URL_DIALOG = "/dialog";
    private static final String URL_DIALOGS_READ = "/dialogs/read";
    private static final String URL_DIALOGS = "/dialogs";
    private static final String URL_DIALOGS_SETTING = "/dialogs/setting";
    /**
     * The %s paths are filled with a dialog or message id through String.format, e.g. dialog "abc"
     * gives "/dialog/abc/member".
     */
    private static final String URL_DIALOG_MEMBER = "/dialog/%s/member";
    private static final String URL_DIALOG_MESSAGE = "/dialog/%s/message";
    private static final String URL_MESSAGE_READ_COUNT = "/message/%s/read/count";
    private static final String URL_DIALOG_MEMBER_DELETE = "/dialog/%s/member/delete";
    private static final String URL_MESSAGE_FILE = "/message/file/%s";
    private static final String URL_MESSAGE_URL = "/message/url/%s";
    private static final String URL_MESSAGE_AT = "/message/at";
    private static final String URL_MESSAGE_FAVORITE = "/message/favorite";
    private static final String URL_ADD_MESSAGE_FAVORITE = "/message/favorite/%s";
    private static final String URL_SEND_FILE = "/sendfile";
    private static final String URL_MESSAGE_SENDBULK = "/message/sendbulk";
    private static final String URL_MESSAGE = "/message";
    private static final String KEY_RESULT = "result";
    /**
     * Holds at most eight pending sends; when a ninth is cached the oldest is evicted, and a later
     * response or err for it finds nothing and is dropped.
     */
    private static final int CACHE_CAPACITY = 8;
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_ERROR_CODE = "error_code";
    /**
     * Used both as the socket.io reconnection delay and as the wait before the handler rebuilds
     * the fetch thread after a token error.
     */
    private static final int SOCKET_RECONNECT_DELAY = 10000;
    private static final int RESTART_DELAY_TIME = 10000;
    /**
     * Maps the session_id sent with an event to what is needed to answer its listener; only sends
     * that pass a listener are stored.
     */
    private final LruCache<String, SocketParamData> mSocketSessionMap = new LruCache<String, SocketParamData>(CACHE_CAPACITY);
    private static final int MSG_RESTART_THREAD = 0;
    private static final String KEY_ERROR_MSG = "error_msg";
    /**
     * Page size for the first pull of a dialog with no local messages; it is below
     * MESSAGE_DIALOG_PAGE_SIZE, so a first pull never triggers another page.
     */
    public static final int MESSAGE_DIALOG_INIT_PAGE_SIZE = 10;
    /**
     * Page size for pulls that resume from the last local message, and also the size at which
     * getMessagesInDialog asks for another page.
     */
    public static final int MESSAGE_DIALOG_PAGE_SIZE = 100;
    /**
     * At most one live thread is kept, because initThread is synchronized and only replaces a
     * thread that is null or finished.
     */
    private Thread mGetMessageThread;
    /**
     * These cursors are loaded in initSocketConnect (zero when chat.db exists). The read and
     * setting cursors move forward in getDialogsRead and getDialogsSettings and are saved back to
     * YKConfig.
     */
    private long mDialogMaxDateline;
    private long mSettingMaxDateline;
    private long mReadMessageMaxDateline;
    /**
     * Copied from YKConfig.URL_SOCKET_IO_ADDRESS in initSocketConnect; while it is empty, most
     * HTTP helpers show a connecting toast and return null instead of a task.
     */
    private String mAddress;
    /**
     * Acts in this list still reach the differential handling but are removed from pulled message
     * lists before they are stored.
     */
    public static final ArrayList<String> SHIELD_ACT_MESSAGE_ARR = new ArrayList<String>();
    /**
     * A dialog id starting with one of these prefixes marks a dialog whose messages go through
     * differential handling; see checkDifferData.
     */
    private static final ArrayList<String> DIFFER_DIALOG_ID_PREFIX_ARR = new ArrayList<String>();
    /**
     * Runs on the main looper, so every listener callback posted through it happens on the UI
     * thread.
     */
    private final MyHandler mHandler = new MyHandler(this);
    static {
        SHIELD_ACT_MESSAGE_ARR.add("modify_ent");
        SHIELD_ACT_MESSAGE_ARR.add("add_ent_role");
        SHIELD_ACT_MESSAGE_ARR.add("modify_ent_role");
        SHIELD_ACT_MESSAGE_ARR.add("del_ent_role");
        SHIELD_ACT_MESSAGE_ARR.add("api_ent");
        SHIELD_ACT_MESSAGE_ARR.add("modify_org");
        SHIELD_ACT_MESSAGE_ARR.add("modify_org_role");
        SHIELD_ACT_MESSAGE_ARR.add("modify_org_group_role");
        SHIELD_ACT_MESSAGE_ARR.add("join_org_group");
        SHIELD_ACT_MESSAGE_ARR.add("quit_org_group");
        SHIELD_ACT_MESSAGE_ARR.add("join_group");
        SHIELD_ACT_MESSAGE_ARR.add("quit_group");
        SHIELD_ACT_MESSAGE_ARR.add("modify_org_state");
        SHIELD_ACT_MESSAGE_ARR.add("del_org");
        SHIELD_ACT_MESSAGE_ARR.add("org_invite");
        SHIELD_ACT_MESSAGE_ARR.add("member_upgrade");
        SHIELD_ACT_MESSAGE_ARR.add("notify_admin");
        SHIELD_ACT_MESSAGE_ARR.add("api_member");
        SHIELD_ACT_MESSAGE_ARR.add("offline");
        SHIELD_ACT_MESSAGE_ARR.add("favorite");
        DIFFER_DIALOG_ID_PREFIX_ARR.add("org:");
        DIFFER_DIALOG_ID_PREFIX_ARR.add("sys:");
        DIFFER_DIALOG_ID_PREFIX_ARR.add("ent:");
    }

    /**
     * Handler on the main looper that holds the manager only weakly, so a pending delayed message
     * does not keep the manager reachable; it acts only on MSG_RESTART_THREAD.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<YKSocketIOManager> mManager;

        public MyHandler(YKSocketIOManager manager) {
            super(Looper.getMainLooper());
            mManager = new WeakReference<YKSocketIOManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the manager has been collected, the message is dropped without doing anything.
            YKSocketIOManager manager = mManager.get();
            if (manager != null) {
                switch (msg.what) {
                    case MSG_RESTART_THREAD:
                        manager.resetThread();
                        break;
                }
            }
        }
    }

    /**
     * Pairs a pending emit with its caller: type is the what code echoed back to the listener, and
     * data is the object handed to sendSocket.
     */
    private class SocketParamData {
        int type;
        Object data;
        SocketSendListener listener;

        public SocketParamData(int type, Object data, SocketSendListener listener) {
            super();
            this.type = type;
            this.data = data;
            this.listener = listener;
        }
    }

    /**
     * Lazy singleton with double-checked locking: the unsynchronized check keeps later calls
     * cheap, and the second check inside the lock stops two threads from both creating an
     * instance.
     */
    public static YKSocketIOManager getInstance() {
        if (instance == null) {
            synchronized (YKSocketIOManager.class) {
                if (instance == null) {
                    instance = new YKSocketIOManager();
                }
            }
        }
        return instance;
    }

    private YKSocketIOManager() {

    }

    /**
     * Returns true when dialog_id starts with any prefix in DIFFER_DIALOG_ID_PREFIX_ARR, e.g.
     * "sys:5" is true and "42" is false; dialog_id must not be null, because startsWith is called
     * on it.
     */
    private boolean checkDifferData(String dialog_id) {
        for (String str : DIFFER_DIALOG_ID_PREFIX_ARR) {
            if (dialog_id.startsWith(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a live "message" event. Only payloads with an "act" field are parsed, and only those
     * in a differ dialog whose act is in DataDifferentialData.ALL_ACT_ARR reach the helper; other
     * messages are logged and ignored here.
     */
    private Emitter.Listener mOnNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            DebugFlag.logInfo(LOG_TAG, "message:" + args[0].toString());
            try {
                // A payload that is not valid JSON lands in the catch below and is only logged.
                JSONObject data = NBSJSONObjectInstrumentation.init(args[0].toString());
                if (data.has("act")) {
                    DialogMessageData dialogMessageData = DialogMessageData.create(data);
                    if (checkDifferData(dialogMessageData.getDialogId()) && DataDifferentialData.ALL_ACT_ARR.contains(dialogMessageData.getAct())) {
                        // Passes the message on at once with the flag true, unlike offline pulls,
                        // which buffer into mDataDifferentialDatas and pass a list later.
                        DataDifferentialHelper.getInstance().dealDataDifferentialData(dialogMessageData, true);
                        if (!SHIELD_ACT_MESSAGE_ARR.contains(dialogMessageData.getAct())) {
                            if (dialogMessageData.getAct().equals("modify_ent_member")) {
                                ArrayList<String> fieldsArr = dialogMessageData.getMetaData()
                                        .getUpdateFields();
                                if (fieldsArr != null && !fieldsArr.contains("state")) {
                                }
                            } else if (dialogMessageData.getAct().equals("modify_member_ent")) {
                                ArrayList<String> fieldsArr = dialogMessageData.getMetaData()
                                        .getUpdateFields();
                                if (fieldsArr != null && !fieldsArr.contains("enable_create_org") && !fieldsArr.contains("enable_publish_notice")) {
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                DebugFlag.logException(LOG_TAG, "json excption: value:" + args[0].toString());
            }
        }
    };

    /**
     * Handles the server "err" event: token errors trigger a refresh and a delayed restart, and an
     * err that carries a known session_id fails the matching send.
     */
    private Emitter.Listener mOnErrMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            DebugFlag.logInfo(LOG_TAG, "err:" + args[0].toString());
            try {
                JSONObject data = NBSJSONObjectInstrumentation.init(args[0].toString());
                int error_code = data.optInt(KEY_ERROR_CODE);
                final String sessionId = data.optString("session_id");
                // These three codes are the same ones getDialogsRead, getDialogsSettings and
                // getMessagesInDialog turn into OauthException(101).
                if (error_code == 40101 || error_code == 40102 || error_code == 40310) {
                    YKHttpEngine.getInstance().refreshToken();
                    // Removing any queued restart first makes a burst of token errors collapse
                    // into one restart, run ten seconds after the last of them.
                    mHandler.removeMessages(MSG_RESTART_THREAD);
                    mHandler.sendEmptyMessageDelayed(MSG_RESTART_THREAD, SOCKET_RECONNECT_DELAY);
                }

                // An err without a session_id is not tied to a send, so only the token handling
                // above applies.
                if (TextUtils.isEmpty(sessionId)) {
                    return;
                }

                // A miss means the send had no listener or was already evicted from the
                // eight-entry cache.
                final SocketParamData p = mSocketSessionMap.get(sessionId);
                if (p == null) {
                    return;
                }

                // The listener gets the original what code and object with failed set to true, run
                // on the main thread through mHandler.
                Runnable mainThreadRunable = new Runnable() {
                    public void run() {
                        SocketSendListener listener = p.listener;
                        if (listener != null) {
                            listener.onSendListener(p.type, p.data, true);
                        }
                    }
                };
                mHandler.post(mainThreadRunable);
            } catch (JSONException e) {
                e.printStackTrace();
                DebugFlag.logException(LOG_TAG, "json excption: value:" + args[0].toString());
            }
        }
    };

    /**
     * Only logs the payload; settings are fetched over HTTP in getDialogsSettings instead.
     */
    private Emitter.Listener mDialogSetting = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String value = args[0].toString();
            DebugFlag.logInfo(LOG_TAG, "setting:" + value);
        }
    };

    /**
     * Clears the local unread count of the dialog named in the event; an event without dialog_id
     * changes nothing.
     */
    private Emitter.Listener mOnDialogRead = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String value = args[0].toString();
            DebugFlag.logInfo(LOG_TAG, "read:" + value);
            try {
                JSONObject data = NBSJSONObjectInstrumentation.init(value);
                String dialog_id = data.optString("dialog_id");
                if (!TextUtils.isEmpty(dialog_id)) {
                    ChatDataBaseManager.getInstance().resetNewMessageCount(dialog_id);
                }
            } catch (JSONException e) {
                DebugFlag.logException(LOG_TAG, "json excption: value:" + args[0].toString());
            }
        }
    };

    /**
     * Logs the deleted-message payload and does nothing else with it.
     */
    private Emitter.Listener mDeleteMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String value = args[0].toString();
            DebugFlag.logInfo(LOG_TAG, "deletemessage:" + value);
        }
    };

    /**
     * Buffer of differential messages collected during offline pulls by
     * doBeforeDealDataDifferentialData and handed on in one batch by
     * dealDataDifferentialDatasDelay.
     */
    private final ArrayList<DialogMessageData> mDataDifferentialDatas = new ArrayList<DialogMessageData>();

    private Emitter.Listener mOnConnected = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            DebugFlag.logInfo(LOG_TAG, "connect:" + args[0].toString());
        }
    };

    private Emitter.Listener mOnDisConnected = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The length check lets a disconnect event arrive with no arguments without an index
            // error.
            if (args.length > 0) {
                DebugFlag.logInfo(LOG_TAG, "disconnect:" + args[0].toString());
            }

        }
    };

    private Emitter.Listener mOnConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                DebugFlag.logInfo(LOG_TAG, "connect error:" + args[0].toString());
            }
        }
    };

    /**
     * Builds the socket for the current server address and registers the event listeners, but does
     * not connect; createThread calls connect afterwards.
     */
    private void initSocketConnect() {
        mAddress = YKConfig.URL_SOCKET_IO_ADDRESS;
        DebugFlag.logInfo(LOG_TAG, "initSocketConnect");
        // 用户目录下有chat.db时，时间线从0开始
        if (checkTestUser()) {
            // Otherwise the cursors below resume from the values saved after the last successful
            // pull.
            mDialogMaxDateline = mReadMessageMaxDateline = mSettingMaxDateline = 0;
        } else {
            mDialogMaxDateline = YKConfig.getDialogDateline(GKApplication.getInstance());
            mReadMessageMaxDateline = YKConfig.getReadMessageDateline(GKApplication.getInstance());
            mSettingMaxDateline = YKConfig.getDialogSettingDateline(GKApplication.getInstance());
        }
        long loginDateline = YKConfig.getLoginDateline(GKApplication.getInstance());
        // A zero saved login time falls back to the current time so the dateline query parameter
        // is never zero.
        if (loginDateline == 0) {
            loginDateline = System.currentTimeMillis();
        }
        DebugFlag.logInfo(LOG_TAG, "YKSocketIOManager: login dateline" + loginDateline);
        IO.Options options = new IO.Options();
        // forceNew gives this socket its own connection manager instead of reusing one shared for
        // the same URL.
        options.forceNew = true;
        options.reconnection = true;
        options.reconnectionDelay = SOCKET_RECONNECT_DELAY;
        HashMap<String, String> params = new HashMap<>();
        params.put("token", YKHttpEngine.getInstance().getToken());
        params.put("dateline", "" + loginDateline);
        // The signature covers only token and dateline; sign is added to the map after it is
        // computed, so it is not part of what it signs.
        String sign = YKHttpEngine.getInstance().generateSignOrderByKey(params);
        params.put("sign", sign);
        String url = mAddress + URL_DIALOG;
        // Appends token, dateline and sign as query parameters to the /dialog URL.
        url = Util.getUrlFromHashMapParams(url, params);
        // Logs only the base address, leaving the token and sign out of the log.
        DebugFlag.logInfo(LOG_TAG, "connect url:" + mAddress + URL_DIALOG);
        // Closes any earlier socket and detaches its listeners before the field is replaced, so no
        // second connection to the server stays open from here.
        socketRelease();
        try {
            // On a bad URL the method returns with mSocket still null, and the caller's null check
            // then skips connect.
            mSocket = IO.socket(url, options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        // Listeners are attached before connect is called in createThread, so events from the
        // first moments of the connection are received.
        mSocket.on("message", mOnNewMessage);
        mSocket.on("err", mOnErrMessage);
        mSocket.on("dialogRead", mOnDialogRead);
        mSocket.on("dialogSetting", mDialogSetting);
        mSocket.on("connected", mOnConnected);
        mSocket.on("disconnect", mOnDisConnected);
        mSocket.on("connect_error", mOnConnectError);
        mSocket.on("response", mOnResponse);
        mSocket.on("deleteMessage", mDeleteMessage);
    }

    /**
     * 获取对话信息
     */
    public AsyncTask getDialogInfo(String dialog_id, HttpEngine.DataListener listener) {
        // Unlike most helpers here, this one does not check mAddress before building the URL.
        String url = mAddress + URL_DIALOG;
        return YKHttpEngine.getInstance().getDialogInfo(url, dialog_id, listener);
    }


    public AsyncTask getDialogMessageInfo(String message_id, HttpEngine.DataListener listener) {
        String url = mAddress + URL_MESSAGE;
        return YKHttpEngine.getInstance().getDialogMessageInfo(url, message_id, listener);
    }

    private void dealDataDifferentialDatasDelay() {
        // Sends the whole buffer as one batch and then empties it, so a message is handed on once.
        if (mDataDifferentialDatas.size() > 0) {
            DataDifferentialHelper.getInstance().dealDataDifferentialListData(mDataDifferentialDatas);
            mDataDifferentialDatas.clear();
        }
    }

    /**
     * 拉离线消息做数据处理 企业，部门、系统消息屏蔽
     */
    private void doBeforeDealDataDifferentialData(String dialog_id, ArrayList<DialogMessageData> arr, long diaLogDateline) {
        // Only differ dialogs are filtered; for any other dialog the list is stored unchanged.
        if (checkDifferData(dialog_id)) {
            Iterator<DialogMessageData> it = arr.iterator();
            while (it.hasNext()) {
                DialogMessageData data = it.next();
                String act = data.getAct();
                // An act outside ALL_ACT_ARR is removed. Inside it, the message is buffered only
                // on a resumed pull (dateline above zero), then kept or dropped by the rules
                // below.
                if (DataDifferentialData.ALL_ACT_ARR.contains(act)) {
                    if (diaLogDateline > 0) {
                        mDataDifferentialDatas.add(data);
                    }
                    // Iterator.remove is used so items can be dropped while looping without a
                    // ConcurrentModificationException.
                    if (SHIELD_ACT_MESSAGE_ARR.contains(act)) {
                        it.remove();
                    } else {
                        // modify_ent_member is kept only when its update fields include "state",
                        // or when the field list is null; e.g. ["name"] is removed,
                        // ["state","name"] is kept.
                        if (act.equals("modify_ent_member")) {
                            ArrayList<String> fieldsArr = data.getMetaData().getUpdateFields();
                            if (fieldsArr != null && !fieldsArr.contains("state")) {
                                it.remove();
                            }
                        } else if (act.equals("modify_member_ent")) {
                            ArrayList<String> fieldsArr = data.getMetaData().getUpdateFields();
                            if (fieldsArr != null && !fieldsArr.contains("enable_create_org") && !fieldsArr.contains("enable_publish_notice")) {
                                it.remove();
                            }
                        }
                    }
                } else {
                    it.remove();
                }
            }
        }
    }

    /**
     * Connecting is done on the fetch thread, because resolving the server address and opening the
     * socket go through network calls that block.
     */
    public void connect() {
        DebugFlag.logInfo(LOG_TAG, "try connect");
        // Nothing is started while a socket is connected; otherwise initThread starts a thread
        // only if none is alive.
        if (mSocket != null && mSocket.connected()) {
            DebugFlag.logInfo(LOG_TAG, "is already connect");
        } else {
            initThread();
        }
    }

    public boolean isConnected() {
        return mSocket != null && mSocket.connected();
    }

    /**
     * Uses what code 2. The DialogMessageData is kept as the pending object, so mOnResponse can
     * copy its dialog id and local dateline into the server's reply.
     */
    public void sendMessage(DialogMessageData msgData, SocketSendListener listener, DialogData dialogData) {
        sendSocket("sendMessage", msgData.toJsonString(dialogData), msgData, listener, 2);
    }

    /**
     * Uses what code 3 and emits extraData instead of the message's own JSON, while still keeping
     * msgData as the pending object.
     */
    public void setMessageWithNotice(DialogMessageData msgData, SocketSendListener listener, HashMap<String, Object> extraData) {
        sendSocket("sendMessage", extraData, msgData, listener, 3);
    }

    public void setDialogRead(String dialog_id) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("dialog_id", dialog_id);
        // No listener is passed, so nothing is cached and no callback follows, even when the
        // socket is down.
        sendSocket("setDialogRead", params, null, null, 0);
    }

    public void setNoticeRead(String dialog_id, String message_id) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("dialog_id", dialog_id);
        params.put("message_id", message_id);
        // Emits the same setDialogRead event with a message_id as well, also without a listener.
        sendSocket("setDialogRead", params);
    }

    /**
     * 发送文件
     */
    public AsyncTask sendFile(int ent_id, ArrayList<Integer> receiver_arr, String file_str, String permission_str,
                              HttpEngine.DataListener listener) {
        // Like the other HTTP helpers that check the address, this shows a connecting toast and
        // returns null while mAddress is empty, so callers must accept a null task.
        if (TextUtils.isEmpty(mAddress)) {
            YKUtilDialog.showNormalToast(R.string.tip_is_connecting_chat_service);
            return null;
        }

        String url = mAddress + URL_SEND_FILE;
        return YKHttpEngine.getInstance()
                .sendFile(ent_id, url, receiver_arr, file_str, permission_str, listener);
    }

    /**
     * 修改讨论组名称
     */
    public AsyncTask setDialogName(String dialog_id, String dialog_name, HttpEngine.DataListener listener) {
        // On success the result is the task YKHttpEngine returns for renaming the dialog at
        // /dialog.
        String url;
        if (TextUtils.isEmpty(mAddress)) {
            YKUtilDialog.showNormalToast(R.string.tip_is_connecting_chat_service);
            return null;
        }

        url = mAddress + URL_DIALOG;
        return YKHttpEngine.getInstance().setDialogTopic(url, dialog_id, dialog_name, listener);
    }

    /**
     * 删除讨论组
     */
    public AsyncTask deleteDialog(String dialog_id, HttpEngine.DataListener listener) {
        String url = "";
        if (TextUtils.isEmpty(mAddress)) {
            YKUtilDialog.showNormalToast(R.string.tip_is_connecting_chat_service);
            return null;
        }

        url = mAddress + URL_DIALOG;
        return YKHttpEngine.getInstance().deleteDialog(url, dialog_id, listener);
    }

    /**
     * 添加成员
     */
    public AsyncTask addDialogMember(String dialog_id, ArrayList<Integer> ids, HttpEngine.DataListener listener) {
        String url = "";
        if (TextUtils.isEmpty(mAddress)) {
            YKUtilDialog.showNormalToast(R.string.tip_is_connecting_chat_service);
            return null;
        }
        // Adding members, setting stick and setting not-disturb all post to the same
        // /dialog/{id}/member path; only the YKHttpEngine method used differs.
        url = mAddress + String.format(URL_DIALOG_MEMBER, dialog_id);
        return YKHttpEngine.getInstance().addDialogMember(url, ids, listener);
    }

    /**
     * set stick
     */
    public AsyncTask setDialogStick(String dialog_id, int stick, HttpEngine.DataListener listener) {
        String url = "";
        if (TextUtils.isEmpty(mAddress)) {
            YKUtilDialog.showNormalToast(R.string.tip_is_connecting_chat_service);
            return null;
        }
        // Same member URL as addDialogMember; stick is forwarded unchanged.
        url = mAddress + String.format(URL_DIALOG_MEMBER, dialog_id);
        return YKHttpEngine.getInstance().setDialogStick(url, stick, listener);
    }

    /**
     * set not disturb
     */
    public AsyncTask setDialogNotDisturb(String dialog_id, int notdisturb, HttpEngine.DataListener listener) {
        String url = "";
        if (TextUtils.isEmpty(mAddress)) {
            YKUtilDialog.showNormalToast(R.string.tip_is_connecting_chat_service);
            return null;
        }
        // Same member URL again; notdisturb is forwarded unchanged.
        url = mAddress + String.format(URL_DIALOG_MEMBER, dialog_id);
        return YKHttpEngine.getInstance().setDialogNotDisturb(url, notdisturb, listener);
    }

    /**
     * 删除成员
     */
    public AsyncTask deleteDialogMember(String dialog_id, ArrayList<Integer> ids, HttpEngine.DataListener listener) {
        String url = "";
        if (TextUtils.isEmpty(mAddress)) {
            YKUtilDialog.showNormalToast(R.string.tip_is_connecting_chat_service);
            return null;
        }

        // Removal has its own /member/delete path rather than the plain member URL.
        url = mAddress + String.format(URL_DIALOG_MEMBER_DELETE, dialog_id);
        return YKHttpEngine.getInstance().deleteDialogMember(url, ids, listener);
    }

    /**
     * 获取收藏
     */
    public AsyncTask getFavoriteMessage(String dialog_id, long max_dateline, HttpEngine.DataListener listener) {
        String url;
        if (TextUtils.isEmpty(mAddress)) {
            YKUtilDialog.showNormalToast(R.string.tip_is_connecting_chat_service);
            return null;
        }

        // max_dateline is forwarded to YKHttpEngine as the paging point for the favorite list.
        url = mAddress + URL_MESSAGE_FAVORITE;
        return YKHttpEngine.getInstance().getFavoriteMessage(url, dialog_id, max_dateline, listener);
    }

    /**
     * 收藏消息
     */
    public AsyncTask addFavoriteMessage(String message_id, HttpEngine.DataListener listener) {
        String url;
        if (TextUtils.isEmpty(mAddress)) {
            YKUtilDialog.showNormalToast(R.string.tip_is_connecting_chat_service);
            return null;
        }

        // Adding and removing a favorite share the /message/favorite/{message_id} URL; the
        // YKHttpEngine method used decides the action.
        url = mAddress + String.format(URL_ADD_MESSAGE_FAVORITE, message_id);
        return YKHttpEngine.getInstance().addFavoriteMessage(url, listener);
    }

    public AsyncTask deleteFavoriteMessage(String message_id, HttpEngine.DataListener listener) {
        String url;
        if (TextUtils.isEmpty(mAddress)) {
            YKUtilDialog.showNormalToast(R.string.tip_is_connecting_chat_service);
            return null;
        }
        // Same URL as addFavoriteMessage, sent through YKHttpEngine's delete call.
        url = mAddress + String.format(URL_ADD_MESSAGE_FAVORITE, message_id);
        return YKHttpEngine.getInstance().deleteFavoriteMessage(url, listener);
    }

    /**
     * Socket form of the favorite list: what code 5, and the dialog id is the pending object
     * echoed back to the listener.
     */
    public void getFavoriteMessageSocket(String dialog_id, long dateline, int size, SocketSendListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("dialog_id", dialog_id);
        params.put("dateline", dateline);
        params.put("size", size);
        sendSocket("getFavorite", params, dialog_id, listener, 5);
    }

    public void addFavoriteMessageSocket(String message_id, SocketSendListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message_id", message_id);
        // Add and delete both use what code 6 with the message id as the pending object, so a
        // listener used for both cannot tell them apart by code alone.
        sendSocket("addFavorite", params, message_id, listener, 6);
    }

    public void deleteFavoriteMessageSocket(String message_id, SocketSendListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message_id", message_id);
        sendSocket("deleteFavorite", params, message_id, listener, 6);
    }

    /**
     * 获取at
     */
    public AsyncTask getMessageAt(String dialog_id, long max_dateline, HttpEngine.DataListener listener) {
        String url;
        if (TextUtils.isEmpty(mAddress)) {
            YKUtilDialog.showNormalToast(R.string.tip_is_connecting_chat_service);
            return null;
        }

        // Fetches the messages that mention the user, paged by max_dateline.
        url = mAddress + URL_MESSAGE_AT;
        return YKHttpEngine.getInstance().getMessageAt(url, dialog_id, max_dateline, listener);
    }

    public AsyncTask getMessageFile(String dialog_id, long max_dateline, HttpEngine.DataListener listener) {
        String url;
        if (TextUtils.isEmpty(mAddress)) {
            YKUtilDialog.showNormalToast(R.string.tip_is_connecting_chat_service);
            return null;
        }

        // The dialog id goes into both the path and the parameters passed to YKHttpEngine.
        url = mAddress + String.format(URL_MESSAGE_FILE, dialog_id);
        return YKHttpEngine.getInstance().getMessageFile(url, dialog_id, max_dateline, listener);
    }

    /**
     * 获取指定讨论组最大时间的url文件
     */
    public AsyncTask getMessageUrl(String dialog_id, long max_dateline, HttpEngine.DataListener listener) {
        String url;
        if (TextUtils.isEmpty(mAddress)) {
            YKUtilDialog.showNormalToast(R.string.tip_is_connecting_chat_service);
            return null;
        }

        // Fetches the link messages of a dialog, paged by max_dateline, from
        // /message/url/{dialog_id}.
        url = mAddress + String.format(URL_MESSAGE_URL, dialog_id);
        return YKHttpEngine.getInstance().getMessageUrl(url, dialog_id, max_dateline, listener);
    }

    public void deleteMessage(DialogMessageData data, SocketSendListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Only the message id is sent, but the whole DialogMessageData is kept as the pending
        // object with what code 4.
        params.put("message_id", data.getId());
        sendSocket("deleteMessage", params, data, listener, 4);
    }

    /**
     * 加入房间
     */
    public void joinRoom(String dialogId) {
        roomAction("join", dialogId);
    }

    /**
     * 退出房间
     */
    public void levelRoom(String dialogId) {
        roomAction("leave", dialogId);
    }

    /**
     * Emits a "room" event with channel "join" or "leave" for one dialog; no listener, so a
     * failure goes unreported.
     */
    private void roomAction(String channel, String dialog_id) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("dialog_id", dialog_id);
        params.put("channel", channel);
        sendSocket("room", params);
    }

    public void socketRelease() {
        // Disconnects, detaches the listeners it names, closes the socket and clears the field so
        // isConnected reports false.
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket.off("message", mOnNewMessage);
            mSocket.off("err", mOnErrMessage);
            mSocket.off("dialogRead", mOnDialogRead);
            mSocket.off("dialogSetting", mDialogSetting);
            mSocket.off("connected", mOnConnected);
            mSocket.off("response", mOnResponse);
            mSocket.off("deleteMessage", mDeleteMessage);
            mSocket.off("connect_error", mOnConnectError);
            mSocket.close();
            mSocket = null;
        }
    }

    public static void release() {
        // Clearing the static address makes the next fetch thread query the server list again
        // before it reconnects.
        YKConfig.URL_SOCKET_IO_ADDRESS = "";
        if (instance != null) {
            instance.socketRelease();
            instance = null;
        }
    }

    private void getDialogMembers(DialogData data) throws OauthException {
        // Passes the dialog's id, ent id and member list to MemberDataFetcher; an OauthException
        // from that call is passed up.
        ArrayList<DialogMemberData> arr = data.getMemberList();
        MemberDataFetcher.getInstance().getDialogMembersByIds(data.getId(), data.getEntId(), arr);
    }

    private void getDialogsRead() throws OauthException {
        // A blocking HTTP call, so it must run off the main thread; mReadMessageMaxDateline is
        // sent as the point to resume from.
        String url = mAddress + URL_DIALOGS_READ;
        DialogReadListData data = YKHttpEngine.getInstance().getDialogsRead(url, mReadMessageMaxDateline);
        if (data != null) {
            if (data.getCode() == 200) {
                ArrayList<DialogReadData> arr = data.getList();
                if (arr.size() > 0) {
                    ChatDataBaseManager.getInstance().insertDialogsRead(data.getList());
                    // The first entry's dateline becomes the new cursor and is saved, so the next
                    // pull resumes from there; an empty list leaves the cursor as it was.
                    mReadMessageMaxDateline = arr.get(0).getDateline();
                    YKConfig.saveReadMessageDateline(GKApplication.getInstance(), mReadMessageMaxDateline);
                }
            } else {
                // Token errors become OauthException(101); other failures and a null result are
                // ignored and the cursor does not move.
                if (data.getErrorCode() == 40101 || data.getErrorCode() == 40102 || data.getErrorCode() == 40310) {
                    throw new OauthException(101);
                }
            }
        }
    }

    private void getDialogsSettings() throws OauthException {
        // Same pattern as getDialogsRead, with the setting cursor and the setting table.
        String url = mAddress + URL_DIALOGS_SETTING;
        DialogSettingListData data = YKHttpEngine.getInstance().getDialogsSetting(url, mSettingMaxDateline);
        if (data != null) {
            if (data.getCode() == 200) {
                ArrayList<DialogSettingData> arr = data.getList();
                if (arr.size() > 0) {
                    ChatDataBaseManager.getInstance().insertDialogsSetting(data.getList());
                    // The first entry's dateline becomes the saved setting cursor, as in
                    // getDialogsRead.
                    mSettingMaxDateline = arr.get(0).getDateline();
                    YKConfig.saveDialogSettingDateline(GKApplication.getInstance(), mSettingMaxDateline);
                }
            } else {
                if (data.getErrorCode() == 40101 || data.getErrorCode() == 40102 || data.getErrorCode() == 40310) {
                    throw new OauthException(101);
                }
            }
        }
    }

    /**
     * 新建讨论组
     */
    public AsyncTask createDialog(String type, int creator, ArrayList<Integer> member_arr,
                                  HttpEngine.DataListener listener, int entid, FileData file_data) {
        String url = "";
        if (TextUtils.isEmpty(mAddress)) {
            YKUtilDialog.showNormalToast(R.string.tip_is_connecting_chat_service);
            return null;
        }

        url = mAddress + URL_DIALOG;
        // file_data is dereferenced here, so it must not be null.
        String filename = file_data.getFilename();
        Gson gson = new Gson();
        ArrayList<HashMap<String, Object>> arr = new ArrayList<HashMap<String, Object>>();
        // The file is sent as a JSON array with one object, built from toCreateDialogFileMap.
        arr.add(file_data.toCreateDialogFileMap());
        // gson was just created and is never null, so the instrumented toJson branch is the one
        // taken.
        String file_arr_josn = gson instanceof Gson ? NBSGsonInstrumentation.toJson(gson, arr) : gson.toJson(arr);
        return YKHttpEngine.getInstance()
                .createDialog(entid, url, filename, type, creator, member_arr, file_arr_josn, listener);
    }

    /**
     * 获取留言的阅读人数
     */
    public AsyncTask getNoticeReadership(String message_id, HttpEngine.DataListener listener) {
        // Builds /message/{id}/read/count without checking mAddress first.
        String url = mAddress + String.format(URL_MESSAGE_READ_COUNT, message_id);
        return YKHttpEngine.getInstance().getNoticeReadership(url, message_id, listener);
    }

    private void getMessagesInDialog(String dialog_id) throws OauthException {
        DebugFlag.logInfo(LOG_TAG, "dialog:" + dialog_id);
        // Zero means the dialog has no stored messages; otherwise this is the dateline to resume
        // from.
        long min_dateline = ChatDataBaseManager.getInstance().getLastMessageDateline(dialog_id);
        String url = mAddress + String.format(URL_DIALOG_MESSAGE, dialog_id);
        DialogMessageListData data;
        // With no stored messages, the newest ten are fetched going "up" from now; otherwise up to
        // one hundred are fetched going "down" from the last stored dateline.
        if (min_dateline == 0) {
            data = YKHttpEngine.getInstance().getMessageInDialog(url, dialog_id, System.currentTimeMillis(), MESSAGE_DIALOG_INIT_PAGE_SIZE, "up", false);
        } else {
            data = YKHttpEngine.getInstance().getMessageInDialog(url, dialog_id, min_dateline, MESSAGE_DIALOG_PAGE_SIZE, "down", false);
        }

        if (data != null) {
            if (data.getCode() == 200) {
                int size = data.getList().size();
                if (size > 0) {
                    ArrayList<DialogMessageData> arr = data.getList();
                    // Filtering uses min_dateline, so messages are buffered for differential
                    // handling only on resumed pulls, never on the first ten.
                    doBeforeDealDataDifferentialData(dialog_id, arr, min_dateline);
                    ChatDataBaseManager.getInstance().insertDialogMessageData(arr);
                    // A full page means more may be waiting. Stored messages already moved the
                    // last dateline forward, so the recursive call fetches the next page; e.g. 250
                    // new messages take pages of 100, 100 and 50.
                    if (size >= MESSAGE_DIALOG_PAGE_SIZE) {
                        getMessagesInDialog(dialog_id);
                        try {
                            // The pause runs after the recursive call returns, so with several
                            // pages the pauses come one after another as the calls unwind.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Token errors become OauthException(101); other error codes and a null result end
                // the pull silently.
                if (data.getErrorCode() == 40101 || data.getErrorCode() == 40102 || data.getErrorCode() == 40310) {
                    throw new OauthException(101);
                }
            }
        }
    }

    /**
     * 获取讨论组历史记录数据
     */
    public AsyncTask getHistoryMessageInDialog(String dialogId, int size, long dateline, HttpEngine.DataListener listener) {
        String url;
        if (TextUtils.isEmpty(mAddress)) {
            YKUtilDialog.showNormalToast(R.string.tip_is_connecting_chat_service);
            return null;
        }

        url = mAddress + String.format(URL_DIALOG_MESSAGE, dialogId);
        // Asynchronous variant with a caller-chosen size and dateline, always paging "up" toward
        // older messages, with the extra flag set to true.
        return YKHttpEngine.getInstance().getMessageInDialog(url, dialogId, dateline, size, "up", true, listener);
    }

    private void resetThread() {
        // Clearing the field before initThread makes it always create and start a new thread, even
        // if the old one has not finished.
        if (mGetMessageThread != null) {
            mGetMessageThread.interrupt();
            mGetMessageThread = null;
        }

        initThread();
    }

    /**
     * Synchronized, so concurrent connect or restart calls cannot start two fetch threads; a
     * thread that is still alive is left running.
     */
    private synchronized void initThread() {
        if (mGetMessageThread == null || !mGetMessageThread.isAlive()) {
            mGetMessageThread = createThread();
            mGetMessageThread.start();
        }
    }

    private Thread createThread() {
        return new Thread() {
            public void run() {
                // With no network the thread ends at once; nothing retries until connect,
                // checkForReStart or a handler restart runs again.
                if (Util.isNetworkAvailableEx()) {
                    while (TextUtils.isEmpty(YKConfig.URL_SOCKET_IO_ADDRESS)) {
                        ServerListData data;
                        data = YKHttpEngine.getInstance().getDialogServerSite();

                        if (data != null) {
                            if (data.getCode() == 200) {
                                ArrayList<ServerData> arr = data.getServerList();
                                if (arr.size() > 0) {
                                    ServerData serverData = arr.get(0);
                                    if (YKConfig.HTTPS && serverData.isHttpSupport()) {
                                        YKConfig.URL_SOCKET_IO_ADDRESS =
                                                "https://" + serverData.getHost() + ":" + serverData.getHttps();
                                    } else {
                                        YKConfig.URL_SOCKET_IO_ADDRESS =
                                                "http://" + serverData.getHost() + ":" + serverData.getPort();
                                    }
                                }
                                // Any 200 reply ends the loop, even with an empty server list; the
                                // address then stays empty and the thread stops at the check
                                // below.
                                break;
                            } else {
                                // A non-200 reply ends the loop when no account is bound; with a
                                // bound account, and also after a null reply, the thread waits ten
                                // seconds and asks again.
                                if (!YKConfig.isAccountBind(GKApplication.getInstance())) {
                                    break;
                                }
                            }
                        }

                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }

                    // Reached when the loop ended without a host, e.g. an empty server list or an
                    // unbound account.
                    if (TextUtils.isEmpty(YKConfig.URL_SOCKET_IO_ADDRESS)) {
                        DebugFlag.logInfo(LOG_TAG, "socket io host is empty");
                        return;
                    }

                    // The buffered differential data is flushed after the socket is built and
                    // before it connects.
                    initSocketConnect();
                    dealDataDifferentialDatasDelay();
                    if (mSocket != null) {
                        mSocket.connect();
                    }
                }
            }
        };
    }

    /**
     * 用户目录下是否有chat.db
     */
    private boolean checkTestUser() {
        // Appends "chat.db" directly to the string from YKConfig.getUserPath; when that file
        // exists, initSocketConnect resets all cursors to zero.
        String dbPath = YKConfig.getUserPath() + "chat.db";
        File file = new File(dbPath);
        return file.exists();
    }

    public synchronized void checkForReStart(Context context) {
        // Does nothing for an unbound account.
        if (!YKConfig.isAccountBind(context)) {
            return;
        }

        // With a valid token only the existing socket is reconnected (nothing happens if it is
        // null); otherwise the whole fetch thread is rebuilt, including a new signed URL.
        if (YKHttpEngine.getInstance().isTokenAvailable()) {
            if (mSocket != null) {
                mSocket.connect();
            }
        } else {
            resetThread();
        }
    }

    /**
     * Handles the server "response" event: parses the result object into a DialogMessageData and
     * passes it to the listener cached under the echoed session_id.
     */
    private Emitter.Listener mOnResponse = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String response = args[0].toString();
            DebugFlag.logInfo(LOG_TAG, "response:" + response);
            try {
                JSONObject data = NBSJSONObjectInstrumentation.init(response);
                final DialogMessageData messageData = DialogMessageData.create(data.getJSONObject(KEY_RESULT));
                final String sessionId = data.optString("session_id");

                // Sends without a listener were never cached, so their responses end here. The
                // entry is not removed after use and leaves the cache only by LRU eviction.
                final SocketParamData p = mSocketSessionMap.get(sessionId);
                if (p == null) {
                    return;
                }
                final SocketSendListener listener = p.listener;
                // For message sends, the reply gets the local dialog id and keeps the client's
                // dateline, while the server's dateline is moved into serverResponseDateline.
                if (p.data instanceof DialogMessageData) {
                    messageData.setDialogId(((DialogMessageData) p.data).getDialogId());
                    messageData.setServerResponseDateline(messageData.getDateline());
                    messageData.setDateline(((DialogMessageData) p.data).getDateline());
                }

                Runnable mainThreadRunable = new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onSendListener(p.type, messageData, false);
                        }
                    }
                };
                // The listener runs on the main thread with failed set to false and the parsed
                // reply, not the object that was sent.
                mHandler.post(mainThreadRunable);
            } catch (JSONException e) {
                DebugFlag.logException(LOG_TAG, "json excption: value:" + response);
            }
        }
    };

    /**
     * what is the code given to sendSocket (2 send, 3 send with notice, 4 delete, 5 favorite list,
     * 6 add or delete favorite). failed is true when the socket was down or an err named the
     * session.
     */
    public interface SocketSendListener {
        void onSendListener(int what, Object data, boolean failed);
    }

    @Override
    public void onReceiveChatMessage(ChatNotificationData data) {
        // Adds the chat to the notification list, then refreshes the shown notification.
        NotifyManager.getInstance().addNotificationChat(data);
        NotifyManager.getInstance().updateNotification();
    }

    private void sendSocket(String action, HashMap<String, Object> msg) {
        // Fire-and-forget form: what 0 and no listener, so nothing is cached and no failure is
        // reported.
        sendSocket(action, msg, null, null, 0);
    }

    private void sendSocket(
            final String action,
            HashMap<String, Object> msg,
            final Object object, final SocketSendListener listener, final int what) {
        // When the socket is not connected or the network is down, nothing is emitted and the
        // listener is told on the main thread that the send failed, with the original object.
        if (!isConnected() || !Util.isNetworkAvailableEx()) {
            Runnable mainThreadRunnable = new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onSendListener(what, object, true);
                    }
                }
            };
            mHandler.post(mainThreadRunnable);
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        String session_id = getSessionId();
        // session_id is put before putAll, so a "session_id" key in msg would replace the
        // generated one.
        params.put("session_id", session_id);
        params.putAll(msg);
        Gson gson = new Gson();
        String json_rs = gson instanceof Gson ? NBSGsonInstrumentation.toJson(gson, params) : gson.toJson(params);
        DebugFlag.logInfo(LOG_TAG, action + ":" + json_rs);
        // The payload is emitted as one JSON string, not as a JSON object.
        mSocket.emit(action, json_rs);
        if (listener != null) {
            // Cached under the same id that was emitted, so the response and err listeners can
            // find the listener again.
            mSocketSessionMap.put(session_id, new SocketParamData(what, object, listener));
        }
    }

    public String getSessionId() {
        // Current time in milliseconds plus a random 0 to 9, written as a decimal string, e.g.
        // 1700 plus 4 gives "1704".
        return "" + (System.currentTimeMillis() + new Random().nextInt(10));
    }

    private void notifyMessageFragment() {
        // Sends an app-wide broadcast with ACTION_REFRESH_DIALOG so receivers can reload the
        // dialog list.
        Intent intent = new Intent(UIConstant.ACTION_REFRESH_DIALOG);
        GKApplication.getInstance().sendBroadcast(intent);
    }
}
