/*
 * Runs user account work for the SDK: login, logout, session setup, reading and updating user
 * settings, and task statistics. Each public request method takes the next call id, starts a
 * UserTask with an action code, and returns that id. The task does its blocking network or
 * database work in the background, then reports the result to the UserEventListener under the same
 * id. Login progress is held in loginState and loginErrCode, which the authorize callback and
 * nReLogin update. nLogin and nReLogin are synchronized on the instance, so a re-login and a
 * normal login never overlap.
 */
package com.sellelor.tasksdk.core.service.impl;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellelor.base.file.FTConfig;
import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.config.ServerConfig;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.conn.ConnectionProxy;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.AuthorizeInfo;
import com.sellelor.tasksdk.core.entity.GoldRecord;
import com.sellelor.tasksdk.core.entity.TaskStatData;
import com.sellelor.tasksdk.core.entity.User;
import com.sellelor.tasksdk.core.entity.UserSetting;
import com.sellelor.tasksdk.core.entity.internal.USetInternal;
import com.sellelor.tasksdk.core.event.listener.UserEventListener;
import com.sellelor.tasksdk.core.service.IUserService;
import com.sellelor.tasksdk.net.UCJSONRequest;
import com.sellelor.tasksdk.net.UCRequest;
import com.sellelor.tasksdk.util.DBUtil;
import com.sellelor.tasksdk.util.HttpUtil;
import com.sellelor.tasksdk.util.JacksonUtil;
import com.sellelor.tasksdk.util.ScheduleUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class UserService implements IUserService {
    private static final String TAG = "UserService";
    /**
     * Action codes choose the branch in each of UserTask's three callbacks; a new action needs a
     * case in each callback that should handle it.
     */
    private static final int ACTION_AUTHORIZE = 1;
    private static final int ACTION_LOGOUT = 2;
    private static final int ACTION_GET_STAT_DATA = 3;
    private static final int ACTION_GET_SETTINGS = 4;
    private static final int ACTION_UPDATE_SETTINGS = 5;
    private static final int ACTION_SAVE_USER = 6;
    private static final int ACTION_GET_SETTING_VALUE = 7;
    /**
     * Static, so every UserService instance draws ids from one counter; it starts at 0, so while
     * it counts up it never takes -1, the id nReLogin reports with.
     */
    private static int mCallId = 0;
    /**
     * Login state: 0 means not logged in, 1 means a login request is running (isLogining), 2 means
     * logged in (isLogined).
     */
    private int loginState = 0;
    /**
     * Holds the last nonzero login result code, and is reset to 0 on success or cleanup.
     */
    private int loginErrCode;
    private UserEventListener mListener;
    /**
     * Tasks run on this shared pool rather than on AsyncTask's default serial executor.
     */
    private Executor mExecutor = ThreadUtil.COMMON_THREAD_POOL;

    public UserService(final UserEventListener listener) {
        mListener = listener;
    }

    /**
     * Marks the state as logging in before the task starts. The task gets the current id, and the
     * caller gets that same id before the counter moves on; with mCallId at 5, both get 5 and the
     * next request uses 6.
     */
    @Override
    public int login(final AuthorizeInfo authInfo) {
        loginState = 1;
        executeTask(mCallId, ACTION_AUTHORIZE, authInfo);

        return mCallId++;
    }

    @Override
    public int logout() {
        executeTask(mCallId, ACTION_LOGOUT);
        // The local state is cleared at once on the calling thread, without waiting for the
        // server's logout reply.
        cleanLoginState();
        LogUtil.i(TAG, "logout");
        return mCallId++;
    }

    @Override
    public int getSettings(final String category) {
        executeTask(mCallId, ACTION_GET_SETTINGS, category);
        return mCallId++;
    }

    @Override
    public int updateSetting(final String category, final String keyName, final String keyValue) {
        executeTask(mCallId, ACTION_UPDATE_SETTINGS, category, keyName, keyValue);
        return mCallId++;
    }

    @Override
    public int getSettingValue(String category, String keyName) {
        executeTask(mCallId, ACTION_GET_SETTING_VALUE, category, keyName);
        return mCallId++;
    }

    @Override
    public int queryTaskStat(final long memberId) {
        executeTask(mCallId, ACTION_GET_STAT_DATA, memberId);
        return mCallId++;
    }

    /**
     * Caches the user first, so later steps and the save task see it, then sets up file transfer
     * settings and records the login time in user preferences.
     */
    @Override
    public int initSession(final User user) {
        CacheManager.instance().setUser(user);
        // The save runs in the background; when it finishes, onPostExecute starts data sync
        // whatever code the save returned.
        executeTask(mCallId, ACTION_SAVE_USER, user);
        CacheManager.instance().loadData();

        FTConfig.configServerUrl(ServerConfig.getFSServerUrl());
        FTConfig.configLoginSessionId(user.sessionId);
        FTConfig.configUserId(user.userId);

        CacheManager.instance().getUserPref().setLong("u_key_last_login_time", System.currentTimeMillis());
        return mCallId++;
    }

    /**
     * Code 0 moves the state to logged in (2) and clears the error; any other code drops the state
     * to 0 and keeps that code for getLoginErrCode.
     */
    @Override
    public void refreshLoginState(final int loginErrCode) {
        if (loginErrCode == 0) {
            loginState = 2;
            this.loginErrCode = 0;
        } else {
            loginState = 0;
            this.loginErrCode = loginErrCode;
        }
    }

    @Override
    public void cleanLoginState() {
        loginState = 0;
        loginErrCode = 0;
    }

    @Override
    public boolean isLogining() {
        return loginState == 1;
    }

    @Override
    public boolean isLogined() {
        LogUtil.d(TAG, "login state： %d", loginState);
        return loginState == 2;
    }

    @Override
    public int getLoginErrCode() {
        return loginErrCode;
    }

    /**
     * Runs on the main thread after the user is saved. It starts the up and down sync and the
     * member sync, then schedules the sync task through ScheduleUtil.
     */
    private void startSyncUserData() {
        ServiceFactory.instance().getSyncService().syncUpAndDown();
        ServiceFactory.instance().getMemberService().syncMembers();
        ScheduleUtil.startSyncTask(ContextHolder.getContext());
    }


    /**
     * Parameters are passed in order, and doInBackground casts them by position, so each caller
     * must match the order its action case expects.
     */
    private void executeTask(final int callId, final int action, final Object... params) {
        final UserTask task = new UserTask(callId, action);
        task.executeOnExecutor(mExecutor, params);
    }

    /**
     * Each instance serves one request, and AsyncTask allows it to run only once, so executeTask
     * builds a new task per call.
     */
    private class UserTask extends AsyncTask<Object, Void, ReturnData> {
        private int callId;
        private int action;

        public UserTask(final int callId, final int action) {
            this.callId = callId;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            // Only authorize reports a start, with code 0, before the background work begins.
            switch (action) {
                case ACTION_AUTHORIZE:
                    mListener.onAuthorizeStart(callId, new ReturnData<User>(0));
                    break;
            }

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final ReturnData returnData) {
            switch (action) {
                case ACTION_AUTHORIZE:
                    // Updates the login state before the listener runs, so the listener already
                    // sees the new isLogined value.
                    refreshLoginState(returnData.getCode());
                    mListener.onAuthorizeReturn(callId, returnData);
                    break;

                case ACTION_LOGOUT:
                    mListener.onLogoutReturn(callId, returnData);
                    break;

                case ACTION_GET_STAT_DATA:
                    mListener.onTaskStatQuery(callId, returnData);
                    break;

                case ACTION_GET_SETTINGS:
                    mListener.onGetSettingsReturn(callId, returnData);
                    break;

                case ACTION_UPDATE_SETTINGS:
                    mListener.onUpdateSettingReturn(callId, returnData);
                    break;

                case ACTION_SAVE_USER:
                    // The save result goes to no listener; finishing the save only starts sync.
                    startSyncUserData();
                    break;

                case ACTION_GET_SETTING_VALUE:
                    mListener.onGetSettingValueReturn(callId, returnData);
                    break;
            }

            super.onPostExecute(returnData);
        }

        @Override
        protected ReturnData doInBackground(final Object... params) {
            // If an action has no case below, the task returns code -1.
            ReturnData rs = new ReturnData(-1);

            switch (action) {
                case ACTION_AUTHORIZE:
                    AuthorizeInfo authInfo = (AuthorizeInfo) params[0];
                    rs = nLogin(authInfo);
                    // The timestamp field carries a flag rather than a time: 1 for a manual login,
                    // 0 otherwise.
                    rs.setTimestamp(authInfo.isManualLogin ? 1L : 0L);
                    break;

                case ACTION_LOGOUT:
                    rs = nLogout();
                    break;

                case ACTION_GET_STAT_DATA:
                    rs = nQueryStatData((Long) params[0]);
                    break;

                case ACTION_GET_SETTINGS:
                    rs = nGetSettings((String) params[0]);
                    break;

                case ACTION_UPDATE_SETTINGS:
                    rs = nUpdateSetting((String) params[0], (String) params[1], (String) params[2]);
                    break;

                case ACTION_SAVE_USER:
                    rs = nSaveUser((User) params[0]);
                    break;

                case ACTION_GET_SETTING_VALUE:
                    rs = nGetSettingValue((String) params[0], (String) params[1]);
                    break;
            }

            return rs;
        }

    }

    /**
     * On success, attaches the credentials to the returned user so that nReLogin can log in again
     * from the cached user, and stamps the login time.
     */
    private synchronized ReturnData<User> nLogin(final AuthorizeInfo authInfo) {
        ReturnData<User> result = requestLogin(authInfo);
        if (result.isOK()) {
            User user = result.getData();
            user.authInfo = authInfo;
            user.lastLoginTime = System.currentTimeMillis();
        }
        return result;
    }


    /**
     * Converts the user to a member record and stores it through the user DAO; the DAO's result is
     * returned as is.
     */
    private ReturnData nSaveUser(final User user) {
        return DBManager.instance().getUserDAO().save(user.toMember());
    }

    /**
     * Posts the credentials to /user/authorize. A JSONException while building the parameters
     * returns code 11 without sending anything.
     */
    private ReturnData<User> requestLogin(final AuthorizeInfo authInfo) {
        JSONObject params;
        try {
            params = new JSONObject();
            params.put("access_token", authInfo.token);
            params.put("auth_type", authInfo.authType);
            params.put("consumer_type", authInfo.consumerType);
            String json = authInfo.clientInfoJson;
            // clientInfoJson must be JSON object text; if parsing it throws JSONException, the
            // catch below returns code 11.
            params.put("client_info", NBSJSONObjectInstrumentation.init(json));

        } catch (JSONException e) {
            LogUtil.e(TAG, "login->json exception: ", e);
            return new ReturnData<User>(11);
        }

        String url = ServerConfig.getTaskUrl("/user/authorize");
        UCRequest request = new UCJSONRequest(url, params, "POST");
        JSONObject root = ConnectionProxy.instance().sendCommonRequest(request);
        ReturnData<User> result = new ReturnData<User>();

        // Any failure reading the response, including a null root or a missing code field, ends in
        // the catch and sets code 174.
        try {
            result.setCode(root.getInt("code"));
            result.setMessage(root.optString("msg"));

            if (result.isOK()) {
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                // The user is read only when the code is OK, by mapping the data field into a User
                // through the shared Jackson mapper.
                String userStr = root.getString("data");
                result.setData(mapper.readValue(userStr, User.class));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            result.setCode(174);
        }

        return result;
    }

    private ReturnData nLogout() {
        ReturnData<User> result = requestLogout();
        // The cache is cleared whatever the server replied, so a failed logout still removes the
        // local session data.
        CacheManager.instance().clear();
        return result;
    }

    private ReturnData<User> requestLogout() {
        JSONObject params = new JSONObject();
        String url = ServerConfig.getTaskUrl("/user/logout");
        Map<String, String> headerList = HttpUtil.getHeaderList();
        // Sends an empty body with the common HTTP headers and passes no method argument, unlike
        // the login request. Only the code and message are read from the reply.
        UCRequest request = new UCJSONRequest(url, params, headerList);
        JSONObject root = ConnectionProxy.instance().sendCommonRequest(request);
        ReturnData<User> result = new ReturnData<User>();

        try {
            result.setCode(root.getInt("code"));
            result.setMessage(root.optString("msg"));
        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            result.setCode(174);
        }

        return result;
    }

    /**
     * Reads only from the local database for the cached user id; the server is not contacted. An
     * empty or null category returns code 11.
     */
    private ReturnData<List<UserSetting>> nGetSettings(final String category) {
        ReturnData<List<UserSetting>> result = new ReturnData<List<UserSetting>>();

        if (TextUtils.isEmpty(category)) {
            LogUtil.e(TAG, "invalid param of category empty");
            return result.setCode(11);
        }

        long userId = CacheManager.instance().getUserId();
        ReturnData<List<UserSetting>> localResult = DBManager.instance().getuSetDAO().getUserSettingList(userId, category);

        if (!localResult.isOK()) {
            LogUtil.w(TAG, "get user setting list failed: %d", localResult.getCode());
            return result.setCode(localResult.getCode());
        } else {
            // Copies the DAO's code and list into a new result, so the caller gets the same code
            // the database returned.
            return result.setCode(localResult.getCode()).setData(localResult.getData());
        }
    }


    /**
     * Same pattern as nGetSettings, but for one key; an empty category or key name returns code 11
     * before the database is read.
     */
    private ReturnData<UserSetting> nGetSettingValue(final String category, final String keyName) {
        ReturnData<UserSetting> result = new ReturnData<UserSetting>();

        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(keyName)) {
            LogUtil.e(TAG, "invalid param:category = %s, keyName = %s", category, keyName);
            return result.setCode(11);
        }

        long userId = CacheManager.instance().getUserId();
        ReturnData<UserSetting> localResult = DBManager.instance().getuSetDAO().getUserSetting(userId, category, keyName);

        if (!localResult.isOK()) {
            LogUtil.w(TAG, "get user setting failed: %d", localResult.getCode());
            return result.setCode(localResult.getCode());
        } else {
            return result.setCode(localResult.getCode()).setData(localResult.getData());
        }
    }


    /**
     * Writes the change locally as an internal setting record with a new local id, and returns the
     * DAO's code and data.
     */
    private ReturnData<UserSetting> nUpdateSetting(final String category, final String keyName, final String keyValue) {
        ReturnData<UserSetting> result = new ReturnData<UserSetting>();

        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(keyName)) {
            LogUtil.e(TAG, "invalid param:category = %s, keyName = %s", category, keyName);
            return result.setCode(11);
        }

        long userId = CacheManager.instance().getUserId();
        final USetInternal setting = new USetInternal();
        setting.internalId = DBUtil.genLocalInternalId();
        setting.userId = userId;
        setting.category = category;
        setting.keyName = keyName;
        setting.keyValue = keyValue;
        // The record is stored with action 2 and syncState 1 and the current time; this method
        // sends nothing to the server.
        setting.action = 2;
        setting.syncState = 1;
        setting.updateTime = DateUtil.getCurrentTimeMillis();

        ReturnData<UserSetting> localResult = DBManager.instance().getuSetDAO().updateSetting(setting);

        if (!localResult.isOK()) {
            LogUtil.w(TAG, "get user setting failed: %d", localResult.getCode());
            return result.setCode(localResult.getCode());
        } else {
            return result.setCode(localResult.getCode()).setData(localResult.getData());
        }
    }


    /**
     * Logs in again from the cached user's saved credentials, and reports failures with call id -1
     * because no public request started it. It returns true on success or when the last login was
     * recent enough to skip.
     */
    public synchronized boolean nReLogin() {
        User user = CacheManager.instance().getUser();
        boolean success = true;

        // Without cached credentials no login is possible. The listener from ServiceFactory gets
        // code 13333, and the login state is left as it is.
        if (user == null || user.authInfo == null) {
            LogUtil.e(TAG, "processSessionTimeout->not found user or authinfo from cache, user: %s", user);
            ReturnData<User> result = new ReturnData<User>(13333);
            ServiceFactory.instance().getUserListener().onAuthorizeReturn(-1, result);
            return false;
        }

        // If the last login was 10 seconds ago, the delay is 10000, which is under 30000, so the
        // login is skipped and the method returns true.
        if (!isJustAlreadyLogin()) {
            ReturnData<User> result = nLogin(user.authInfo);

            if (!result.isOK()) {
                refreshLoginState(result.getCode());
                mListener.onAuthorizeReturn(-1, result);
                success = false;
            } else {
                // On success the new user, now holding authInfo and the login time, replaces the
                // cached one.
                CacheManager.instance().setUser(result.getData());
            }
        }

        return success;
    }

    /**
     * 30秒内只允许重登一次
     */
    private boolean isJustAlreadyLogin() {
        long lastLoginTime = CacheManager.instance().getUserlastLoginTime();
        long delay = System.currentTimeMillis() - lastLoginTime;
        // A negative delay, from a clock set back or a saved time in the future, counts as not
        // recent and allows a new login.
        return delay >= 0 && delay < 30000L;
    }


    /**
     * Posts the member id to /stat/task. On an OK code, it maps data.user_task_stat into
     * TaskStatData and attaches the grant records as a list.
     */
    private ReturnData<TaskStatData> nQueryStatData(final long memberId) {
        JSONObject params;
        try {
            params = new JSONObject();
            params.put("member_id", memberId);

        } catch (JSONException e) {
            LogUtil.e(TAG, "nQueryStatData->json exception: ", e);
            return new ReturnData<TaskStatData>(11);
        }

        String url = ServerConfig.getTaskUrl("/stat/task");
        UCRequest request = new UCJSONRequest(url, params, "POST");
        JSONObject root = ConnectionProxy.instance().sendCommonRequest(request);
        ReturnData<TaskStatData> result = new ReturnData<TaskStatData>();

        try {
            result.setCode(root.getInt("code"));
            result.setMessage(root.optString("msg"));

            if (result.isOK()) {
                JSONObject dataObj = root.getJSONObject("data");
                JSONObject userStatObj = dataObj.getJSONObject("user_task_stat");
                // This array is optional, unlike user_task_stat, whose absence throws and gives
                // code 174.
                JSONArray goldRecordArray = dataObj.optJSONArray("gold_grant_records");

                String userStatJson = userStatObj instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(userStatObj) : userStatObj.toString();
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                TaskStatData taskStatData = mapper.readValue(userStatJson, TaskStatData.class);

                // A missing array becomes an empty list, so callers never get a null
                // goldRecordList.
                if (goldRecordArray != null) {
                    // Uses a parametric List<GoldRecord> type so that Jackson builds GoldRecord
                    // objects and not plain maps.
                    JavaType goldRecordType = mapper.getTypeFactory().constructParametricType(List.class, GoldRecord.class);
                    String goldRecordJson = goldRecordArray.toString();
                    taskStatData.goldRecordList = mapper.readValue(goldRecordJson, goldRecordType);
                } else {
                    LogUtil.w(TAG, "invalid gold_grant_records empty");
                    taskStatData.goldRecordList = new ArrayList<GoldRecord>(0);
                }

                result.setData(taskStatData);
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            result.setCode(174);
        }

        return result;
    }


}
