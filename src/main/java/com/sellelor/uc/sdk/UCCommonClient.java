/*
 * Runs the SDK login against the server and sets up the client session after success. login posts
 * the user id, token, device id and language, reads the numeric code, and on code 0 has
 * CommonParser build a UserInfo. initAfterLogin then rewrites server addresses for the BJCG setup
 * and stores the user in memory, preferences and the contact database. It also sets global URLs
 * and the login state, opens the user database unless this is a session-timeout auto-login, and
 * starts the notify service and the login init task. One shared instance, reached through
 * getInstance, keeps the connection and parser.
 */
package com.sellelor.uc.sdk;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.common.ServerSettings;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.conf.ConfCalendarMgr;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.emojis.DynamicEmojiManager;
import com.sellelor.uc.biz.settings.LoginInitTask;
import com.sellelor.uc.biz.settings.SystemInit;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.UCConnection;
import com.sellelor.uc.rest.UCJSONRequest;
import com.sellelor.uc.rest.contacter.UCContacterClient;
import com.sellelor.uc.service.NotifyService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <strong>Functions：</strong> UC服务登录接口类，该类为单例模式
 */
public class UCCommonClient {
    private static final String TAG = UCCommonClient.class.getSimpleName();

    /** 登录接口 */
    public static final String URL_LOGIN_ACTION = "/auth/sdk/login";
    private UCConnection httpMgr;
    private CommonParser parser;
    /**
     * The field is volatile so that the unsynchronised first check in getInstance sees a fully
     * built instance.
     */
    private static volatile UCCommonClient instance;

    private UCCommonClient() {
        httpMgr = UCConnection.getInstance();
        parser = new CommonParser();
    }

    /**
     * Uses double-checked locking: the lock is taken only while the instance is still null, and
     * the second check stops two racing threads from each building one.
     */
    public static UCCommonClient getInstance() {
        if (instance == null) {
            synchronized (UCContacterClient.class) {
                if (instance == null) {
                    instance = new UCCommonClient();
                }
            }
        }
        return instance;
    }

