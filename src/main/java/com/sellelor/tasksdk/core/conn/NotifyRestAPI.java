package com.sellelor.tasksdk.core.conn;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.config.ServerConfig;
import com.sellelor.tasksdk.core.entity.AtMsg;
import com.sellelor.tasksdk.core.entity.SessionManifestData;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskNotifyInternal;
import com.sellelor.tasksdk.net.UCJSONRequest;
import com.sellelor.tasksdk.net.UCRequest;
import com.sellelor.tasksdk.util.HttpUtil;
import com.sellelor.tasksdk.util.JacksonUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务消息相关的服务端接口。参数无法组装为JSON时返回11，响应解析失败时返回174。
 */
public class NotifyRestAPI {

    private static final String TAG = NotifyRestAPI.class.getSimpleName();

    private NotifyRestAPI() {

    }

    public static NotifyRestAPI instance() {
        return InstanceHolder.instance;
    }

    /**
     * 获取任务消息列表
     */
    public ReturnData<List<NotifyInternal>> requestNotifyList(long taskId, long startTime, long endTime, int count, boolean ascOrder) {
        JSONObject params = new JSONObject();
        try {
            params.put("task_id", taskId);
            params.put("start_time", startTime);
            params.put("end_time", endTime);
            params.put("count", count);
            params.put("is_asc", ascOrder ? 1 : 0);
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<>(11);
        }
        return requestList(ServerConfig.ACTION_MSG_LIST, params, NotifyInternal.class);
    }

    /**
     * 获取任务消息（按序列号区间）
     */
    public ReturnData<List<TaskNotifyInternal>> requestTaskMsgList(long userSeq, long beginSeq, long endSeq, int limit) {
        JSONObject params = new JSONObject();
        try {
            params.put("user_seq", userSeq);
            params.put("begin_seq", beginSeq);
            params.put("end_seq", endSeq);
            params.put("count", limit);
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<>(11);
        }
        return requestList(ServerConfig.ACTION_MSG_TASKLIST, params, TaskNotifyInternal.class);
    }

    /**
     * 将任务的消息置为已读
     */
    public ReturnData requestUnreadChange(long taskId, byte sessionType) {
        JSONObject params = new JSONObject();
        try {
            params.put("task_id", taskId);
            params.put("session_type", sessionType);
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<>(11);
        }
        return requestNoData(ServerConfig.ACTION_MSG_UNREAD_CHANGE, params);
    }

    /**
     * 获取未读消息数，key为会话ID
     */
    public ReturnData<Map<String, Integer>> requestUnreadCounts(long[] targetSeqs, int targetType) {
        JSONObject params = new JSONObject();
        try {
            params.put("target_ids", toJsonArray(targetSeqs));
            params.put("target_type", targetType);
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<>(11);
        }
        return requestMap(ServerConfig.ACTION_MSG_UNREAD_COUNTS, params, Integer.class);
    }

    /**
     * 获取消息的未读人数，key为消息序列号
     */
    public ReturnData<Map<String, Integer>> requestUnreadUserCount(long taskId, byte sessionType, long[] lastSeqArray) {
        JSONObject params = new JSONObject();
        try {
            params.put("task_id", taskId);
            params.put("session_type", sessionType);
            params.put("seqs", toJsonArray(lastSeqArray));
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<>(11);
        }
        return requestMap(ServerConfig.ACTION_MSG_UNREAD_USER_COUNT, params, Integer.class);
    }

    /**
     * 获取消息的未读人列表，key为消息序列号
     */
    public ReturnData<Map<String, List<Long>>> requestUnreadUserList(long taskId, byte sessionType, long[] memberSeqArray) {
        JSONObject params = new JSONObject();
        try {
            params.put("task_id", taskId);
            params.put("session_type", sessionType);
            params.put("seqs", toJsonArray(memberSeqArray));
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<>(11);
        }
        ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
        JavaType listType = mapper.getTypeFactory().constructParametricType(List.class, Long.class);
        JavaType mapType = mapper.getTypeFactory().constructMapType(Map.class, mapper.getTypeFactory().constructType(String.class), listType);
        return request(ServerConfig.ACTION_MSG_UNREAD_USER_LIST, params, mapType);
    }

