/*
 * Provides the user's settings operations. Server-backed settings, such as call forwarding, access
 * type and participant invites, go to UCClient first and are stored through the settings DAO only
 * when the server reports success. Local-only preferences are written straight to the DAO, and
 * most writes retry once on failure and return the last attempt's result. Login-time syncing uses
 * syncSettingInfo, getAppListFromServer and getAccountBindInfo. The first stores the server
 * settings map, the second fills the app DAO and AppInfoMgr, and the third sets the calendar
 * binding before re-initializing the calendar id.
 */
package com.sellelor.uc.biz.settings;

import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.DeviceDBHelper;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.CalendarUtil;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.rest.conf.UCConfClient;

import java.util.List;

public class SettingsMgr {
    private static final String TAG = SettingsMgr.class.getSimpleName();

    SettingsMgr instance;

    public ReturnMessage updateCallForwardState(boolean isOpen) {
        ReturnMessage rm = UCClient.getInstance().updateCallForwardState(isOpen);
        if (rm.isSuccessFul()) {
            // On success the error code is forced to 0 before the switch is stored, so a caller
            // checking errorCode sees 0.
            rm.errorCode = 0;
            AppFactory.getSettingDAO().setValue("callfor_switch", isOpen);
        }
        return rm;
    }

    public ReturnMessage updateAccessType(int access) {
        ReturnMessage rm = UCClient.getInstance().updateAccessType(access);
        if (rm.isSuccessFul()) {
            // The stored access type changes only after the server accepts it; on failure the
            // local value stays as it was and the server's message is returned.
            AppFactory.getSettingDAO().setValue("access_type", access);
        }
        return rm;
    }

    public ReturnMessage updateCallForwardNumber(String state, String number) {
        ReturnMessage rm = new ReturnMessage();

        // 如果启用呼叫转移号码，同时传递到服务器进行保存
        String key;
        // Maps the presence state to its storage key. Any other value, empty included, falls
        // through to the talking-number key; for example "busy" maps to callfor_busy_number and
        // "talking" to callfor_talking_number.
        if (state.equals("online")) {
            key = "callfor_online_number";
        } else if (state.equals("busy")) {
            key = "callfor_busy_number";
        } else if (state.equals("offline")) {
            key = "callfor_offline_number";
        } else if (state.equals("away")) {
            key = "callfor_away_number";
        }
        else {
            key = "callfor_talking_number";
        }

        // An empty state skips the server call, stores nothing and returns error code 101.
        if (!TextUtils.isEmpty(state)) {
            rm = UCClient.getInstance().updateCallForwardNumber(state, number);
            if (rm.isSuccessFul()) {
                // The server result is replaced by the local save result, so a server success
                // followed by two failed saves is reported as a failure even though the server
                // already holds the number.
                rm = AppFactory.getSettingDAO().setValue(key, number);

                if (!rm.isSuccessFul()) {
                    // 持久化配置数据出错，再次尝试
                    rm = AppFactory.getSettingDAO().setValue(key, number);
                }
            }
        } else {
            rm.errorCode = 101;
        }

        return rm;
    }

    /**
     * 设置振动状态
     * 
     * @param state，true-打开，false-关闭
     * @return 设置结果
     */
    public ReturnMessage updateVibratePromptState(boolean state) {
        // Local-only setting with no server call; one retry on failure, and the second attempt's
        // result is returned as is.
        ReturnMessage rm = AppFactory.getSettingDAO().setValue("msgnotice_vibrate_switch", state);
        if (!rm.isSuccessFul()) {
            // 持久化配置数据出错，再次尝试
            rm = AppFactory.getSettingDAO().setValue("msgnotice_vibrate_switch", state);
        }
        return rm;
    }

    /**
     * 设置声音状态
     * 
     * @param state，true-打开，false-关闭
     * @return 设置结果
     */
    public ReturnMessage updateVoicePromptState(boolean state) {
        ReturnMessage rm = AppFactory.getSettingDAO().setValue("msgnotice_sound_switch", state);
        if (!rm.isSuccessFul()) {
            // 持久化配置数据出错，再次尝试
            rm = AppFactory.getSettingDAO().setValue("msgnotice_sound_switch", state);
        }
        return rm;
    }

    /**
     * 设置声音的音色类型
     * 
     * @param voice 音色的类型编号
     * @return 设置结果
     */
    public ReturnMessage updateVoicePromptType(int voice) {
        // Same single-retry pattern as the other local switches; the sound type number is stored
        // unchecked.
        ReturnMessage rs = AppFactory.getSettingDAO().setValue("msgnotice_sound", voice);
        if (!rs.isSuccessFul()) {
            // 持久化配置数据出错，再次尝试
            rs = AppFactory.getSettingDAO().setValue("msgnotice_sound", voice);
        }

        return rs;
    }

