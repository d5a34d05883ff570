/*
 * Stores analytics settings as long values in a private SharedPreferences file named qsanalytics.
 */
package com.sellelor.analytics.util.sharepref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 统计模块的本地配置
 */
public class SharedPrefUtil {

    private static final String PREF_NAME = "qsanalytics";

    private final SharedPreferences sp;

    public SharedPrefUtil(Context context) {
        sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setValue(String key, long value) {
        // apply writes asynchronously, so this returns before the value reaches disk.
        sp.edit().putLong(key, value).apply();
    }
}
