/*
 * Holds one selectable library icon, read from "url" and "value"; missing keys become "" and a
 * null object gives null.
 */
package com.velvovik.cloud.data;

import org.json.JSONObject;

/**
 * 可选的库图标：图片地址与设置用的值
 */
public class LibLogoData {

    private String url;
    private String value;

    public static LibLogoData create(JSONObject json) {
        if (json == null) {
            return null;
        }
        LibLogoData data = new LibLogoData();
        data.url = json.optString("url");
        data.value = json.optString("value");
        return data;
    }

    public String getUrl() {
        return url;
    }

    public String getValue() {
        return value;
    }
}
