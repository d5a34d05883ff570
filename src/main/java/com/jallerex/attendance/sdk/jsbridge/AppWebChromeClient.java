/*
 * Chrome client for H5 pages that grants location access to any page that asks for it.
 */
package com.jallerex.attendance.sdk.jsbridge;

import android.app.Activity;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * H5页面的WebChromeClient:允许页面定位
 */
public class AppWebChromeClient extends WebChromeClient {
    protected final Activity activity;

    public AppWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Allows the request for this origin with retain set to false, so the grant is not
        // remembered and the page is asked again next time.
        callback.invoke(origin, true, false);
    }
}
