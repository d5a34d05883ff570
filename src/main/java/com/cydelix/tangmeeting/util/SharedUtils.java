/*
 * Static read and write of simple settings in one private preferences file; the typed accessor is
 * chosen from the runtime type of the value or of the default.
 */
package com.cydelix.tangmeeting.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 会议模块的简单设置，按默认值的类型读写
 */
public class SharedUtils {
    private static final String FILE_NAME = "gnet_share_data";

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        // Boolean, Integer, Long and Float use their typed puts; any other value is stored as its
        // toString text, and a null value removes the key.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value != null ? value.toString() : null);
        }
        editor.apply();
    }

    /**
     * The default decides the type that is read, so it must match the type used when writing:
     * get(ctx, "hasAppliedAccount", false) returns a Boolean, but the same key read with an
     * Integer default makes SharedPreferences throw ClassCastException. A null default reads the
     * key as a String and returns null when it is missing.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        }
        return sp.getString(key, defaultObject != null ? defaultObject.toString() : null);
    }
}
