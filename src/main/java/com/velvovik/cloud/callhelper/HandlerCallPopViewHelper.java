/*
 * Handles a login request passed in by another app through Intent extras. validIntent accepts the
 * action "login" with JSON params, decrypts the password, and stores the caller's token or
 * credentials, domain, auth and package. When the main activity is up and an account is bound,
 * initData shows a bar naming the calling app and checks the credentials: it exchanges them for a
 * token, fetches account info, and warns on a member conflict. login() runs the same exchange for
 * a given context and, on success, opens AuthenticatorActivity; every reply lands in
 * onReceivedData, where isLogin picks the branch.
 */
package com.velvovik.cloud.callhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.util.AESCoder;
import com.velvovik.library.util.Base64;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class HandlerCallPopViewHelper implements View.OnClickListener, HttpEngine.DataListener {

    public static final String ACTION_LOGIN = "login";

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile HandlerCallPopViewHelper mInstance = null;

    private static final String KEY_ACTION = "action";
    private static final String KEY_PARAMS = "params";

    private static final String PARAMS_TOKEN = "token";
    private static final String PARAMS_USERNAME = "username";
    private static final String PARAMS_PASSWORD = "password";
    private static final String PARAMS_DOMAIN = "domain";
    private static final String PARAMS_AUTH = "auth";
    private static final String PARAMS_INVOKER = "invoker";

    /**
     * Set by show and used to find the bar's views, to request account info and to host the
     * conflict dialog.
     */
    private Activity mActivity;
    private View mContentView;
    private ProgressBar mProgressBar;
    private String mPackageName;
    /**
     * True after login and false after initData; it chooses whether replies finish
     * mContextForLogin or compare member ids.
     */
    private boolean isLogin = false;
    /**
     * Stops initData from showing the bar again while it is up; hide clears it.
     */
    private boolean isShow = false;

    /**
     * Finished through a cast to Activity on every login outcome, so login must be given an
     * Activity.
     */
    private Context mContextForLogin;

    private boolean isValidCall = false;// 是否需要显示弹窗和处理登录

    //登录
    private String mExchangeToken;
    /**
     * These fields are set only by a passing validIntent; initData clears token, user name and
     * password first, but mAuth and mDomain keep their previous values.
     */
    private String mUserName;
    private String mPassword;
    private String mAuth;
    private String mDomain;

    public static HandlerCallPopViewHelper getInstance() {
        if (mInstance == null) {
            synchronized (HandlerCallPopViewHelper.class) {
                if (mInstance == null) {
                    mInstance = new HandlerCallPopViewHelper();
                }
            }

        }

        return mInstance;
    }

    private HandlerCallPopViewHelper() {

    }

    /**
     * Clears the credentials before parsing, so a rejected intent leaves none behind from an
     * earlier call. If the main activity is missing, the bar is already up or no account is bound,
     * nothing is shown here and show must be called later.
     */
    public void initData(Intent intent) {//intent 是中央auth的跳转调用，
        isLogin = false;
        mExchangeToken = null;
        mPassword = null;
        mUserName = null;

        isValidCall = validIntent(intent);

        if (MainViewActivity.getInstance() != null && !isShow && YKConfig.isAccountBind(GKApplication.getInstance())) {
            Activity activity = MainViewActivity.getInstance();
            show(activity);
            validUserInfo();
        }
    }

    /**
     * The activity is recorded even for an invalid call, but views are bound only when isValidCall
     * is true.
     */
    public void show(Activity activity) {
        mActivity = activity;
        if (isValidCall) {
            bindView();
            isShow = true;
        }
    }

    /**
     * Does nothing unless an instance exists, the call was valid and bindView has run.
     */
    public static void hide() {
        if (mInstance != null && mInstance.isValidCall && mInstance.mContentView != null) {
            mInstance.mContentView.setVisibility(View.GONE);
            mInstance.isShow = false;
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (MainViewActivity.getInstance() != null) {
            MainViewActivity.getInstance().finish();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Valid means action "login", a non-empty domain and invoker, and either a token or both a
     * user name and a password that decrypts. For example, params
     * {"token":"t","domain":"d","invoker":"p"} pass with no password at all, while a user name
     * with an undecodable password fails unless a token is also present.
     */
    private boolean validIntent(Intent intent) {
        boolean isValid = false;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String action = bundle.getString(KEY_ACTION);
                if (action != null && action.equals(ACTION_LOGIN)) {
                    String params = bundle.getString(KEY_PARAMS);
                    try {
                        JSONObject paramJsonObject = NBSJSONObjectInstrumentation.init(params);
                        String token = paramJsonObject.optString(PARAMS_TOKEN);
                        String username = paramJsonObject.optString(PARAMS_USERNAME);
                        String password = paramJsonObject.optString(PARAMS_PASSWORD);
                        String domain = paramJsonObject.optString(PARAMS_DOMAIN);
                        String auth = paramJsonObject.optString(PARAMS_AUTH);
                        String invoker = paramJsonObject.optString(PARAMS_INVOKER);

                        String decodePassword = "";
                        try {
                            // The password arrives Base64-encoded and AES-encrypted with
                            // YKConfig.AES_PRIVATE_KEY; on any failure decodePassword stays empty,
                            // which counts as no password.
                            byte[] bs = AESCoder.decrypt(Base64.decode(password), YKConfig.AES_PRIVATE_KEY);
                            decodePassword = new String(bs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (((!TextUtils.isEmpty(username) && !TextUtils.isEmpty(decodePassword))
                                || (!TextUtils.isEmpty(token))) && !TextUtils.isEmpty(domain)
                                && !TextUtils.isEmpty(invoker)) {
                            isValid = true;
                        } else {
                            isValid = false;
                        }

                        // Fields are copied only for a valid intent, so a rejected one leaves
                        // mPackageName, mAuth and mDomain from before.
                        if (isValid) {
                            mPackageName = invoker;
                            mAuth = auth;
                            mDomain = domain;
                            mExchangeToken = token;
                            mPassword = decodePassword;
                            mUserName = username;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Needs an activity whose layout has the progress bar and overview views; the bar gets this as
     * its click listener and shows the invoker's icon and name through Util.
     */
    private void bindView() {
        mProgressBar = mActivity.findViewById(R.id.progress_bar);
        mProgressBar.setVisibility(View.GONE);

        mContentView = mActivity.findViewById(R.id.overview_application_layout);
        mContentView.setOnClickListener(this);
        mContentView.setVisibility(View.VISIBLE);

        ImageView image = mActivity.findViewById(R.id.overview_application_icon);
        TextView textView = mActivity.findViewById(R.id.overview_application_name);
        if (!TextUtils.isEmpty(mPackageName)) {
            image.setImageDrawable(Util.getAppIconFromPackageName(mPackageName));
            textView.setText(String.format(mActivity.getString(R.string.go_back_to_package_format),
                    Util.getAppNameFromPackageName(mPackageName)));
        } else {
            textView.setText(R.string.go_back_to_pre_application);
        }
    }

    @Override
    public void onReceivedData(int apiId, Object data, int errorCode) {
        // Without network only a toast is shown and, in login mode, the login activity is
        // finished.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
            if (isLogin) {
                ((Activity) mContextForLogin).finish();
            }
        } else {
            switch (apiId) {
                // exchange token (login / non-login)
                case YKHttpEngine.API_ID_EXCHANGE_TOKEN:
                case YKHttpEngine.API_ID_LOGIN:
                    // Token exchange and password login are handled alike. On code 200 the new
                    // token fetches account info with this as listener, so the reply comes back to
                    // the API_ID_ACCOUNT_INFO case; otherwise the server error is toasted and the
                    // progress bar hidden.
                    if (data != null) {
                        OauthData oauthData = (OauthData) data;
                        DebugFlag.logInfo(HandlerCallPopViewHelper.class.getSimpleName(), "EXCHANGE_TOKEN:" + oauthData.getCode());
                        if (oauthData.getCode() == 200) {
                            YKHttpEngine.getInstance().getAccountInfoAsync(mActivity, this, oauthData.getToken());
                            DebugFlag.logInfo(HandlerCallPopViewHelper.class.getSimpleName(), "getAccountInfoAsync");
                        } else {
                            UtilDialog.showNormalToast(oauthData.getError());
                            hideProgress();
                            if (isLogin) {
                                ((Activity) mContextForLogin).finish();
                            }
                        }
                    } else {
                        UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                        hideProgress();
                        if (isLogin) {
                            ((Activity) mContextForLogin).finish();
                        }
                    }

                    break;
                // account info
                case YKHttpEngine.API_ID_ACCOUNT_INFO:
                    // In login mode a 200 reply starts AuthenticatorActivity with the member name
                    // and account type and finishes the login activity. Otherwise the cached
                    // member id is compared with the returned one, and a mismatch opens the
                    // conflict dialog.
                    if (data != null) {
                        AccountInfoData accountInfoData = (AccountInfoData) data;
                        if (accountInfoData.getCode() == 200) {
                            if (isLogin) {
                                Intent intent = new Intent(mContextForLogin, AuthenticatorActivity.class);
                                intent.putExtra("username", accountInfoData.getMemberName());
                                intent.putExtra("authtokenType", Constants.ACCOUNT_TYPE);
                                mContextForLogin.startActivity(intent);

                                ((Activity) mContextForLogin).finish();
                            } else {
                                int cacheMemberId = YKHttpEngine.getInstance().getMemberId();

                                DebugFlag.logInfo(HandlerCallPopViewHelper.class.getSimpleName(), "ACCOUNT_INFO:" + accountInfoData.getMemberId() + " cacheMemberId:" + cacheMemberId);
                                if (cacheMemberId != accountInfoData.getMemberId()) {
                                    YKUtilDialog.showAccountConflictDialog(mActivity);
                                }
                            }
                        } else {
                            UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                            if (isLogin) {
                                ((Activity) mContextForLogin).finish();
                            }
                        }
                    } else if (isLogin) {
                        ((Activity) mContextForLogin).finish();
                    }
                    // Runs after every account info outcome, including a null reply.
                    hideProgress();
                    break;
            }
        }
    }

    /**
     * Dropping the singleton makes the next getInstance build a fresh helper with all state reset.
     */
    public static void releaseEngine() {
        if (mInstance != null) {
            mInstance = null;
        }
    }

    /**
     * Prefers the exchange token over user name and password and passes false for non-login mode;
     * it does nothing in login mode or when neither credential is present.
     */
    public void validUserInfo() {
        if (!isLogin) {
            if (!TextUtils.isEmpty(mExchangeToken)) {
                showProgress();
                YKHttpEngine.getInstance().exchangeToken(mExchangeToken, mDomain, mAuth, this, false);
            } else if (!TextUtils.isEmpty(mPassword) && !TextUtils.isEmpty(mUserName)) {
                showProgress();
                YKHttpEngine.getInstance().exchangeToken(mUserName, mPassword, mDomain, mAuth, this, false);
            }
        }
    }

    /**
     * Uses the same credential choice as validUserInfo but passes true for login mode and shows no
     * progress bar; replies then finish context.
     */
    public void login(Context context) {
        isLogin = true;
        mContextForLogin = context;
        if (!TextUtils.isEmpty(mExchangeToken)) {
            YKHttpEngine.getInstance().exchangeToken(mExchangeToken, mDomain, mAuth, this, true);
        } else if (!TextUtils.isEmpty(mPassword) && !TextUtils.isEmpty(mUserName)) {
            YKHttpEngine.getInstance().exchangeToken(mUserName, mPassword, mDomain, mAuth, this, true);
        }
    }

    public boolean isValidCall() {
        return isValidCall;
    }

    public void release() {
        mInstance = null;
    }

    private void hideProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only for a valid call with an activity. When visible, both layouts get bottom padding
     * of padding_for_resize and the bar is shown; otherwise the padding is removed and the bar is
     * made invisible, keeping its space.
     */
    public void setVisible(boolean visible) {
        if (isValidCall && mActivity != null) {
            mActivity.findViewById(R.id.slidingmenu_layout_ll).setPadding(0, 0, 0, visible ? mActivity.getResources().getDimensionPixelSize(R.dimen.padding_for_resize) : 0);
            mActivity.findViewById(R.id.content_ll).setPadding(0, 0, 0, visible ? mActivity.getResources().getDimensionPixelSize(R.dimen.padding_for_resize) : 0);
            mActivity.findViewById(R.id.overview_application_layout).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
