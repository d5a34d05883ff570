/*
 * Plugs the cloud account into the Android account system. Adding, confirming or updating an
 * account returns a Bundle that holds an Intent for AuthenticatorActivity, which the account
 * system then launches. Getting a token first tries the stored password through YKHttpEngine, and
 * falls back to that same login Intent when there is no password or no token comes back.
 */
package com.velvovik.cloud.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.tansinterface.YKHttpEngine;

/**
 * 系统帐号中的云库帐号：添加与确认帐号时打开登录界面，取 token 时用保存的密码登录
 */
public class Authenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Packs the user name, token type, confirm flag and the caller's response into the Intent, so
     * the login screen can report its result back to the account system.
     */
    private Bundle loginIntent(AccountAuthenticatorResponse response, String userName, String authTokenType,
                               boolean confirm) {
        Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(AuthenticatorActivity.PARAM_USERNAME, userName);
        intent.putExtra(AuthenticatorActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
        intent.putExtra(AuthenticatorActivity.PARAM_CONFIRMCREDENTIALS, confirm);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // A new account has no known user name yet, so null is passed.
        return loginIntent(response, null, authTokenType, false);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // Confirming always uses the app's own token type, whatever the caller asked for.
        return loginIntent(response, account.name, Constants.AUTHTOKEN_TYPE, true);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Account properties cannot be edited; any call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // An empty or missing stored password skips the token request and goes straight to the
        // login screen.
        String password = AccountManager.get(mContext).getPassword(account);
        if (!TextUtils.isEmpty(password)) {
            // Exchanges the account name and stored password for a token; an empty result also
            // leads to the login screen.
            String token = YKHttpEngine.getInstance().getOauthToken(account.name, password);
            if (!TextUtils.isEmpty(token)) {
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
                result.putString(AccountManager.KEY_AUTHTOKEN, token);
                return result;
            }
        }
        // Returning the login Intent, not an error, lets the user sign in again.
        return loginIntent(response, account.name, authTokenType, false);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // No label is given for any token type.
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return loginIntent(response, account.name, authTokenType, false);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Reports that the account has none of the requested features, whatever they are.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
