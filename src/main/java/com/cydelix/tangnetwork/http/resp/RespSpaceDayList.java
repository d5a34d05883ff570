/*
 * Fills one day's list of space entries from a JSON object keyed by date; each array element is
 * passed as a string to RespSpaceData.parseJsonString. The list is cleared on each call, so an
 * instance can be refilled.
 */
package com.cydelix.tangnetwork.http.resp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

/**
 * 会议空间列表中某一天的会议
 */
public class RespSpaceDayList {
    private String date;
    private List<RespSpaceData> spaceList = new LinkedList<RespSpaceData>();

    /**
     * list中以日期为键，值为当天会议的数组
     */
    public void parseFromJson(String date, JSONObject list) throws Exception {
        this.date = date;
        spaceList.clear();
        // Throws if the date key is missing or not an array. The list is already cleared by then,
        // so it stays empty, and a failure on a later element keeps the entries parsed before it.
        JSONArray array = list.getJSONArray(date);
        for (int i = 0; i < array.length(); i++) {
            spaceList.add(RespSpaceData.parseJsonString(array.getString(i)));
        }
    }

    public String getDate() {
        return date;
    }

    public List<RespSpaceData> getSpaceList() {
        return spaceList;
    }
}
