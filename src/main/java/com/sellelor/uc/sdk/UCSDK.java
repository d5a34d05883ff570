/*
 * Static entry points through which a host app drives the messaging client: init hands the config
 * to the application singleton, login authenticates on a worker thread, and the start*Chat methods
 * open chat screens for the current site. Nearly every method reads or writes state held by
 * MyApplication.getInstance(), such as the logged-in user, the config, the listeners and the
 * global params. Init and a completed login must therefore come first for the user-dependent calls
 * to see data. The add*Listener methods store their argument through a setter on the application.
 */
package com.sellelor.uc.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.login.SplashActivity;
import com.sellelor.uc.activity.msgmgr.SessionListFragment;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.SystemInit;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.thrift.JID;

import java.util.ArrayList;
import java.util.List;

public class UCSDK {

    private static final String TAG = "UCSDK";

    /**
     * True only while an asynchronous login is in flight. It is set inside the synchronized login
     * and cleared in onPostExecute on the main thread, so a second login call returns false
     * instead of starting a parallel request.
     */
    private static boolean isLogin = false;

    public static void init(UCConfig config) {
        LogUtil.i(TAG, "sdk init");
        MyApplication.getInstance().initSdk(config);
    }

    /**
     * Returns true when a login was started or the same user is already logged in, and false when
     * another login is still running. A match needs the stored userID, as a string, to equal uid
     * and the stored sdkToken to equal token; callback.onSuccess then runs at once on the caller's
     * thread. token must be non-null whenever the stored user's id matches uid, because
     * token.equals is called on it.
     */
    public synchronized static boolean login(final String uid, final String token, final UCLoginCallback callback) {
        boolean isLoginStart = false;
        if (isLogin) {
            LogUtil.w(TAG, "current is login");
            isLoginStart = false;
        } else {
            UserInfo user = MyApplication.getInstance().getCurLoginUser();
            if (user != null && String.valueOf(user.userID).equals(uid) && token.equals(user.sdkToken)) {
                LogUtil.i(TAG, "current user has login :" + uid);
                isLoginStart = true;
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                // Set before the task is queued, so a concurrent caller waiting on the lock sees
                // the login as running.
                isLogin = true;
                isLoginStart = true;
                LogUtil.i(TAG, "sdk ->start login");
                new AsyncTask<Void, Void, ReturnMessage>() {

                    @Override
                    protected ReturnMessage doInBackground(Void... params) {
                        // The callback is handed to the client login; this path does not call it
                        // itself, and the returned message only decides the broadcast below.
                        return UCCommonClient.getInstance().login(uid, token, callback, false);
                    }

                    @Override
                    protected void onPostExecute(ReturnMessage returnMessage) {
                        // Cleared on success and failure alike, so a failed login can be retried
                        // at once.
                        UCSDK.isLogin = false;
                        if (returnMessage.isSuccessFul()) {
                            LogUtil.i(TAG, "login success");
                            // Receivers registered for this action hear only of success; a failure
                            // is just logged.
                            BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.sdk.login.success"));
                        } else {
                            LogUtil.w(TAG, "login failure");
                        }
                    }
                }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        }

        return isLoginStart;
    }

    /**
     * Runs the auto-login first and branches on its Boolean result. False reports onUserInvalid to
     * the share listener if one is set, and true hands over to SplashActivity to carry out the
     * share. The listener is read from the application when the result arrives, not when
     * attemptShare is called.
     */
    public static void attemptShare() {
        LogUtil.i(TAG, "start attemptShare");
        SystemInit.processAutoLogin(new OnTaskFinishListener() {
            @Override
            public void onFinish(Object result) {
                // Unboxing cast: a null result throws NullPointerException, and a non-Boolean
                // result throws ClassCastException.
                boolean success = (boolean) result;
                if (!success) {
                    LogUtil.w(TAG, "attemptShare -> user is not login");
                    if (MyApplication.getInstance().getShareListener() != null) {
                        MyApplication.getInstance().getShareListener().onUserInvalid();
                    }
                } else {
                    LogUtil.w(TAG, "attemptShare -> success");
                    SplashActivity.attempSystemShare();
                }
            }
        });
    }

    /**
     * Stores the values of a system share in the global params.
     */
    public static void setShareValues(String filename, String type, String title, String url, String mark, String img) {
        // Each value goes under its own fixed key, so a later call overwrites the values from an
        // earlier share.
        MyApplication.getInstance().getGlobalParams().put("global_system_share_file_name", filename);
        MyApplication.getInstance().getGlobalParams().put("global_system_share_type", type);
        MyApplication.getInstance().getGlobalParams().put("global_system_share_title", title);
        MyApplication.getInstance().getGlobalParams().put("global_system_share_url", url);
        MyApplication.getInstance().getGlobalParams().put("global_system_share_mark", mark);
        MyApplication.getInstance().getGlobalParams().put("global_system_share_img", img);
    }

    public static void startSingleChat(Context context, int userId, String title) {
        int siteId = MyApplication.getInstance().getCurSiteId();
        // The JID pairs the user id with the current site id and a zero third field, and the
        // session id comes from the single-chat type constant and the same user id.
        JID chatJID = new JID(userId, siteId, 0);
        long sessionId = Message.getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, userId);

        ChatSessionHelper.startChat(context, sessionId, 0, title, chatJID, null, false, false, 0);
    }