    /**
     * 获取@我的消息列表
     */
    public ReturnData<List<AtMsg>> requestAtMsgList(long taskId, byte sessionType, int page, int count) {
        JSONObject params = new JSONObject();
        try {
            params.put("task_id", taskId);
            params.put("session_type", sessionType);
            params.put("page", page);
            params.put("count", count);
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<>(11);
        }
        return requestList(ServerConfig.ACTION_MSG_ATMSG_LIST, params, AtMsg.class);
    }

    /**
     * 清除@我的消息
     */
    public ReturnData requestDelAtMsg(long taskId, byte sessionType, long[] seqArray) {
        JSONObject params = new JSONObject();
        try {
            params.put("task_id", taskId);
            params.put("session_type", sessionType);
            params.put("seqs", toJsonArray(seqArray));
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<>(11);
        }
        return requestNoData(ServerConfig.ACTION_MSG_ATMSG_DEL, params);
    }

    /**
     * 撤销消息
     */
    public ReturnData requestRevocationMsg(long taskId, byte sessionType, long seq) {
        JSONObject params = new JSONObject();
        try {
            params.put("task_id", taskId);
            params.put("session_type", sessionType);
            params.put("seq", seq);
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<>(11);
        }
        return requestNoData(ServerConfig.ACTION_MSG_REVOCATION, params);
    }

    /**
     * 获取会话对应清单的未读状态
     */
    public ReturnData<List<SessionManifestData>> requestUnreadSessions(long[] targetSeqs, int sessionScope) {
        JSONObject params = new JSONObject();
        try {
            params.put("target_ids", toJsonArray(targetSeqs));
            params.put("session_scope", sessionScope);
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<>(11);
        }
        return requestList(ServerConfig.ACTION_MSG_UNREAD_SESSIONS, params, SessionManifestData.class);
    }

    /**
     * 标记语音消息已播放
     */
    public ReturnData requestPlayStateChange(long taskId, byte sessionType, long seq) {
        JSONObject params = new JSONObject();
        try {
            params.put("task_id", taskId);
            params.put("session_type", sessionType);
            params.put("seq", seq);
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<>(11);
        }
        return requestNoData(ServerConfig.ACTION_MSG_PLAY_STATE_CHANGE, params);
    }

    private JSONArray toJsonArray(long[] values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (long value : values) {
                array.put(value);
            }
        }
        return array;
    }

    private <T> ReturnData<List<T>> requestList(String path, JSONObject params, Class<T> clz) {
        ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
        return request(path, params, mapper.getTypeFactory().constructParametricType(List.class, clz));
    }

    private <T> ReturnData<Map<String, T>> requestMap(String path, JSONObject params, Class<T> clz) {
        ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
        return request(path, params, mapper.getTypeFactory().constructMapType(Map.class, String.class, clz));
    }

    private <T> ReturnData<T> request(String path, JSONObject params, JavaType dataType) {
        String requestUrl = ServerConfig.getTaskUrl(path);
        Map<String, String> headerList = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(requestUrl, params, headerList);
        JSONObject response = ConnectionProxy.instance().sendCommonRequest(request);
        ReturnData<T> result = new ReturnData<>();
        try {
            result.setCode(response.getInt("code"));
            result.setMessage(response.optString("msg"));
            result.setRequestId(response.optString("request_id"));
            result.setTimestamp(response.optLong("timestamp"));
            if (result.isOK()) {
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                T data = mapper.readValue(response.get("data").toString(), dataType);
                result.setData(data);
            } else {
                LogUtil.w(TAG, "request %s failed, errCode = %d", path, result.getCode());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            result.setCode(174).setMessage(e.getMessage());
        }
        return result;
    }

    private ReturnData requestNoData(String path, JSONObject params) {
        String requestUrl = ServerConfig.getTaskUrl(path);
        Map<String, String> headerList = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(requestUrl, params, headerList);
        JSONObject response = ConnectionProxy.instance().sendCommonRequest(request);
        ReturnData result = new ReturnData();
        try {
            result.setCode(response.getInt("code"));
            result.setMessage(response.optString("msg"));
            result.setRequestId(response.optString("request_id"));
            result.setTimestamp(response.optLong("timestamp"));
            if (!result.isOK()) {
                LogUtil.w(TAG, "request %s failed, errCode = %d", path, result.getCode());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            result.setCode(174).setMessage(e.getMessage());
        }
        return result;
    }

    private static class InstanceHolder {
        private static final NotifyRestAPI instance = new NotifyRestAPI();
    }
}