    /**
     * 设置多终端消息删除同步配置项
     * 
     * @param sync，true-开启，false-关闭
     * @return 始终返回null
     */
    public ReturnMessage updateMsgDelSyncServerState(boolean sync) {
        return null;
    }

    /**
     * 设置字体大小
     * 
     * @param fontSize 字体大小
     * @return 设置结果
     */
    public ReturnMessage updateChatFontSize(int fontSize) {
        ReturnMessage rm = AppFactory.getSettingDAO().setValue("chat_fontsize", fontSize);
        if (!rm.isSuccessFul()) {
            // 持久化配置数据出错，再次尝试
            rm = AppFactory.getSettingDAO().setValue("chat_fontsize", fontSize);
        }

        return rm;
    }

    /**
     * 设置本机号码
     * 
     * @param phoneNum 本机号码
     * @return 设置结果
     */
    public ReturnMessage updateLocalNumber(String phoneNum) {
        ReturnMessage rm = AppFactory.getSettingDAO().setValue("local_number", phoneNum);
        if (!rm.isSuccessFul()) {
            // 持久化配置数据出错，再次尝试
            rm = AppFactory.getSettingDAO().setValue("local_number", phoneNum);
        }

        return rm;
    }

    /**
     * 获取本机号码
     * 
     * @param addCountryCode 是否需要加上国家代码
     */
    public String getLocalNumber(boolean addCountryCode) {
        // Both values are read as strings, so the country code is prefixed textually rather than
        // numerically.
        String countryCode = AppFactory.getSettingDAO().getNumValue("local_countrycode");
        String pnStr = AppFactory.getSettingDAO().getNumValue("local_number");
        // An empty stored number gives null whatever addCountryCode is. Otherwise the code is
        // prefixed with no separator; for example "+86" and "12345" give "+8612345".
        if (TextUtils.isEmpty(pnStr)) {
            pnStr = null;
        } else {
            if (addCountryCode) {
                pnStr = countryCode + pnStr;
            }

            LogUtil.i(TAG, "getLocalNumber: " + pnStr);
        }

        return pnStr;
    }

    /**
     * 设置本机国家代码
     * 
     * @param countryCode
     * @return 设置结果
     */
    public ReturnMessage updateLocalCountryCode(String countryCode) {
        ReturnMessage rm = AppFactory.getSettingDAO().setValue("local_countrycode", countryCode);
        if (!rm.isSuccessFul()) {
            // 持久化配置数据出错，再次尝试
            rm = AppFactory.getSettingDAO().setValue("local_countrycode", countryCode);
        }

        return rm;
    }

    /**
     * Fallback order: last_country_code, then local_countrycode, then "+86" when both are empty.
     */
    public String getLastCountryCode() {
        String lastCountryCode = AppFactory.getSettingDAO().getNumValue("last_country_code");

        if (TextUtils.isEmpty(lastCountryCode)) {
            lastCountryCode = AppFactory.getSettingDAO().getNumValue("local_countrycode");
            if (TextUtils.isEmpty(lastCountryCode)) {
                lastCountryCode = "+86";
            }
        }

        return lastCountryCode;
    }

    /**
     * 设置扬声器\耳机模式
     * 
     * @param state 听筒模式开关状态
     * @return 设置结果
     */
    public ReturnMessage updateEarphoneState(boolean state) {
        ReturnMessage rm = AppFactory.getSettingDAO().setValue("chat_earphone_switch", state);
        if (!rm.isSuccessFul()) {
            rm = AppFactory.getSettingDAO().setValue("chat_earphone_switch", state);
        }

        // The in-memory constant and the TudouManager earphone mode change only after the value is
        // persisted, so memory never runs ahead of storage.
        if (rm.isSuccessFul()) {
            Constants.CHATVOICE_EARPHONE_SWITCH = state;
            TudouManager.getInstance().updateEarphoneMode(state);
        }

        return rm;
    }

    public ReturnMessage udpateLanguageType(int langType) {
        return null;
    }

    public ReturnMessage updateConfPartInviteState(boolean state) {
        ReturnMessage rm = null;
        // Server first; the local switch is saved, with one retry, only when the server accepts
        // the change.
        rm = UCClient.getInstance().updateAllowConfPartInviteState(state);
        if (rm.isSuccessFul()) {
            rm = AppFactory.getSettingDAO().setValue("allow_part_invite_switch", state);

            if (!rm.isSuccessFul()) {
                // 持久化配置数据出错，再次尝试
                rm = AppFactory.getSettingDAO().setValue("allow_part_invite_switch", state);
            }
        } else {
            // On server failure a new ReturnMessage(-1) is returned instead of the server's own
            // message, so callers see -1 rather than the server's error details.
            rm = new ReturnMessage(-1);
        }

        return rm;
    }

