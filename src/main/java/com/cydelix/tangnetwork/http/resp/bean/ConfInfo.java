/*
 * Parses one conference from a JSON object string into seven string fields, which are read through
 * getters. Each field starts as an empty string, and a key missing from the JSON leaves it that
 * way, so the getters never return null.
 */
package com.cydelix.tangnetwork.http.resp.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 即时会议列表中的一个会议
 */
public class ConfInfo {
    private String conferenceId = "";
    private String conferenceTitle = "";
    private String pcode1 = "";
    private String pcode2 = "";
    private String startTime = "";
    private String endTime = "";
    private String hostName = "";

    /**
     * Throws JSONException for text that is not a JSON object, and ignores keys other than these
     * seven. Example: {"conferenceId":"12","hostName":"A"} gives conferenceId "12", hostName "A"
     * and empty strings for the other five.
     */
    public static ConfInfo parseJsonString(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        ConfInfo info = new ConfInfo();
        info.conferenceId = json.optString("conferenceId", "");
        info.conferenceTitle = json.optString("conferenceTitle", "");
        info.pcode1 = json.optString("pcode1", "");
        info.pcode2 = json.optString("pcode2", "");
        info.startTime = json.optString("startTime", "");
        info.endTime = json.optString("endTime", "");
        info.hostName = json.optString("hostName", "");
        return info;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getConferenceTitle() {
        return conferenceTitle;
    }

    public String getPcode1() {
        return pcode1;
    }

    public String getPcode2() {
        return pcode2;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getHostName() {
        return hostName;
    }
}
