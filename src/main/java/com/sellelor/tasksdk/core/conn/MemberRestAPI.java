/*
 * Singleton client for the two contact endpoints: a profile lookup for a list of user ids, and a
 * paged list of contacts changed since a sync time. Both copy the reply's status fields into a
 * ReturnData. Both deserialize "data" into Member objects only when the code is OK. A failure
 * while reading the reply sets code 174 with the exception message.
 */
package com.sellelor.tasksdk.core.conn;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.JSONUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.config.ServerConfig;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.net.UCConnection;
import com.sellelor.tasksdk.net.UCJSONRequest;
import com.sellelor.tasksdk.net.UCRequest;
import com.sellelor.tasksdk.util.HttpUtil;
import com.sellelor.tasksdk.util.JacksonUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberRestAPI {

    private static final String TAG = MemberRestAPI.class.getSimpleName();

    private MemberRestAPI() {

    }

    public static MemberRestAPI instance() {
        return InstanceHolder.instance;
    }

    /**
     * 获取用户信息列表
     */
    public ReturnData<List<Member>> requestMemberList(long[] userIds) {
        // The body is a bare JSON array of ids, not an object.
        JSONArray params = JSONUtil.longArrayToJSONArray(userIds);
        String requestUrl = ServerConfig.getTaskUrl("/contacter/profile");
        Map<String,String> headerList = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(requestUrl, params, headerList);
        // Sent straight to UCConnection rather than ConnectionProxy, so a 14444 reply comes back
        // here without any relogin or retry.
        JSONObject response = UCConnection.getInstance().sendCommonRequest(request);
        ReturnData<List<Member>> result = new ReturnData<List<Member>>();
        try {
            result.setCode(response.getInt("code"));
            result.setMessage(response.optString("msg"));
            result.setRequestId(response.optString("request_id"));
            result.setTimestamp(response.optLong("timestamp"));
            if (result.isOK()) {
                JSONArray dataArray = response.getJSONArray("data");
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                // Builds List<Member> at runtime so Jackson produces Member objects rather than
                // maps.
                JavaType memberType = mapper.getTypeFactory().constructParametricType(List.class, Member.class);
                List<Member> list = mapper.readValue(dataArray.toString(), memberType);
                result.setData(list);
                LogUtil.i(TAG, "get member list success, size: %d", list.size());
            } else {
                LogUtil.w(TAG, "get member list failed, errCode = %d", result.getCode());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            // Any failure after the request, including a missing "code" or "data" or a bad
            // element, ends as 174.
            result.setCode(174).setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 请求并分页获取同步联系人
     */
    public ReturnData<List<Member>> requestSyncMemberList(long lastSyncTime, int page, int pageCount) {
        // The server's meaning of page and of last_sync_time is not visible here; both are passed
        // through unchanged.
        JSONObject params = new JSONObject();
        try {
            params.put("last_sync_time", lastSyncTime);
            params.put("page", page);
            params.put("count", pageCount);
        } catch (Exception e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<List<Member>>(11);
        }
        String requestUrl = ServerConfig.getTaskUrl("/contacter/list");
        Map<String,String> headerList = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(requestUrl, params, headerList);
        // Unlike requestMemberList, this goes through ConnectionProxy, so a session timeout leads
        // to a relogin and one resend.
        JSONObject response = ConnectionProxy.instance().sendCommonRequest(request);
        ReturnData<List<Member>> result = new ReturnData<List<Member>>();
        try {
            result.setCode(response.getInt("code"));
            result.setMessage(response.optString("msg"));
            result.setRequestId(response.optString("request_id"));
            result.setTimestamp(response.optLong("timestamp"));
            if (result.isOK()) {
                JSONArray dataArray = response.getJSONArray("data");
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                JavaType memberType = mapper.getTypeFactory().constructParametricType(List.class, Member.class);
                List<Member> list = mapper.readValue(dataArray.toString(), memberType);
                result.setData(list);
                LogUtil.i(TAG, "get member list success, size: %d", list.size());
            } else {
                LogUtil.w(TAG, "get member list failed, errCode = %d", result.getCode());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            result.setCode(174).setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * Lazy holder: the instance is created on the first instance() call.
     */
    private static class InstanceHolder {
        private static final MemberRestAPI instance = new MemberRestAPI();
    }
}