    public static void startGroupChat(Context context, int roomId, String groupName) {
        int siteId = MyApplication.getInstance().getCurSiteId();
        JID chatJID = new JID(roomId, siteId, 0);
        // Same steps as startSingleChat, but the session id is keyed by the group-chat type
        // constant.
        long sessionId = Message.getChatSessionID(Constants.SESSION_TYPE_CLUCHAT, roomId);

        ChatSessionHelper.startChat(context, sessionId, 0, groupName, chatJID, null, false, false, 0);
    }

    public static void startCloudChat(Context context, int roomId, String groupName) {
        int siteId = MyApplication.getInstance().getCurSiteId();
        JID chatJID = new JID(roomId, siteId, 0);
        // Same steps again, keyed by the cloud-chat type constant.
        long sessionId = Message.getChatSessionID(Constants.SESSION_TYPE_CLOUDCHAT, roomId);

        ChatSessionHelper.startChat(context, sessionId, 0, groupName, chatJID, null, false, false, 0);
    }

    /**
     * Unlike the other start methods, the JID is built from groupId while the session id is
     * derived from eventId, and the call goes to startConfChat instead of startChat.
     */
    public static void startConfereChat(Context context, int groupId, int eventId, String groupName) {
        int siteId = MyApplication.getInstance().getCurSiteId();
        JID chatJID = new JID(groupId, siteId, 0);
        long sessionId = Message.getChatSessionID(Constants.SESSION_TYPE_CONFERENCE, eventId);

        ChatSessionHelper.startConfChat(context, sessionId, groupName, 0, chatJID, false, 0);
    }

    public static void queryUserStatus(int[] uids, OnTaskFinishListener<List<UserStatusManager.UserStatus>> task) {
        UserStatusManager.getInstance().queryUserStatus(uids, task);
    }

    /**
     * Empties the saved account, id and token and sets the last login status to false. The
     * in-memory user and its cache are cleared after that.
     */
    public static void logout() {
        LogUtil.i(TAG, "sdk logout");
        PreferenceMgr.getInstance().setStringConfigValue("last_login_user_account", "");
        PreferenceMgr.getInstance().setStringConfigValue("last_login_user_id", "");
        PreferenceMgr.getInstance().setStringConfigValue("last_login_user_token", "");
        PreferenceMgr.getInstance().setBooleanConfigValue("last_login_status", false);

        MyApplication.getInstance().loginOut();
        MyApplication.getInstance().clearUser();
        MyApplication.getInstance().clearUserCache();
    }


    public static void queryTotalMsgCount() {
        SessionListFragment.updateTabMsgNum();
    }

    public static void addUserStatusListener(UCUserStatusListener statusListener) {
        MyApplication.getInstance().setUserStatusListener(statusListener);
    }

    public static void addSessionsClickListener(UCSessionsCallback callback) {
        MyApplication.getInstance().setSessionsCallback(callback);
    }

    public static void addShareListener(UCShareListener shareListener) {
        MyApplication.getInstance().setShareListener(shareListener);
    }

    /**
     * Always returns a new object. With a user present, uid is userID as a decimal string, and
     * permissions hold "cloud_disk" then "calendar" for each config flag that is true; for
     * example, cloud allowed and calendar not gives ["cloud_disk"]. A missing config or a missing
     * user both give an empty array, never null.
     */
    public static UCClientUserStatus getUserStatus() {
        UCClientUserStatus userStatus = new UCClientUserStatus();
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user != null) {
            userStatus.setLogin(true);
            userStatus.setUid(user.userID + "");

            if (user.config != null) {
                List<String> permissions = new ArrayList<>(2);
                if (user.config.canUseCloud()) {
                    permissions.add("cloud_disk");
                }
                if (user.config.canUseCalendar()) {
                    permissions.add("calendar");
                }
                userStatus.setPermissions(permissions.toArray(new String[permissions.size()]));
            } else {
                LogUtil.w(TAG, "user config is null");
                userStatus.setPermissions(new String[0]);
            }

        } else {
            LogUtil.w(TAG, "user is not login");
            userStatus.setLogin(false);
            userStatus.setPermissions(new String[0]);
        }
        return userStatus;
    }

    public static String replaceFsUrl(String originUrl) {
        String newUrl = originUrl;
        if (!TextUtils.isEmpty(originUrl)) {
            boolean canReplaceUrl = false;
            UCConfig config = MyApplication.getInstance().getConfig();
            if (config != null) {
                canReplaceUrl = config.isBJCG;
            }

            if (canReplaceUrl) {
                UserInfo user = MyApplication.getInstance().getUserInfo();
                if (user != null && !TextUtils.isEmpty(user.cluster_url)) {
                    String replacedUrl = user.cluster_url;
                    if (originUrl.contains("/ucfserver/hddown?fid=")) {
                        LogUtil.i(TAG, "replaceFsUrl -> old url = " + originUrl);
                        // https is tested first because an https URL also starts with http. A URL
                        // with neither prefix keeps its original value even when it contains the
                        // marker.
                        if (originUrl.startsWith("https")) {
                            newUrl = "https://" + replacedUrl + originUrl.substring(originUrl.lastIndexOf("/ucfserver/hddown?fid="));
                        } else if (originUrl.startsWith("http")) {
                            newUrl = "http://" + replacedUrl + originUrl.substring(originUrl.lastIndexOf("/ucfserver/hddown?fid="));
                        }
                        LogUtil.i(TAG, "replaceFsUrl -> new url = " + newUrl);
                    }
                }
            }
        }
        return newUrl;
    }
}
