/*
 * Client for the cloud-library server. Most calls build a parameter map, usually seeded by
 * newParams with the current token, and pass it to request. request adds a dateline, signs the
 * key-sorted values with HMAC-SHA1, sends the request, and on a 401 refreshes the token once and
 * resends. The token refresh itself signs and sends by hand, and getSsoUrl only builds a signed
 * URL. Token, refresh token, expiry and the cached account info live in the singleton and are
 * saved through YKConfig. Dialog calls use a full URL supplied by the caller instead of the API
 * base.
 */
package com.velvovik.cloud.tansinterface;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.CompareListData;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.CompareMountList;
import com.velvovik.cloud.data.DeviceListData;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMessageListData;
import com.velvovik.cloud.data.DialogReadListData;
import com.velvovik.cloud.data.DialogSettingListData;
import com.velvovik.cloud.data.EntListData;
import com.velvovik.cloud.data.EntRoleListData;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FileListData;
import com.velvovik.cloud.data.FileOperationData;
import com.velvovik.cloud.data.FileUrlData;
import com.velvovik.cloud.data.FolderPermissionListData;
import com.velvovik.cloud.data.GroupListData;
import com.velvovik.cloud.data.HistoryDataList;
import com.velvovik.cloud.data.LibLogoListData;
import com.velvovik.cloud.data.MemberAndOutIdData;
import com.velvovik.cloud.data.MemberAndOutIdListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberListData;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.data.OperationListData;
import com.velvovik.cloud.data.QuitLibData;
import com.velvovik.cloud.data.RedirectData;
import com.velvovik.cloud.data.RelativeGroupData;
import com.velvovik.cloud.data.RelativeGroupListData;
import com.velvovik.cloud.data.RelativeMemberListData;
import com.velvovik.cloud.data.ServerListData;
import com.velvovik.cloud.data.SettingListData;
import com.velvovik.cloud.data.ShareLinkData;
import com.velvovik.cloud.data.ShortCutsData;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.net.NetManager;
import com.velvovik.library.CustomApplication;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.exception.GKException;
import com.velvovik.library.net.RequestMethod;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.URLEncoder;
import com.velvovik.library.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 云库服务器接口。同步方法在调用线程请求并返回数据；异步方法返回 AsyncTask，结果通过 DataListener 回调，
 * apiId 为各接口的编号，errorCode 1 表示网络不可用
 */
public class YKHttpEngine extends HttpEngine {

    private static final String LOG_TAG = "YKHttpEngine";

    /**
     * Passed to execute with each asynchronous call. Several calls share an id: every dialog call
     * uses API_ID_DIALOG, and the exchange-token calls use API_ID_LOGIN when isLogin is set.
     */
    public static final int API_ID_LOGIN = 1;
    public static final int API_ID_ACCOUNT_INFO = 2;
    public static final int API_ID_EXCHANGE_TOKEN = 4;
    public static final int API_ID_CREATE_FOLDER = 11;
    public static final int API_ID_RENAME = 12;
    public static final int API_ID_DELETE_FILES = 34;
    public static final int API_ID_OTHER_METHOD_LOGIN = 51;
    public static final int API_ID_DELETE_LIB = 87;
    public static final int API_ID_CHANGE_LIB_INFO = 95;
    public static final int API_ID_QUIT_LIB = 107;
    public static final int API_ID_REGISTER = 109;
    public static final int API_ID_FIND_PASSWORD = 110;
    public static final int API_ID_COPY_MOVE = 112;
    public static final int API_ID_CREATE_OFFLINE = 113;
    public static final int API_ID_FILE_SEARCH = 116;
    public static final int API_ID_HISTORY = 117;
    public static final int API_ID_FILE_LINK = 118;
    public static final int API_ID_FILE_INFO = 119;
    public static final int API_ID_LOCK = 120;
    public static final int API_ID_REVERT = 121;
    public static final int API_ID_PERMISSION_OF_LIST = 124;
    public static final int API_ID_ADD_SHORTCUTS = 130;
    public static final int API_ID_DEL_SHORTCUTS = 131;
    public static final int API_ID_ADD_FAVORITE = 133;
    public static final int API_ID_DEL_FAVORITE = 134;
    public static final int API_ID_CHANGE_FAVORITE_NAME = 135;
    public static final int API_ID_CREATE_DIALOG = 137;
    public static final int API_ID_MEMBER_INFO = 141;
    public static final int API_ID_ADD_CONTACT_MEMBER = 145;
    public static final int API_ID_DEL_CONTACT_MEMBER = 146;
    public static final int API_ID_ADD_LIB_MEMBER = 148;
    public static final int API_ID_DEL_LIB_MEMBER = 149;
    public static final int API_ID_DEL_LIB_GROUP = 150;
    public static final int API_ID_CHANGE_LIB_MEMBER_ROLE = 151;
    public static final int API_ID_CHANGE_LIB_GROUP = 152;
    public static final int API_ID_UPDATE_USER_NAME = 153;
    public static final int API_ID_SET_FILE_PERMISSION = 154;
    public static final int API_ID_CHANGE_PASSWORD = 155;
    public static final int API_ID_UPDATE_USER_PHONE = 157;
    public static final int API_ID_DEVICE_LIST = 158;
    public static final int API_ID_SET_DEVICE_INFO = 159;
    public static final int API_ID_CHANGE_DEVICE_STATE = 160;
    public static final int API_ID_DEL_DEVICE = 161;
    public static final int API_ID_CHANGE_NEW_DEVICE_STATE = 162;
    public static final int API_ID_LIB_INFO = 164;
    public static final int API_ID_UPDATE_CONTACT_MEMBER = 165;
    public static final int API_ID_MEMBER_FOLDER_PERMISSION = 173;
    public static final int API_ID_GROUP_FOLDER_PERMISSION = 174;
    public static final int API_ID_CONTACT_MEMBER_GROUPS = 190;
    public static final int API_ID_MEMBER_RELATIVE = 191;
    public static final int API_ID_GROUP_RELATIVE = 192;
    public static final int API_ID_SEARCH_CONTACT_MEMBERS = 193;
    public static final int API_ID_CHANGE_LIB_MEMBER_STATE = 194;
    public static final int API_ID_REMOVE_GROUP_MEMBER = 197;
    public static final int API_ID_ADD_FILE = 200;
    public static final int API_ID_FILE_EXIST = 1204;
    public static final int API_ID_FILE_URL = 1207;
    public static final int API_ID_MEMBER_OUT_ID = 1208;
    public static final int API_ID_DIALOG = 1017;

    /**
     * Paths appended to YKConfig.URL_API by get and post. Dialog calls do not use them.
     */
    private static final String URL_ACCOUNT_OAUTH = "/1/account/oauth";
    private static final String URL_ACCOUNT_REGISTER = "/1/account/register";
    private static final String URL_ACCOUNT_FIND_PASSWORD = "/1/account/find_password";
    private static final String URL_ACCOUNT_INFO = "/1/account/info";
    private static final String URL_ACCOUNT_UPDATE = "/1/account/update";
    private static final String URL_ACCOUNT_PASSWORD = "/1/account/password";
    private static final String URL_ACCOUNT_SETTING = "/1/account/setting";
    private static final String URL_ACCOUNT_ENTS = "/1/account/ent";
    private static final String URL_ACCOUNT_MOUNTS = "/1/account/mount";
    private static final String URL_ACCOUNT_SSO = "/1/account/sso";
    private static final String URL_ACCOUNT_DEVICES = "/1/account/device_list";
    private static final String URL_ACCOUNT_DEVICE_INFO = "/1/account/device_info";
    private static final String URL_ACCOUNT_DEVICE_STATE = "/1/account/device_state";
    private static final String URL_ACCOUNT_DEVICE_DEL = "/1/account/device_del";
    private static final String URL_ACCOUNT_DEVICE_NEW_STATE = "/1/account/device_new_state";
    private static final String URL_ACCOUNT_SHORTCUT_ADD = "/1/account/shortcut_add";
    private static final String URL_ACCOUNT_SHORTCUT_DEL = "/1/account/shortcut_del";
    private static final String URL_ACCOUNT_FAVORITE_NAME = "/1/account/favorite_name";
    private static final String URL_SERVER_SITE = "/1/account/servers";

    private static final String URL_FILE_LS = "/1/file/ls";
    private static final String URL_FILE_COMPARE = "/1/file/compare";
    private static final String URL_FILE_INFO = "/1/file/info";
    private static final String URL_FILE_INFO_BY_HASH = "/1/file/info_by_hash";
    private static final String URL_FILE_URL = "/1/file/url";
    private static final String URL_FILE_CREATE = "/1/file/create_file";
    private static final String URL_FILE_CREATE_FOLDER = "/1/file/create_folder";
    private static final String URL_FILE_RENAME = "/1/file/rename";
    private static final String URL_FILE_DELETE = "/1/file/del";
    private static final String URL_FILE_COPY = "/1/file/copy";
    private static final String URL_FILE_MOVE = "/1/file/move";
    private static final String URL_FILE_OFFLINE = "/1/file/offline";
    private static final String URL_FILE_LOCK = "/1/file/lock";
    private static final String URL_FILE_EXIST = "/1/file/exist";
    private static final String URL_FILE_PERMISSION = "/1/file/permission";
    private static final String URL_FILE_SET_PERMISSION = "/1/file/set_permission";
    private static final String URL_FILE_MEMBER_PERMISSION = "/1/file/member_permission";
    private static final String URL_FILE_GROUP_PERMISSION = "/1/file/group_permission";
    private static final String URL_FILE_SEARCH = "/1/file/search";
    private static final String URL_FILE_HISTORY = "/1/file/history";
    private static final String URL_FILE_REVERT = "/1/file/revert";
    private static final String URL_FILE_LINK = "/1/file/link";
    private static final String URL_FILE_FAVORITES = "/1/file/favorites";
    private static final String URL_FILE_FAVORITE_ADD = "/1/file/favorite_add";
    private static final String URL_FILE_FAVORITE_DEL = "/1/file/favorite_del";

