/*
 * Reads the download URLs for a file from a Bundle holding an HTTP code and response text,
 * returning null when the response cannot be parsed as JSON.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文件下载地址
 */
public class FileUrlData extends BaseData {

    private String[] urls;

    public static FileUrlData create(Bundle bundle) {
        JSONObject json = null;
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (json == null) {
            return null;
        }
        FileUrlData data = new FileUrlData();
        int code = bundle.getInt("code");
        data.setCode(code);
        if (code == 200) {
            JSONArray array = json.optJSONArray("urls");
            // On code 200, a missing "urls" array gives an empty array, not null; on any other
            // code urls stays null and the error fields are set instead.
            data.urls = new String[array == null ? 0 : array.length()];
            for (int i = 0; i < data.urls.length; i++) {
                data.urls[i] = array.optString(i);
            }
        } else {
            data.setErrorCode(json.optInt("error_code"));
            data.setErrorMsg(json.optString("error_msg"));
        }
        return data;
    }

    public String[] getUrls() {
        return urls;
    }
}
