/*
 * Holds the identity and temporary-conference state of an audio or video call, and turns it into
 * JSON request bodies for creating, joining and quitting a call, switching call type, querying
 * users' call status and checking a conference id. buildConference fills the caller fields from
 * the logged-in user. Each builder starts from the shared userId, sessionId and resId fields and
 * adds only what its request needs. Every builder returns null instead of throwing if JSON
 * building fails.
 */
package com.sellelor.uc.biz.conf;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.settings.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 音视频通话使用的临时会议
 */
public class AudioCallConference implements Serializable {

    private static final long serialVersionUID = -6473326549207541386L;

    /**
     * 请求类型
     */
    public enum AudioCallRequestType {
        CREATE, JOIN, QUIT
    }

    /**
     * 创建、加入会议的结果回调
     */
    public interface IAudioCallRequestResult {
        void onCreateResult(ReturnMessage result);

        void onJoinResult(ReturnMessage result);
    }

    /**
     * 通话中的用户信息
     */
    public static class CallUserInfo implements Serializable {
        private static final long serialVersionUID = 2781360950512487413L;
        public int clientType;
        public String userName;
        public boolean isOwner;

        /**
         * isOwner is sent as 1 or 0 rather than as a boolean; only the create and join bodies
         * include this object.
         */
        JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("clientType", clientType);
            obj.put("userName", userName);
            obj.put("isOwner", isOwner ? 1 : 0);
            return obj;
        }
    }

    public int userId;
    public String sessionId;
    public int resId;
    public int groupId;
    public int tempConferenceId;
    public int tempUserId;
    public String reserveCode;
    public String token;
    /**
     * Created up front so buildConference and the JSON builders can use it without a null check.
     */
    public CallUserInfo userInfo = new CallUserInfo();

    /**
     * 以当前登录用户生成
     */
    public static AudioCallConference buildConference() {
        AudioCallConference conf = new AudioCallConference();
        UserInfo user = MyApplication.getInstance().getCurLoginUser();
        // userId comes from the app even when no user is logged in, in which case sessionId stays
        // null and resId stays 0.
        conf.userId = MyApplication.getInstance().getAppUserId();
        if (user != null) {
            conf.sessionId = user.loginSessionID;
            conf.resId = user.resourceId;
        }
        conf.userInfo.clientType = 6;
        // The user name is the decimal user id, so user 1234 is named "1234".
        conf.userInfo.userName = "" + conf.userId;
        return conf;
    }

    /**
     * Fields that every request shares; each public builder starts from this object.
     */
    private JSONObject baseJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("sessionId", sessionId);
        json.put("resId", resId);
        return json;
    }

    /**
     * The create body is the base fields plus groupId and the nested userInfo object.
     */
    public JSONObject getCreateConfJson() {
        try {
            JSONObject json = baseJson();
            json.put("groupId", groupId);
            json.put("userInfo", userInfo.toJson());
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * tempConferenceId must already hold the conference being joined.
     */
    public JSONObject getJoinConfJson() {
        try {
            JSONObject json = baseJson();
            json.put("tempConferenceId", tempConferenceId);
            json.put("userInfo", userInfo.toJson());
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Quitting needs both the temporary conference id and the temporary user id, which must have
     * been stored earlier.
     */
    public JSONObject getQuitConfJson() {
        try {
            JSONObject json = baseJson();
            json.put("tempConferenceId", tempConferenceId);
            json.put("tempUserId", tempUserId);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject changeCallTypeJson() {
        try {
            JSONObject json = baseJson();
            json.put("tempConferenceId", tempConferenceId);
            json.put("groupId", groupId);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A null userList sends an empty array; {1, 2} gives "userList":[1,2].
     */
    public JSONObject queryUserCallStatusJson(int[] userList) {
        try {
            JSONObject json = baseJson();
            JSONArray array = new JSONArray();
            if (userList != null) {
                for (int id : userList) {
                    array.put(id);
                }
            }
            json.put("userList", array);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The id checked is the argument, not the tempConferenceId field, which is left unchanged.
     */
    public JSONObject checkConferenceIDJson(int conferenceId) {
        try {
            JSONObject json = baseJson();
            json.put("tempConferenceId", conferenceId);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