    public ReturnMessage updateMemberPromptState(boolean state) {
        return null;
    }

    /**
     * 同步服务器端的一些配置信息
     * 
     * @return
     */
    public ReturnMessage syncSettingInfo() {
        ReturnMessage rm = UCClient.getInstance().requestSettingsMap();
        if (rm.isSuccessFul()) {
            // The body is taken as ContentValues holding the whole settings map. It is written in
            // a single setValue call before the two keys below get extra handling, and the result
            // of that write is not checked.
            ContentValues value = (ContentValues) rm.body;
            AppFactory.getSettingDAO().setValue(value);

            //提醒时间写入user对象中
            if (value.containsKey("alert_interval_time")) {
                // Copied into the live user config so later reads of calendar_alarm_second see the
                // new interval; it is skipped without error when there is no user or config.
                int calendar_alarm_second = value.getAsInteger("alert_interval_time");

                UserInfo user = MyApplication.getInstance().getUserInfo();
                if (user != null && user.config != null) {
                    user.config.calendar_alarm_second = calendar_alarm_second;
                }
            }

            if (value.containsKey("dnpush_pconline")) {
                int pconline = value.getAsInteger("dnpush_pconline");
                // Cached in the application object first, so listeners woken by the broadcast
                // below can read the new value.
                MyApplication.getInstance().pushToCache("dnpush_pconline", pconline);
                //发送广播通知更新
                Intent intent = new Intent("com.sellelor.uc.action.dn_push_pc_online_notify");
                BroadcastUtil.sendBroadcast(intent);
            }
        }

        return rm;
    }

    /**
     * 获取流量统计数据
     * 
     * @return 始终返回null
     */
    public ReturnMessage getTrafficStatisticsData() {
        return null;
    }

    /**
     * 重置对应账号的流量统计
     * 
     * @return 始终返回null
     */
    public ReturnMessage clearAllTrafficStatisticsData() {
        return null;
    }

    /**
     * 根据key获取对应的值
     * 
     * @param key
     * @return 始终返回null
     */
    public ReturnMessage getValueByKey(String key) {
        return null;
    }

    /**
     * 清除所有聊天消息 消息记录/会话列表
     * 
     * @return 删除消息的结果
     */
    public ReturnMessage clearAllChatMsg() {
        ReturnMessage tempRm = AppFactory.getMessageDAO().queryLastMsg(0);
        if (tempRm.isSuccessFul()) {
            // The newest local message's timestamp is used as the watermark for the session sync
            // time below.
            long maxMsgTime = ((Message) tempRm.body).timestamp;
            long lastSyncMsgTime = PreferenceMgr.getUserInstance().getLongConfigValue(
                    "last_sessionsync_time");
            // The stored session sync time is moved just past the newest local message, and never
            // moved back. For example, a newest message at 1000 and a stored 900 give 1001, while
            // a stored 1200 stays 1200.
            if (maxMsgTime >= lastSyncMsgTime) {
                PreferenceMgr.getUserInstance().setLongConfigValue("last_sessionsync_time",
                        (maxMsgTime + 1));
                LogUtil.i(TAG, "clearAllChatMsg->update last_session_sync_time: %d", maxMsgTime);
            }
        }

        ReturnMessage rm = null;

        //删除所有消息
        rm = AppFactory.getMessageDAO().delAllMsg();
        // When the first delete fails, the returned value is the retry's result.
        if (!rm.isSuccessFul()) {
            rm = AppFactory.getMessageDAO().delAllMsg();
        }

        // 清除所有的新消息数量
        ReturnMessage clearRm = AppFactory.getSessionInfoDAO().clearAllNewMsgNum();
        if (!clearRm.isSuccessFul()) {
            // The second clear's result is ignored; the returned value reflects only the message
            // deletion.
            AppFactory.getSessionInfoDAO().clearAllNewMsgNum();
        }

        // 通知更新聊天列表
        Intent intent = new Intent("com.sellelor.uc.action.refreshMsgList");
        // The refresh broadcast is sent whatever the delete results were, so the chat list redraws
        // even after a failure.
        BroadcastUtil.sendBroadcast(intent);

        return rm;
    }

