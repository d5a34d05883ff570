/*
 * Turns the data object of a login response into a filled UserInfo. praserLoginResponse reads the
 * top-level session and server fields, passes the profile object to parseProfileData and the
 * app_config array to parseMsgAppConfig, then writes server addresses, group limits and feature
 * visibility flags into the same UserInfo. A missing user_id, session_id, cluster_url, profile or
 * user_account throws JSONException out to the caller. Absent optional sections are skipped, and
 * missing optional keys fall back to the org.json defaults of 0 or an empty string.
 */
package com.sellelor.uc.sdk;

import android.util.Log;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.settings.BBSConfig;
import com.sellelor.uc.biz.settings.MsgAppInfo;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class CommonParser {
	private static final String TAG = "CommonParser";

	/**
	 * Returns null only for a null input. Otherwise it builds a new UserInfo on each call and
	 * fills it section by section, so any value written by a later section wins over an earlier
	 * one.
	 */
	public UserInfo praserLoginResponse(JSONObject jsonObj) throws JSONException {
		if (jsonObj == null) {
			return null;
		}
		UserInfo user = new UserInfo();
		// getInt, getString and getJSONObject throw JSONException when the key is missing, so
		// these four fields are required; the opt calls on the next lines yield 0 or "" instead.
		user.userID = jsonObj.getInt("user_id");
		user.loginSessionID = jsonObj.getString("session_id");
		user.cluster_url = jsonObj.getString("cluster_url");
		user.meetingBootUrl = jsonObj.optString("download_boot_page");
		user.resourceId = jsonObj.optInt("res_id");
		JSONObject profile = jsonObj.getJSONObject("profile");
		parseProfileData(profile, user);

		// The ucas_https section takes priority, and the plain ucas section is read only when
		// ucas_https is absent or not an object. When both are missing, token, channelName and
		// ucasAddress are left as UserInfo initialised them.
		JSONObject httpsUcas = jsonObj.optJSONObject("ucas_https");
		if (httpsUcas != null) {
			user.token = httpsUcas.optString("token");
			user.channelName = httpsUcas.optString("cname");
			user.ucasAddress = httpsUcas.optString("domain");
		} else {
			LogUtil.i(TAG, "parseLoginResp->not found ucas https data, will use ucas data");
			JSONObject ucas = jsonObj.optJSONObject("ucas");
			if (ucas != null) {
				user.token = ucas.optString("token");
				user.channelName = ucas.optString("cname");
				user.ucasAddress = ucas.optString("domain");
			} else {
				LogUtil.w(TAG, "parseLoginResp->not found ucas data");
			}
		}

		// 解析fs的公网/私网地址
		JSONObject fs = jsonObj.optJSONObject("fs");
		if (fs != null) {
			user.fsAddress = fs.optString("domain");
		}
		// fs_config arrives as a JSON string, not a nested object, so it is parsed separately. A
		// non-empty domain inside it overrides the fs.domain value set just above.
		String fsConfigInfo = jsonObj.optString("fs_config");
		if (!StringUtil.isEmpty(fsConfigInfo)) {
			try {
				JSONObject fsConfig = NBSJSONObjectInstrumentation.init(fsConfigInfo);
				String fs_domain = fsConfig.optString("domain");
				if (!StringUtil.isEmpty(fs_domain)) {
					user.fsAddress = fs_domain;
				}
				// isPublicFs is written only when the key exists. For example, onPremMode 0 gives
				// true and onPremMode 1 gives false; without the key the field keeps its prior
				// value.
				if (fsConfig.has("onPremMode")) {
					// onPremMode为0时使用公网fs
					int onPremMode = fsConfig.optInt("onPremMode", 0);
					user.isPublicFs = onPremMode == 0;
				}
			} catch (Exception e) {
				// A malformed fs_config string is only logged, so the rest of the login response
				// is still parsed and returned.
				LogUtil.e(TAG, "parseLoginResp->parse fs config error: ", e);
			}
		}

		// 解析emoji服务器地址
		JSONObject emojiServerJson = jsonObj.optJSONObject("emojiserver");
		if (emojiServerJson != null) {
			user.emojiAddress = emojiServerJson.optString("domain");
		}
		// 解析tudou服务器地址
		JSONObject tudouServerJson = jsonObj.optJSONObject("todotaskserver");
		if (tudouServerJson != null) {
			// The explicit null default makes tudouServerUrl null rather than "" when the domain
			// key is missing, unlike the other address fields.
			user.tudouServerUrl = tudouServerJson.optString("domain", null);
			Log.i(TAG, "praserLoginResponse: tudouServerUrl : " + user.tudouServerUrl);
		}
		// 解析bbs服务器地址
		JSONObject bbs_config = jsonObj.optJSONObject("bbs_config");
		if (bbs_config != null) {
			BBSConfig bbsConfig = new BBSConfig();
			bbsConfig.httpDomain = bbs_config.optString("http_domain", null);
			bbsConfig.httpsDomain = bbs_config.optString("https_domain", null);
			user.bbsConfig = bbsConfig;
		}
		// 解析硬件终端视频入会的IP地址列表
		JSONArray ipArray = jsonObj.optJSONArray("hardware_video_ip_list");
		// Entries are added to whatever hardwareIPList the new UserInfo already holds, and each
		// one is converted with toString, so numeric entries become text.
		if (ipArray != null) {
			for (int i = 0, size = ipArray.length(); i < size; i++) {
				user.config.hardwareIPList.add(ipArray.get(i).toString());
			}
		}
		// 解析用户的会议管理员数据
		JSONObject manager = jsonObj.optJSONObject("meetingmanager");
		if (manager != null) {
			user.manager = user.new MeetingManager();
			user.manager.role = manager.optInt("role");
			user.manager.url = manager.optString("mobileUrl");
		}

		// 解析默认群限制信息
		JSONObject groupData = jsonObj.optJSONObject("group_config");
		if (groupData != null) {
			JSONObject defaultGroup = groupData.optJSONObject("default");
			if (defaultGroup != null) {
				user.config.groupCountLimit = defaultGroup.optInt("group_count");
				user.config.groupMemberLimit = defaultGroup.optInt("member_count");
				user.config.smallMemberLimit = defaultGroup.optInt("small_member_count");
			}
		}

		// app_config对象：用户的应用信息列表
		JSONArray appArray = jsonObj.optJSONArray("app_config");
		// parseMsgAppConfig catches its own errors, so a bad app list never aborts the login
		// parse.
		parseMsgAppConfig(appArray, user);

		JSONObject configData = jsonObj.optJSONObject("site_config");
		if (configData != null) {
			JSONArray visableArray = configData.optJSONArray("visable");
			// Without a visable array, none of the flags below are touched. With one, even an
			// empty one, the listed flags are first reset to 0 and then raised only for the names
			// present.
			if (visableArray != null) {
				user.config.imType = 0;
				user.config.calendarType = 0;
				user.config.confType = 0;
				user.config.callType = 0;
				user.config.appCenterType = 0;
				user.config.appMomentsType = 0;
				user.config.appScanType = 0;
				user.config.cloud_meeting = 0;
				user.config.meeting_room = 0;
				user.config.meeting_email_participant = 0;
				user.config.document = 0;
				user.config.bbs_task_receive = 0;
				user.config.conf_call_forward = 0;
				user.config.broadcast_station = 0;
				user.config.chat = 0;
				user.config.hardware_video = 0;
				user.config.hardware_box = 0;
				user.config.join_conf_lync = 0;

				// Unknown names and the pbx entries are ignored, and a repeated name sets the same
				// value again. Most flags become 2, but conf_call_forward and trip_remind become
				// 1. For example, ["im","forward_conf_call"] leaves imType 2, conf_call_forward 1
				// and every other reset flag 0.
				for (int i = 0; i < visableArray.length(); i++) {
					String temp = visableArray.getString(i);
					if ("im".equals(temp)) {
						user.config.imType = 2;
					} else if ("calendar".equals(temp)) {
						user.config.calendarType = 2;
					} else if ("conf".equals(temp)) {
						user.config.confType = 2;
					} else if ("call".equals(temp)) {
						user.config.callType = 2;
					} else if ("app_center".equals(temp)) {
						user.config.appCenterType = 2;
					} else if ("app_moments".equals(temp)) {
						user.config.appMomentsType = 2;
					} else if ("scan".equals(temp)) {
						user.config.appScanType = 2;
					} else if ("cloud_disk".equals(temp)) {
						user.config.cloudDiskType = 2;
					} else if ("pbx".equals(temp)) {
						// pbx不做处理
					} else if ("cloud_meeting".equals(temp)) {
						user.config.cloud_meeting = 2;
					} else if ("meeting_room".equals(temp)) {
						user.config.meeting_room = 2;
					} else if ("external_contacts_in_meeting".equals(temp)) {
						user.config.meeting_email_participant = 2;
					} else if ("document".equals(temp)) {
						user.config.document = 2;
					} else if ("bbs_task_receive".equals(temp)) {
						user.config.bbs_task_receive = 2;
					} else if ("todotask".equals(temp)) {
						user.config.todoTaskType = 2;
					} else if ("forward_conf_call".equals(temp)) {
						user.config.conf_call_forward = 1;
					} else if ("forward_pbx_call".equals(temp)) {
						// pbx呼叫转移不做处理
					} else if ("trip_reminder".equals(temp)) {
						user.config.trip_remind = 1;
					} else if ("broadcast_station".equals(temp)) {
						user.config.broadcast_station = 2;
					} else if ("chat".equals(temp)) {
						user.config.chat = 2;
					} else if ("hardware_video".equals(temp)) {
						user.config.hardware_video = 2;
					} else if ("hardware_box".equals(temp)) {
						user.config.hardware_box = 2;
					} else if ("lync".equals(temp)) {
						user.config.join_conf_lync = 2;
					}
				}
			}
		}
		return user;
	}

	/**
	 * A null array is only logged and leaves msgAppList unchanged. An empty array sets an empty
	 * list.
	 */
	private void parseMsgAppConfig(JSONArray appArray, UserInfo user) {
		if (appArray == null) {
			LogUtil.e(TAG, "parseMsgAppConfig->invalid app json null");
			return;
		}
		try {
			int size = appArray.length();
			List<MsgAppInfo> appList = new ArrayList<MsgAppInfo>(size);
			// app_id and app_name are required in each entry, and site_id defaults to 0. An entry
			// that is not an object or lacks either key throws inside the try.
			for (int k = 0; k < size; k++) {
				JSONObject appJson = appArray.getJSONObject(k);
				MsgAppInfo app = new MsgAppInfo();
				app.appId = appJson.getLong("app_id");
				app.appName = appJson.getString("app_name");
				app.siteId = appJson.optInt("site_id");
				appList.add(app);
			}
			// The list is assigned only after every entry has parsed, so one bad entry discards
			// the whole list and leaves msgAppList as it was.
			user.msgAppList = appList;
			LogUtil.i(TAG, "parseMsgAppConfig->app size: %d", size);
		} catch (Exception ex) {
			LogUtil.w(TAG, "parseMsgAppConfig->json exception: %s", ex.getMessage());
		}
	}

	/**
	 * The caller passes the result of getJSONObject, so profileJson is never null here, and a
	 * missing user_account throws JSONException to praserLoginResponse.
	 */
	private void parseProfileData(JSONObject profileJson, UserInfo user) throws JSONException {
		// user profile detail
		if (profileJson.has("is_allow_change_pwd")) {
			// The flag defaults to true when the key is absent. When the key is present, only the
			// value 1 allows a change; for example, 0 or 2 both give false.
			user.isAllowChangePwd = profileJson.optInt("is_allow_change_pwd") == 1;
		} else {
			user.isAllowChangePwd = true;
		}
		user.siteID = profileJson.optInt("site_id");
		user.customCode = profileJson.optString("customer_code");
		// personal_sign is URL-decoded before storage, and an absent key yields "".
		user.personal_sign = StringUtil.urlDecode(profileJson.optString("personal_sign"));
		user.userAccount = profileJson.getString("user_account");
		user.accountStatus = profileJson.optInt("account_status");
		user.cardVersion = profileJson.optLong("card_version", 0);
		user.realName = profileJson.optString("display_name");
		user.realNameEn = profileJson.optString("name_pinyin");
		user.userKey = profileJson.optString("user_key");
		user.deptID = profileJson.optInt("department_id");
		user.deptName = profileJson.optString("department");
		user.position = profileJson.optString("position");
		user.avatarUrl = profileJson.optString("avatar");
		user.lastLogoutTime = profileJson.optLong("last_logout_time");

		// user detail
		user.detail.email = profileJson.optString("email");
		user.detail.sex = profileJson.optInt("sex");
		user.detail.mobile = profileJson.optString("mobile");
		user.detail.workPhone = profileJson.optString("fix_tel");
		user.detail.isLDAP = profileJson.optInt("is_ldap") == 1;
		user.detail.role = profileJson.optInt("is_ecology");
		// PBX 分机号
		user.detail.pbxNumber = profileJson.optString("pbx_code");

		user.needInitialPwdModify = profileJson.optInt("force_change_pwd") == 1;
		user.pwdExpiredDays = profileJson.optInt("pwd_expired_days");

		// 设置登录设备类型
		user.contacterStatus.device = 2;
	}
}
