package com.cydelix.tangnetwork.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.cydelix.tangnetwork.httpwrapper.MainHttpBusiness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainHttpTest {

    @After
    public void tearDown() {
        MainHttp.setENV(MainHttp.ENV_ONLINE_E);
    }

    @Test
    public void environmentsSelectTheirQueryAndUnknownOnesFallBackToE() {
        MainHttp.setENV("B");
        assertEquals("b", MainHttp.getENV());
        assertEquals("?yhy_p=b", MainHttp.getENVValue());

        MainHttp.setENV(MainHttp.ENV_SZ_A);
        assertEquals("", MainHttp.getENVValue());

        MainHttp.setENV("no_such_env");
        assertEquals(MainHttp.ENV_ONLINE_E, MainHttp.getENV());
        assertEquals("?yhy_p=e", MainHttp.getENVValue());

        MainHttp.setENV(null);
        assertEquals(MainHttp.ENV_ONLINE_E, MainHttp.getENV());

        assertEquals("b", MainHttp.getENVByDeployment(2));
        assertEquals(MainHttp.ENV_ONLINE_E, MainHttp.getENVByDeployment(9));
    }

    @Test
    public void serverSettingPointsEveryEnvironmentAtIt() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("uniform_url", "http://localhost:8091/rest/").commit();
        MainHttpBusiness.getInstance().init(context);
        assertEquals("http://localhost:8091/rest", MainHttp.getBaseUrl());

        MainHttp.setENV(MainHttp.ENV_BJ_385);
        assertEquals("http://localhost:8091/rest", MainHttp.getBaseUrl());
        assertEquals("", MainHttp.getENVValue());
        MainHttp.setENV("c");
        assertEquals("http://localhost:8091/rest", MainHttp.getBaseUrl());
        assertEquals("?yhy_p=c", MainHttp.getENVValue());
    }
}
