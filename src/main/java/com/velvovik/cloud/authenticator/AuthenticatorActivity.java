/*
 * Login screen that signs a user in to the cloud service and records the result as an Android
 * account. onCreate either goes straight to the main screen when an account of the app's type
 * already exists, or builds the form and may start a login at once from intent extras (a
 * registration hand-off or a validated external call). Each login runs asynchronously through
 * YKHttpEngine, which reports back to onReceivedData. On success, finishLogin or
 * finishConfirmCredentials stores the credentials and sets the result returned to the
 * AccountManager caller before the main screen opens. showProgress and hideProgress bracket each
 * request and set isLogining, which changes how back presses are handled.
 */
package com.velvovik.cloud.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.ForgetPaswordActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.callhelper.HandlerCallPopViewHelper;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.util.Base64;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class AuthenticatorActivity extends AccountAuthenticatorActivity implements HttpEngine.DataListener
{
    private static final String TAG = "AuthenticatorActivity";

    public final static int REQUESTCODE_GET_LOGIN = 1001;

    public final static String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";

    public static final String PARAM_PASSWORD = "password";

    public static final String PARAM_USERNAME = "username";

    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";

    /**
     * Decides in finishLogin whether the account is added or only has its password updated;
     * onCreate sets it to true on every launch.
     */
    protected boolean mRequestNewAccount = false;

    private String mUsername;

    private String mPassword;

    private EditText mEt_UserName;

    private EditText mEt_Password;

    private String mAuthtokenType;

    /**
     * Read from the confirmCredentials extra. When true, a successful login only replaces the
     * password through finishConfirmCredentials instead of going through finishLogin.
     */
    private Boolean mConfirmCredentials = false;

    private Button mBtn_Login;

    private AccountManager mAccountManager;

    /**
     * Key from the slide_key extra used by the alternative login; finishLogin stores it as account
     * user data only when it is non-empty.
     */
    private String mKey;

    private String mAuthtoken;

    private TextView mTv_forget;

    /**
     * True between showProgress and hideProgress; onBackPressed uses it to cancel the request
     * instead of leaving the screen.
     */
    private boolean isLogining;

    /**
     * Handle of the running login request, kept so that a back press can cancel it.
     */
    private AsyncTask mAuthTask;

    @Override
    public void onCreate(Bundle icicle)
    {
        setTheme(R.style.Theme_NoTitle);
        super.onCreate(icicle);
        overridePendingTransition(R.anim.gk_push_left_in, R.anim.gk_push_left_out);
        mAccountManager = AccountManager.get(this);

        final Intent intent = getIntent();
        mUsername = intent.getStringExtra(PARAM_USERNAME);
        mAuthtokenType = intent.getStringExtra(PARAM_AUTHTOKEN_TYPE);
        mRequestNewAccount = true;

        Account[] accounArray = mAccountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
        // If any account of this type already exists, the user counts as signed in, so the form is
        // skipped and the main screen opens. Because mRequestNewAccount was just set, only the
        // account count decides this.
        if (accounArray.length > 0 && mRequestNewAccount)
        {
            Intent startIntent = new Intent(this, MainViewActivity.class);
            startActivity(startIntent);
            finish();
        }
        else
        {
            mConfirmCredentials = intent.getBooleanExtra(PARAM_CONFIRMCREDENTIALS, false);

            // setUpView must come first, because both access methods write into the fields and
            // change the button that it looks up.
            setUpView();
            accessRegisterLogin();
            accessExchangeTokenLogin();
        }
    }

    /**
     * 客户自带账号统一登录入口
     */
    private void accessExchangeTokenLogin()
    {
        // When the helper reports a valid call, the account is stored with whatever mUsername and
        // mPassword hold at this point, with no server round trip, and the main screen opens.
        if (HandlerCallPopViewHelper.getInstance().isValidCall())
        {
            finishLogin();
            Intent i = new Intent(this, MainViewActivity.class);
            i.putExtra("is_login", true);
            startActivity(i);
            finish();
        }
    }

    private void accessRegisterLogin()
    {
        Intent intent = getIntent();
        // Only a launch carrying register_login=true triggers an automatic login; otherwise the
        // form waits for the user.
        boolean isRegisterLogin = intent.getBooleanExtra("register_login", false);
        if (isRegisterLogin)
        {
            boolean isOtherLogin = intent.getBooleanExtra("is_othermethod_login", false);
            if (isOtherLogin)
            {
                String username = intent.getStringExtra("key_username");
                mKey = intent.getStringExtra("slide_key");
                mEt_UserName.setText(username);
                mUsername = username;
                // The alternative method authenticates with the slide key alone, so the password
                // field is hidden and mPassword is left as it was.
                mEt_Password.setVisibility(View.GONE);

                showProgress();
                mAuthTask = YKHttpEngine.getInstance().otherMethodToLoginAsync(mKey, this);
            }
            else
            {
                String username = intent.getStringExtra("key_username");
                String password = intent.getStringExtra("key_password");
                mEt_UserName.setText(username);
                mEt_Password.setText(password);

                showProgress();
                mUsername = username;
                // The registration hand-off supplies the plain password, which is hashed with
                // convert2MD532, as the login button does for names without a slash or backslash.
                mPassword = Util.convert2MD532(password);

                mAuthTask = YKHttpEngine.getInstance().loginAsync(mUsername, mPassword, this);
            }
        }
    }

    private void setUpView()
    {
        setContentView(R.layout.login_layout);

        mEt_UserName = (EditText) findViewById(R.id.login_username_et);
        mEt_Password = (EditText) findViewById(R.id.login_password_et);
        mBtn_Login = (Button) findViewById(R.id.login_loginbtn);
        mBtn_Login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                String username = mEt_UserName.getText().toString();
                String password = mEt_Password.getText().toString();

                // An empty field ends the click with a toast before any request. The
                // instrumentation exit call has to run on every return path, which is why it is
                // repeated.
                if (TextUtils.isEmpty(username))
                {
                    UtilDialog.showTopToast(AuthenticatorActivity.this, R.string.tip_input_username);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }

                if (TextUtils.isEmpty(password))
                {
                    UtilDialog.showTopToast(AuthenticatorActivity.this, R.string.tip_input_password);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }

                Util.hideSoftKeyBoard(AuthenticatorActivity.this);

                showProgress();
                mUsername = username;
                // Names containing a slash or backslash send the typed password Base64-encoded
                // from its default-charset bytes, and all other names send the convert2MD532 hash.
                // For example, typing abc under the name dept/user sends YWJj.
                mPassword = mUsername.contains("/") || mUsername.contains("\\") ? Base64.encodeBytes(password.getBytes()) : Util.convert2MD532(password);
                mAuthTask = YKHttpEngine.getInstance().loginAsync(mUsername, mPassword, AuthenticatorActivity.this);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        Button backbtn = (Button) findViewById(R.id.title_bar_home);
        // This button calls finish directly, so unlike the system back key it does not cancel a
        // pending login.
        backbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        mTv_forget = (TextView) findViewById(R.id.login_forget_password);
        mTv_forget.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                Util.startActivity(AuthenticatorActivity.this, ForgetPaswordActivity.class);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * Locks the login button and the forgot-password link while a request is running, so a second
     * login cannot start until hideProgress restores them.
     */
    private void showProgress()
    {
        isLogining = true;
        mBtn_Login.setEnabled(false);
        mBtn_Login.setText(R.string.tip_is_logining);
        mTv_forget.setEnabled(false);

    }

    /**
     * Stores the current password for the account and sets the
     * AccountAuthenticatorResult which is sent back to the caller.
     *
     * @param result
     *            the confirmCredentials result.
     */
    protected void finishConfirmCredentials(boolean result)
    {
        Log.i(TAG, "finishConfirmCredentials()");
        // Unlike finishLogin, no account is added here. Only the password of the account named
        // mUsername is replaced, and a boolean result is returned.
        final Account account = new Account(mUsername, Constants.ACCOUNT_TYPE);
        mAccountManager.setPassword(account, mPassword);
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
    }

    protected void finishLogin()
    {
        // The account name is the login name as typed or passed in. The stored password is the
        // hashed or encoded value that was sent, not the plain text.
        final Account account = new Account(mUsername, Constants.ACCOUNT_TYPE);

        if (mRequestNewAccount)
        {
            // Automatic contacts sync is switched on only for newly added accounts.
            mAccountManager.addAccountExplicitly(account, mPassword, null);
            // Set contacts sync for this account.
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        }
        else
        {
            mAccountManager.setPassword(account, mPassword);
        }

        if (!TextUtils.isEmpty(mKey))
        {
            mAccountManager.setUserData(account, "key", mKey);
        }

        final Intent intent = new Intent();
        // The token is whatever the engine currently holds. It is returned and saved as user data
        // only when the caller asked for Constants.AUTHTOKEN_TYPE, and the null check covers
        // launches without the authtokenType extra.
        mAuthtoken = YKHttpEngine.getInstance().getToken();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
        intent.putExtra(AccountManager.KEY_PASSWORD, mPassword);
        if (mAuthtokenType != null
                && mAuthtokenType.equals(Constants.AUTHTOKEN_TYPE))
        {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, mAuthtoken);
            mAccountManager.setUserData(account, AccountManager.KEY_AUTHTOKEN, mAuthtoken);

        }
        // AccountAuthenticatorActivity sends this bundle back to the waiting AccountManager
        // response when the activity finishes; setResult gives the same extras to an ordinary
        // result caller.
        setAccountAuthenticatorResult(intent.getExtras());

        setResult(RESULT_OK, intent);
    }

    /**
     * Reverses showProgress. It runs on each failure path and on a cancelling back press, but not
     * on success, where the activity finishes instead.
     */
    private void hideProgress()
    {
        isLogining = false;
        mBtn_Login.setEnabled(true);
        mBtn_Login.setText(R.string.login);
        mTv_forget.setEnabled(true);
    }

    @Override
    public void onReceivedData(int apiId, Object responseData, int errorCode)
    {
        // A network-unavailable error is handled before the API id is checked, so it applies to
        // both kinds of login.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE)
        {
            YKUtilDialog.showNetDisconnectDialog();
            hideProgress();
        }
        else
        {
            if (apiId == YKHttpEngine.API_ID_LOGIN)
            {
                if (responseData != null)
                {
                    OauthData  data = (OauthData) responseData;
                    // Success is code 200 in the OauthData body; any other code shows the failure
                    // text followed by the server's error description.
                    if (data.getCode() == 200)
                    {
                        if (!mConfirmCredentials)
                        {
                            finishLogin();
                        }
                        else
                        {
                            finishConfirmCredentials(true);
                        }

                        // After the result is stored, the main screen opens with is_login=true and
                        // this activity finishes, which also delivers the authenticator result.
                        Intent i = new Intent(this, MainViewActivity.class);
                        i.putExtra("is_login", true);
                        startActivity(i);
                        finish();

                    }
                    else
                    {
                        hideProgress();
                        UtilDialog.showTopToast(AuthenticatorActivity.this, getString(R.string.tip_login_failed) + data.getErrorDesc());
                    }
                }
                else
                {
                    // A null response without a network error is reported as a failure to connect
                    // to the server.
                    hideProgress();
                    UtilDialog.showTopToast(AuthenticatorActivity.this, getString(R.string.tip_connect_server_failed));
                }
            }
            else if (apiId == YKHttpEngine.API_ID_OTHER_METHOD_LOGIN)
            {
                if (responseData != null)
                {
                    OauthData  data = (OauthData) responseData;
                    if (data.getCode() == 200)
                    {
                        if (!mConfirmCredentials)
                        {
                            finishLogin();
                        }
                        else
                        {
                            finishConfirmCredentials(true);
                        }
                        Intent i = new Intent(this, MainViewActivity.class);
                        i.putExtra("is_login", true);
                        startActivity(i);
                        finish();
                    }
                    else
                    {
                        hideProgress();
                        UtilDialog.showTopToast(AuthenticatorActivity.this, getString(R.string.tip_other_method_login_failed) + data.getErrorDesc());
                    }
                }
                else
                {
                    hideProgress();
                    UtilDialog.showTopToast(AuthenticatorActivity.this, getString(R.string.tip_connect_server_failed));
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // A back press during a login cancels the task and re-enables the form instead of leaving,
        // so a second press is needed to exit.
        if (isLogining)
        {
            if (mAuthTask != null)
            {
                mAuthTask.cancel(true);
            }

            hideProgress();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();

        // The exit animation is set after super.finish so that it replaces the default transition,
        // matching the entry animation set in onCreate.
        overridePendingTransition(R.anim.gk_push_right_in, R.anim.gk_push_right_out);
    }
}