    /**
     * 获取国家代码
     */
    public List<CountryCode> getCountryCodeList() {
        DeviceDBHelper helper = DeviceDBHelper.getInstance(MyApplication.getInstance());
        // Country codes come from the device database helper built on the application context, not
        // from the per-user settings DAO.
        return helper.queryCountryCodeList();
    }

    public ReturnMessage logUpload(String downUrl, String desc, String phone) {
        return UCClient.getInstance().uploadLog(downUrl, desc, phone);
    }

    public ReturnMessage getAppListFromServer() {
        ReturnMessage rm = UCClient.getInstance().requestAppList();

        // The whole list, null entries included, goes to the DAO, while the loop puts only
        // non-null entries into AppInfoMgr keyed by appId; a repeated appId in the loop leaves the
        // later entry.
        if (rm.isSuccessFul() && (rm.body != null)) {
            List<AppInfo> applist = (List<AppInfo>) rm.body;

            // 保存应用列表
            AppFactory.getAppInfoDAO().saveOrUpdateAppList(applist);

            // 更新应用管理模块
            for (AppInfo info : applist) {
                if (info != null) {
                    AppInfoMgr.getInstance().putAppInfo(info.appId, info);
                }
            }
        }
        return rm;
    }

    /**
     * 获取外部绑定信息
     */
    public void getAccountBindInfo() {
        UserInfo user = MyApplication.getInstance().getUserInfo();
        CalendarBindInfo calendarBindInfo = null;
        // Without a user nothing is requested, the stored bind info is left unchanged and the
        // calendar id is not re-initialized.
        if (user != null) {
            ReturnMessage rm = UCConfClient.getInstance().requestGetExchangeBindingInfo(user.userID, user.loginSessionID);
            if (rm.isSuccessFul() && (rm.body != null)) {
                calendarBindInfo = (CalendarBindInfo) rm.body;

                MyApplication.getInstance().setBindInfo(calendarBindInfo);
            } else {
                // Any failed or empty response stores a CalendarBindInfo(false), so after this
                // call the application always holds a bind info for a logged-in user.
                calendarBindInfo = new CalendarBindInfo(false);
                MyApplication.getInstance().setBindInfo(calendarBindInfo);
            }
            // Runs after setBindInfo in both branches, so calendar id initialization sees the
            // binding just stored.
            CalendarUtil.initCalendarId();
        } else {
            LogUtil.e(TAG, "getAccountBindInfo failed with invalid user info");
        }
    }

    /**
     * 获取会议的外部同步信息并保存到数据库
     * 
     * @param conference 会议对象
     * @return
     */
    public ReturnMessage requestGetExchangeSyncInfo(Conference conference) {
        // Only this conference's event ID is sent, so only the first returned entry is used.
        ReturnMessage rm = UCConfClient.getInstance().requestGetExchangeSyncInfo(new long[] { conference.eventID });

        if ((rm != null) && rm.isSuccessFul() && (rm.body != null)) {
            CalendarEventSyncInfo[] calendarEventSyncInfos = (CalendarEventSyncInfo[]) rm.body;
            if (calendarEventSyncInfos.length > 0) {
                CalendarEventSyncInfo info = calendarEventSyncInfos[0];

                // The conference object and database are updated only when isEmptyExternal()
                // returns false.
                if (!info.isEmptyExternal()) {
                    // The caller's conference object is changed in place as well as the database
                    // row, so the caller sees the new externalId and sync date.
                    conference.externalId = info.externalId;
                    conference.lastSyncDate = info.syncTime;

                    LogUtil.i(TAG, "requestGetExchangeSyncInfo->, conference.externalId=%s ", conference.externalId);
                    AppFactory.getConferenceDAO().updateConfSyncData(conference.eventID, conference.externalId,
                            conference.lastSyncDate);
                } else {
                    LogUtil.i(TAG, "requestGetExchangeSyncInfo-> return null.not update db. ");
                }
            } else {
                LogUtil.i(TAG, "requestGetExchangeSyncInfo-> success,but rm.body is null");
            }
        }
        return rm;
    }

    public ReturnMessage requestSetExchangeSyncInfo(long eventID, String exchangeId, long lastSyncDate) {
        // 指定externalId
        ReturnMessage rm = UCConfClient.getInstance().requestSetExchangeSyncInfo(eventID, exchangeId);

        LogUtil.i(TAG, " requestSetExchangeSyncInfo->  save externalId to db.");
        // The database row is updated whatever the server returned; the returned message is still
        // the server's, so a failure there leaves local and server data out of step.
        AppFactory.getConferenceDAO().updateConfSyncData(eventID, exchangeId, lastSyncDate);

        return rm;
    }
}
