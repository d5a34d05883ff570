/*
 * Singleton client for the task event list endpoint. It sends the time window, filter, order and
 * count options through ConnectionProxy. Booleans are encoded as 1 or 0. An OK reply's "data"
 * object is expected to hold "total" and "event_list", which are stored together through
 * setMultiData. As in the other REST clients, parameter failures give 11 and parse failures give
 * 174.
 */
package com.sellelor.tasksdk.core.conn;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.config.ServerConfig;
import com.sellelor.tasksdk.core.entity.EventBean;
import com.sellelor.tasksdk.net.UCJSONRequest;
import com.sellelor.tasksdk.net.UCRequest;
import com.sellelor.tasksdk.util.HttpUtil;
import com.sellelor.tasksdk.util.JacksonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarRestAPI {

    private static final String TAG = CalendarRestAPI.class.getSimpleName();

    private CalendarRestAPI() {

    }

    public static CalendarRestAPI instance() {
        return InstanceHolder.instance;
    }

    /**
     * 拉取任务事件信息列表
     */
    public ReturnData requestEventList(long taskId, long startTime, long endTime, int count,long eventIdFilter,
                                                        boolean orderAsc,boolean isStrict,long endTimeDeadline,boolean queryTotalCount){
        // Every argument is sent as given; nothing is checked or clamped on the device.
        JSONObject params = new JSONObject();
        try {
            params.put("task_id", taskId);
            params.put("start_time", startTime);
            params.put("end_time", endTime);
            params.put("event_id_filter",eventIdFilter);
            params.put("count", count);
            // The "reverse" field is 1 exactly when orderAsc is true.
            params.put("reverse", orderAsc ? 1 : 0);
            params.put("strict", isStrict ? 1 : 0);
            params.put("end_time_deadline", endTimeDeadline);
            // 是否查询日程总数，1：查询  0：不查询
            params.put("query_total_count", queryTotalCount ? 1 : 0);
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            // Returned before any request is sent.
            return new ReturnData<List<EventBean>>(11);
        }

        String requestUrl = ServerConfig.getTaskUrl("/event/list");
        Map<String,String> headerList = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(requestUrl, params, headerList);
        JSONObject response = ConnectionProxy.instance().sendCommonRequest(request);
        ReturnData result = new ReturnData<>();
        try {
            result.setCode(response.getInt("code"));
            result.setMessage(response.optString("msg"));
            result.setRequestId(response.optString("request_id"));
            result.setTimestamp(response.optLong("timestamp"));
            if (result.isOK()) {
                // getJSONObject throws if "data" is absent, which becomes code 174 below, whereas
                // "total" and "event_list" are optional.
                JSONObject data = response.getJSONObject("data");
                // optInt gives 0 when "total" is missing.
                int totalCount = data.optInt("total");
                JSONArray eventData = data.optJSONArray("event_list");
                // Without an event_list the result holds an empty list and a total of 0, even if
                // "total" had a value.
                if (eventData == null) {
                    result = result.setMultiData(new ArrayList<EventBean>(0), 0);
                } else {
                    ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                    JavaType objType = mapper.getTypeFactory().constructParametricType(List.class, EventBean.class);
                    // The element type is built at runtime so Jackson produces EventBean objects
                    // rather than maps.
                    List<EventBean> list = mapper.readValue(eventData.toString(), objType);

                    result.setMultiData(list, totalCount);
                    LogUtil.i(TAG, "get event list success, size: %d, totalCount: %d", list.size(), totalCount);
                }
            } else {
                LogUtil.w(TAG, "get event list failed, errCode = %d", result.getCode());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            // Replaces the code and message, but keeps the other fields already copied from the
            // reply.
            result.setCode(174).setMessage(e.getMessage());
        }
        return result;
    }

    private static class InstanceHolder {
        private static final CalendarRestAPI instance = new CalendarRestAPI();
    }
}
