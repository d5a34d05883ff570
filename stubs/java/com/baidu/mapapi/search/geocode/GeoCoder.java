// Stands in for the Baidu map SDK's geocoder (com.baidu.mapapi.search.geocode): a reverse lookup
// asks Android's Geocoder where there is one, else gives the address of the location setting
// (com.baidu.location.LocationSetting); the result reaches the listener on the main thread.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.LocationSetting;
import com.baidu.mapapi.SDKInitializer;

import java.util.List;
import java.util.Locale;

public class GeoCoder {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
        if (option == null || option.location == null) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
                result.setAddress(lookUp(option));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onGetReverseGeoCodeResult(result);
                        }
                    }
                });
            }
        }, "GeoCoder").start();
        return true;
    }

    public void destroy() {
        listener = null;
    }

    private static String lookUp(ReverseGeoCodeOption option) {
        Context context = SDKInitializer.getContext();
        if (context != null && Geocoder.isPresent()) {
            try {
                List<Address> list = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(option.location.latitude, option.location.longitude, 1);
                if (list != null && !list.isEmpty() && list.get(0).getMaxAddressLineIndex() >= 0) {
                    return list.get(0).getAddressLine(0);
                }
            } catch (Exception e) {
                // no answer from the system geocoder; fall back to the setting
            }
        }
        return LocationSetting.address(context);
    }
}
