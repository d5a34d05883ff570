/*
 * Parses the user record returned by login into an int id and four strings. Parsing fills defaults
 * for anything missing, and the name and icon can be changed afterwards through setters.
 */
package com.cydelix.tangnetwork.http.resp.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录返回的用户信息
 */
public class LoginData {
    private int userId;
    private String userName = "";
    private String icon_url = "";
    private String email = "";
    private String mobile = "";

    public static LoginData parseJsonString(String jsonString) throws JSONException {
        LoginData data = new LoginData();
        // Null or empty text returns a default object, with userId 0 and empty strings, instead of
        // null or an exception.
        if (jsonString == null || jsonString.length() == 0) {
            return data;
        }
        JSONObject json = new JSONObject(jsonString);
        // A missing or non-numeric userId leaves 0, the same value CacheData uses for a user who
        // is not logged in.
        data.userId = json.optInt("userId", 0);
        data.userName = json.optString("userName", "");
        data.icon_url = json.optString("icon_url", "");
        data.email = json.optString("email", "");
        data.mobile = json.optString("mobile", "");
        return data;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Unlike the parser, this stores null as given, so getUserName can then return null;
     * setIcon_url behaves the same way.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }
}
