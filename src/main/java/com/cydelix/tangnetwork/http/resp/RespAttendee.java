/*
 * Parses one invitee from a JSON object string into four string fields read through getters.
 * Fields start empty and a missing key leaves its field empty, so the getters never return null.
 */
package com.cydelix.tangnetwork.http.resp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 被邀请参会人
 */
public class RespAttendee {
    private String userId = "";
    private String name = "";
    private String mobile = "";
    private String email = "";

    /**
     * Throws JSONException when the text is not a JSON object; unlike LoginData.parseJsonString,
     * there is no null or empty check first.
     */
    public static RespAttendee parseJsonString(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        RespAttendee attendee = new RespAttendee();
        attendee.userId = json.optString("userId", "");
        attendee.name = json.optString("name", "");
        attendee.mobile = json.optString("mobile", "");
        attendee.email = json.optString("email", "");
        return attendee;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }
}
