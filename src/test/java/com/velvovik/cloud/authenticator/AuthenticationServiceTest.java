/*
 * Tests the account authenticator through the same binder interface that AccountManager calls.
 * setUp starts a stub server with one member, grants the account-manager permission and resets the
 * config and engine. It then builds AuthenticationService and wraps the binder from onBind in an
 * IAccountAuthenticator proxy. Each test stores an account with a password, asks for an auth token
 * and reads the reply captured by the response stub. A correct password must yield the token the
 * engine now holds; a wrong one must yield an intent to the login screen.
 */
package com.velvovik.cloud.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.tansinterface.YKHttpEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationServiceTest {
    private CloudServer server;
    private Application app;
    private IAccountAuthenticator authenticator;
    /**
     * A one-element array lets the anonymous callback store the reply. The reply is read right
     * after getAuthToken returns, so it must be delivered during that call.
     */
    private final Bundle[] result = new Bundle[1];
    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        @Override
        public void onResult(Bundle value) {
            result[0] = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        server.getStore().addMember("张三", "zs@example.com", "pw", "11");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        // The bind intent uses the standard authenticator action and is limited to the app's own
        // package.
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
        authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticationService.class, bind).create().get().onBind(bind));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void savedPasswordGivesTheAccountManagerAToken() throws Exception {
        Account account = new Account("zs@example.com", Constants.ACCOUNT_TYPE);
        AccountManager.get(app).addAccountExplicitly(account, "pw", null);

        authenticator.getAuthToken(response, account, Constants.AUTHTOKEN_TYPE, new Bundle());

        assertEquals("zs@example.com", result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertTrue(!result[0].getString(AccountManager.KEY_AUTHTOKEN).isEmpty());
        // The token handed back to AccountManager must be the same one the engine singleton holds
        // after the call.
        assertEquals(YKHttpEngine.getInstance().getToken(), result[0].getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void wrongPasswordOpensTheLoginScreenForTheAccount() throws Exception {
        Account account = new Account("zs@example.com", Constants.ACCOUNT_TYPE);
        AccountManager.get(app).addAccountExplicitly(account, "wrong", null);

        authenticator.getAuthToken(response, account, Constants.AUTHTOKEN_TYPE, new Bundle());

        Intent login = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertNotNull(login);
        assertEquals(AuthenticatorActivity.class.getName(), login.getComponent().getClassName());
        // The login intent must carry the account name under PARAM_USERNAME.
        assertEquals("zs@example.com", login.getStringExtra(AuthenticatorActivity.PARAM_USERNAME));
    }
}
