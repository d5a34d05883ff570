/*
 * Keeps one shared map of device and app properties attached to analytics events. init stores the
 * context, user id, channel and optional extra entries, then calls refresh to rebuild the map.
 * getInfoToMap hands out copies.
 */
package com.sellelor.analytics.qsanalytics.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 随事件上报的设备和应用信息
 */
public class InfoManager {

    private static final InfoManager instance = new InfoManager();

    private Context context;
    private String userId;
    private String channel;
    private Map<String, String> extraInfo;
    private final Map<String, String> info = new HashMap<String, String>();

    private InfoManager() {
    }

    public static InfoManager getInstance() {
        return instance;
    }

    /**
     * @param extraInfo 附加信息，可为null
     */
    public InfoManager init(Context context, String userId, String channel, Map<String, String> extraInfo) {
        // Keeps the application context so the singleton does not hold an Activity; context must
        // not be null.
        this.context = context.getApplicationContext();
        this.userId = userId;
        this.channel = channel;
        this.extraInfo = extraInfo;
        return refresh();
    }

    /**
     * 重新采集信息
     */
    public synchronized InfoManager refresh() {
        // Rebuilt from scratch each time; "time" records when refresh ran, not when the map is
        // read.
        info.clear();
        info.put("os", "android");
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("device_model", Build.MODEL);
        info.put("device_brand", Build.MANUFACTURER);
        info.put("language", Locale.getDefault().getLanguage());
        info.put("time", String.valueOf(System.currentTimeMillis()));
        info.put("user_id", userId == null ? "" : userId);
        info.put("channel", channel == null ? "" : channel);
        // Before init there is no context, so package_name and app_version are absent; a failed
        // package lookup leaves app_version empty.
        if (context != null) {
            info.put("package_name", context.getPackageName());
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                info.put("app_version", pi.versionName == null ? "" : pi.versionName);
            } catch (Exception e) {
                info.put("app_version", "");
            }
        }
        if (extraInfo != null) {
            // Extra entries go in last and override built-in keys, so an extra "channel" replaces
            // the one given to init.
            info.putAll(extraInfo);
        }
        return this;
    }

    /**
     * @return 信息的副本
     */
    public synchronized Map<String, String> getInfoToMap() {
        // A copy, so callers cannot change the shared map, and a later refresh does not alter maps
        // already handed out.
        return new HashMap<String, String>(info);
    }
}
