/*
 * Builds REST endpoint URLs for a conferencing back end and sends requests through one shared
 * HttpUtilVolley, pairing each request with a callback bean that receives the reply. Static state
 * picks the environment: setENV maps a key to a base URL and a query suffix, and most request
 * methods read BASE_URL and ENV_VALUE when they are called, so switching environments only affects
 * requests built afterwards. init must run before any request method, because it creates the
 * HttpUtilVolley they all use. Several methods read the logged-in user id from CacheData and send
 * nothing while it is 0. Default timeout and retry values live as statics in HttpUtilVolley and
 * are read and changed here.
 */
package com.cydelix.tangnetwork.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.cydelix.tangnetwork.broadcast.IBroadcastManager;
import com.cydelix.tangnetwork.callbackBean.CbApplyNew;
import com.cydelix.tangnetwork.callbackBean.CbBoxAccountStatus;
import com.cydelix.tangnetwork.callbackBean.CbCancelReservConf;
import com.cydelix.tangnetwork.callbackBean.CbCheckUserInConference;
import com.cydelix.tangnetwork.callbackBean.CbConfLink;
import com.cydelix.tangnetwork.callbackBean.CbGetBoxVersion;
import com.cydelix.tangnetwork.callbackBean.CbGetConfBaseInfo;
import com.cydelix.tangnetwork.callbackBean.CbGetConfCallstring;
import com.cydelix.tangnetwork.callbackBean.CbGetConfInviteeInfo;
import com.cydelix.tangnetwork.callbackBean.CbGetConfList;
import com.cydelix.tangnetwork.callbackBean.CbGetConfSummaryList;
import com.cydelix.tangnetwork.callbackBean.CbGetConferenceList;
import com.cydelix.tangnetwork.callbackBean.CbGetContactsList;
import com.cydelix.tangnetwork.callbackBean.CbGetEnterpriseContacts;
import com.cydelix.tangnetwork.callbackBean.CbGetInviteeInfo;
import com.cydelix.tangnetwork.callbackBean.CbGetMobileVersion;
import com.cydelix.tangnetwork.callbackBean.CbGetSearchContacts;
import com.cydelix.tangnetwork.callbackBean.CbGetSiteConfig;
import com.cydelix.tangnetwork.callbackBean.CbGetSpaceList;
import com.cydelix.tangnetwork.callbackBean.CbGetStartArrange;
import com.cydelix.tangnetwork.callbackBean.CbGetUploadAddressBook;
import com.cydelix.tangnetwork.callbackBean.CbGetUserIcon;
import com.cydelix.tangnetwork.callbackBean.CbGetUserInfo;
import com.cydelix.tangnetwork.callbackBean.CbLogin;
import com.cydelix.tangnetwork.callbackBean.CbLogout;
import com.cydelix.tangnetwork.callbackBean.CbMeetingInfo;
import com.cydelix.tangnetwork.callbackBean.CbModifyByPhone;
import com.cydelix.tangnetwork.callbackBean.CbModifyUserInfo;
import com.cydelix.tangnetwork.callbackBean.CbMonitorServer;
import com.cydelix.tangnetwork.callbackBean.CbPhoneCode;
import com.cydelix.tangnetwork.callbackBean.CbPhoneCodeNew;
import com.cydelix.tangnetwork.callbackBean.CbRemoteServerList;
import com.cydelix.tangnetwork.callbackBean.CbResetByEmail;
import com.cydelix.tangnetwork.callbackBean.CbResetByPhone;
import com.cydelix.tangnetwork.callbackBean.CbResetPassword;
import com.cydelix.tangnetwork.callbackBean.CbResetPasswordNew;
import com.cydelix.tangnetwork.callbackBean.CbResetRequestNew;
import com.cydelix.tangnetwork.callbackBean.CbSiteLogin;
import com.cydelix.tangnetwork.callbackBean.CbValidActiveCodeNew;
import com.cydelix.tangnetwork.callbackBean.CbVerifyPhoneCode;
import com.cydelix.tangnetwork.callbackBean.CbVerifyPhoneCodeNew;
import com.cydelix.tangnetwork.callbackBean.CbVerifyResetPhoneCode;
import com.cydelix.tangnetwork.http.req.ReqApplyNew;
import com.cydelix.tangnetwork.http.req.ReqBoxAccountStatus;
import com.cydelix.tangnetwork.http.req.ReqCancelReservConf;
import com.cydelix.tangnetwork.http.req.ReqCheckUserInConference;
import com.cydelix.tangnetwork.http.req.ReqConfLink;
import com.cydelix.tangnetwork.http.req.ReqConferenceList;
import com.cydelix.tangnetwork.http.req.ReqContactsList;
import com.cydelix.tangnetwork.http.req.ReqGetUserInfo;
import com.cydelix.tangnetwork.http.req.ReqJoinConferenceData;
import com.cydelix.tangnetwork.http.req.ReqLoginData;
import com.cydelix.tangnetwork.http.req.ReqModifyByPhone;
import com.cydelix.tangnetwork.http.req.ReqRegistActiveCode;
import com.cydelix.tangnetwork.http.req.ReqRegistActiveCodeNew;
import com.cydelix.tangnetwork.http.req.ReqResetByEmail;
import com.cydelix.tangnetwork.http.req.ReqResetByPhone;
import com.cydelix.tangnetwork.http.req.ReqResetPwd;
import com.cydelix.tangnetwork.http.req.ReqResetPwdNew;
import com.cydelix.tangnetwork.http.req.ReqResetRequestNew;
import com.cydelix.tangnetwork.http.req.ReqSiteLoginData;
import com.cydelix.tangnetwork.http.req.ReqStartArrange;
import com.cydelix.tangnetwork.http.req.ReqTimelyConfList;
import com.cydelix.tangnetwork.http.req.ReqUploadAddressBook;
import com.cydelix.tangnetwork.http.req.ReqValidActiveCodeNew;
import com.cydelix.tangnetwork.http.req.ReqValidRegistActiveCodeNew;
import com.cydelix.tangnetwork.http.req.ReqVerfyModifyPhoneCode;
import com.cydelix.tangnetwork.http.req.ReqVerfyPhoneCode;
import com.cydelix.tangnetwork.http.req.ReqVerfyResetPhoneCode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainHttp {
    /**
     * Environment keys accepted by setENV; it lower-cases its input before looking it up, so every
     * key here is lower-case.
     */
    public static final String ENV_OFFLINE = "env_offline";
    public static final String ENV_EASY = "env_sz_easy";
    public static final String ENV_FOX = "env_sz_fox";
    public static final String LANGUAGE_CHINESE = "zh_CN";
    public static final String LANGUAGE_ENGLISH = "en-us";
    /**
     * The one-letter keys are the online environments; isOnlineENV treats any one-character ENV as
     * online, and DEPLOYMENT_MAP maps deployment ids 1 to 5 onto these five keys.
     */
    public static final String ENV_ONLINE_A = "a";
    public static final String ENV_ONLINE_B = "b";
    public static final String ENV_ONLINE_C = "c";
    public static final String ENV_ONLINE_D = "d";
    public static final String ENV_ONLINE_E = "e";

    public static final String ENV_SZ_A = "env_sz_a";
    public static final String ENV_SZ_B = "env_sz_b";
    public static final String ENV_SZ_D = "env_sz_d";

    public static final String ENV_BETA = "env_beta";

    public static final String ENV_BJ_17 = "env_bj_17";
    public static final String ENV_BJ_371 = "env_bj_371";
    public static final String ENV_BJ_381 = "env_bj_381";
    public static final String ENV_BJ_382 = "env_bj_382";
    public static final String ENV_BJ_383 = "env_bj_383";
    public static final String ENV_BJ_384 = "env_bj_384";
    public static final String ENV_BJ_385 = "env_bj_385";

    /**
     * One base URL per environment; the five online keys all share BASE_URL_ONLINE and differ only
     * in the query suffix stored in ENV_VALUE_MAP.
     */
    private static final String BASE_URL_EASY = "https://easy-uniform.meet-platform.example/rest";
    private static final String BASE_URL_FOX = "https://fox-uniform.meet-platform.example/rest";
    private static final String BASE_URL_ONLINE = "https://uniform.meet-platform.example/rest";
    private static final String BASE_URL_OFFLINE = "https://uniformm.meet-platform.example/rest";
    private static final String BASE_URL_BETA = "https://uniformmb.meet-platform.example/rest";
    private static final String BASE_URL_SZ_A = "https://testa-uniform.meet-platform-test.example/rest";
    private static final String BASE_URL_SZ_B = "https://testb-uniform.meet-platform-test.example/rest";
    private static final String BASE_URL_SZ_D = "https://testd-uniform.meet-platform-test.example/rest";
    private static final String BASE_URL_BJ_17 = "https://uniform-bj17.meet-platform.example/rest";
    private static final String BASE_URL_BJ_371 = "https://test37-uniform-d.meet-platform.example/rest";
    private static final String BASE_URL_BJ_381 = "https://uniform-bj381.meet-platform.example/rest";
    private static final String BASE_URL_BJ_382 = "https://uniform-bj382.meet-platform.example/rest";
    private static final String BASE_URL_BJ_383 = "https://uniform-bj383.meet-platform.example/rest";
    private static final String BASE_URL_BJ_384 = "https://uniform-bj384.meet-platform.example/rest";
    private static final String BASE_URL_BJ_385 = "https://uniform-bj385.meet-platform.example/rest";

    /**
     * Created by init; request methods call it without a null check, so calling one before init
     * throws NullPointerException.
     */
    private HttpUtilVolley mHttpUtilVolley;
    private IBroadcastManager m_broadcastManager;

    /**
     * Static defaults until setENV runs: online base URL, key "e", and because static fields
     * initialize in textual order ENV is set first, giving ENV_VALUE "?yhy_p=e".
     */
    private static String BASE_URL = BASE_URL_ONLINE;
    private static String ENV = ENV_ONLINE_E;
    private static String ENV_VALUE = "?yhy_p=" + ENV;
    /**
     * Client protocol version sent in the bodies of the "New" requests and as a path segment by
     * getUserIcon.
     */
    private static final String CLIENT_PV = "3.3";
    /**
     * Because the prefix starts with '?', a non-empty ENV_VALUE opens the query string;
     * getEnterpriseContacts and searchAddressBook therefore add their own parameters with '&' when
     * the suffix is present and with '?' when it is empty.
     */
    private static final String ENV_BASE = "?yhy_p=";
    /**
     * Shared mutable lookup tables filled once by the static block; setENV, getENVByDeployment and
     * every MainHttp instance read the same maps, and being protected they can also be changed
     * from subclasses or the same package.
     */
    protected static HashMap<String, String> ENV_URL_MAP = new HashMap<>();
    protected static HashMap<String, String> ENV_VALUE_MAP = new HashMap<>();
    protected static HashMap<Long, String> DEPLOYMENT_MAP = new HashMap<>();

    /**
     * Fixed absolute URL that does not follow the selected environment, unlike the BASE_URL-based
     * path in checkBoxAccountStatus.
     */
    public static final String BOX_ACCOUNT_CHECK_URL = "https://meetservice.meet-platform.example/rest/account/box/checkBoxAccount";

    /**
     * Uses the runtime class, so a subclass logs under its own simple name, while the static tag
     * stays "MainHttp".
     */
    private String Tag = this.getClass().getSimpleName();
    public static final String tag = "MainHttp";

    static {
        // Each online key maps to the shared online base URL and to "?yhy_p=" plus the key itself;
        // for example key "c" gives suffix "?yhy_p=c".
        ENV_URL_MAP.put(ENV_ONLINE_A, BASE_URL_ONLINE);
        ENV_VALUE_MAP.put(ENV_ONLINE_A, ENV_BASE + ENV_ONLINE_A);
        ENV_URL_MAP.put(ENV_ONLINE_B, BASE_URL_ONLINE);
        ENV_VALUE_MAP.put(ENV_ONLINE_B, ENV_BASE + ENV_ONLINE_B);
        ENV_URL_MAP.put(ENV_ONLINE_C, BASE_URL_ONLINE);
        ENV_VALUE_MAP.put(ENV_ONLINE_C, ENV_BASE + ENV_ONLINE_C);
        ENV_URL_MAP.put(ENV_ONLINE_D, BASE_URL_ONLINE);
        ENV_VALUE_MAP.put(ENV_ONLINE_D, ENV_BASE + ENV_ONLINE_D);
        ENV_URL_MAP.put(ENV_ONLINE_E, BASE_URL_ONLINE);
        ENV_VALUE_MAP.put(ENV_ONLINE_E, ENV_BASE + ENV_ONLINE_E);

        // All non-online environments get an empty suffix, so URLs built with getENVValue() carry
        // no query string in them.
        ENV_URL_MAP.put(ENV_BETA, BASE_URL_BETA);
        ENV_VALUE_MAP.put(ENV_BETA, "");

        ENV_URL_MAP.put(ENV_OFFLINE, BASE_URL_OFFLINE);
        ENV_VALUE_MAP.put(ENV_OFFLINE, "");

        ENV_URL_MAP.put(ENV_SZ_A, BASE_URL_SZ_A);
        ENV_VALUE_MAP.put(ENV_SZ_A, "");

        ENV_URL_MAP.put(ENV_SZ_B, BASE_URL_SZ_B);
        ENV_VALUE_MAP.put(ENV_SZ_B, "");

        ENV_URL_MAP.put(ENV_SZ_D, BASE_URL_SZ_D);
        ENV_VALUE_MAP.put(ENV_SZ_D, "");

        ENV_URL_MAP.put(ENV_EASY, BASE_URL_EASY);
        ENV_VALUE_MAP.put(ENV_EASY, "");

        ENV_URL_MAP.put(ENV_FOX, BASE_URL_FOX);
        ENV_VALUE_MAP.put(ENV_FOX, "");

        ENV_URL_MAP.put(ENV_BJ_17, BASE_URL_BJ_17);
        ENV_VALUE_MAP.put(ENV_BJ_17, "");

        ENV_URL_MAP.put(ENV_BJ_371, BASE_URL_BJ_371);
        ENV_VALUE_MAP.put(ENV_BJ_371, "");

        ENV_URL_MAP.put(ENV_BJ_381, BASE_URL_BJ_381);
        ENV_VALUE_MAP.put(ENV_BJ_381, "");

        ENV_URL_MAP.put(ENV_BJ_382, BASE_URL_BJ_382);
        ENV_VALUE_MAP.put(ENV_BJ_382, "");

        ENV_URL_MAP.put(ENV_BJ_383, BASE_URL_BJ_383);
        ENV_VALUE_MAP.put(ENV_BJ_383, "");

        ENV_URL_MAP.put(ENV_BJ_384, BASE_URL_BJ_384);
        ENV_VALUE_MAP.put(ENV_BJ_384, "");

        ENV_URL_MAP.put(ENV_BJ_385, BASE_URL_BJ_385);
        ENV_VALUE_MAP.put(ENV_BJ_385, "");

        // Deployment ids 1 to 5 map to online keys "a" to "e"; any other id falls through to the
        // current ENV in getENVByDeployment.
        DEPLOYMENT_MAP.put(1L, ENV_ONLINE_A);
        DEPLOYMENT_MAP.put(2L, ENV_ONLINE_B);
        DEPLOYMENT_MAP.put(3L, ENV_ONLINE_C);
        DEPLOYMENT_MAP.put(4L, ENV_ONLINE_D);
        DEPLOYMENT_MAP.put(5L, ENV_ONLINE_E);
    }

    /**
     * HttpErrorCode is initialized first, then a new HttpUtilVolley is created and given the same
     * context and broadcast manager; calling init again replaces the HttpUtilVolley used by this
     * instance.
     */
    public void init(Context context, IBroadcastManager broadcastManager, boolean bDebug) {
        HttpErrorCode.init(context);

        mHttpUtilVolley = new HttpUtilVolley();
        mHttpUtilVolley.init(context, broadcastManager);

        m_broadcastManager = broadcastManager;
    }

    /**
     * Selects the environment for every MainHttp instance, because ENV, BASE_URL and ENV_VALUE are
     * static. Null and unknown keys both fall back to "e". For example setENV("ENV_BETA") becomes
     * "env_beta", giving BASE_URL_BETA with an empty suffix, while setENV("x") finds no entry and
     * resets to "e" with the online URL and "?yhy_p=e". Nothing synchronizes these statics, so a
     * request built on another thread during the switch may mix old and new values.
     */
    public static void setENV(String ENV) {
        if (ENV != null) {
            // Lower-casing is needed because all map keys are lower-case; "A" only matches the
            // online key "a" after this step.
            MainHttp.ENV = new String(ENV.toLowerCase());
        } else {
            MainHttp.ENV = ENV_ONLINE_E;
        }

        if (MainHttp.ENV != null) {
            BASE_URL = ENV_URL_MAP.get(MainHttp.ENV);

            // A key missing from ENV_URL_MAP must not leave BASE_URL null, which would make every
            // URL start with "null"; the fallback keeps ENV, BASE_URL and ENV_VALUE consistent
            // with key "e".
            if (BASE_URL == null) {
                MainHttp.ENV = ENV_ONLINE_E;
                BASE_URL = ENV_URL_MAP.get(MainHttp.ENV);
            }

            ENV_VALUE = ENV_VALUE_MAP.get(MainHttp.ENV);
        } else {
            MainHttp.ENV = ENV_ONLINE_E;
            ENV_VALUE = ENV_VALUE_MAP.get(MainHttp.ENV);
            BASE_URL = ENV_URL_MAP.get(MainHttp.ENV);
        }
    }

    public static String getBaseUrl() {
        return BASE_URL;
    }

    public static String getENV() {
        return ENV;
    }

    /**
     * Never returns null, so the many string concatenations that append it cannot add the text
     * "null" to a URL.
     */
    public static final String getENVValue() {
        return (ENV_VALUE != null) ? ENV_VALUE : "";
    }

    /**
     * Returns the online key for a known deployment id (3 gives "c") and otherwise the current
     * ENV, so an unknown id like 9 leaves the caller on the active environment.
     */
    public static String getENVByDeployment(long lDeployment) {
        return ((DEPLOYMENT_MAP != null) && DEPLOYMENT_MAP.containsKey(lDeployment)) ?
                DEPLOYMENT_MAP.get(lDeployment) : ENV;
    }

    /**
     * Depends on every online key being exactly one character while all other keys are longer; for
     * example "a" is online and "env_beta" is not.
     */
    public static final boolean isOnlineENV() {
        return ((ENV != null) && (1 == ENV.length()));
    }

    /**
     * With the default environment this yields the online base URL followed by
     * "/rs/boxs/getVersion/app/?yhy_p=e"; for non-online environments the suffix is empty.
     */
    public static final String getRCDownloadURL() {
        return MainHttp.getBaseUrl() + "/rs/boxs/getVersion/app/" + MainHttp.getENVValue();
    }


    public static int getDefaultTimeoutMs() {
        return HttpUtilVolley.DEFAULT_TIMEOUT;
    }

    public static int getDefaultRetryCount() {
        return HttpUtilVolley.DEFAULT_RETRY_COUNT;
    }

    /**
     * Values below 10000 ms are rejected and the stored value is left unchanged; for example 5000
     * returns false and 15000 is written to the shared HttpUtilVolley static and returns true.
     */
    public static boolean setDefaultTimeoutMs(int timeoutMs) {
        if (timeoutMs < 10000) {
            return false;
        } else {
            HttpUtilVolley.DEFAULT_TIMEOUT = timeoutMs;
            return true;
        }
    }

    /**
     * Only negative counts are rejected; 0 is accepted and stored in the shared HttpUtilVolley
     * static.
     */
    public static boolean setDefaultRetryCount(int count) {
        if (count < 0) {
            return false;
        } else {
            HttpUtilVolley.DEFAULT_RETRY_COUNT = count;
            return true;
        }
    }

    /**
     * Posts the credentials to the login endpoint without an environment suffix. The task is built
     * with makeRequestData instead of sendRequestData so that its retry count and timeout can be
     * raised before send(); the reply goes to a new CbLogin.
     */
    public void login(String strUserName, String strPassword, String appID, String productID, String clientID, String recuurauthno) {
        String url = BASE_URL + "/user/login/loginAccount";
        Log.i(Tag, "login:" + url);

        ReqLoginData loginData = new ReqLoginData(strUserName, strPassword, appID, productID, clientID, recuurauthno);
        String jsonString = loginData.toJsonString();

        // resetCookie runs before the task is built, so it happens before this request is sent.
        mHttpUtilVolley.resetCookie();
        HttpUtilVolley.HttpTaskInfo loginTask = mHttpUtilVolley.makeRequestData(url, new CbLogin(), jsonString);
        // Per-task overrides replace the shared defaults for this request only: 3 retries and a
        // 60000 ms timeout.
        loginTask.maxRetryCount = 3;
        loginTask.timeout = 60000;
        loginTask.send();
    }

    /**
     * Same endpoint, body, callback, cookie reset and retry settings as login; only the log label
     * differs.
     */
    public void loginMobile(String strUserName, String strPassword, String appID, String productID, String clientID, String recuurauthno) {
        String url = BASE_URL + "/user/login/loginAccount";
        Log.i(Tag, "loginMobile:" + url);

        ReqLoginData loginData = new ReqLoginData(strUserName, strPassword, appID, productID, clientID, recuurauthno);
        String jsonString = loginData.toJsonString();

        mHttpUtilVolley.resetCookie();
        HttpUtilVolley.HttpTaskInfo loginMobileTask = mHttpUtilVolley.makeRequestData(url, new CbLogin(), jsonString);
        loginMobileTask.maxRetryCount = 3;
        loginMobileTask.timeout = 60000;
        loginMobileTask.send();
    }

    public void logout(String userID) {
        String url = BASE_URL + "/user/logout/logoutAccount/" + userID + getENVValue();
        Log.i(Tag, "logout:" + url);
        mHttpUtilVolley.sendRequestData(url, new CbLogout());
    }

    /**
     * Uses the same login endpoint but with a ReqSiteLoginData body that carries siteURL and a
     * CbSiteLogin callback; unlike login it does not call resetCookie first.
     */
    public void siteLogin(String strUserName, String strPassword, String appID, String productID, String clientID, String siteURL) {
        String url = BASE_URL + "/user/login/loginAccount";
        Log.i(Tag, "siteLogin:" + url);

        ReqSiteLoginData loginData = new ReqSiteLoginData(strUserName, strPassword, appID, productID, clientID, siteURL);
        String jsonString = loginData.toJsonString();

        HttpUtilVolley.HttpTaskInfo loginMobileTask = mHttpUtilVolley.makeRequestData(url, new CbSiteLogin(), jsonString);
        loginMobileTask.maxRetryCount = 3;
        loginMobileTask.timeout = 60000;
        loginMobileTask.send();
    }

    /**
     * The site name is appended to the path as is, with no encoding and no environment suffix, and
     * the body is an empty string.
     */
    public void checkSiteConfigAvailable(String sitename) {
        String url = BASE_URL + "/rs/web/getSiteConfig/" + sitename;
        Log.i(Tag, "checkSiteConfigAvailable:" + url);
        mHttpUtilVolley.sendRequestData(url, "", new CbGetSiteConfig());
    }

    /**
     * Does nothing when CacheData reports user id 0, so the caller gets no callback at all in that
     * case.
     */
    public void getConfList() {
        int iUserID = CacheData.getLoginUserId();
        if (0 != iUserID) {
            String url = BASE_URL + "/conference/business/getTimelyconfList" + getENVValue();
            ReqTimelyConfList reqTimelyConfList = new ReqTimelyConfList(iUserID);
            String jsonString = reqTimelyConfList.toJsonString();
            Log.i(Tag, "getConfList: " + url + " : " + jsonString);
            mHttpUtilVolley.sendRequestData(url, jsonString, new CbGetConfList());
        }
    }

    /**
     * CbGetSpaceList acts as both request builder and callback: search value, cached user id and
     * start offset are set on it, it produces the JSON body, and the same object receives the
     * reply.
     */
    public void getSpaceList(String searValue, int startNum) {
        CbGetSpaceList resp = new CbGetSpaceList();
        resp.setSearchValue(searValue);
        resp.setUserId(CacheData.getLoginUserId());
        resp.setStartNum(startNum);

        String url = BASE_URL + "/conference/workspace/confList" + getENVValue();
        String jsonString = resp.getReqJsonString();

        mHttpUtilVolley.sendRequestData(url, jsonString, resp);
    }

    /**
     * Returns null without sending when CacheData reports user id 0; otherwise returns the task
     * from sendRequestData. All getConfCallString variants post to joinConference without an
     * environment suffix and differ only in the body they build.
     */
    public HttpUtilVolley.HttpTaskInfo getConfCallString(int iClientType, String clPCode, String clBoxSN) {
        HttpUtilVolley.HttpTaskInfo clHttpTaskInfo = null;

        String url = BASE_URL + "/conference/conference/joinConference";
        Log.i(Tag, "getConfCallString URL: " + url);

        int iUserID = CacheData.getLoginUserId();
        if (0 != iUserID) {
            String strUserName = CacheData.getMyUserName();
            ReqJoinConferenceData joinConferenceData = new ReqJoinConferenceData(iClientType, clPCode, strUserName, iUserID,
                    clBoxSN);
            String jsonString = joinConferenceData.toJsonString();
            CLogCatAdapter.i(Tag, "getConfCallString: URL = " + url +
                    ", UserName = " + strUserName + ", JSONString = " + jsonString);
            clHttpTaskInfo = mHttpUtilVolley.sendRequestData(url, jsonString, new CbGetConfCallstring());
        }
        return clHttpTaskInfo;
    }

    /**
     * Variant that does not require login: a null pcode is logged and null is returned with
     * nothing sent, and a null nickname is replaced by an empty string before the body is built.
     */
    public HttpUtilVolley.HttpTaskInfo getConfCallString(String szNickName, String clPCode, String clBoxSN) {
        HttpUtilVolley.HttpTaskInfo clHttpTaskInfo;

        if (null == clPCode) {
            CLogCatAdapter.e(Tag, "getConfCallString: Input Error! Parameter pcode is null.");
            clHttpTaskInfo = null;
        } else {
            if (null == szNickName) {
                szNickName = "";
            }

            String url = BASE_URL + "/conference/conference/joinConference";
            Log.i(Tag, "getConfCallString URL: " + url);

            ReqJoinConferenceData joinConferenceData = new ReqJoinConferenceData(szNickName, clPCode, clBoxSN);

            String jsonString = joinConferenceData.toJsonString();
            Log.i(Tag, "getConfCallString json String: " + jsonString);
            clHttpTaskInfo = mHttpUtilVolley.sendRequestData(url, jsonString, new CbGetConfCallstring());
        }
        return clHttpTaskInfo;
    }

    /**
     * Same login check as the first variant, with the temporary user id added to the join body;
     * returns null when user id is 0.
     */
    public HttpUtilVolley.HttpTaskInfo getConfCallString(int iClientType, String clPCode, String clTempUserID,
                                                         String clBoxSN) {
        HttpUtilVolley.HttpTaskInfo clHttpTaskInfo = null;

        String url = BASE_URL + "/conference/conference/joinConference";
        Log.i(Tag, "getConfCallString URL: " + url);

        int iUserID = CacheData.getLoginUserId();
        if (0 == iUserID) {
            // Not Login
        } else {
            String strUserName = CacheData.getMyUserName();

            ReqJoinConferenceData joinConferenceData = new ReqJoinConferenceData(iClientType, clPCode, strUserName, iUserID,
                    clTempUserID, clBoxSN);

            String jsonString = joinConferenceData.toJsonString();
            Log.i(Tag, "getConfCallString json String: " + jsonString);
            clHttpTaskInfo = mHttpUtilVolley.sendRequestData(url, jsonString, new CbGetConfCallstring());
        }
        return clHttpTaskInfo;
    }

    /**
     * Same as the temp-user variant, with an extra nickname passed into the join body.
     */
    public HttpUtilVolley.HttpTaskInfo getConfCallStringAL(int iClientType, String clPCode, String clTempUserID,
                                                           String clBoxSN, String alNickName) {
        HttpUtilVolley.HttpTaskInfo clHttpTaskInfo = null;

        String url = BASE_URL + "/conference/conference/joinConference";
        Log.i(Tag, "getConfCallStringAL URL: " + url);

        int iUserID = CacheData.getLoginUserId();
        if (0 == iUserID) {
            // Not Login
        } else {
            String strUserName = CacheData.getMyUserName();

            ReqJoinConferenceData joinConferenceData = new ReqJoinConferenceData(iClientType, clPCode, strUserName,
                    iUserID, clTempUserID, clBoxSN, alNickName);

            String jsonString = joinConferenceData.toJsonString();
            Log.i(Tag, "getConfCallStringAL json String: " + jsonString);
            clHttpTaskInfo = mHttpUtilVolley.sendRequestData(url, jsonString, new CbGetConfCallstring());
        }
        return clHttpTaskInfo;
    }

    /**
     * Identifies the user by the phone number and country code held in CacheData instead of the
     * cached user name; still returns null when user id is 0.
     */
    public HttpUtilVolley.HttpTaskInfo getConfCallStringPL(int iClientType, String clPCode, String clTempUserID,
                                                           String clBoxSN, String plNickName) {
        HttpUtilVolley.HttpTaskInfo clHttpTaskInfo = null;

        String url = BASE_URL + "/conference/conference/joinConference";
        Log.i(Tag, "getConfCallStringPL URL: " + url);

        int iUserID = CacheData.getLoginUserId();
        if (0 == iUserID) {
            // Not Login
        } else {
            // 手机号格式传输
            String strPhone = CacheData.m_strPhone;
            String strCountryCode = CacheData.m_strCountryCode;

            ReqJoinConferenceData joinConferenceData = new ReqJoinConferenceData(iClientType, clPCode, strPhone,
                    strCountryCode, iUserID, clTempUserID, clBoxSN, plNickName);

            String jsonString = joinConferenceData.toJsonString();
            Log.i(Tag, "getConfCallStringPL json String: " + jsonString);
            clHttpTaskInfo = mHttpUtilVolley.sendRequestData(url, jsonString, new CbGetConfCallstring());
        }
        return clHttpTaskInfo;
    }

    /**
     * The third request field is always sent as an empty string.
     */
    public void getContactsList(String userID, String cversion, String gversion) {
        String url = BASE_URL + "/contacts/contacts/getContactsList" + getENVValue();
        Log.i(Tag, "getContactsList:" + url);

        ReqContactsList contactsList = new ReqContactsList(userID, cversion, "", gversion);
        String jsonString = contactsList.toJsonString();
        Log.i(Tag, "getContactsList:" + jsonString);

        mHttpUtilVolley.sendRequestData(url, jsonString, new CbGetContactsList());
    }

    /**
     * Node id goes into the path and user id into the query, neither encoded. With ENV "e", node
     * "42" and user "7" the tail is "/getNodeInfoById/42?yhy_p=e&user_id=7"; with an empty suffix
     * it is "/getNodeInfoById/42?user_id=7".
     */
    public void getEnterpriseContacts(String userID, String nodeID) {
        String url = BASE_URL + "/contacts/organization/getNodeInfoById/" + nodeID + getENVValue()
                + (getENVValue().isEmpty() ? "?" : "&") + "user_id=" + userID;
        Log.i(Tag, "getEnterpriseContacts:" + url);
        mHttpUtilVolley.sendRequestData(url, "", new CbGetEnterpriseContacts());
    }

    /**
     * The caller supplies the whole URL, so BASE_URL and the environment suffix play no part; a
     * null URL sends nothing, and the user name travels only inside the callback object.
     */
    public void monitorServerConnection(String url, String strUserName) {
        if (null != url) {
            Log.i(Tag, "monitorServerConnection:" + url);
            mHttpUtilVolley.sendRequestData(url, new CbMonitorServer(strUserName));
        }
    }

    /**
     * Built with makeRequestData and an empty body so that, like login, it gets 3 retries and a
     * 60000 ms timeout.
     */
    public void getRemoteServerList() {
        String url = BASE_URL + "/api/box/getServerList" + getENVValue();
        Log.i(Tag, "getRemoteServerList:" + url);
        HttpUtilVolley.HttpTaskInfo loginTask = mHttpUtilVolley.makeRequestData(url, new CbRemoteServerList(), "");
        loginTask.maxRetryCount = 3;
        loginTask.timeout = 60000;
        loginTask.send();
    }

    /**
     * The contact list is serialized together with the user id into one JSON body for the import
     * endpoint.
     */
    public void uploadAddressBook(String userID, List<ReqUploadAddressBook.Contact> listContact) {
        String url = BASE_URL + "/contacts/contacts/import" + getENVValue();
        Log.i(Tag, "uploadAddressBook:" + url);

        ReqUploadAddressBook addressBoold = new ReqUploadAddressBook(userID, listContact);
        String jsonString = addressBoold.toJsonString();
        Log.i(Tag, "uploadAddressBook:" + jsonString);

        mHttpUtilVolley.sendRequestData(url, jsonString, new CbGetUploadAddressBook());
    }

    /**
     * Only the keyword is URL-encoded as UTF-8; the user id is appended raw. UTF-8 is always
     * supported by Java, so the catch branch is not expected to run; a null keyword makes
     * URLEncoder.encode throw NullPointerException, which this catch does not handle.
     */
    public void searchAddressBook(String userID, String keyWrod) {
        try {
            String url = BASE_URL + "/contacts/organization/searchContacts" + getENVValue()
                    + (getENVValue().isEmpty() ? "?" : "&") + "user_id=" + userID + "&keyword=" + URLEncoder.encode(keyWrod, "utf-8");
            Log.i(Tag, "searchAddressBook:" + url);
            mHttpUtilVolley.sendRequestData(url, "", new CbGetSearchContacts());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both values go into the path: device "android", appID "x" and ENV "e" give
     * "/getVersion/android/user_id=x?yhy_p=e", so "user_id=" is part of a path segment rather than
     * a query parameter.
     */
    public void getMobileVersion(String appID, String device) {
        String url = BASE_URL + "/account/mobile/getVersion/" + device + "/"
                + "user_id=" + appID + getENVValue();
        Log.i(Tag, "getMobileVersion:" + url);
        mHttpUtilVolley.sendRequestData(url, "", new CbGetMobileVersion());
    }

    /**
     * appID "box" gives "/getVersion/box" with no OS segment, while any other appID adds OSType,
     * as in "/getVersion/app/android"; a null appID throws NullPointerException at equals.
     */
    public void getBoxVersion(String appID, String OSType) {
        String url = "";
        if (appID.equals("box")) {
            url = BASE_URL + "/rs/boxs/getVersion/" + appID + getENVValue();
        } else {
            url = BASE_URL + "/rs/boxs/getVersion/" + appID + "/" + OSType + getENVValue();
        }
        Log.i(Tag, "getBoxVersion:" + url);

        // Built with makeRequestData so it gets 3 retries and a 60000 ms timeout.
        HttpUtilVolley.HttpTaskInfo loginTask = mHttpUtilVolley.makeRequestData(url, new CbGetBoxVersion(), "");
        loginTask.maxRetryCount = 3;
        loginTask.timeout = 60000;
        loginTask.send();
    }

    /**
     * Posts the account id as JSON to the path under the current BASE_URL, without an environment
     * suffix.
     */
    public void checkBoxAccountStatus(String boxAccountId) {
        String url = BASE_URL + "/account/box/checkBoxAccount";

        ReqBoxAccountStatus reqBoxAccountStatus = new ReqBoxAccountStatus(boxAccountId);
        String jsonString = reqBoxAccountStatus.toJsonString();
        Log.i(Tag, "checkBoxAccountStatus:" + url);
        Log.i(Tag, "checkBoxAccountStatus:" + jsonString);

        mHttpUtilVolley.sendRequestData(url, jsonString, new CbBoxAccountStatus());
    }

    /**
     * The client type is sent with the user id so the server can answer for that kind of client.
     */
    public void checkUserInConference(String userID, int iClientType) {
        String url = BASE_URL + "/conference/conference/checkUserInConference" + getENVValue();

        ReqCheckUserInConference reqCheckUserInConference = new ReqCheckUserInConference(userID, iClientType);
        String jsonString = reqCheckUserInConference.toJsonString();
        Log.i(Tag, "checkUserInConference:" + url + " : " + jsonString);

        mHttpUtilVolley.sendRequestData(url, jsonString, new CbCheckUserInConference());
    }

    /**
     * The request body comes from the caller's object, but the callback is a fresh
     * CbModifyUserInfo holding only the fields for the chosen modify type, such as user id and
     * name for ModifyType.name. A type that matches no branch leaves the fresh object with just
     * its type set.
     */
    public void modifyUserInfo(CbModifyUserInfo resp) {
        String url = BASE_URL + "/user/setting/userInfo";

        String jsonString = resp.getReqJsonString();
        CbModifyUserInfo cb = new CbModifyUserInfo();

        if (resp.getModifyType() == CbModifyUserInfo.ModifyType.avatar) {
            cb.initAvatar(resp.getUserId(), resp.getFiledata(), resp.getFilename());

        } else if (resp.getModifyType() == CbModifyUserInfo.ModifyType.name) {
            cb.initName(resp.getUserId(), resp.getName());

        } else if (resp.getModifyType() == CbModifyUserInfo.ModifyType.mobile) {
            cb.initMobile(resp.getUserId(), resp.getMobile());

        } else if (resp.getModifyType() == CbModifyUserInfo.ModifyType.email) {
            cb.initEmail(resp.getUserId(), resp.getEmail());

        } else if (resp.getModifyType() == CbModifyUserInfo.ModifyType.mobileNext) {
            cb.initMobileNext(resp.getUserId(), resp.getMobile(), resp.getAutoCode());
        }

        // The type is copied for every case so the callback can tell which kind of change the
        // reply belongs to.
        cb.setModifyType(resp.getModifyType());
        Log.i(Tag, "modifyUserInfo:" + url + " : " + jsonString);
        mHttpUtilVolley.sendRequestData(url, jsonString, cb);
    }

    /**
     * The second ReqConfLink field is always sent as an empty string.
     */
    public void getConfLinkToUC(String nickName, String pcode, String confID, String appID,
                                String phoneNum, String userID) {
        String url = BASE_URL + "/conference/conference/getConfLinkToUC" + getENVValue();
        Log.i(Tag, "getConfLinkToUC:" + url);

        ReqConfLink confLink = new ReqConfLink(nickName, "", pcode, confID, appID, phoneNum, userID);
        String jsonString = confLink.toJsonString();
        Log.i(Tag, "getConfLinkToUC:" + jsonString);

        mHttpUtilVolley.sendRequestData(url, jsonString, new CbConfLink());
    }

    public void cancelReservConference(String userID, String confid) {
        String url = BASE_URL + "/conference/conference/cancelReservConference" + getENVValue();
        Log.i(Tag, "cancelReservConference:" + url);

        ReqCancelReservConf resqCancel = new ReqCancelReservConf(userID, confid);
        String jsonString = resqCancel.toJsonString();
        Log.i(Tag, "cancelReservConference:" + jsonString);

        mHttpUtilVolley.sendRequestData(url, jsonString, new CbCancelReservConf());
    }

    /**
     * The language segment is always "zh-cn"; all ids go into the path unencoded, createConf is
     * rendered as "true" or "false", and no environment suffix is added.
     */
    public void getMeetingInfo(String userID, String confid, String tempUserID, boolean createConf) {
        String url = BASE_URL + "/conference/business/getClientDate/" + userID + "/"
                + confid + "/" + tempUserID + "/" + createConf + "/" + "zh-cn";
        Log.i(Tag, "getMeetingInfo:" + url);
        mHttpUtilVolley.sendRequestData(url, new CbMeetingInfo());
    }

    /**
     * A null or empty appLan falls back to "zh-cn" through TextUtils.isEmpty; any other value is
     * placed in the last path segment as given.
     */
    public void getMeetingInfo(String userID, String confid, String tempUserID, boolean createConf, String appLan) {
        String url;
        if (TextUtils.isEmpty(appLan)) url = BASE_URL + "/conference/business/getClientDate/" + userID + "/" + confid + "/" + tempUserID + "/" + createConf + "/" + "zh-cn";
        else url = BASE_URL + "/conference/business/getClientDate/" + userID + "/" + confid + "/" + tempUserID + "/" + createConf + "/" + appLan;
        Log.i(Tag, "getMeetingInfo:" + url);
        mHttpUtilVolley.sendRequestData(url, new CbMeetingInfo());
    }

    /**
     * Path ends with the conference id and the environment suffix; no body is sent.
     */
    public void getInviteeInfo(String confid) {
        String url = BASE_URL + "/conference/business/getInviteeInfoMeeting/"
                + confid + getENVValue();
        Log.i(Tag, "getInviteeInfo:" + url);
        mHttpUtilVolley.sendRequestData(url, new CbGetInviteeInfo());
    }

    /**
     * Same endpoint as getInviteeInfo but without the environment suffix or logging, and the
     * conference id is handed to the callback so the reply can be matched to it.
     */
    public void getConfInviteeInfo(String confId) {
        String url = BASE_URL + "/conference/business/getInviteeInfoMeeting/"
                + confId;
        mHttpUtilVolley.sendRequestData(url, new CbGetConfInviteeInfo(confId));
    }

    /**
     * The callback bean is built from the conference and user ids and also produces the body, so
     * the same object supplies the request and receives the reply.
     */
    public void getConfSummaryList(String userID, String confid) {
        String url = BASE_URL + "/conference/summary/getConfSummaryList"
                + getENVValue();
        CbGetConfSummaryList resp = new CbGetConfSummaryList(confid, userID);
        String jsonString = resp.getReqJsonString();
        mHttpUtilVolley.sendRequestData(url, jsonString, resp);
    }


    // ------------------- 注册相关 -------------------
    public void sendPhoneCode(String ctrCode, String phoneNum, String userID) {
        // Posts country code, phone number and user id to request a registration code; no
        // environment suffix is added.
        String url = BASE_URL + "/account/mobile/sendRegistActiveCode";
        Log.i(Tag, "sendPhoneCode:" + url);
        ReqRegistActiveCode validateMobileVersion = new ReqRegistActiveCode(ctrCode, phoneNum, userID);
        String jsonString = validateMobileVersion.toJsonString();
        Log.i(Tag, "sendPhoneCode:" + jsonString);
        mHttpUtilVolley.sendRequestData(url, jsonString, new CbPhoneCode());
    }

    /**
     * Sends the code the user received together with the phone it was sent to, for server-side
     * checking.
     */
    public void verifyPhoneCode(String ctrCode, String phoneNum, String autoCode) {
        String url = BASE_URL + "/account/mobile/validRegistActiveCodes";
        Log.i(Tag, "verifyPhoneCode:" + url);
        ReqVerfyPhoneCode validateMobileVersion = new ReqVerfyPhoneCode(ctrCode, phoneNum, autoCode);
        String jsonString = validateMobileVersion.toJsonString();
        Log.i(Tag, "verifyPhoneCode:" + jsonString);

        mHttpUtilVolley.sendRequestData(url, jsonString,
                new CbVerifyPhoneCode());
    }

    /**
     * Posts to the same user-info endpoint as modifyUserInfo, but with the environment suffix and
     * a body that includes the code.
     */
    public void verifyModifyByPhone(String userID, String ctrCode, String phoneNum, String autoCode) {
        String url = BASE_URL + "/user/setting/userInfo" + getENVValue();
        Log.i(Tag, "verifyModifyByPhone:" + url);
        ReqVerfyModifyPhoneCode reqVerfyPhoneCode = new ReqVerfyModifyPhoneCode(userID, ctrCode, phoneNum, autoCode);
        String jsonString = reqVerfyPhoneCode.toJsonString();
        Log.i(Tag, "verifyModifyByPhone:" + jsonString);

        mHttpUtilVolley.sendRequestData(url, jsonString,
                new CbModifyByPhone());
    }

    /**
     * Checks a code for the password-reset flow; its endpoint, unlike the registration check,
     * carries the environment suffix.
     */
    public void resetVerifyPhoneCode(String CtrCode, String phoneNum, String autoCode) {
        String url = BASE_URL + "/account/mobile/validActiveCode" + getENVValue();
        Log.i(Tag, "resetVerifyPhoneCode:" + url);
        ReqVerfyResetPhoneCode resetPhoneCode = new ReqVerfyResetPhoneCode(CtrCode, phoneNum, autoCode);
        String jsonString = resetPhoneCode.toJsonString();
        Log.i(Tag, "resetVerifyPhoneCode:" + jsonString);
        mHttpUtilVolley.sendRequestData(url, jsonString,
                new CbVerifyResetPhoneCode());
    }

    /**
     * Posts the new password with the user id and phone; only the URL is logged, not the body.
     */
    public void resetPassword(String userID, String pwd, String CtrCode, String phoneNum) {
        String url = BASE_URL + "/account/mobile/resetPassword";
        Log.i(Tag, "resetPassword:" + url);
        ReqResetPwd pwdRest = new ReqResetPwd(userID, pwd, CtrCode, phoneNum);
        String jsonString = pwdRest.toJsonString();
        mHttpUtilVolley.sendRequestData(url, jsonString,
                new CbResetPassword());
    }

    /**
     * Shares its endpoint with sendResetByEmail; the body is what tells the server which channel
     * to use, here country code and phone.
     */
    public void sendResetByPhone(String CtrCode, String phoneNum) {
        String url = BASE_URL + "/account/mobile/sendResetRequest";
        Log.i(Tag, "sendResetByPhone:" + url);
        ReqResetByPhone resetByPhone = new ReqResetByPhone(CtrCode, phoneNum);
        String jsonString = resetByPhone.toJsonString();
        Log.i(Tag, "sendResetByPhone:" + jsonString);
        mHttpUtilVolley.sendRequestData(url, jsonString,
                new CbResetByPhone());
    }

    /**
     * Same endpoint as sendResetByPhone, with a body holding only the email address.
     */
    public void sendResetByEmail(String email) {
        String url = BASE_URL + "/account/mobile/sendResetRequest";
        Log.i(Tag, "sendResetByEmail:" + url);
        ReqResetByEmail resetByEmail = new ReqResetByEmail(email);
        String jsonString = resetByEmail.toJsonString();
        Log.i(Tag, "sendResetByEmail:" + jsonString);
        mHttpUtilVolley.sendRequestData(url, jsonString, new CbResetByEmail());
    }

    /**
     * ReqModifyByPhone takes the phone number before the country code, the reverse of this
     * method's parameter order.
     */
    public void sendModifyByPhone(String userID, String CtrCode,
                                  String phoneNum) {
        String url = BASE_URL + "/user/setting/userInfo";
        Log.i(Tag, "sendModifyByPhone:" + url);
        ReqModifyByPhone modifyByPhone = new ReqModifyByPhone(userID, phoneNum, CtrCode);
        String jsonString = modifyByPhone.toJsonString();
        Log.i(Tag, "sendModifyByPhone:" + jsonString);
        mHttpUtilVolley.sendRequestData(url, jsonString,
                new CbModifyByPhone());

    }

    /**
     * The date range strings are passed into the body as given, without parsing or checks.
     */
    public void getConferenceList(String userId, String startDate, String endDate) {
        String url = BASE_URL + "/conference/business/getConferenceList" + getENVValue();
        Log.i(Tag, "getConferenceList:" + url);

        ReqConferenceList resq = new ReqConferenceList(userId, startDate, endDate);
        String jsonString = resq.toJsonString();
        Log.i(Tag, "getConferenceList:" + jsonString);
        mHttpUtilVolley.sendRequestData(url, jsonString, new CbGetConferenceList());
    }

    /**
     * Builds a reservation body with fixed settings: info, video and unmute on, not exclusive,
     * email and SMS notification on, no group invitees and empty location and source. Password
     * type is set to 1 and then to 0 further down, so 0 is what gets sent. For example update=1
     * with confid=123 posts to updateReservConference with conferenceId 123; update=0 with
     * confid=0 posts a new reservation with no id.
     */
    public void getStartArrange(String conftitle, String conftime, String duration, List<ReqStartArrange.InviteeListBean> inviteelist,
                                String appId, int update, long confid, String action, int userID, int joinType) {
        ReqStartArrange resqReserve = new ReqStartArrange();
        resqReserve.setAppId(appId);
        resqReserve.setPassword_type(1);
        resqReserve.setTitle(conftitle);
        resqReserve.setStarttime(conftime);
        resqReserve.setLength(duration);

        resqReserve.setLocation("");

        ReqStartArrange.SetingBean conftype = new ReqStartArrange.SetingBean();
        conftype.setIsShowInfo(true);
        conftype.setIsShowVideo(true);
        conftype.setIsAllowUnmute(true);
        conftype.setIsOnly(false);
        resqReserve.setSeting(conftype);
        resqReserve.setInviteeList(inviteelist);

        resqReserve.setInviteeGroupList(new ArrayList<>());

        resqReserve.setAction(action);

        resqReserve.setUserId(userID + "");

        resqReserve.setEmail_notify(true);
        resqReserve.setSms_notify(true);

        // A confid of 0 leaves the conference id out of the body.
        if (confid != 0) {
            resqReserve.setConferenceId(confid);
        }

        resqReserve.setJoinType(joinType);
        resqReserve.setPassword_type(0);
        resqReserve.setConfType(2);
        resqReserve.setNotifyCS1(0);
        resqReserve.setNotifyCS2(0);
        resqReserve.setFrom("");

        String url = BASE_URL + "/conference/conference/reservConference" + getENVValue();
        // Any non-zero update value selects the update endpoint; both endpoints carry the
        // environment suffix.
        if (update != 0) {
            url = BASE_URL + "/conference/conference/updateReservConference" + getENVValue();
        }

        Log.i(Tag, "getStartArrange:" + url);
        String jsonString = resqReserve.toJsonString();
        Log.i(Tag, "getStartArrange:" + jsonString);
        mHttpUtilVolley.sendRequestData(url, jsonString, new CbGetStartArrange());
    }

    /**
     * "New" variant: the body also carries the app language and CLIENT_PV "3.3".
     */
    public void sendPhoneCodeNew(String ctrCode, String phoneNum, String userID, String appLan) {
        String url = BASE_URL + "/account/mobile/sendRegistActiveCodeNew";
        Log.i(Tag, "sendPhoneCodeNew:" + url);
        ReqRegistActiveCodeNew validateMobileVersion = new ReqRegistActiveCodeNew(ctrCode, phoneNum, userID, appLan, CLIENT_PV);
        String jsonString = validateMobileVersion.toJsonString();
        Log.i(Tag, "sendPhoneCodeNew:" + jsonString);
        mHttpUtilVolley.sendRequestData(url, jsonString, new CbPhoneCodeNew());
    }

    /**
     * Unlike verifyPhoneCode, this body also includes the user id and CLIENT_PV.
     */
    public void verifyPhoneCodeNew(String userID, String ctrCode, String phoneNum, String autoCode) {
        String url = BASE_URL + "/account/mobile/validRegistActiveCodeNew";
        Log.i(Tag, "verifyPhoneCodeNew:" + url);
        ReqValidRegistActiveCodeNew validateMobileVersion = new ReqValidRegistActiveCodeNew(userID, ctrCode, phoneNum, autoCode, CLIENT_PV);
        String jsonString = validateMobileVersion.toJsonString();
        Log.i(Tag, "verifyPhoneCodeNew:" + jsonString);

        mHttpUtilVolley.sendRequestData(url, jsonString,
                new CbVerifyPhoneCodeNew());
    }

    /**
     * ReqResetPwdNew takes the password before the user id, unlike this method's parameter order;
     * the body also carries CLIENT_PV and the endpoint the environment suffix.
     */
    public void resetPasswordNew(String userID, String pwd, String countryCode, String phoneNum) {
        String url = BASE_URL + "/account/mobile/resetPasswordNew" + getENVValue();
        Log.i(Tag, "resetPasswordNew:" + url);
        ReqResetPwdNew pwdRest = new ReqResetPwdNew(pwd, userID, countryCode, phoneNum, CLIENT_PV);
        String jsonString = pwdRest.toJsonString();
        mHttpUtilVolley.sendRequestData(url, jsonString,
                new CbResetPasswordNew());
    }

    /**
     * Body holds country code, phone, code and CLIENT_PV; no environment suffix is added.
     */
    public void validActiveCodeNew(String CtrCode, String phoneNum, String autoCode) {
        String url = BASE_URL + "/account/mobile/validActiveCodeNew";
        Log.i(Tag, "resetVerifyPhoneCode:" + url);
        ReqValidActiveCodeNew resetPhoneCode = new ReqValidActiveCodeNew(CtrCode, phoneNum, autoCode, CLIENT_PV);
        String jsonString = resetPhoneCode.toJsonString();
        Log.i(Tag, "resetVerifyPhoneCode:" + jsonString);
        mHttpUtilVolley.sendRequestData(url, jsonString,
                new CbValidActiveCodeNew());
    }

    /**
     * All applicant fields plus CLIENT_PV go into one JSON body for the apply endpoint.
     */
    public void requestApplyNew(String appInfo, String userID, String email, String company, String nickName, String phoneNum) {
        String url = BASE_URL + "/rs/web/applyNew" + getENVValue();
        Log.i(Tag, "requestApplyNew:" + url);
        ReqApplyNew applyNew = new ReqApplyNew(appInfo, userID, email, company, nickName, phoneNum, CLIENT_PV);
        String jsonString = applyNew.toJsonString();
        Log.i(Tag, "requestApplyNew:" + jsonString);
        mHttpUtilVolley.sendRequestData(url, jsonString,
                new CbApplyNew());
    }

    /**
     * Everything is in the path: country code "86", phone "123" and ENV "e" give
     * "/getUserIcon/86/123/3.3?yhy_p=e"; the values are not encoded.
     */
    public void getUserIcon(String ctrCode, String phoneNum) {
        String url = BASE_URL + "/account/account/getUserIcon/" + ctrCode + "/" + phoneNum + "/" + CLIENT_PV.toString() + getENVValue();
        Log.i(Tag, "getUserIcon:" + url);
        mHttpUtilVolley.sendRequestData(url,
                new CbGetUserIcon());
    }

    /**
     * Posts the user id as JSON, without an environment suffix.
     */
    public void getUserInfo(String userID) {
        String url = BASE_URL + "/account/account/getUserInfo";
        Log.i(Tag, "getUserInfo:" + url);
        ReqGetUserInfo userInfo = new ReqGetUserInfo(userID);
        String jsonString = userInfo.toJsonString();
        Log.i(Tag, "getUserInfo:" + jsonString);
        mHttpUtilVolley.sendRequestData(url, jsonString, new CbGetUserInfo());
    }

    /**
     * Body holds country code, phone and CLIENT_PV; it targets the "New" reset endpoint rather
     * than the one used by sendResetByPhone.
     */
    public void sendResetRequestNew(String ctrCode, String phoneNum) {
        String url = BASE_URL + "/account/mobile/sendResetRequestNew";
        Log.i(Tag, "sendResetRequestNew:" + url);
        ReqResetRequestNew resetRequestNew = new ReqResetRequestNew(ctrCode, phoneNum, CLIENT_PV);
        String jsonString = resetRequestNew.toJsonString();
        Log.i(Tag, "sendResetRequestNew:" + jsonString);
        mHttpUtilVolley.sendRequestData(url, jsonString,
                new CbResetRequestNew());
    }

    /**
     * envir is a path segment of its own, separate from the environment query suffix added after
     * it.
     */
    public void getConferenceBaseInfo(String conferenceID, String envir) {
        String url = BASE_URL + "/conference/conference/getConferenceBaseInfoById/" + conferenceID + "/" + envir + getENVValue();
        Log.i(Tag, "getConferenceBaseInfo:" + url);

        mHttpUtilVolley.sendRequestData(url, new CbGetConfBaseInfo());
    }

    public void callMCU(String callCode) {
        String url = BASE_URL + "/conference/conference/joinConferenceFromMCU" + getENVValue();
    }

}
