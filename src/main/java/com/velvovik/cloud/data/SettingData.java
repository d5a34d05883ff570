/*
 * Holds one setting name and its property string read from JSON; create returns null for null
 * input, and missing keys read as empty strings.
 */
package com.velvovik.cloud.data;

import org.json.JSONObject;

/**
 * 帐号设置项：setting 名与其值（property）
 */
public class SettingData {

    private String setting;
    private String property;

    public static SettingData create(JSONObject json) {
        if (json == null) {
            return null;
        }
        SettingData data = new SettingData();
        data.setting = json.optString("setting");
        data.property = json.optString("property");
        return data;
    }

    public String getSetting() {
        return setting;
    }

    public String getProperty() {
        return property;
    }
}
