/*
 * Builds one day's list of summaries from a JSON object keyed by date, copying six string fields
 * of each array element into a Summary. parseFromJson clears earlier contents first, so an
 * instance can be refilled, and getSummaryList hands out the live list rather than a copy.
 */
package com.cydelix.tangnetwork.http.resp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

/**
 * 会议纪要列表中某一天的纪要
 */
public class RespSummaryDayList {
    private String date;
    private List<Summary> summaryList = new LinkedList<Summary>();

    /**
     * result中以日期为键，值为当天纪要的数组
     */
    public void parseFromJson(String date, JSONObject result) throws JSONException {
        this.date = date;
        summaryList.clear();
        // Throws JSONException when the key is missing or not an array; by then date is already
        // set and the list already cleared.
        JSONArray array = result.getJSONArray(date);
        for (int i = 0; i < array.length(); i++) {
            // Each element must be a JSON object or getJSONObject throws, which leaves the
            // summaries parsed so far in the list.
            JSONObject item = array.getJSONObject(i);
            Summary summary = new Summary();
            // A missing key gives an empty string, so after a parse the Summary getters return
            // non-null values.
            summary.summaryId = item.optString("summaryId", "");
            summary.status = item.optString("status", "");
            summary.confId = item.optString("confId", "");
            summary.name = item.optString("name", "");
            summary.time = item.optString("time", "");
            summary.type = item.optString("type", "");
            summaryList.add(summary);
        }
    }

    public String getDate() {
        return date;
    }

    public List<Summary> getSummaryList() {
        return summaryList;
    }

    /**
     * Its fields are set only by parseFromJson in the enclosing class; a Summary created any other
     * way has all fields null.
     */
    public static class Summary {
        private String summaryId;
        private String status;
        private String confId;
        private String name;
        private String time;
        private String type;

        public String getSummaryId() {
            return summaryId;
        }

        public String getStatus() {
            return status;
        }

        public String getConfId() {
            return confId;
        }

        public String getName() {
            return name;
        }

        public String getTime() {
            return time;
        }

        public String getType() {
            return type;
        }
    }
}
