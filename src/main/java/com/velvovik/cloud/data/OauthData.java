/*
 * Parses a login or token-exchange reply from a Bundle holding an HTTP code and response text. On
 * code 200 only the tokens and the expiry are read; on any other code only the error fields are
 * read.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import org.json.JSONObject;

/**
 * 登录 / 换取 token 的返回
 */
public class OauthData extends BaseData {

    private String token;
    private String refreshToken;
    private long expires;
    private String error;
    private String errorDesc;

    /**
     * 返回内容无法解析时返回 null
     */
    public static OauthData create(Bundle bundle) {
        JSONObject json = null;
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (json == null) {
            return null;
        }
        OauthData data = new OauthData();
        int code = bundle.getInt("code");
        data.setCode(code);
        if (code == 200) {
            data.token = json.optString("access_token");
            data.refreshToken = json.optString("refresh_token");
            // Taken from "expires_in" unchanged; the value is not converted in this class.
            data.expires = json.optLong("expires_in");
        } else {
            data.error = json.optString("error");
            data.errorDesc = json.optString("error_description");
            data.setErrorCode(json.optInt("error_code"));
            // When "error_msg" is absent, the message falls back to the "error_description" text
            // read just above.
            data.setErrorMsg(json.optString("error_msg", data.errorDesc));
        }
        return data;
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpires() {
        return expires;
    }

    public String getError() {
        return error;
    }

    public String getErrorDesc() {
        return errorDesc;
    }
}
