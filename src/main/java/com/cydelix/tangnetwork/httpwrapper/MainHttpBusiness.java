/*
 * Singleton that extends MainHttp and delivers each result to registered listeners by reflection.
 * init first points every environment at a saved server address when one exists, then runs the
 * base setup once. broadcast looks up the listener method named "on" plus the given name that
 * takes the data's runtime class, and calls it on a snapshot of the listener list.
 */
package com.cydelix.tangnetwork.httpwrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.cydelix.tangnetwork.broadcast.IBroadcastManager;
import com.cydelix.tangnetwork.broadcast.IHttpsBroadcastListener;
import com.cydelix.tangnetwork.callbackBean.CbHttpBase;
import com.cydelix.tangnetwork.http.MainHttp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 会议平台接口的入口：持有MainHttp，把请求结果分发给注册的监听者。
 * 服务器地址取自设置（SharedPreferences "gnet_server" 的 "uniform_url"）。
 */
public class MainHttpBusiness extends MainHttp implements IBroadcastManager {
    private static final String TAG = "MainHttpBusiness";
    private static final String PREF_NAME = "gnet_server";
    private static final String KEY_UNIFORM_URL = "uniform_url";

    private static MainHttpBusiness instance;

    private final List<IHttpsBroadcastListener> mSinks = new ArrayList<>();
    private boolean mInited = false;

    /**
     * Creates the instance on first use; synchronized so two threads calling at once can't build
     * two instances.
     */
    public static synchronized MainHttpBusiness getInstance() {
        if (instance == null) {
            instance = new MainHttpBusiness();
        }
        return instance;
    }

    /**
     * applyServerSetting runs on every call while the base init runs only once, guarded by
     * mInited, so a later call can rewrite the addresses without repeating the base setup.
     */
    public synchronized void init(Context context) {
        applyServerSetting(context);
        if (!mInited) {
            init(context, this, false);
            mInited = true;
        }
    }

    /**
     * 设置了服务器地址时，所有环境都指向该地址
     */
    private void applyServerSetting(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String url = sp.getString(KEY_UNIFORM_URL, null);
        // An empty or missing value leaves the map untouched.
        if (!TextUtils.isEmpty(url)) {
            // Only one trailing slash is removed: "a/" becomes "a", and "a//" becomes "a/".
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            // Loops over a copy of the keys while writing into the map; afterwards every
            // environment holds the same address.
            for (String env : new ArrayList<>(ENV_URL_MAP.keySet())) {
                ENV_URL_MAP.put(env, url);
            }
            // Runs only after the map is rewritten, passing the current environment back to
            // setENV.
            setENV(getENV());
        }
    }

    /**
     * Returns this same instance typed as MainHttp; no separate object is involved.
     */
    public MainHttp getHttp() {
        return this;
    }

    public void addSink(IHttpsBroadcastListener sink) {
        synchronized (mSinks) {
            // Null and already-registered listeners (compared with equals) are ignored, so each
            // sink gets a broadcast once.
            if (sink != null && !mSinks.contains(sink)) {
                mSinks.add(sink);
            }
        }
    }

    public void removeSink(IHttpsBroadcastListener sink) {
        synchronized (mSinks) {
            mSinks.remove(sink);
        }
    }

    /**
     * 调用每个监听者的 "on" + methodName 方法
     */
    @Override
    public void broadcast(String methodName, CbHttpBase data) {
        List<IHttpsBroadcastListener> sinks;
        synchronized (mSinks) {
            // Copies the list under the lock and runs the callbacks outside it, so a sink may call
            // addSink or removeSink from its handler without changing the list being iterated.
            sinks = new ArrayList<>(mSinks);
        }
        Method method;
        try {
            // getMethod matches only public methods whose parameter is exactly the runtime class
            // of data, and a null data throws NullPointerException here. Example: the name "Foo"
            // with data of class X looks up onFoo(X).
            method = IHttpsBroadcastListener.class.getMethod("on" + methodName, data.getClass());
        } catch (NoSuchMethodException e) {
            CLogCatAdapter.w(TAG, "no listener method for " + methodName);
            // When no such method exists, no sink is called.
            return;
        }
        for (IHttpsBroadcastListener sink : sinks) {
            try {
                // A failure is logged per sink, including one thrown inside the sink (which invoke
                // wraps), and the loop goes on to the rest.
                method.invoke(sink, data);
            } catch (Exception e) {
                CLogCatAdapter.e(TAG, "broadcast " + methodName + " failed: " + CLogCatAdapter.getExceptionString(e));
            }
        }
    }
}
