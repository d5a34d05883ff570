/*
 * Singleton client for the task file endpoints: list, info and delete. Each method builds a JSON
 * body and sends it through ConnectionProxy with the current headers. It copies the reply's code,
 * msg, request_id and timestamp into a ReturnData. Only when that code is OK does it deserialize
 * "data" with Jackson. A failure while building the body returns code 11 without any network call,
 * and any exception while reading the reply sets code 174 with the exception message.
 */
package com.sellelor.tasksdk.core.conn;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.config.ServerConfig;
import com.sellelor.tasksdk.core.entity.Attach;
import com.sellelor.tasksdk.core.entity.internal.AttachInternal;
import com.sellelor.tasksdk.net.UCJSONRequest;
import com.sellelor.tasksdk.net.UCRequest;
import com.sellelor.tasksdk.util.HttpUtil;
import com.sellelor.tasksdk.util.JacksonUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachRestAPI {

    private static final String TAG = AttachRestAPI.class.getSimpleName();

    private AttachRestAPI() {

    }

    public static AttachRestAPI instance() {
        return InstanceHolder.instance;
    }

    /**
     * 获取任务的附件信息列表
     */
    public ReturnData<List<AttachInternal>> requestFileList(long taskId, int page, int count) {
        // Page and count are passed through unchecked; what values are valid is left to the
        // server.
        JSONObject params = new JSONObject();
        try {
            params.put("task_id", taskId);
            params.put("page", page);
            params.put("count", count);
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            // Returned before any request is sent, so code 11 means the request never left the
            // device.
            return new ReturnData<List<AttachInternal>>(11);
        }
        String requestUrl = ServerConfig.getTaskUrl("/file/list");
        Map<String,String> headerList = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(requestUrl, params, headerList);
        // Going through ConnectionProxy means a session-timeout reply is followed by a relogin and
        // one resend before it gets here.
        JSONObject response = ConnectionProxy.instance().sendCommonRequest(request);
        ReturnData<List<AttachInternal>> result = new ReturnData<List<AttachInternal>>();
        try {
            // getInt throws when "code" is absent; the catch below then turns the result into code
            // 174.
            result.setCode(response.getInt("code"));
            result.setMessage(response.optString("msg"));
            result.setRequestId(response.optString("request_id"));
            result.setTimestamp(response.optLong("timestamp"));
            if (result.isOK()) {
                JSONArray dataArray = response.getJSONArray("data");
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                // Builds the List<AttachInternal> type at runtime because a class literal cannot
                // carry the element type, so Jackson would otherwise produce maps.
                JavaType memberType = mapper.getTypeFactory().constructParametricType(List.class, AttachInternal.class);
                List<AttachInternal> list = mapper.readValue(dataArray.toString(), memberType);
                result.setData(list);
                LogUtil.i(TAG, "get file list success, size: %d", list.size());
            } else {
                LogUtil.w(TAG, "get file list failed, errCode = %d", result.getCode());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            // The fields already set, such as request_id, stay; only the code and message are
            // replaced. A successful code whose "data" is missing or malformed ends here as 174.
            result.setCode(174).setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 获取附件信息
     */
    public ReturnData<Attach> requestFileInfo(long fileId, long taskId) {
        // The info endpoint replies with a JSON array even for a single file.
        JSONObject params = new JSONObject();
        try {
            params.put("task_id", taskId);
            params.put("file_id", fileId);
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<Attach>(11);
        }
        String requestUrl = ServerConfig.getTaskUrl("/file/info");
        Map<String,String> headerList = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(requestUrl, params, headerList);
        JSONObject response = ConnectionProxy.instance().sendCommonRequest(request);
        ReturnData<Attach> result = new ReturnData<Attach>();
        try {
            result.setCode(response.getInt("code"));
            result.setMessage(response.optString("msg"));
            result.setRequestId(response.optString("request_id"));
            result.setTimestamp(response.optLong("timestamp"));
            if (result.isOK()) {
                JSONArray dataArray = response.getJSONArray("data");
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                JavaType memberType = mapper.getTypeFactory().constructParametricType(List.class, AttachInternal.class);
                List<AttachInternal> list = mapper.readValue(dataArray.toString(), memberType);
                // An empty array leaves the data unset, so the caller can get an OK code together
                // with null data.
                if (!list.isEmpty()) {
                    result.setData(list.get(0));
                }
            } else {
                LogUtil.w(TAG, "request file failed, errCode = %d", result.getCode());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            result.setCode(174).setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 删除附件信息
     */
    public ReturnData requestDeleteFile(long fileId, long taskId, boolean isSendMsg) {
        // isSendMsg is sent as 1 or 0; this reply carries no data to parse, only the status
        // fields.
        JSONObject params = new JSONObject();
        try {
            params.put("task_id", taskId);
            params.put("file_id", fileId);
            params.put("is_send_msg", isSendMsg ? 1 : 0);
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<>(11);
        }
        String requestUrl = ServerConfig.getTaskUrl("/file/del");
        Map<String,String> headerList = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(requestUrl, params, headerList);
        JSONObject response = ConnectionProxy.instance().sendCommonRequest(request);
        ReturnData result = new ReturnData();
        try {
            result.setCode(response.getInt("code"));
            result.setMessage(response.optString("msg"));
            result.setRequestId(response.optString("request_id"));
            result.setTimestamp(response.optLong("timestamp"));
            if (!result.isOK()) {
                LogUtil.w(TAG, "delete file failed, errCode = %d", result.getCode());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            result.setCode(174).setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * Lazy holder: the singleton is created on the first instance() call.
     */
    private static class InstanceHolder {
        private static final AttachRestAPI instance = new AttachRestAPI();
    }
}
