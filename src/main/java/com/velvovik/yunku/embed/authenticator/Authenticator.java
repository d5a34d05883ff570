/*
 * Singleton that turns a JSON client token from a host app into a session through YKHttpEngine and
 * gets the reply back as its own DataListener. Each call stores the caller's listener in one
 * shared field, so only the listener from the latest exchangeToken or loginWithTestAccount call
 * hears the result. The user-info status is saved as 0 when a request starts, 1 on success and 2
 * on any failure. onReceivedData turns the reply into one of the class's error codes or
 * ERROR_CODE_SUCCESS before calling the listener.
 */
package com.velvovik.yunku.embed.authenticator;

import android.content.Context;
import android.text.TextUtils;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.callback.CallBack;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.yunku.embed.R;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class Authenticator implements HttpEngine.DataListener {

    public static final int AUTH_YUNKU_ERR = 40003;
    public static final int AUTH_FAIL_ACCOUNT_FORBIDDEN = 401141;
    public static final int AUTH_FAIL_YUN_SERVER_UNAVAILABLE = 401142;
    public static final int AUTH_FAIL_ACCOUNT_EXPIRED = 401143;
    public static final int AUTH_FAIL_TOKEN = 401144;

    private static final String LOG_TAG = Authenticator.class.getSimpleName();
    private AuthenticatorListener mListener;

    @Override
    public void onReceivedData(int apiId, Object data, int errorCode) {
        // Network loss is checked first, before the reply data is looked at.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            YKConfig.saveUserInfoStatus(GKApplication.getInstance(), 2);
            LibraryFragment.notifyToMainView(GKApplication.getInstance(), false);
            YKUtilDialog.showCrossThreadToast(R.string.tip_net_is_not_available);
            mListener.onAuthenticate(AUTH_YUNKU_ERR, "");
            return;
        }

        if (data != null) {
            OauthData oauthData = (OauthData) data;
            // A reply code of 200 is success: the listener is called first, then status 1 and an
            // empty error string are saved.
            if (oauthData.getCode() == 200) {
                mListener.onAuthenticate(AuthenticatorListener.ERROR_CODE_SUCCESS, "");
                YKConfig.saveUserInfoStatus(GKApplication.getInstance(), 1);
                YKConfig.saveStatusErrorString(GKApplication.getInstance(), "");
                DebugFlag.logInfo(LOG_TAG, "onAuthenticate http ok ");
            } else {
                YKConfig.saveUserInfoStatus(GKApplication.getInstance(), 2);
                // Start with the token-failure code; e.g. error "401143" parses and stores its
                // description, "abc" becomes AUTH_YUNKU_ERR, while an empty or null error makes
                // parseInt throw and keeps AUTH_FAIL_TOKEN.
                int errorCodeInt = AUTH_FAIL_TOKEN;
                try {
                    errorCodeInt = Integer.parseInt(oauthData.getError());
                    // Only these three codes replace the saved error string; other failures leave
                    // the previous one in place.
                    if (errorCodeInt == AUTH_FAIL_ACCOUNT_EXPIRED || errorCodeInt == AUTH_FAIL_YUN_SERVER_UNAVAILABLE || errorCodeInt == AUTH_FAIL_ACCOUNT_FORBIDDEN) {//账号过期、云服务不可用或账号被禁用
                        YKConfig.saveStatusErrorString(GKApplication.getInstance(), oauthData.getErrorDesc());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    if (!TextUtils.isEmpty(oauthData.getError())) {
                        errorCodeInt = AUTH_YUNKU_ERR;
                    }
                }

                LibraryFragment.notifyToMainView(GKApplication.getInstance(), false);
                mListener.onAuthenticate(errorCodeInt, oauthData.getErrorDesc());
                DebugFlag.logInfo(LOG_TAG, "onAuthenticate error " + errorCodeInt + ":" + oauthData.getErrorDesc());
            }
        } else {
            // With no data the exchange is reported to the listener as a failure.
            YKConfig.saveUserInfoStatus(GKApplication.getInstance(), 2);
            YKUtilDialog.showCrossThreadToast(R.string.tip_connect_server_failed);
            mListener.onAuthenticate(AUTH_YUNKU_ERR, "");
            DebugFlag.logInfo(LOG_TAG, "onAuthenticate connect server error ");
        }
    }

    public interface AuthenticatorListener {
        int ERROR_CODE_SUCCESS = 0;

        void onAuthenticate(int errorCode, String errorDesc);
    }

    /**
     * The holder class is loaded only on the first getInstance call, and class initialization
     * creates the instance exactly once.
     */
    private static class SingletonHolder {
        private static final Authenticator INSTANCE = new Authenticator();
    }

    private Authenticator() {
    }

    public static Authenticator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 第三方app和企业圈交互换取token,
     */
    public void exchangeToken(String client_token, AuthenticatorListener listener) {
        // Stored before parsing so the JSON failure path below can still report to this listener.
        mListener = listener;
        JSONObject jsonObject;
        HashMap<String,String> hashMap = new HashMap<String,String>();
        try {
            // client_token must be the text of a JSON object; anything else throws JSONException
            // and ends with AUTH_FAIL_TOKEN.
            jsonObject = NBSJSONObjectInstrumentation.init(client_token);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String onekey = iter.next();
                // Every value is sent as its string form, so numbers and nested objects turn into
                // text.
                String onevalue = jsonObject.opt(onekey).toString();
                hashMap.put(onekey,onevalue);
                hashMap.put("domain","cydelix");
            }
            // Status 0 is saved before the request is sent; the reply comes back through
            // onReceivedData.
            YKConfig.saveUserInfoStatus(GKApplication.getInstance(), 0);
            // The flat string map is serialized with Gson and handed to the engine, with this
            // object as the callback.
            YKHttpEngine.getInstance().exchangeToken(NBSGsonInstrumentation.toJson(new Gson(), hashMap),this,true);

        } catch (JSONException e) {
            e.printStackTrace();
            DebugFlag.logInfo(LOG_TAG,"exchangeToken jsonError");
            YKConfig.saveUserInfoStatus(GKApplication.getInstance(), 2);
            mListener.onAuthenticate(AUTH_FAIL_TOKEN, "");
        }
    }

    public void logOut(Context context, CallBack callBack) {
        YKUtil.logOutWithAction(context, callBack, false);
    }


    /**
     * 测试登录用，正式使用请用exchangeToken(String, AuthenticatorListener)
     */
    @Deprecated
    public void loginWithTestAccount(AuthenticatorListener listener) {
        // Replaces the shared listener just as exchangeToken does.
        mListener = listener;

        YKHttpEngine.getInstance().loginAsync("test.user@example.com",
                Util.convert2MD532(YKConfig.DEBUG_MODE ? "DEBUG_PASSWORD" : "RELEASE_PASSWORD"), this);
    }


    /**
     * Reports AUTH_FAIL_TOKEN to the last stored listener; does nothing if no listener has been
     * set yet.
     */
    public void notifyReAuthenticate(){
        if(mListener != null){
            mListener.onAuthenticate(AUTH_FAIL_TOKEN,"");
        }
    }
}
