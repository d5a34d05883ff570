package com.sellelor.uc.base.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;

/**
 * 不经登录返回的服务器地址:取自设置(uc_server_config),设置中没有时用资源(指向本机)
 */
public final class ServerSettings {
    private static final String PREF_CONFIG = "uc_server_config";
    /** 域名解析服务(主机:端口),请求域名连不上时按它查IP */
    public static final String KEY_IP_LOOKUP_HOST = "ip_lookup_host";
    /** BJCG环境下消息通道(ucas)的主机 */
    public static final String KEY_BJCG_UCAS_HOST = "bjcg_ucas_host";

    private ServerSettings() {
    }

    public static String getIpLookupHost() {
        return get(KEY_IP_LOOKUP_HOST, R.string.uc_ip_lookup_host);
    }

    public static String getBjcgUcasHost() {
        return get(KEY_BJCG_UCAS_HOST, R.string.uc_bjcg_ucas_host);
    }

    private static String get(String key, int defaultRes) {
        Context context = MyApplication.getInstance();
        SharedPreferences sp = context.getSharedPreferences(PREF_CONFIG, Context.MODE_PRIVATE);
        String value = sp.getString(key, null);
        return TextUtils.isEmpty(value) ? context.getString(defaultRes) : value;
    }
}
