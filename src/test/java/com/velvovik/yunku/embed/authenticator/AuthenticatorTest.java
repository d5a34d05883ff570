/*
 * Runs Authenticator.exchangeToken against a CloudServer started on port 0 and checks three
 * results: the error code the listener reports, the user-info status YKConfig keeps and whether
 * the shared YKHttpEngine holds a token. Before each test, setUp points YKConfig at that server,
 * calls YKConfig.release and releases the engine. Each test then waits by pumping the Robolectric
 * main looper until the callback has written code[0].
 */
package com.velvovik.yunku.embed.authenticator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.tansinterface.YKHttpEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {
    private CloudServer server;
    /**
     * Holds the last error code the listener got, with -1 meaning no callback yet, which
     * waitForCallback polls for. It is an array so the anonymous listener can write to it.
     */
    private final int[] code = {-1};
    private final Authenticator.AuthenticatorListener listener = new Authenticator.AuthenticatorListener() {
        @Override
        public void onAuthenticate(int errorCode, String errorDesc) {
            code[0] = errorCode;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        server.getStore().addMember("张三", "zs@example.com", "pw", "11");
        Application app = RuntimeEnvironment.getApplication();
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Allows up to 1500 rounds of idling the main looper plus a 20 ms sleep, about 30 s in all. On
     * timeout it returns without failing, so a callback that never came shows up as a failed
     * assertEquals against -1.
     */
    private void waitForCallback() throws Exception {
        for (int i = 0; i < 1500 && code[0] == -1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void unknownUcUserIsRefused() throws Exception {
        // userId 99 matches no member on the server, because setUp only added one with UC id "11",
        // so the exchange must be refused as a token failure.
        Authenticator.getInstance().exchangeToken("{\"token\":\"t\",\"site_id\":\"1\",\"userId\":\"99\"}", listener);
        waitForCallback();

        assertEquals(Authenticator.AUTH_FAIL_TOKEN, code[0]);
        assertEquals(2, YKConfig.getUserInfoStatus(RuntimeEnvironment.getApplication()));
        assertFalse(YKHttpEngine.getInstance().isTokenAvailable());
    }

    @Test
    public void exchangeWithoutNetworkIsReportedAsFailure() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself offline, so even the known user 11 must end
        // with AUTH_YUNKU_ERR and not a token failure.
        shadowOf(cm).setActiveNetworkInfo(null);

        Authenticator.getInstance().exchangeToken("{\"token\":\"t\",\"site_id\":\"1\",\"userId\":\"11\"}", listener);
        waitForCallback();

        assertEquals(Authenticator.AUTH_YUNKU_ERR, code[0]);
        assertEquals(2, YKConfig.getUserInfoStatus(RuntimeEnvironment.getApplication()));
    }
}
