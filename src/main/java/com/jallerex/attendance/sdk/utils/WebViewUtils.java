/*
 * Prepares WebView loads: copies login cookies into the WebView cookie manager and builds the
 * headers sent with page requests.
 */
package com.jallerex.attendance.sdk.utils;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.jallerex.attendance.sdk.WoquSdk;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.HashMap;
import java.util.Map;

/**
 * H5页面的Cookie和请求头
 */
public class WebViewUtils {

    /**
     * 把接口请求得到的登录Cookie同步给WebView
     */
    public static void initCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (WoquSdk.getContext() != null) {
            PersistentCookieStore cookieStore = new PersistentCookieStore(WoquSdk.getContext());
            // Cookies without a domain are skipped. Each one is rebuilt as "name=value;
            // domain=...; path=...", with the path defaulting to "/". A leading dot is stripped
            // only from the URL argument; the domain attribute keeps it.
            for (Cookie cookie : cookieStore.getCookies()) {
                String domain = cookie.getDomain();
                if (TextUtils.isEmpty(domain)) {
                    continue;
                }
                String value = cookie.getName() + "=" + cookie.getValue() + "; domain=" + domain
                        + "; path=" + (TextUtils.isEmpty(cookie.getPath()) ? "/" : cookie.getPath());
                cookieManager.setCookie(domain.startsWith(".") ? domain.substring(1) : domain, value);
            }
        }
        // Set after the stored cookies, keyed by URL, so these win where name, domain and path
        // coincide.
        for (Map.Entry<String, String> item : WoquSdk.getCookies().entrySet()) {
            cookieManager.setCookie(item.getKey(), item.getValue());
        }
        // flush writes the cookies to storage right away; the call is made only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }
    }

    /**
     * 加载H5页面时带的请求头
     */
    public static Map<String, String> getRequestHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("Client-Type", "android");
        header.put("Client-Model", Build.BRAND + " " + Build.MODEL);
        header.put("Client-OS", Build.VERSION.RELEASE);
        if (WoquSdk.getContext() != null) {
            // Installation.id() needs the SDK context, so this header is left out until a context
            // is set.
            header.put("Client-UUID", Installation.id());
        }
        header.put("Client-Language", WoquSdk.getLocal().toString());
        Map<String, String> headers = WoquSdk.headers();
        // Caller headers go in last and override defaults with the same name.
        if (headers != null) {
            header.putAll(headers);
        }
        return header;
    }
}