    /**
     * <strong>Summary:</strong> 登录<br>
     * <strong>Procedure:</strong> 1、发送登录http请求；<br>
     * 2、解析返回结果并保存当前用户基本信息，切换DB等；<br>
     *
     * @param user_id 用户ID
     * @param user_token 用户凭证
     * @param loginCallback 登录回调
     * @param isSessionTimeoutAutoLogin 标识是否是由于session超时后的自动登录操作
     * @return 具体返回码见{@link ReturnMessage}定义
     */
    public ReturnMessage login(final String user_id, final String user_token,
                               final UCLoginCallback loginCallback, final boolean isSessionTimeoutAutoLogin) {
        // login performs the HTTP call on the calling thread and returns its ReturnMessage only
        // after the whole initAfterLogin sequence has run.
        String deviceId = DeviceUtil.getUUID(MyApplication.getInstance());
        // 构造返回消息
        ReturnMessage rm = new ReturnMessage();
        JSONObject parms = new JSONObject();
        try {
            parms.put("user_id", user_id);
            parms.put("user_token", user_token);
            parms.put("client_type", 2);
            parms.put("device_id", deviceId);
            parms.put("language", DeviceUtil.getLanguage(MyApplication.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String requestUrl = Constants.getSdkServerUrl(URL_LOGIN_ACTION);
        UCJSONRequest request = new UCJSONRequest(requestUrl, parms, "POST");
        // The login request is sent without a session id, because the session id comes from this
        // response.
        request.setNotSetSessionId(true);
        // 发送http请求
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        // errorCode is set to 0 or a server code in the branches below, to 174 on any exception
        // while reading or handling the response, and to 173 when no response object came back.
        if (jsonObj != null) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0) {// 处理成功
                    // A missing data object, or a missing required field inside it, throws into
                    // the catch below. In that case the callback is not invoked and errorCode
                    // becomes 174.
                    UserInfo info = parser.praserLoginResponse(jsonObj.getJSONObject("data"));
                    info.sdkToken = user_token;
                    rm.body = info;
                    // initAfterLogin finishes before onSuccess is called, so the callback runs
                    // with the user, URLs and database already set.
                    initAfterLogin(info, isSessionTimeoutAutoLogin);

                    if (null != loginCallback)
                        loginCallback.onSuccess();
                    else
                        LogUtil.w(TAG, "login-> login fail,callback is null");
                } else if ((rm.errorCode == 90002) || (rm.errorCode == 90003)) {
                    // For codes 90002 and 90003 no login callback is invoked. Only the
                    // application's session-invalid listener is told, and at most once per
                    // 10-second window.
                    if (MyApplication.getInstance().getUserStatusListener() != null) {
                        long time = System.currentTimeMillis();
                        // For example, with the last call recorded at 100000 ms, a new one at
                        // 105000 ms differs by 5000 and is skipped. One at 111000 ms differs by
                        // 11000, so it fires and becomes the new recorded time.
                        if (time - MyApplication.getInstance().getLastSessionInvalidCallTime() > 10 * 1000) {
                            MyApplication.getInstance().setLastSessionInvalidCallTime(time);
                            MyApplication.getInstance().getUserStatusListener().onSessionInvalid();
                        } else {
                            LogUtil.w(TAG, "login-> has call SessionInvalid Within 10s");
                        }
                    } else {
                        LogUtil.w(TAG, "login-> login fail,getUserStatusListener is null");
                    }
                } else {
                    // Every other nonzero code goes to onError. UCError.create maps the known
                    // codes to an ErrCode and message and leaves both null for the rest.
                    if (null != loginCallback) {
                        loginCallback.onError(UCError.create(rm.errorCode));
                    } else {
                        LogUtil.w(TAG, "login-> login fail,callback is null");
                    }
                    LogUtil.w(TAG, "login-> login fail, errCode %d", rm.errorCode);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "login->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "login->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 登录成功后初始化
     *
     * @param info
     * @param isSessionTimeoutAutoLogin 是否为Session超时后自动登录
     */
    public void initAfterLogin(UserInfo info, boolean isSessionTimeoutAutoLogin) {
        // The steps run in a fixed order. Caches are cleared and the user is set online before the
        // BJCG address rewrite. The possibly rewritten cluster_url is then stored globally, the
        // user database is opened, and the user is saved into it before the contact cache is
        // built. The notify service and login task start last.
        MyApplication.getInstance().clearUserCache();

        UserStatusManager.getInstance().clearCache();

        saveLastLoginInfo(info);

        // 登录后将自己的当前在线状态设置为在线
        info.contacterStatus.status = Constants.CONTACTER_STATE_ONLINE;

        // 如果在配置中配置了服务器域名
        UCConfig config = MyApplication.getInstance().getConfig();
        if (null != config) {
            // The rewrite happens only when a config exists, isBJCG is true and a server domain is
            // set. Otherwise the server-sent addresses are kept.
            if (config.isBJCG) {
                // BJCG环境下替换掉cluster_url前缀
                if (!TextUtils.isEmpty(config.getServerDomain())) {
                    // The original cluster_url is kept so it can be swapped out of fsAddress
                    // below.
                    String old = info.cluster_url;
                    info.cluster_url = config.getServerDomain();
                    LogUtil.i(TAG, "change cluster_url to " + info.cluster_url);

                    // BJCG环境下ucas地址存在时，改为设置中的ucas主机
                    if (null != info.ucasAddress) {
                        Uri u = Uri.parse(info.ucasAddress);
                        info.ucasAddress = u.getScheme() + "://" + ServerSettings.getBjcgUcasHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
                        LogUtil.i(TAG, "change ucasAddress to " + info.ucasAddress);
                    }

                    // BJCG环境下fs地址存在时，替换前缀为cluster_url
                    if (null != info.fsAddress) {
                        // Every occurrence of the old cluster URL inside fsAddress is replaced.
                        // For example, OLD/fs becomes DOMAIN/fs when cluster_url changed from OLD
                        // to DOMAIN.
                        info.fsAddress = info.fsAddress.replace(old, info.cluster_url);
                        LogUtil.i(TAG, "change fsAddress to " + info.fsAddress);
                    }
                } else {
                    LogUtil.i(TAG, "config serverDomain is null");
                }
            } else {
                LogUtil.i(TAG, "sdk config isBJCG is false");
            }
        } else {
            LogUtil.i(TAG, "sdk config is null");
        }

        // 将当前用户对象放入内存供使用
        MyApplication.getInstance().setUser(info);
        LogUtil.i(TAG, "update new sessionId");
        long loginTime = System.currentTimeMillis();
        UserInfo user = info;
        // 保存当前用户身份到偏好配置文件中
        PreferenceMgr.getInstance().setStringConfigValue("last_login_user_account",
                user.userAccount);
        // The user id and the SDK token set in login are stored together with the account name and
        // a true login status.
        PreferenceMgr.getInstance().setStringConfigValue("last_login_user_id", user.userID + "");
        PreferenceMgr.getInstance().setStringConfigValue("last_login_user_token",
                user.sdkToken);
        PreferenceMgr.getInstance().setBooleanConfigValue("last_login_status", true);

        // 设置集群服务器URL
        String url = Constants.correctURLNotContainPath(user.cluster_url);
        // The cluster URL is passed through correctURLNotContainPath before it becomes the global
        // cluster server URL, so it uses the BJCG domain when one was applied above.
        Constants.setClusterServerUrl(url);

        // 设置动态表情的基础URL
        DynamicEmojiManager.getInstance().setBaseUrl(user.emojiAddress);

        Constants.setUrlInfo(user.urlInfo);
        // The global login state is set to 2 here, before the database and contact setup below
        // run.
        Constants.USER_LOGIN_STATE = 2;

        // 初始化用户参数定义
        initUserParamCache(user.getUserDBName(), user.getUserPrefName(), loginTime);

        // Database initialisation is skipped when this is an automatic re-login after a session
        // timeout. It runs for every other login, with the user's database name.
        if (isSessionTimeoutAutoLogin == false) {
            // 初始化数据库
            SystemInit.initDB(user.getUserDBName(), 59, R.raw.uc);
        } else {
            LogUtil.i(TAG, "skip initDB");
        }

        // 保存用户到数据库
        ReturnMessage localRm = AppFactory.getContacterDAO().saveOrUpdateContacter(user);
        // The save result is only logged, and a failed save does not stop the remaining steps.
        LogUtil.i(TAG, "login->save userinfo result : %d", localRm.errorCode);

        // 初始化内存中的联系人缓存
        ContacterMgr.getInstance().initMemoryCache();

        LogUtil.i(TAG, "login succ , start ucac");
        NotifyService.startUCAC(MyApplication.getInstance());
        // The broadcast step runs last, after the notify service has been started.
        sendLoginedBroadcast(isSessionTimeoutAutoLogin);
    }

    /**
     * Builds the login intent carrying the auto-login flag and hands it to a LoginInitTask run on
     * the common thread pool, rather than sending it directly.
     */
    private void sendLoginedBroadcast(boolean isSessionTimeoutAutoLogin) {
        Intent intent = new Intent("com.sellelor.uc.action.login");
        intent.putExtra("extra_session_timeout_autologin", isSessionTimeoutAutoLogin);
        new LoginInitTask(intent).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);
    }

    /**
     * Requests the conference changes for the current user, starting from time 0.
     */
    private void syncConferenceList() {
        ConfCalendarMgr.getInstance().getChangedConfInfoList(MyApplication.getInstance().getAppUserId(), 0L);
    }

    /**
     * Returns the share list only when the server call succeeded and has a body, and null
     * otherwise. The body is cast to a Contacter list without a check.
     */
    private List<Contacter> syncShareUserList() {
        ReturnMessage rm = ConfCalendarMgr.getInstance().requestShareListFromServer();
        if (rm != null && rm.isSuccessFul() && rm.body != null) {
            return (List<Contacter>) rm.body;
        } else {
            return null;
        }
    }

    /**
     * 初始化用户参数缓存
     */
    public void initUserParamCache(String dbName, String prefName, long loginTime) {
        // Writes into the application's shared ContentValues. put replaces any values left from an
        // earlier login under the same keys.
        LogUtil.i(TAG, "start initUserParamCache");
        ContentValues cache = MyApplication.getInstance().getGlobalParams();
        cache.put("global_user_dbname", dbName);
        cache.put("global_user_prefname", prefName);
        cache.put("global_user_logintime", loginTime);
    }

    /**
     * Records the account, the current time as the last manual login time, and enables auto login.
     * initAfterLogin writes last_login_user_account again later with the same value.
     */
    private void saveLastLoginInfo(UserInfo user) {
        PreferenceMgr mgr = PreferenceMgr.getInstance();
        LogUtil.i(TAG, "saveLastLoginInfo-> save account = %s", user.userAccount);
        mgr.setStringConfigValue("last_login_user_account", user.userAccount);
        mgr.setLongConfigValue("last_manual_login_time", System.currentTimeMillis());
        mgr.setBooleanConfigValue("auto_login_app", true);
    }
}