    private static final String URL_ORG_CREATE = "/1/org/create";
    private static final String URL_ORG_INFO = "/1/org/info";
    private static final String URL_ORG_UPDATE = "/1/org/update";
    private static final String URL_ORG_DELETE = "/1/org/del";
    private static final String URL_ORG_QUIT = "/1/org/quit";
    private static final String URL_ORG_LOGOS = "/1/org/logos";
    private static final String URL_ORG_MEMBERS = "/1/org/members";
    private static final String URL_ORG_GROUPS = "/1/org/groups";
    private static final String URL_ORG_ADD_MEMBER = "/1/org/add_member";
    private static final String URL_ORG_DEL_MEMBER = "/1/org/del_member";
    private static final String URL_ORG_MEMBER_ROLE = "/1/org/member_role";
    private static final String URL_ORG_MEMBER_STATE = "/1/org/member_state";
    private static final String URL_ORG_GROUP_ROLE = "/1/org/group_role";
    private static final String URL_ORG_DEL_GROUP = "/1/org/del_group";

    private static final String URL_ENT_ROLES = "/1/ent/roles";
    private static final String URL_ENT_GROUPS = "/1/ent/groups";
    private static final String URL_ENT_GROUP_MEMBERS = "/1/ent/group_members";
    private static final String URL_ENT_MEMBERS = "/1/ent/members";
    private static final String URL_ENT_MEMBER_INFO = "/1/ent/member_info";
    private static final String URL_ENT_MEMBER_GROUPS = "/1/ent/member_groups";
    private static final String URL_ENT_COMMON_MEMBERS = "/1/ent/common_members";
    private static final String URL_ENT_SEARCH_MEMBERS = "/1/ent/search_members";
    private static final String URL_ENT_ADD_MEMBER = "/1/ent/add_member";
    private static final String URL_ENT_UPDATE_MEMBER = "/1/ent/update_member";
    private static final String URL_ENT_DEL_MEMBER = "/1/ent/del_member";
    private static final String URL_ENT_DEL_GROUP_MEMBER = "/1/ent/del_group_member";
    private static final String URL_ENT_MEMBER_ID = "/1/ent/member_id";
    private static final String URL_ENT_OUT_ID = "/1/ent/out_id";

    /**
     * volatile so that the double-checked getInstance never hands out a half-built engine to
     * another thread.
     */
    private static volatile YKHttpEngine sInstance;

    /**
     * Sent as "token" by newParams and replaced by saveOauth after a login or refresh. It is read
     * without locking from whatever thread runs a request.
     */
    private String mToken;
    /**
     * Used only by refreshToken. When it is empty, a 401 cannot be recovered.
     */
    private String mRefreshToken;
    /**
     * An absolute expiry in unix seconds, or 0 when the server gave no lifetime.
     */
    private long mTokenExpires;
    /**
     * Filled lazily from the offline cache by getAccountInfoData, or replaced by a successful
     * getAccountInfo.
     */
    private AccountInfoData mAccountInfoData;

    private YKHttpEngine() {
        // Loads the stored token values, so a new process keeps the earlier session without
        // logging in again.
        Context context = CustomApplication.getInstance();
        mToken = YKConfig.getToken(context);
        mRefreshToken = YKConfig.getRefreshToken(context);
        mTokenExpires = YKConfig.getTokenExpires(context);
    }

