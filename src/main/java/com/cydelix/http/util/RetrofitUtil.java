/*
 * Builds Retrofit instances for five server roles, each resolved from its own key in the
 * gnet_server preferences. They all share one OkHttpClient, created on first use with 30-second
 * connect and read timeouts. Every init call builds a new Retrofit with Gson conversion and an
 * RxJava call adapter, so a URL changed in preferences takes effect on the next call. Instances
 * created earlier keep the URL they were built with.
 */
package com.cydelix.http.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cydelix.TangSdkApp;
import com.cydelix.sdk.TangInterface;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 各服务器的Retrofit。地址取自设置（SharedPreferences "gnet_server"），
 * 未设置时使用入会时传入的服务器域名，入会前为本机
 */
public class RetrofitUtil {
    private static final String PREF_NAME = "gnet_server";
    private static final String KEY_SERVER = "server_url";
    private static final String KEY_FORCE_UPGRADE = "force_upgrade_url";
    private static final String KEY_MEETING_SERVICE = "meeting_service_url";
    private static final String KEY_MEETNOW = "meetnow_url";
    private static final String KEY_STATISTIC = "statistic_url";

    private static OkHttpClient sClient;

    public static Retrofit initRetrofit() {
        return create(getServerUrl(KEY_SERVER));
    }

    public static Retrofit initForceUpgradeRetrofit() {
        return create(getServerUrl(KEY_FORCE_UPGRADE));
    }

    public static Retrofit initMeetingServiceRetrofit() {
        return create(getServerUrl(KEY_MEETING_SERVICE));
    }

    public static Retrofit initMeetnowRetrofit() {
        return create(getServerUrl(KEY_MEETNOW));
    }

    public static Retrofit initStatisticRetrofit() {
        return create(getServerUrl(KEY_STATISTIC));
    }

    /**
     * Synchronized so that concurrent first calls create only one client. Later calls reuse it, so
     * connection pooling and timeouts are shared by all five roles.
     */
    private static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }

    private static Retrofit create(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    /**
     * 单个服务器的地址未设置时用主服务器地址，都未设置时用入会时的服务器域名
     */
    private static String getServerUrl(String key) {
        String url = null;
        Context context = TangSdkApp.getAppContext();
        // Without an app context the preferences cannot be read, so resolution falls through to
        // the server domain.
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            url = sp.getString(key, null);
            // An empty stored value is treated the same as an unset one.
            if (TextUtils.isEmpty(url)) {
                url = sp.getString(KEY_SERVER, null);
            }
        }
        if (TextUtils.isEmpty(url)) {
            String domain = TangInterface.getServerDomain();
            url = "https://" + (TextUtils.isEmpty(domain) ? "localhost" : domain) + "/";
        }
        // Retrofit rejects a base URL that does not end in "/", so one is appended when missing.
        // For example, ".../api" becomes ".../api/".
        return url.endsWith("/") ? url : url + "/";
    }
}
