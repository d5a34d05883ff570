/*
 * Parses a chat authorization reply, a JSON string plus status code in a Bundle, into a token and
 * a time value; a response that is not a JSON object gives null.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import org.json.JSONObject;

public class ChatOauthData extends BaseData {


    private static final String KEY_TOKEN = "token";
    private static final String KEY_TIME = "time";

    private String token;
    private long time;

    public ChatOauthData() {

    }

    public static ChatOauthData create(Bundle b) {
        JSONObject jsonRoot = null;
        try {
            jsonRoot = new JSONObject(b.getString("response"));
        } catch (Exception e) {
        }

        if (jsonRoot == null) {
            return null;
        }

        int code = b.getInt("code");
        ChatOauthData data = new ChatOauthData();
        data.setCode(code);

        // On 200, a missing time becomes 0 and a missing token an empty string; other codes fill
        // only the error fields.
        if (code == 200) {
            data.setTime(jsonRoot.optLong(KEY_TIME));
            data.setToken(jsonRoot.optString(KEY_TOKEN));
        } else {
            data.setErrorCode(jsonRoot.optInt("error_code"));
            data.setErrorMsg(jsonRoot.optString("error_msg"));
        }
        return data;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
