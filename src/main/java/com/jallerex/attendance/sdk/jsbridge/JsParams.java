/*
 * Typed read access to the data object of a bridge call. Each getter looks up one key and converts
 * the value. It falls back to a default or null when the key is missing or holds an unusable type.
 */
package com.jallerex.attendance.sdk.jsbridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * H5调用原生方法时传入的参数
 */
public class JsParams {
    private final Map<String, Object> params;

    public JsParams(Map<String, Object> params) {
        // A null map becomes an empty one, so every lookup can call params.get directly.
        this.params = params != null ? params : new HashMap<String, Object>();
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Object get(String key) {
        return params.get(key);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = params.get(key);
        if (value == null) {
            return defaultValue;
        }
        // JSON numbers arrive as Double, so whole values lose the fraction: 42.0 gives "42", while
        // 1.5 stays "1.5".
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return String.valueOf(value);
    }

    public Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = params.get(key);
        // Only a boolean or a string is accepted; Boolean.valueOf gives true only for "true" in
        // any letter case, so "yes" gives false, and numbers fall to the default.
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            return Boolean.valueOf((String) value);
        }
        return defaultValue;
    }

    public int getInteger(String key) {
        return getInteger(key, 0);
    }

    public int getInteger(String key, int defaultValue) {
        Number number = getNumber(key);
        // intValue truncates, so 3.9 and "3.9" both give 3.
        return number != null ? number.intValue() : defaultValue;
    }

    public Long getLong(String key) {
        Number number = getNumber(key);
        return number != null ? number.longValue() : null;
    }

    public Float getFloat(String key, Float defaultValue) {
        Number number = getNumber(key);
        return number != null ? number.floatValue() : defaultValue;
    }

    private Number getNumber(String key) {
        Object value = params.get(key);
        // Numeric strings are parsed as Double, so "12" works like 12; unparseable strings and
        // other types give null.
        if (value instanceof Number) {
            return (Number) value;
        } else if (value instanceof String) {
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public List<String> getStringArrayList(String key) {
        Object value = params.get(key);
        // Null when the value is not a list; null items are skipped and the rest are stringified,
        // so a number 1 appears as "1.0".
        if (!(value instanceof List)) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (Object item : (List<?>) value) {
            if (item != null) {
                list.add(String.valueOf(item));
            }
        }
        return list;
    }
}