    public static YKHttpEngine getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists, and the second
        // check stops two threads from each building one.
        if (sInstance == null) {
            synchronized (YKHttpEngine.class) {
                if (sInstance == null) {
                    sInstance = new YKHttpEngine();
                }
            }
        }
        return sInstance;
    }

    /**
     * 退出登录时丢弃 token 与帐号缓存
     */
    public static void releaseEngine() {
        // Only the reference is dropped, so code still holding the old engine keeps its token. The
        // next getInstance reads the token values from YKConfig again and gets whatever is stored
        // there at that time.
        synchronized (YKHttpEngine.class) {
            sInstance = null;
        }
    }

    // ---------------- 签名与请求 ----------------

    /**
     * 按 key 排序后以换行连接各值，用 CLIENT_SECRET 做 HMAC-SHA1，Base64 输出
     */
    public String generateSignOrderByKey(HashMap<String, String> params) {
        // Used by request and refreshToken, so every server signature uses the client secret
        // without URL encoding.
        return generateSignOrderByKey(params, YKConfig.CLIENT_SECRET, false);
    }

    /**
     * Signs the values only, never the keys; keys matter only through sort order. For {token:"t",
     * dateline:"100", a:"x"} the keys sort to a, dateline, token, and the signed text is
     * "x\n100\nt". A null value adds an empty line. Any exception is logged and the sign becomes
     * "", so the request is still sent.
     */
    public String generateSignOrderByKey(HashMap<String, String> params, String key, boolean urlEncode) {
        ArrayList<String> keys = new ArrayList<String>(params.keySet());
        // Natural String order, which compares by character code and is case-sensitive, so "Z"
        // sorts before "a".
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append("\n");
            }
            String value = params.get(keys.get(i));
            sb.append(value == null ? "" : value);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            // NO_WRAP keeps the Base64 text on one line with no trailing newline, which would
            // otherwise become part of the parameter.
            String sign = Base64.encodeToString(mac.doFinal(sb.toString().getBytes("UTF-8")), Base64.NO_WRAP);
            // URL encoding is optional, for callers that put the sign into a URL themselves.
            return urlEncode ? URLEncoder.encodeUTF8(sign) : sign;
        } catch (Exception e) {
            DebugFlag.logException(LOG_TAG, "generateSign:" + e.getMessage());
            return "";
        }
    }

    /**
     * Unauthenticated calls start from a plain map instead. With no token held, this map is empty.
     */
    private HashMap<String, String> newParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(mToken)) {
            params.put("token", mToken);
        }
        return params;
    }

    /**
     * Changes the caller's map in place. The sign must be computed last, after every other
     * parameter is set, because generateSignOrderByKey covers every value in the map.
     */
    private Bundle request(String url, RequestMethod method, HashMap<String, String> params) {
        // A dateline already set by the caller, such as the one in compareSync or the dialog
        // message calls, is kept and signed in place of the current time.
        if (!params.containsKey("dateline")) {
            params.put("dateline", String.valueOf(Util.getUnixDateline()));
        }
        // Removes any sign left in a reused map, so the new signature is not computed over an old
        // one.
        params.remove("sign");
        params.put("sign", generateSignOrderByKey(params));
        Bundle bundle = sendRequest(url, method, params, null);
        // A missing code reads as 0, which is treated as neither success nor 401.
        int code = bundle.getInt("code");
        if (code == 401) {
            // token 失效时刷新一次再重发
            if (refreshToken()) {
                // The new token is put in even if the first request carried none. The retry keeps
                // the original dateline.
                params.put("token", mToken);
                params.remove("sign");
                params.put("sign", generateSignOrderByKey(params));
                // At most one retry. If it also returns 401, or if the refresh failed, that
                // response is returned as is.
                bundle = sendRequest(url, method, params, null);
            }
        }
        return bundle;
    }

    private Bundle get(String path, HashMap<String, String> params) {
        return request(YKConfig.URL_API + path, RequestMethod.GET, params);
    }

    private Bundle post(String path, HashMap<String, String> params) {
        return request(YKConfig.URL_API + path, RequestMethod.POST, params);
    }

    /**
     * Handles only the status for calls that return no payload. For any code other than 200,
     * error_code and error_msg are read from the response JSON; fields missing from the JSON
     * default to 0 and "". If the body cannot be parsed, the result is null only when the bundle
     * has no code at all. For example, a 500 with a non-JSON body gives code 500 and error code 0.
     */
    private static BaseData createBaseData(Bundle bundle) {
        BaseData data = new BaseData();
        data.setCode(bundle.getInt("code"));
        if (data.getCode() != 200) {
            try {
                JSONObject json = new JSONObject(bundle.getString("response"));
                data.setErrorCode(json.optInt("error_code"));
                data.setErrorMsg(json.optString("error_msg"));
            } catch (Exception e) {
                if (!bundle.containsKey("code")) {
                    return null;
                }
            }
        }
        return data;
    }

    /**
     * Comma-joins the elements' string forms, so [3, 5, 8] gives "3,5,8" and an empty list gives
     * "".
     */
    private static String join(ArrayList<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(o);
        }
        return sb.toString();
    }

    /**
     * Same comma join for an int array: {7, 9} gives "7,9".
     */
    private static String join(int[] array) {
        StringBuilder sb = new StringBuilder();
        for (int i : array) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(i);
        }
        return sb.toString();
    }

    // ---------------- 登录与 token ----------------

    public String getToken() {
        return mToken;
    }

    public boolean isTokenAvailable() {
        // Expiry is kept in seconds and compared in milliseconds. With mTokenExpires
        // 1,700,000,000, the token counts as valid until 1,700,000,000,000 ms. A value of 0 never
        // expires here.
        return !TextUtils.isEmpty(mToken) && (mTokenExpires == 0 || mTokenExpires * 1000 > System.currentTimeMillis());
    }

    /**
     * The server's lifetime is relative and is stored as an absolute time. If the current dateline
     * is 1,000,000 and expires is 7200, the stored value is 1,007,200. A lifetime of 0 or less is
     * stored as 0, meaning no expiry.
     */
    private void saveOauth(OauthData data) {
        mToken = data.getToken();
        mRefreshToken = data.getRefreshToken();
        mTokenExpires = data.getExpires() > 0 ? Util.getUnixDateline() + data.getExpires() : 0;
        YKConfig.saveToken(CustomApplication.getInstance(), mToken, mRefreshToken, mTokenExpires);
        // The login time is saved in milliseconds, unlike the token expiry.
        YKConfig.saveLoginDateline(CustomApplication.getInstance(), System.currentTimeMillis());
    }

    /**
     * 登录成功后取帐号信息，记下帐号
     */
    private OauthData oauth(HashMap<String, String> params) {
        // The map starts without a token, so the login is signed over credentials, client_id and
        // dateline only.
        params.put("client_id", YKConfig.CLIENT_ID);
        Bundle bundle = post(URL_ACCOUNT_OAUTH, params);
        OauthData data = OauthData.create(bundle);
        if (data != null && data.getCode() == 200) {
            // Tokens are saved before the account info is fetched, so that request already carries
            // the new token. If the account info call fails, the result returned here does not
            // change.
            saveOauth(data);
            getAccountInfo(CustomApplication.getInstance());
        }
        return data;
    }

    private OauthData passwordOauth(String userName, String password) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Sends the password in the signed parameter map.
        params.put("grant_type", "password");
        params.put("username", userName);
        params.put("password", password);
        return oauth(params);
    }

    public AsyncTask loginAsync(final String userName, final String password, DataListener listener) {
        return execute(API_ID_LOGIN, listener, new RequestRunner() {
            @Override
            public Object run() {
                // Runs through oauth, so a successful login also saves tokens and refreshes the
                // account info before the listener sees the data.
                return passwordOauth(userName, password);
            }
        });
    }

    /**
     * 用网页登录得到的 key 换取 token
     */
    public AsyncTask otherMethodToLoginAsync(final String key, DataListener listener) {
        // The key is saved only after a 200, so a rejected key never replaces the stored one.
        return execute(API_ID_OTHER_METHOD_LOGIN, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("grant_type", "key");
                params.put("key", key);
                OauthData data = oauth(params);
                if (data != null && data.getCode() == 200) {
                    YKConfig.saveKey(CustomApplication.getInstance(), key);
                }
                return data;
            }
        });
    }

    /**
     * 第三方应用的 token（json 形式的参数）换取 token
     */
    public AsyncTask exchangeToken(final String clientToken, DataListener listener, boolean isLogin) {
        // isLogin changes only the api id reported to the listener. The request is the same either
        // way.
        return execute(isLogin ? API_ID_LOGIN : API_ID_EXCHANGE_TOKEN, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("grant_type", "exchange_token");
                params.put("exchange_token", clientToken);
                return oauth(params);
            }
        });
    }

    public AsyncTask exchangeToken(final String exchangeToken, final String domain, final String auth,
                                   DataListener listener, boolean isLogin) {
        // Same exchange as the single-token form, with domain and auth added to the signed
        // parameters.
        return execute(isLogin ? API_ID_LOGIN : API_ID_EXCHANGE_TOKEN, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("grant_type", "exchange_token");
                params.put("exchange_token", exchangeToken);
                params.put("domain", domain);
                params.put("auth", auth);
                return oauth(params);
            }
        });
    }

    public AsyncTask exchangeToken(final String userName, final String password, final String domain,
                                   final String auth, DataListener listener, boolean isLogin) {
        // A password grant like passwordOauth, plus domain and auth. isLogin again picks only the
        // api id.
        return execute(isLogin ? API_ID_LOGIN : API_ID_EXCHANGE_TOKEN, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("grant_type", "password");
                params.put("username", userName);
                params.put("password", password);
                params.put("domain", domain);
                params.put("auth", auth);
                return oauth(params);
            }
        });
    }

    /**
     * 用帐号密码重新取 token；失败时返回空
     */
    public String getOauthToken(String account, String password) {
        // Synchronous. Returns "" when the request fails or returns any code other than 200. On
        // success it has the same side effects as a login: tokens are saved and the account info
        // is refreshed.
        OauthData data = passwordOauth(account, password);
        return data != null && data.getCode() == 200 ? data.getToken() : "";
    }

    public String getOauthToken(String key) {
        // Unlike otherMethodToLoginAsync, this does not save the key, even on success.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "key");
        params.put("key", key);
        OauthData data = oauth(params);
        return data != null && data.getCode() == 200 ? data.getToken() : "";
    }

    public boolean refreshToken() {
        // Without a refresh token there is nothing to send, so a 401 in request is returned to the
        // caller.
        if (TextUtils.isEmpty(mRefreshToken)) {
            return false;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", mRefreshToken);
        params.put("client_id", YKConfig.CLIENT_ID);
        // Signed and sent through sendRequest directly instead of request. No token is added, and
        // a 401 here cannot trigger another refresh and recurse.
        params.put("dateline", String.valueOf(Util.getUnixDateline()));
        params.put("sign", generateSignOrderByKey(params));
        OauthData data = OauthData.create(sendRequest(YKConfig.URL_API + URL_ACCOUNT_OAUTH, RequestMethod.POST, params, null));
        if (data != null && data.getCode() == 200) {
            // Unlike oauth, this does not fetch the account info again after saving the new
            // tokens.
            saveOauth(data);
            return true;
        }
        return false;
    }

    public AsyncTask registerAsync(DataListener listener, final String userName, final String email, final String password) {
        return execute(API_ID_REGISTER, listener, new RequestRunner() {
            @Override
            public Object run() {
                // A plain map, so registration carries no token.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("name", userName);
                params.put("email", email);
                params.put("password", password);
                return createBaseData(post(URL_ACCOUNT_REGISTER, params));
            }
        });
    }

    public AsyncTask findPassword(DataListener listener, final String email) {
        return execute(API_ID_FIND_PASSWORD, listener, new RequestRunner() {
            @Override
            public Object run() {
                // A plain map with no token. The result carries only the status and error fields.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                return createBaseData(post(URL_ACCOUNT_FIND_PASSWORD, params));
            }
        });
    }

    /**
     * Builds a signed GET URL without sending it. No dateline is added; n and t are signed
     * instead. Keys sort as n, t, token, url, because "t" sorts before "token".
     */
    public String getSsoUrl(String url, int nonce, long timeSpan) {
        HashMap<String, String> params = newParams();
        params.put("url", url);
        params.put("n", String.valueOf(nonce));
        params.put("t", String.valueOf(timeSpan));
        params.put("sign", generateSignOrderByKey(params));
        return Util.getUrlFromHashMapParams(YKConfig.URL_API + URL_ACCOUNT_SSO, params);
    }

    // ---------------- 帐号 ----------------

    public AccountInfoData getAccountInfoData() {
        // Falls back to the offline cache once. The result stays null if nothing was cached and no
        // request has succeeded.
        if (mAccountInfoData == null) {
            mAccountInfoData = YKUtilOffline.getUserInfoData();
        }
        return mAccountInfoData;
    }

    /**
     * 0 when no account info is available.
     */
    public int getMemberId() {
        AccountInfoData data = getAccountInfoData();
        return data == null ? 0 : data.getMemberId();
    }

    /**
     * "" when no account info is available.
     */
    public String getMemberName() {
        AccountInfoData data = getAccountInfoData();
        return data == null ? "" : data.getMemberName();
    }

    /**
     * 取帐号信息并缓存；失败返回 null
     */
    public AccountInfoData getAccountInfo(Context context) {
        // context is used only to save the account id. On success the memory cache, the offline
        // cache and the stored id all change together.
        AccountInfoData data = AccountInfoData.create(get(URL_ACCOUNT_INFO, newParams()));
        if (data != null && data.getCode() == 200) {
            mAccountInfoData = data;
            YKUtilOffline.setUserInfoData(data);
            YKConfig.saveAccountId(context, data.getMemberId());
            return data;
        }
        // null for network errors, unparsable bodies and non-200 codes alike.
        return null;
    }

    public AsyncTask getAccountInfoAsync(final Context context, DataListener listener, final String token) {
        return execute(API_ID_ACCOUNT_INFO, listener, new RequestRunner() {
            @Override
            public Object run() {
                // Uses the given token instead of the engine's own, and the result is not cached.
                // If the server answers 401, request refreshes and retries with the engine's
                // current token.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                return AccountInfoData.create(get(URL_ACCOUNT_INFO, params));
            }
        });
    }

    public SettingListData getAccountSetting() {
        // Cached only on a 200. The parsed data is returned whatever the code, and it may be null.
        SettingListData data = SettingListData.create(get(URL_ACCOUNT_SETTING, newParams()));
        if (data != null && data.getCode() == 200) {
            YKUtilOffline.setCacheAccountSettingDataList(data);
        }
        return data;
    }

    public void initEnts() throws GKException {
        // Throws when the result is null or the code is not 200, so the stored enterprises are
        // replaced only after a successful reply.
        EntListData data = EntListData.create(get(URL_ACCOUNT_ENTS, newParams()));
        if (data == null) {
            throw new GKException("initEnts EntListData null");
        }
        if (data.getCode() != 200) {
            throw new GKException(data.getCode());
        }
        MountDataBaseManager.getInstance().saveEnts(data.getList());
    }

    public void initMounts() throws GKException {
        // Throws on a null result or a code other than 200, before anything is saved.
        CompareMountList data = CompareMountList.create(get(URL_ACCOUNT_MOUNTS, newParams()));
        if (data == null) {
            throw new GKException("initMounts CompareMountList null");
        }
        if (data.getCode() != 200) {
            throw new GKException(data.getCode());
        }
        MountDataBaseManager.getInstance().saveMounts(data.getList());
    }

    /**
     * 更新帐号信息、企业与库
     */
    public Boolean getAccountMountsInfo() {
        try {
            // Runs in order: account info, then enterprises, then libraries, stopping at the first
            // failure. If initMounts fails, the enterprises already saved by initEnts stay saved.
            if (getAccountInfo(CustomApplication.getInstance()) == null) {
                return false;
            }
            initEnts();
            initMounts();
            return true;
        } catch (GKException e) {
            DebugFlag.logException(LOG_TAG, "getAccountMountsInfo:" + e.getErrorDescription());
            return false;
        }
    }

    /**
     * Posts one account field. On success the account info is fetched again, so the cached name or
     * phone matches the server.
     */
    private AsyncTask updateAccount(int apiId, DataListener listener, final String key, final String value) {
        return execute(apiId, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put(key, value);
                BaseData data = createBaseData(post(URL_ACCOUNT_UPDATE, params));
                if (data != null && data.getCode() == 200) {
                    getAccountInfo(CustomApplication.getInstance());
                }
                return data;
            }
        });
    }

    public AsyncTask uploadUserName(DataListener listener, String name) {
        // Sent as member_name through the shared update call.
        return updateAccount(API_ID_UPDATE_USER_NAME, listener, "member_name", name);
    }

    public AsyncTask uploadUserPhone(DataListener listener, String phone) {
        // Sent as member_phone through the shared update call.
        return updateAccount(API_ID_UPDATE_USER_PHONE, listener, "member_phone", phone);
    }

    public AsyncTask changeUserPassword(DataListener listener, final String oldPassword, final String newPassword) {
        return execute(API_ID_CHANGE_PASSWORD, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                // Both passwords go in the signed parameters. The cached account info is not
                // refreshed afterwards.
                params.put("old_password", oldPassword);
                params.put("password", newPassword);
                return createBaseData(post(URL_ACCOUNT_PASSWORD, params));
            }
        });
    }

    public AsyncTask getDeviceList(DataListener listener) {
        return execute(API_ID_DEVICE_LIST, listener, new RequestRunner() {
            @Override
            public Object run() {
                // Returns the parsed device list, which can be null when parsing fails.
                return DeviceListData.create(get(URL_ACCOUNT_DEVICES, newParams()));
            }
        });
    }

    public AsyncTask setDeviceInfo(DataListener listener, final String deviceId, final String deviceInfo) {
        return execute(API_ID_SET_DEVICE_INFO, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                // device_id is the device's string id. The device-state and device-delete calls
                // send an int id instead.
                params.put("device_id", deviceId);
                params.put("device_info", deviceInfo);
                return createBaseData(post(URL_ACCOUNT_DEVICE_INFO, params));
            }
        });
    }

    public AsyncTask changeDeviceState(DataListener listener, final int id, final int state) {
        return execute(API_ID_CHANGE_DEVICE_STATE, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                // Both ints are sent as decimal strings, so id 12 with state 0 sends "12" and "0".
                params.put("id", String.valueOf(id));
                params.put("state", String.valueOf(state));
                return createBaseData(post(URL_ACCOUNT_DEVICE_STATE, params));
            }
        });
    }

    public AsyncTask delDevice(DataListener listener, final int id) {
        return execute(API_ID_DEL_DEVICE, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                // The device is identified by its int id, not by the device_id string used in
                // setDeviceInfo.
                params.put("id", String.valueOf(id));
                return createBaseData(post(URL_ACCOUNT_DEVICE_DEL, params));
            }
        });
    }

    public AsyncTask changeNewDeviceState(DataListener listener, final int enable) {
        return execute(API_ID_CHANGE_NEW_DEVICE_STATE, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                // The int is sent under the key "state", not "enable".
                params.put("state", String.valueOf(enable));
                return createBaseData(post(URL_ACCOUNT_DEVICE_NEW_STATE, params));
            }
        });
    }

    /**
     * @param type 1 收藏夹，2 库
     */
    public AsyncTask addShortCuts(DataListener listener, final int value, final int type) {
        return execute(API_ID_ADD_SHORTCUTS, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                // value and type are sent as decimal strings. The reply is parsed as shortcut data
                // rather than a bare status.
                params.put("value", String.valueOf(value));
                params.put("type", String.valueOf(type));
                return ShortCutsData.create(post(URL_ACCOUNT_SHORTCUT_ADD, params));
            }
        });
    }

    public AsyncTask delShortCuts(DataListener listener, final int value, final int type) {
        return execute(API_ID_DEL_SHORTCUTS, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("value", String.valueOf(value));
                params.put("type", String.valueOf(type));
                // Same parameters as adding, posted to the delete endpoint.
                return ShortCutsData.create(post(URL_ACCOUNT_SHORTCUT_DEL, params));
            }
        });
    }

    public AsyncTask changeFavoritesName(DataListener listener, final int type, final String name) {
        return execute(API_ID_CHANGE_FAVORITE_NAME, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                // type is sent as a decimal string next to the new name.
                params.put("type", String.valueOf(type));
                params.put("name", name);
                return createBaseData(post(URL_ACCOUNT_FAVORITE_NAME, params));
            }
        });
    }

    // ---------------- 服务器 ----------------

    public ServerListData getServerSite(String type, String orgId) {
        // Synchronous. A null orgId is stored in the map and signed as an empty line.
        HashMap<String, String> params = newParams();
        params.put("type", type);
        params.put("org_id", orgId);
        return ServerListData.create(get(URL_SERVER_SITE, params));
    }

    public ServerListData getDialogServerSite() {
        HashMap<String, String> params = newParams();
        // Asks for the dialog server list, with no org_id.
        params.put("type", "dialog");
        return ServerListData.create(get(URL_SERVER_SITE, params));
    }

    // ---------------- 文件 ----------------

    public FileListData getFileListSync(int mountId, String fullPath) {
        // fullPath and mountId are sent and also handed to the parser.
        HashMap<String, String> params = newParams();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", fullPath);
        return FileListData.create(get(URL_FILE_LS, params), fullPath, mountId);
    }

    public FileListData getFavoriteInfo(int type) {
        HashMap<String, String> params = newParams();
        params.put("type", String.valueOf(type));
        // Uses the collection parser, not the one used for a directory listing.
        return FileListData.createCollectData(get(URL_FILE_FAVORITES, params));
    }

    public CompareListData compareSync(String fullPath, int mountId, int version, long dateline, int init, int dir) {
        // Every numeric argument is sent as a decimal string. Because a dateline key is already
        // present, request signs this caller-given dateline instead of the current time.
        HashMap<String, String> params = newParams();
        params.put("fullpath", fullPath);
        params.put("mount_id", String.valueOf(mountId));
        params.put("version", String.valueOf(version));
        params.put("dateline", String.valueOf(dateline));
        params.put("init", String.valueOf(init));
        params.put("dir", String.valueOf(dir));
        return CompareListData.create(get(URL_FILE_COMPARE, params), fullPath);
    }

    public FileData getFileInfoSync(String fullPath, int mountId, String hash) {
        HashMap<String, String> params = newParams();
        params.put("fullpath", fullPath);
        params.put("mount_id", String.valueOf(mountId));
        params.put("hash", hash);
        // hash is sent even when empty or null; a null is signed as an empty value.
        return FileData.create(get(URL_FILE_INFO, params));
    }

    public AsyncTask getFileInfo(final String fullPath, final int mountId, final String hash, DataListener listener) {
        return execute(API_ID_FILE_INFO, listener, new RequestRunner() {
            @Override
            public Object run() {
                // Delegates to the synchronous form inside the runner, so both forms send the same
                // request.
                return getFileInfoSync(fullPath, mountId, hash);
            }
        });
    }

    public FileData getFileInfoByHash(String hash, int mountId) {
        HashMap<String, String> params = newParams();
        params.put("hash", hash);
        params.put("mount_id", String.valueOf(mountId));
        // Looks the file up by hash within one library.
        return FileData.create(get(URL_FILE_INFO_BY_HASH, params));
    }

    public FileData getFileUrl(String hash, String fileHash, int mountId) {
        HashMap<String, String> params = newParams();
        params.put("hash", hash);
        params.put("filehash", fileHash);
        params.put("mount_id", String.valueOf(mountId));
        // Uses the same info_by_hash endpoint, and filehash is sent even when empty.
        FileData data = FileData.create(get(URL_FILE_INFO_BY_HASH, params));
        if (data != null && data.getCode() == 200 && !TextUtils.isEmpty(fileHash)) {
            // A second request, made only for a 200 with a non-empty fileHash. If that request
            // fails, the urls are set to null while the file info is still returned.
            data.setUrls(getDownloadFileUrlByFileHash(mountId, fileHash));
        }
        return data;
    }

    private FileUrlData getUrlByFileHashSync(int mountId, String fileHash, String hid, boolean open) {
        HashMap<String, String> params = newParams();
        params.put("mount_id", String.valueOf(mountId));
        params.put("filehash", fileHash);
        params.put("hid", hid);
        // The boolean is sent as "1" or "0".
        params.put("open", open ? "1" : "0");
        return FileUrlData.create(get(URL_FILE_URL, params));
    }

    public AsyncTask getUrlByFileHash(final int mountId, final String fileHash, final String hid, final boolean open,
                                      DataListener listener) {
        return execute(API_ID_FILE_URL, listener, new RequestRunner() {
            @Override
            public Object run() {
                // Runs the synchronous form on the task, so the result is the full FileUrlData,
                // not just the URL array.
                return getUrlByFileHashSync(mountId, fileHash, hid, open);
            }
        });
    }

    public String[] getDownloadFileUrlByFileHash(int mountId, String fileHash) {
        // Sends an empty hid and open "0". Returns null for any failure, including a null parse.
        FileUrlData data = getUrlByFileHashSync(mountId, fileHash, "", false);
        return data != null && data.getCode() == 200 ? data.getUrls() : null;
    }

    /**
     * 登记上传文件；filehash 为空时新建文件夹
     */
    public FileOperationData addFile(boolean isUpdate, int mountId, String fullPath, String filehash, long filesize,
                                     long createDateline, String dialogId) {
        // overwrite becomes "1" or "0". When filehash is empty, only mount_id, fullpath and
        // overwrite are posted to the folder endpoint, and filesize, createDateline and dialogId
        // are dropped.
        HashMap<String, String> params = newParams();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", fullPath);
        params.put("overwrite", isUpdate ? "1" : "0");
        if (TextUtils.isEmpty(filehash)) {
            return FileOperationData.create(post(URL_FILE_CREATE_FOLDER, params));
        }
        params.put("filehash", filehash);
        params.put("filesize", String.valueOf(filesize));
        params.put("create_dateline", String.valueOf(createDateline));
        // dialog_id is added only when non-empty, so uploads not tied to a dialog do not send it.
        if (!TextUtils.isEmpty(dialogId)) {
            params.put("dialog_id", dialogId);
        }
        return FileOperationData.create(post(URL_FILE_CREATE, params));
    }

    public FileOperationData addLibraryFile(boolean isUpdate, int mountId, String fullPath, String filehash, long filesize) {
        // A library upload has no create dateline and no dialog, so 0 and "" are passed, and
        // dialog_id is left out.
        return addFile(isUpdate, mountId, fullPath, filehash, filesize, 0, "");
    }

    public AsyncTask addFileAsync(final boolean isUpdate, final int mountId, final String fullPath, final String filehash,
                                  final long filesize, DataListener listener) {
        // The api id follows the same empty-filehash test as addFile, so the listener sees the
        // folder id when a folder is created.
        return execute(TextUtils.isEmpty(filehash) ? API_ID_CREATE_FOLDER : API_ID_ADD_FILE, listener, new RequestRunner() {
            @Override
            public Object run() {
                return addLibraryFile(isUpdate, mountId, fullPath, filehash, filesize);
            }
        });
    }

    public AsyncTask addFileAsync(boolean isUpdate, int mountId, String fullPath, String filehash, long filesize,
                                  DataListener listener, Context context) {
        // The context is not used; this simply calls the overload without it.
        return addFileAsync(isUpdate, mountId, fullPath, filehash, filesize, listener);
    }

    /**
     * 把文件加入上传队列
     */
    public void uploadLibraryFile(int mountId, String fullPath, Uri uri, long fileSize, int isSync, String filehash,
                                  long dateline) {
        // No server request is made here. The file goes to NetManager's upload queue with an empty
        // last argument, and nothing is returned.
        NetManager.getInstance().addUploadInfo(CustomApplication.getInstance(), mountId, fullPath, uri, fileSize,
                isSync, filehash, dateline, "");
    }

    public AsyncTask renameFileAsync(final FileData fileData, final String newName, DataListener listener) {
        return execute(API_ID_RENAME, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                // Mount and path come from the FileData; only the new name is sent separately.
                params.put("mount_id", String.valueOf(fileData.getMountId()));
                params.put("fullpath", fileData.getFullpath());
                params.put("newname", newName);
                return FileOperationData.create(post(URL_FILE_RENAME, params));
            }
        });
    }

    /**
     * A JSON array string of the full paths in list order. An empty list gives "[]".
     */
    private static String fullpaths(ArrayList<FileData> list) {
        JSONArray array = new JSONArray();
        for (FileData data : list) {
            array.put(data.getFullpath());
        }
        return array.toString();
    }

    public AsyncTask batchDeleteFileAsync(final int mountId, final ArrayList<FileData> list, DataListener listener) {
        return execute(API_ID_DELETE_FILES, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("mount_id", String.valueOf(mountId));
                // All paths go in one request, so the status covers the batch as a whole.
                params.put("fullpaths", fullpaths(list));
                return createBaseData(post(URL_FILE_DELETE, params));
            }
        });
    }

    /**
     * path selects the copy or move endpoint. from_mount_id is the source library and mount_id the
     * target.
     */
    private AsyncTask copyOrMove(final String path, DataListener listener, final int fromMountId,
                                 final ArrayList<FileData> list, final int targetMountId, final String targetPath) {
        return execute(API_ID_COPY_MOVE, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("from_mount_id", String.valueOf(fromMountId));
                params.put("fullpaths", fullpaths(list));
                params.put("mount_id", String.valueOf(targetMountId));
                params.put("target", targetPath);
                return OperationListData.create(post(path, params));
            }
        });
    }

    public AsyncTask fileBatchCopy(DataListener listener, int fromMountId, ArrayList<FileData> list, int targetMountId,
                                   String targetPath) {
        // Copies into targetPath of targetMountId through the shared helper.
        return copyOrMove(URL_FILE_COPY, listener, fromMountId, list, targetMountId, targetPath);
    }

    public AsyncTask fileBatchMove(DataListener listener, int fromMountId, ArrayList<FileData> list, int targetMountId,
                                   String targetPath) {
        // Same parameters as the copy, posted to the move endpoint.
        return copyOrMove(URL_FILE_MOVE, listener, fromMountId, list, targetMountId, targetPath);
    }

    /**
     * 由链接离线下载到库中
     */
    public AsyncTask createOffline(final int mountId, final String path, final String fileName, final String link,
                                   final String hash, DataListener listener) {
        return execute(API_ID_CREATE_OFFLINE, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("mount_id", String.valueOf(mountId));
                // Joined as is with no separator added, so "/docs/" + "a.zip" gives "/docs/a.zip".
                params.put("fullpath", path + fileName);
                params.put("url", link);
                params.put("hash", hash);
                return createBaseData(post(URL_FILE_OFFLINE, params));
            }
        });
    }

    /**
     * 加锁 / 解锁；成功时 obj 为改过 lock 状态的文件
     */
    public BaseData lock(String fullPath, int mountId, FileData fileData) {
        HashMap<String, String> params = newParams();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", fullPath);
        // The direction comes from the current lock value: above 0 sends "unlock", otherwise
        // "lock".
        params.put("lock", fileData.getLock() > 0 ? "unlock" : "lock");
        BaseData data = createBaseData(post(URL_FILE_LOCK, params));
        if (data != null && data.getCode() == 200) {
            // The same FileData object is attached as obj, only on a 200.
            data.setObj(fileData);
        }
        return data;
    }

    public AsyncTask lock(final String fullPath, final int mountId, final FileData fileData, DataListener listener) {
        return execute(API_ID_LOCK, listener, new RequestRunner() {
            @Override
            public Object run() {
                // Calls the synchronous lock, so obj is set the same way for listeners.
                return lock(fullPath, mountId, fileData);
            }
        });
    }

    public AsyncTask fileExist(final String hash, final int mountId, final int dir, DataListener listener) {
        return execute(API_ID_FILE_EXIST, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("hash", hash);
                params.put("mount_id", String.valueOf(mountId));
                params.put("dir", String.valueOf(dir));
                // dir is sent as a decimal string. The reply is parsed as RedirectData.
                return RedirectData.create(get(URL_FILE_EXIST, params));
            }
        });
    }

    public RedirectData getPermissionOfList(int mountId, String fullPath) {
        HashMap<String, String> params = newParams();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", fullPath);
        // The synchronous form sends only mount_id and fullpath. The asynchronous overload adds
        // dir, action and an optional hash.
        return RedirectData.create(get(URL_FILE_PERMISSION, params));
    }

    public AsyncTask getPermissionOfList(DataListener listener, final int mountId, final String fullPath, final int dir,
                                         final int action, final String hash) {
        return execute(API_ID_PERMISSION_OF_LIST, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("mount_id", String.valueOf(mountId));
                params.put("fullpath", fullPath);
                params.put("dir", String.valueOf(dir));
                params.put("action", String.valueOf(action));
                // hash is left out when empty, so the sign covers only the parameters that are
                // sent.
                if (!TextUtils.isEmpty(hash)) {
                    params.put("hash", hash);
                }
                return RedirectData.create(get(URL_FILE_PERMISSION, params));
            }
        });
    }

    public AsyncTask setFilePermission(DataListener listener, final int mountId, final String fullPath,
                                       final String permissions, final boolean isGroup) {
        return execute(API_ID_SET_FILE_PERMISSION, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("mount_id", String.valueOf(mountId));
                params.put("fullpath", fullPath);
                // isGroup picks the parameter name. The permissions string is sent without
                // changes.
                params.put(isGroup ? "group_permission" : "member_permission", permissions);
                return createBaseData(post(URL_FILE_SET_PERMISSION, params));
            }
        });
    }

    public AsyncTask getMemberFolderPermission(final int mountId, final String fullPath, DataListener listener) {
        return execute(API_ID_MEMBER_FOLDER_PERMISSION, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("mount_id", String.valueOf(mountId));
                params.put("fullpath", fullPath);
                // Parsed as member entries. The group variant below uses a separate parser and
                // endpoint.
                return FolderPermissionListData.createMemberPermission(get(URL_FILE_MEMBER_PERMISSION, params));
            }
        });
    }

    public AsyncTask getGroupFolderPermission(final int mountId, final String fullPath, DataListener listener) {
        return execute(API_ID_GROUP_FOLDER_PERMISSION, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("mount_id", String.valueOf(mountId));
                params.put("fullpath", fullPath);
                // Parsed as group entries with the group endpoint, otherwise identical to the
                // member call.
                return FolderPermissionListData.createGroupPermission(get(URL_FILE_GROUP_PERMISSION, params));
            }
        });
    }

    public AsyncTask fileSearch(DataListener listener, final String keyword, final int mountId) {
        return execute(API_ID_FILE_SEARCH, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("keyword", keyword);
                params.put("mount_id", String.valueOf(mountId));
                // The parser gets an empty path, because search results are not tied to one
                // folder.
                return FileListData.create(get(URL_FILE_SEARCH, params), "", mountId);
            }
        });
    }

    public AsyncTask getHistory(DataListener listener, final int mountId, final String fullPath) {
        return execute(API_ID_HISTORY, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("mount_id", String.valueOf(mountId));
                params.put("fullpath", fullPath);
                // Returns the version history of one path, parsed as HistoryDataList.
                return HistoryDataList.create(get(URL_FILE_HISTORY, params));
            }
        });
    }

    public AsyncTask revert(final String fullPath, final int mountId, final String hid, DataListener listener) {
        return execute(API_ID_REVERT, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("mount_id", String.valueOf(mountId));
                params.put("fullpath", fullPath);
                // hid selects the version to restore.
                params.put("hid", hid);
                return createBaseData(post(URL_FILE_REVERT, params));
            }
        });
    }

    public AsyncTask getFileLink(DataListener listener, final int action, final FileData fileData, final String deadline,
                                 final String permission, final String password, final String scope, final String day) {
        return execute(API_ID_FILE_LINK, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("mount_id", String.valueOf(fileData.getMountId()));
                params.put("fullpath", fileData.getFullpath());
                params.put("deadline", deadline);
                // The permission argument is sent under the key "auth". action is not sent; it is
                // given only to the parser, together with fileData.
                params.put("auth", permission);
                params.put("password", password);
                params.put("scope", scope);
                params.put("day", day);
                return ShareLinkData.create(post(URL_FILE_LINK, params), action, fileData);
            }
        });
    }

    public AsyncTask addFavorities(DataListener listener, final int mountId, final String fullPath, final int type) {
        return execute(API_ID_ADD_FAVORITE, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("mount_id", String.valueOf(mountId));
                params.put("fullpath", fullPath);
                // type is sent as a decimal string next to the file's mount and path.
                params.put("type", String.valueOf(type));
                return createBaseData(post(URL_FILE_FAVORITE_ADD, params));
            }
        });
    }

    public AsyncTask delFavorities(DataListener listener, final int mountId, final String fullPath, final int type) {
        return execute(API_ID_DEL_FAVORITE, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("mount_id", String.valueOf(mountId));
                params.put("fullpath", fullPath);
                // Same parameters as adding, posted to the delete endpoint.
                params.put("type", String.valueOf(type));
                return createBaseData(post(URL_FILE_FAVORITE_DEL, params));
            }
        });
    }

    // ---------------- 库 ----------------

    /**
     * 在企业中新建库
     */
    public CompareMount createLibrary(int entId, String name) {
        HashMap<String, String> params = newParams();
        params.put("ent_id", String.valueOf(entId));
        // The name is sent as org_name. The reply is parsed into a CompareMount.
        params.put("org_name", name);
        return CompareMount.create(post(URL_ORG_CREATE, params));
    }

    public CompareMount getLibInfo(int mountId, int orgId) {
        HashMap<String, String> params = newParams();
        params.put("mount_id", String.valueOf(mountId));
        // Sends both the mount id and the org id.
        params.put("org_id", String.valueOf(orgId));
        return CompareMount.create(get(URL_ORG_INFO, params));
    }

    public AsyncTask getLibInfo(final int mountId, final int orgId, DataListener listener) {
        return execute(API_ID_LIB_INFO, listener, new RequestRunner() {
            @Override
            public Object run() {
                // Runs the synchronous lookup on the task.
                return getLibInfo(mountId, orgId);
            }
        });
    }

    /**
     * Posts one org field. The three public changers share API_ID_CHANGE_LIB_INFO, so a listener
     * cannot tell them apart by id.
     */
    private AsyncTask updateOrg(DataListener listener, final int orgId, final String key, final String value) {
        return execute(API_ID_CHANGE_LIB_INFO, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("org_id", String.valueOf(orgId));
                params.put(key, value);
                return CompareMount.create(post(URL_ORG_UPDATE, params));
            }
        });
    }

    public AsyncTask changeOrgName(DataListener listener, int orgId, String name) {
        return updateOrg(listener, orgId, "org_name", name);
    }

    public AsyncTask changeCLoudDesc(DataListener listener, int orgId, String description) {
        return updateOrg(listener, orgId, "org_description", description);
    }

    public AsyncTask changeCLoudLogo(DataListener listener, int orgId, String logo) {
        return updateOrg(listener, orgId, "org_logo", logo);
    }

    public AsyncTask deleteLib(DataListener listener, final int orgId) {
        return execute(API_ID_DELETE_LIB, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("org_id", String.valueOf(orgId));
                // orgId is handed to the parser along with the response. Quitting does the same.
                return QuitLibData.create(post(URL_ORG_DELETE, params), orgId);
            }
        });
    }

    public AsyncTask quitLib(DataListener listener, final int orgId) {
        return execute(API_ID_QUIT_LIB, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("org_id", String.valueOf(orgId));
                // Same shape as deleteLib, posted to the quit endpoint.
                return QuitLibData.create(post(URL_ORG_QUIT, params), orgId);
            }
        });
    }

    public void initLibLogList() throws GKException {
        // Throws on a null result or a code other than 200. The logo cache is written only on
        // success.
        LibLogoListData data = LibLogoListData.create(get(URL_ORG_LOGOS, newParams()));
        if (data == null) {
            throw new GKException("initLibLogList LibLogoListData null");
        }
        if (data.getCode() != 200) {
            throw new GKException(data.getCode());
        }
        YKUtilOffline.setCacheLibLogo(data);
    }

    public EntRoleListData getRolesData(int entId) {
        HashMap<String, String> params = newParams();
        params.put("ent_id", String.valueOf(entId));
        EntRoleListData data = EntRoleListData.create(get(URL_ENT_ROLES, params));
        // Cached only on a 200. The raw result, possibly null, is returned either way.
        if (data != null && data.getCode() == 200) {
            YKUtilOffline.setCacheEntDataList(data);
        }
        return data;
    }

    public RelativeMemberListData getMemberRelative(int orgId, boolean showGroup, boolean showInfo) {
        HashMap<String, String> params = newParams();
        params.put("org_id", String.valueOf(orgId));
        // Both flags are sent as "1" or "0".
        params.put("show_group", showGroup ? "1" : "0");
        params.put("show_info", showInfo ? "1" : "0");
        return RelativeMemberListData.create(get(URL_ORG_MEMBERS, params));
    }

    public AsyncTask getMemberRelative(final int orgId, final boolean showGroup, final boolean showInfo,
                                       DataListener listener) {
        return execute(API_ID_MEMBER_RELATIVE, listener, new RequestRunner() {
            @Override
            public Object run() {
                return getMemberRelative(orgId, showGroup, showInfo);
            }
        });
    }

    public RelativeGroupListData getGroupRelative(int orgId, boolean showInfo) {
        HashMap<String, String> params = newParams();
        params.put("org_id", String.valueOf(orgId));
        // The flag is sent as "1" or "0".
        params.put("show_info", showInfo ? "1" : "0");
        return RelativeGroupListData.create(get(URL_ORG_GROUPS, params));
    }

    public AsyncTask getGroupRelative(final int orgId, final boolean showInfo, DataListener listener) {
        return execute(API_ID_GROUP_RELATIVE, listener, new RequestRunner() {
            @Override
            public Object run() {
                return getGroupRelative(orgId, showInfo);
            }
        });
    }

    public AsyncTask addLibraryMember(final int orgId, final String memberIds, final int roleId, DataListener listener) {
        return execute(API_ID_ADD_LIB_MEMBER, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("org_id", String.valueOf(orgId));
                // memberIds is sent as the caller's string, unchanged.
                params.put("member_ids", memberIds);
                params.put("role_id", String.valueOf(roleId));
                return RelativeMemberListData.create(post(URL_ORG_ADD_MEMBER, params));
            }
        });
    }

    public AsyncTask addLibraryMember(final int orgId, final ArrayList<MemberAndOutIdData> outIdDatas, final int roleId,
                                      DataListener listener) {
        return execute(API_ID_ADD_LIB_MEMBER, listener, new RequestRunner() {
            @Override
            public Object run() {
                // Collects each item's out id in list order and sends them comma-joined as out_ids
                // instead of member_ids, so out ids "a" and "b" become "a,b".
                ArrayList<String> outIds = new ArrayList<String>();
                for (MemberAndOutIdData data : outIdDatas) {
                    outIds.add(data.getOutId());
                }
                HashMap<String, String> params = newParams();
                params.put("org_id", String.valueOf(orgId));
                params.put("out_ids", join(outIds));
                params.put("role_id", String.valueOf(roleId));
                return RelativeMemberListData.create(post(URL_ORG_ADD_MEMBER, params));
            }
        });
    }

    public AsyncTask delLibraryMember(final int orgId, final String memberIds, DataListener listener) {
        return execute(API_ID_DEL_LIB_MEMBER, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("org_id", String.valueOf(orgId));
                params.put("member_ids", memberIds);
                // The reply is parsed as a single MemberData.
                return MemberData.create(post(URL_ORG_DEL_MEMBER, params));
            }
        });
    }

    public AsyncTask changeLibraryMemberRole(final int orgId, final String memberIds, final int roleId,
                                             DataListener listener) {
        return execute(API_ID_CHANGE_LIB_MEMBER_ROLE, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("org_id", String.valueOf(orgId));
                params.put("member_ids", memberIds);
                params.put("role_id", String.valueOf(roleId));
                // Several members can be changed at once through the memberIds string.
                return RelativeMemberListData.create(post(URL_ORG_MEMBER_ROLE, params));
            }
        });
    }

    public AsyncTask changeLibraryMemberState(final int orgId, final String memberIds, final int state,
                                              DataListener listener) {
        return execute(API_ID_CHANGE_LIB_MEMBER_STATE, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("org_id", String.valueOf(orgId));
                params.put("member_ids", memberIds);
                // state is sent as a decimal string.
                params.put("state", String.valueOf(state));
                return RelativeMemberListData.create(post(URL_ORG_MEMBER_STATE, params));
            }
        });
    }

    public AsyncTask changeLibraryGroup(final int entId, final int orgId, final int groupId, final int roleId,
                                        DataListener listener) {
        return execute(API_ID_CHANGE_LIB_GROUP, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                // Group calls also send ent_id, unlike the member calls on the same library.
                params.put("ent_id", String.valueOf(entId));
                params.put("org_id", String.valueOf(orgId));
                params.put("group_id", String.valueOf(groupId));
                params.put("role_id", String.valueOf(roleId));
                return RelativeGroupData.create(post(URL_ORG_GROUP_ROLE, params));
            }
        });
    }

    public AsyncTask delLibraryGroup(final int entId, final int orgId, final int groupId, DataListener listener) {
        return execute(API_ID_DEL_LIB_GROUP, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("ent_id", String.valueOf(entId));
                params.put("org_id", String.valueOf(orgId));
                // Identifies the group by enterprise, library and group id.
                params.put("group_id", String.valueOf(groupId));
                return RelativeGroupData.create(post(URL_ORG_DEL_GROUP, params));
            }
        });
    }

    // ---------------- 企业通讯录 ----------------

    public GroupListData getGroupTable(int entId, int start) {
        // start is a paging offset sent as a decimal string.
        HashMap<String, String> params = newParams();
        params.put("ent_id", String.valueOf(entId));
        params.put("start", String.valueOf(start));
        return GroupListData.create(get(URL_ENT_GROUPS, params));
    }

    public GroupListData getGroupFromGroup(int entId, int groupId) {
        HashMap<String, String> params = newParams();
        params.put("ent_id", String.valueOf(entId));
        // Same endpoint as getGroupTable, sending group_id instead of start.
        params.put("group_id", String.valueOf(groupId));
        return GroupListData.create(get(URL_ENT_GROUPS, params));
    }

    public MemberListData getMemberFromGroup(int entId, int groupId, int start, int size, String keyword, int showChild) {
        HashMap<String, String> params = newParams();
        params.put("ent_id", String.valueOf(entId));
        params.put("group_id", String.valueOf(groupId));
        params.put("start", String.valueOf(start));
        params.put("size", String.valueOf(size));
        // keyword is sent even when null or empty, and is signed as an empty value when null.
        params.put("keyword", keyword);
        params.put("show_child", String.valueOf(showChild));
        return MemberListData.create(get(URL_ENT_GROUP_MEMBERS, params));
    }

    public MemberListData getEntMembers(int entId, int start, String keyword) {
        HashMap<String, String> params = newParams();
        params.put("ent_id", String.valueOf(entId));
        params.put("start", String.valueOf(start));
        // Same endpoint as getEntMembersByIds, which sends member_ids instead of keyword.
        params.put("keyword", keyword);
        return MemberListData.create(get(URL_ENT_MEMBERS, params));
    }

    public MemberListData getEntMembersByIds(int entId, int start, String memberIds) {
        HashMap<String, String> params = newParams();
        params.put("ent_id", String.valueOf(entId));
        params.put("start", String.valueOf(start));
        // Same endpoint as getEntMembers, filtered by the id string instead of a keyword.
        params.put("member_ids", memberIds);
        return MemberListData.create(get(URL_ENT_MEMBERS, params));
    }

    public MemberListData getCommonMembersList(boolean showInfo) {
        HashMap<String, String> params = newParams();
        // No enterprise id is sent; only the flag, as "1" or "0".
        params.put("show_info", showInfo ? "1" : "0");
        return MemberListData.create(get(URL_ENT_COMMON_MEMBERS, params));
    }

    public MemberData getMemberInfo(int entId, int memberId) {
        HashMap<String, String> params = newParams();
        params.put("ent_id", String.valueOf(entId));
        // Synchronous lookup of one member in one enterprise.
        params.put("member_id", String.valueOf(memberId));
        return MemberData.create(get(URL_ENT_MEMBER_INFO, params));
    }

    public AsyncTask getMemberInfo(final int entId, final int memberId, DataListener listener) {
        return execute(API_ID_MEMBER_INFO, listener, new RequestRunner() {
            @Override
            public Object run() {
                // Runs the synchronous lookup on the task.
                return getMemberInfo(entId, memberId);
            }
        });
    }

    public AsyncTask getContactMemberGroups(final int entId, final int memberId, DataListener listener) {
        return execute(API_ID_CONTACT_MEMBER_GROUPS, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("ent_id", String.valueOf(entId));
                params.put("member_id", String.valueOf(memberId));
                // Returns the groups the member belongs to, parsed as GroupListData.
                return GroupListData.create(get(URL_ENT_MEMBER_GROUPS, params));
            }
        });
    }

    public AsyncTask searchContactMembers(final int entId, final int start, final String keyword, final int size,
                                          DataListener listener) {
        return execute(API_ID_SEARCH_CONTACT_MEMBERS, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("ent_id", String.valueOf(entId));
                params.put("start", String.valueOf(start));
                params.put("keyword", keyword);
                params.put("size", String.valueOf(size));
                MemberListData data = MemberListData.create(get(URL_ENT_SEARCH_MEMBERS, params));
                // The enterprise id is set on the result only when parsing gives a non-null
                // object.
                if (data != null) {
                    data.setEntIdForSearch(entId);
                }
                return data;
            }
        });
    }

    public AsyncTask addContactMember(final int entId, final String memberName, final String groupIds,
                                      final String email, final String phone, final String password,
                                      final int enablePublishNotice, final int enableCreateOrg,
                                      final int enableManageMember, DataListener listener) {
        return execute(API_ID_ADD_CONTACT_MEMBER, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("ent_id", String.valueOf(entId));
                params.put("member_name", memberName);
                params.put("group_ids", groupIds);
                params.put("email", email);
                params.put("phone", phone);
                params.put("password", password);
                // The three permission flags are sent as decimal strings.
                params.put("enable_publish_notice", String.valueOf(enablePublishNotice));
                params.put("enable_create_org", String.valueOf(enableCreateOrg));
                params.put("enable_manage_member", String.valueOf(enableManageMember));
                return MemberData.create(post(URL_ENT_ADD_MEMBER, params));
            }
        });
    }

    public AsyncTask updateContactMember(final int entId, final String memberId, final String groupIds,
                                         final int enablePublishNotice, final int enableCreateOrg, final String phone,
                                         DataListener listener) {
        return execute(API_ID_UPDATE_CONTACT_MEMBER, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("ent_id", String.valueOf(entId));
                // memberId is a string here, while getMemberInfo takes an int.
                params.put("member_id", memberId);
                params.put("group_ids", groupIds);
                params.put("enable_publish_notice", String.valueOf(enablePublishNotice));
                params.put("enable_create_org", String.valueOf(enableCreateOrg));
                params.put("phone", phone);
                return createBaseData(post(URL_ENT_UPDATE_MEMBER, params));
            }
        });
    }

    public AsyncTask delContactMember(final int entId, final String memberId, final int transferMemberId,
                                      DataListener listener) {
        return execute(API_ID_DEL_CONTACT_MEMBER, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("ent_id", String.valueOf(entId));
                params.put("member_id", memberId);
                // transfer_member_id is sent with the deletion request.
                params.put("transfer_member_id", String.valueOf(transferMemberId));
                return createBaseData(post(URL_ENT_DEL_MEMBER, params));
            }
        });
    }

    public AsyncTask removeGroupMember(final int entId, final int groupId, final String memberIds,
                                       DataListener listener) {
        return execute(API_ID_REMOVE_GROUP_MEMBER, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("ent_id", String.valueOf(entId));
                params.put("group_id", String.valueOf(groupId));
                params.put("member_ids", memberIds);
                // Removes members from one group only, not from the enterprise.
                return createBaseData(post(URL_ENT_DEL_GROUP_MEMBER, params));
            }
        });
    }

    public AsyncTask getMemberIdFromOutId(final int[] outIds, final int entId, DataListener listener) {
        return execute(API_ID_MEMBER_OUT_ID, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("ent_id", String.valueOf(entId));
                // The int array is comma-joined, so {7, 9} sends "7,9".
                params.put("out_ids", join(outIds));
                return MemberAndOutIdListData.create(get(URL_ENT_MEMBER_ID, params));
            }
        });
    }

    /**
     * The reverse of getMemberIdFromOutId, run synchronously with comma-joined member ids.
     */
    public MemberAndOutIdListData getOutIdFromMemberIdSync(int[] memberIds, int entId) {
        HashMap<String, String> params = newParams();
        params.put("ent_id", String.valueOf(entId));
        params.put("member_ids", join(memberIds));
        return MemberAndOutIdListData.create(get(URL_ENT_OUT_ID, params));
    }

    // ---------------- 对话（地址由 socket 服务器给出） ----------------

    private Bundle dialogRequest(String url, RequestMethod method, HashMap<String, String> params) {
        // Uses the full URL as given, without the API base, but with the same dateline, signing
        // and single 401 retry as other calls.
        return request(url, method, params);
    }

    /**
     * The map is built on the calling thread and only read inside the task. When messageList is
     * true, the reply is parsed as messages for the map's dialog_id, which is null if absent.
     * Otherwise only the status is parsed.
     */
    private AsyncTask dialogAsync(final int apiId, final String url, final RequestMethod method,
                                  final HashMap<String, String> params, DataListener listener,
                                  final boolean messageList) {
        return execute(apiId, listener, new RequestRunner() {
            @Override
            public Object run() {
                Bundle bundle = dialogRequest(url, method, params);
                return messageList ? DialogMessageListData.create(bundle, params.get("dialog_id"))
                        : createBaseData(bundle);
            }
        });
    }

    /**
     * Serialises the ids as a JSON array, so [3, 5] becomes "[3,5]".
     */
    private static String ids(ArrayList<Integer> ids) {
        return new JSONArray(ids).toString();
    }

    public AsyncTask getDialogInfo(final String url, final String dialogId, DataListener listener) {
        return execute(API_ID_DIALOG, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("dialog_id", dialogId);
                // dialogId is sent and also handed to the parser.
                return DialogData.create(dialogRequest(url, RequestMethod.GET, params), dialogId);
            }
        });
    }

    public AsyncTask getDialogMessageInfo(final String url, final String messageId, DataListener listener) {
        return execute(API_ID_DIALOG, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("message_id", messageId);
                // The parser gets an empty dialog id, because only a message id is sent.
                return DialogMessageListData.create(dialogRequest(url, RequestMethod.GET, params), "");
            }
        });
    }

    public AsyncTask createDialog(final int entId, final String url, final String name, final String type,
                                  final int creator, final ArrayList<Integer> members, final String files,
                                  DataListener listener) {
        return execute(API_ID_CREATE_DIALOG, listener, new RequestRunner() {
            @Override
            public Object run() {
                HashMap<String, String> params = newParams();
                params.put("ent_id", String.valueOf(entId));
                params.put("name", name);
                params.put("type", type);
                params.put("creator", String.valueOf(creator));
                // members is sent as a JSON array. The creator is sent as a decimal string.
                params.put("member", ids(members));
                params.put("file", files);
                // entId is handed to the parser, not dialogId.
                return DialogData.create(dialogRequest(url, RequestMethod.POST, params), entId);
            }
        });
    }

    public AsyncTask sendFile(int entId, String url, ArrayList<Integer> receivers, String files, String permission,
                              DataListener listener) {
        HashMap<String, String> params = newParams();
        params.put("ent_id", String.valueOf(entId));
        // Receivers go as a JSON array, and files and permission as given strings. The map is
        // built before the task is created.
        params.put("receiver", ids(receivers));
        params.put("file", files);
        params.put("permission", permission);
        return dialogAsync(API_ID_DIALOG, url, RequestMethod.POST, params, listener, false);
    }

    public AsyncTask setDialogTopic(String url, String dialogId, String name, DataListener listener) {
        HashMap<String, String> params = newParams();
        params.put("dialog_id", dialogId);
        params.put("name", name);
        // Sends the dialog id and the new name to the caller's URL.
        return dialogAsync(API_ID_DIALOG, url, RequestMethod.POST, params, listener, false);
    }

    public AsyncTask deleteDialog(String url, String dialogId, DataListener listener) {
        HashMap<String, String> params = newParams();
        params.put("dialog_id", dialogId);
        // Sent with the DELETE method to the caller's URL.
        return dialogAsync(API_ID_DIALOG, url, RequestMethod.DELETE, params, listener, false);
    }

    public AsyncTask addDialogMember(String url, ArrayList<Integer> memberIds, DataListener listener) {
        HashMap<String, String> params = newParams();
        params.put("member", ids(memberIds));
        // Sends the same parameters and method as deleteDialogMember, so the URL alone sets the
        // action.
        return dialogAsync(API_ID_DIALOG, url, RequestMethod.POST, params, listener, false);
    }

    public AsyncTask deleteDialogMember(String url, ArrayList<Integer> memberIds, DataListener listener) {
        HashMap<String, String> params = newParams();
        params.put("member", ids(memberIds));
        // The same request shape as adding a member. Only the URL differs.
        return dialogAsync(API_ID_DIALOG, url, RequestMethod.POST, params, listener, false);
    }

    public AsyncTask setDialogStick(String url, int stick, DataListener listener) {
        HashMap<String, String> params = newParams();
        params.put("stick", String.valueOf(stick));
        // stick is sent as a decimal string to the caller's URL.
        return dialogAsync(API_ID_DIALOG, url, RequestMethod.POST, params, listener, false);
    }

    public AsyncTask setDialogNotDisturb(String url, int notDisturb, DataListener listener) {
        HashMap<String, String> params = newParams();
        params.put("notdisturb", String.valueOf(notDisturb));
        // Sent under the key "notdisturb".
        return dialogAsync(API_ID_DIALOG, url, RequestMethod.POST, params, listener, false);
    }

    /**
     * Shared by the four public wrappers below; only the URL decides which list comes back.
     * max_dateline is a separate key, so request still adds its own dateline.
     */
    private AsyncTask messageList(String url, String dialogId, long maxDateline, DataListener listener) {
        HashMap<String, String> params = newParams();
        params.put("dialog_id", dialogId);
        params.put("max_dateline", String.valueOf(maxDateline));
        return dialogAsync(API_ID_DIALOG, url, RequestMethod.GET, params, listener, true);
    }

    public AsyncTask getFavoriteMessage(String url, String dialogId, long maxDateline, DataListener listener) {
        // Loads the list from the caller's URL through messageList.
        return messageList(url, dialogId, maxDateline, listener);
    }

    public AsyncTask getMessageAt(String url, String dialogId, long maxDateline, DataListener listener) {
        return messageList(url, dialogId, maxDateline, listener);
    }

    public AsyncTask getMessageFile(String url, String dialogId, long maxDateline, DataListener listener) {
        return messageList(url, dialogId, maxDateline, listener);
    }

    public AsyncTask getMessageUrl(String url, String dialogId, long maxDateline, DataListener listener) {
        return messageList(url, dialogId, maxDateline, listener);
    }

    public AsyncTask addFavoriteMessage(String url, DataListener listener) {
        // Only the token is sent, plus the dateline and sign that request adds. The URL carries
        // the target.
        return dialogAsync(API_ID_DIALOG, url, RequestMethod.POST, newParams(), listener, false);
    }

    public AsyncTask deleteFavoriteMessage(String url, DataListener listener) {
        // Same as adding, but sent with DELETE.
        return dialogAsync(API_ID_DIALOG, url, RequestMethod.DELETE, newParams(), listener, false);
    }

    public AsyncTask getNoticeReadership(String url, String messageId, DataListener listener) {
        HashMap<String, String> params = newParams();
        // The reply is parsed only for its status.
        params.put("message_id", messageId);
        return dialogAsync(API_ID_DIALOG, url, RequestMethod.GET, params, listener, false);
    }

    /**
     * @param direction "up" 取 dateline 之前的消息，"down" 取之后的
     */
    public DialogMessageListData getMessageInDialog(String url, String dialogId, long dateline, int size,
                                                    String direction, boolean includeSelf) {
        // The dateline here is the message boundary, and because the key is present, request also
        // signs it instead of the current time. includeSelf is sent as "1" or "0".
        HashMap<String, String> params = newParams();
        params.put("dialog_id", dialogId);
        params.put("dateline", String.valueOf(dateline));
        params.put("size", String.valueOf(size));
        params.put("direction", direction);
        params.put("include", includeSelf ? "1" : "0");
        return DialogMessageListData.create(dialogRequest(url, RequestMethod.GET, params), dialogId);
    }

    public AsyncTask getMessageInDialog(final String url, final String dialogId, final long dateline, final int size,
                                        final String direction, final boolean includeSelf, DataListener listener) {
        return execute(API_ID_DIALOG, listener, new RequestRunner() {
            @Override
            public Object run() {
                // Runs the synchronous query on the task.
                return getMessageInDialog(url, dialogId, dateline, size, direction, includeSelf);
            }
        });
    }

    public DialogReadListData getDialogsRead(String url, long dateline) {
        HashMap<String, String> params = newParams();
        // The caller's dateline is the one request signs, because the key is already present.
        params.put("dateline", String.valueOf(dateline));
        return DialogReadListData.create(dialogRequest(url, RequestMethod.GET, params));
    }

    public DialogSettingListData getDialogsSetting(String url, long dateline) {
        HashMap<String, String> params = newParams();
        // As with getDialogsRead, the caller's dateline is kept and signed.
        params.put("dateline", String.valueOf(dateline));
        return DialogSettingListData.create(dialogRequest(url, RequestMethod.GET, params));
    }
}
