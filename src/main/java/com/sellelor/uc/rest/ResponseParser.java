package com.sellelor.uc.rest;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseIntArray;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.Available;
import com.sellelor.uc.activity.call.CallAudioInfo;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.CalendarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.JSONUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.appcenter.BBSBoardMsg;
import com.sellelor.uc.biz.appcenter.BBSContent;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterDetail;
import com.sellelor.uc.biz.contact.CustomTag;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.MemberInfo;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.msgmgr.FileComments;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.settings.AppInfo;
import com.sellelor.uc.biz.settings.AuthTokenInfo;
import com.sellelor.uc.biz.settings.BBSConfig;
import com.sellelor.uc.biz.settings.CustomURLInfo;
import com.sellelor.uc.biz.settings.MsgAppInfo;
import com.sellelor.uc.biz.settings.UserConfig;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.settings.WelcomPageImage;
import com.sellelor.uc.mq.msgparser.ContentParserProxy;
import com.sellelor.uc.mq.msgparser.MessageDeserializer;
import com.sellelor.uc.thrift.APIMessageType;
import com.sellelor.uc.thrift.APIOAContent;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.CloudType;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.PriType;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;
import com.sellelor.uc.thrift.UcMessageBody;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state beyond the log tag, so one instance can serve any number of parse calls. Methods
 * that need the current user or site ask the application instance for them at call time instead of
 * taking them as arguments.
 */
@NBSInstrumented
public class ResponseParser {
    /**
     * Log tag for every message these parsers write, so their warnings and errors can be filtered
     * together.
     */
    private static final String TAG = ResponseParser.class.getSimpleName();


    /**
     * 解析登录返回的JSON串
     *
     * @param jsonObj 登录返回的JSON串
     * @return 包含登录返回的数据项的MAP集合
     * @throws JSONException
     */
    public Map<String, Object> parseLoginResponse(JSONObject jsonObj) throws JSONException {
        // A null body is turned into a JSONException up front, so callers handle it the same way
        // as a malformed response.
        if (jsonObj == null) {
            throw new JSONException("param of jsonObj is null");
        }
        // The map always gets "user_id" and "profile". "push" is added only when a non-empty push
        // domain is present.
        Map<String, Object> valueMap = new HashMap<String, Object>(5);
        JSONObject data;
        // The server may send "data" either as an array whose first element holds the payload, or
        // as a plain object. The array form is tried first. Any failure there falls back to
        // reading an object, which throws if "data" is neither shape, so the method fails only
        // when both readings fail.
        try {
            JSONArray array = jsonObj.getJSONArray("data");
            data = array.getJSONObject(0);
        } catch (Exception e) {
            data = jsonObj.getJSONObject("data");
            LogUtil.d(TAG, "parseLoginResponse->exception: %s", e.getMessage());
        }
        int userId = data.getInt("user_id");
        valueMap.put("user_id", userId);

        UserInfo user = new UserInfo();
        user.userID = userId;
        // session_id is required and throws if absent, while res_id falls back to 0.
        user.loginSessionID = data.getString("session_id");
        user.resourceId = data.optInt("res_id");
        // The HTTPS server block takes priority over the plain "ucas" block and both map to the
        // same four fields. When both blocks are missing, token, channel and addresses keep
        // whatever UserInfo starts them with, and only a warning is logged.
        JSONObject ucasHttpsData = data.optJSONObject("ucas_https");
        if (ucasHttpsData != null) {
            user.token = ucasHttpsData.optString("token");
            user.channelName = ucasHttpsData.optString("cname");
            user.ucasAddress = ucasHttpsData.optString("domain");
            user.ucasAddressIP = ucasHttpsData.optString("ip");
        } else {
            LogUtil.i(TAG, "parseLoginResp->not found ucas https data, will use ucas data");
            JSONObject ucasData = data.optJSONObject("ucas");
            if (ucasData != null) {
                user.token = ucasData.optString("token");
                user.channelName = ucasData.optString("cname");
                user.ucasAddress = ucasData.optString("domain");
                user.ucasAddressIP = ucasData.optString("ip");
            } else {
                LogUtil.w(TAG, "parseLoginResp->not found ucas data");
            }
        }

        // The file server address comes first from "fs.domain". The separate fs_config string
        // below can still replace it.
        JSONObject fsAddrData = data.optJSONObject("fs");
        if (fsAddrData != null) {
            user.fsAddress = fsAddrData.optString("domain");
        }
        // fs_config arrives as a JSON string, not a nested object, so it is parsed on its own. A
        // parse failure only logs and keeps the address already read from "fs". A non-empty domain
        // inside it replaces that address.
        String fsConfgStr = data.optString("fs_config");
        if (!StringUtil.isEmpty(fsConfgStr)) {
            try {
                JSONObject fsConfgData = NBSJSONObjectInstrumentation.init(fsConfgStr);
                String address = fsConfgData.optString("domain");
                if (!StringUtil.isEmpty(address)) {
                    user.fsAddress = address;
                }
                // isPublicFs is only written when onPremMode is present. 0 gives true and any
                // other value gives false, e.g. onPremMode 1 marks the file server as not public.
                // Without the key the UserInfo default stays.
                if (fsConfgData.has("onPremMode")) {
                    user.isPublicFs = fsConfgData.optInt("onPremMode", 0) == 0;
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "parseLoginResp->parse fs config error: ", e);
            }
        }
        JSONObject relayServData = data.optJSONObject("relayserver");
        if (relayServData != null) {
            user.relayAddress = relayServData.optString("domain");
        }
        JSONObject emojiServData = data.optJSONObject("emojiserver");
        if (emojiServData != null) {
            user.emojiAddress = emojiServData.optString("domain");
        }

        JSONObject upgradeData = data.optJSONObject("upgradeserver");
        if (upgradeData != null) {
            CustomURLInfo urlInfo = new CustomURLInfo();
            // Passing null as the fallback keeps absent URLs null rather than empty strings, so
            // later code can tell "not configured" apart from an empty value.
            urlInfo.upgradeVersionURL = upgradeData.optString("upgradeserver_url", null);
            urlInfo.upgradePackageURL = upgradeData.optString("package_info_url", null);
            urlInfo.upgradeDownloadURL = upgradeData.optString("package_download_url", null);
            user.urlInfo = urlInfo;
        }

        // Only the task server's domain is kept, on user.tudouServerUrl, and it stays null when
        // the domain is absent.
        JSONObject tudouData = data.optJSONObject("todotaskserver");
        if (tudouData != null) {
            CustomURLInfo tudouInfo = new CustomURLInfo();
            String tudouUrl = tudouData.optString("domain", null);
            user.tudouServerUrl = tudouUrl;
        }

        // Both BBS domains use a null fallback, and the config object is attached only when the
        // bbs_config block exists.
        JSONObject bbsConfigData = data.optJSONObject("bbs_config");
        if (bbsConfigData != null) {
            BBSConfig bbsConfig = new BBSConfig();
            bbsConfig.httpDomain = bbsConfigData.optString("http_domain", null);
            bbsConfig.httpsDomain = bbsConfigData.optString("https_domain", null);
            user.bbsConfig = bbsConfig;
        }

        // The push domain is returned through the map rather than on UserInfo, and is left out
        // when empty, so callers must check for the key.
        JSONObject push = data.optJSONObject("push");
        if (push != null) {
            String p = push.optString("domain");
            if (!TextUtils.isEmpty(p)) {
                valueMap.put("push", p);
            }
        }

        // Makes sure a config object exists before the site, group and PBX settings below write
        // into it.
        if (user.config == null) {
            user.config = new UserConfig();
        }
        JSONObject configData = data.optJSONObject("site_config");
        if (configData != null) {

			/*
             * 0：禁用，1：屏蔽，2：正常
			 */
            user.config.cloudDiskType = configData.optInt("cloud_disk_type", -1);

            // The "visable" list names only the features that are shown. So when the list is
            // present, each listed feature flag is first reset to 0 and then raised for every name
            // found. When the list is absent, all UserConfig defaults are kept untouched.
            JSONArray array = configData.optJSONArray("visable");
            if (array != null) {
                //默认全部为禁用
                user.config.imType = 0;
                user.config.calendarType = 0;
                user.config.confType = 0;
                user.config.callType = 0;
                user.config.appCenterType = 0;
                user.config.appMomentsType = 0;
                user.config.appScanType = 0;
                user.config.cloud_meeting = 0; // 云会议
                user.config.meeting_room = 0; // 会议室
                user.config.meeting_email_participant = 0; // 搜索外部邮箱添加会议参与人
                user.config.document = 0; // 会议中共享文档
                user.config.bbs_task_receive = 0; // 接收公告代办消息
                user.config.conf_call_forward = 0; // 会议电话转移
                user.config.broadcast_station = 0; // 广播站
                user.config.chat = 0; // 群聊
                user.config.hardware_video = 0; // 硬件终端
                user.config.hardware_box = 0; // 视频点名机
                user.config.join_conf_lync = 0; // 参加lync会议
                for (int i = 0; i < array.length(); i++) {
                    String temp = array.getString(i);
                    // 居然只有显示的才会有列举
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
                        // -1 means cloud_disk_type was absent, so the listed "cloud_disk" fills in
                        // 2 only then. Example: cloud_disk_type 1 with "cloud_disk" listed stays
                        // 1. No cloud_disk_type with "cloud_disk" listed becomes 2.
                        if (user.config.cloudDiskType == -1) {
                            user.config.cloudDiskType = 2;
                        }
                    } else if (!"pbx".equals(temp)) {
                        if ("cloud_meeting".equals(temp)) {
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
                        } else if (!"forward_pbx_call".equals(temp)) {
                            if ("trip_reminder".equals(temp)) {
                                user.config.trip_remind = 1;
                            } else if ("broadcast_station".equals(temp)) {
                                user.config.broadcast_station = 2;
                            } else if ("chat".equals(temp)){
                                user.config.chat = 2;
                            } else if ("hardware_video".equals(temp)){
                                user.config.hardware_video = 2;
                            } else if ("hardware_box".equals(temp)){
                                user.config.hardware_box = 2;
                            } else if ("lync".equals(temp)){
                                user.config.join_conf_lync = 2;
                            }
                        }
                    }
                }
            }

            // The IP list is read from the top-level data object, but only while site_config is
            // present. Each entry is appended to the existing hardwareIPList as its string form.
            JSONArray hardwareIpList = data.optJSONArray("hardware_video_ip_list");
            if (hardwareIpList != null) {
                for (int i = 0; i < hardwareIpList.length(); i++) {
                    user.config.hardwareIPList.add(hardwareIpList.get(i).toString());
                }
            }

            // is_allow_change_pwd defaults to allowed, and is_use_suffix counts as on for any
            // non-zero value. pbx_status goes to the user detail rather than the config.
            user.config.isAllowChangePwd = configData.optInt("is_allow_change_pwd", 1) == 1;
            user.config.loginNameUseSuffix = 0 != configData.optInt("is_use_suffix");
            user.config.loginNameSuffix = configData.optString("login_name_suffix");
            user.detail.pbxStatus = configData.optInt("pbx_status");
        }

        // MeetingManager is an inner class, so it is created through the user instance. Without
        // this block user.manager keeps its initial value.
        JSONObject meetingManager = data.optJSONObject("meetingmanager");
        if (meetingManager != null) {
            user.manager = user.new MeetingManager();
            user.manager.role = meetingManager.optInt("role");
            user.manager.url = meetingManager.optString("mobileUrl");
        }

        // Group limits come only from the "default" entry, and missing counts become 0.
        JSONObject groupConfigData = data.optJSONObject("group_config");
        if (groupConfigData != null) {
            JSONObject defaultItem = groupConfigData.optJSONObject("default");
            if (defaultItem != null) {
                user.config.groupCountLimit = defaultItem.optInt("group_count");
                user.config.groupMemberLimit = defaultItem.optInt("member_count");
                user.config.smallMemberLimit = defaultItem.optInt("small_member_count");
            }
        }

        //登录的时候就获取到pbx的token和developerKey
        parsePBXConfig(data.optString("pbx"), user.config);


        // 解析包含在返回的JSON串中的用户信息profile
        JSONObject profile = data.optJSONObject("profile");
        // parseProfileData reads the profile without a null check, so a response without "profile"
        // needs it to be present for this call to succeed.
        parseProfileData(profile, user);

        //获取消息应用
        JSONArray appServiceArray = data.optJSONArray("app_config");
        // A missing app_config only logs an error and leaves user.msgAppList as it was.
        parseMsgAppConfig(appServiceArray, user);

        // The same UserInfo instance goes into the map before meetingBootUrl is set, so the
        // returned profile still carries that URL.
        valueMap.put("profile", user);

        user.meetingBootUrl = data.optString("download_boot_page");

        return valueMap;
    }

    /**
     * Builds the whole list before assigning it. An entry without app_id or app_name ends the loop
     * in the catch, logs, and leaves user.msgAppList unchanged instead of half filled.
     */
    private void parseMsgAppConfig(JSONArray appData, UserInfo user) {
        if (appData == null) {
            LogUtil.e(TAG, "parseMsgAppConfig->invalid app json null");
        } else {
            try {
                int len = appData.length();
                List<MsgAppInfo> appList = new ArrayList<>(len);
                for (int i = 0; i < len; i++) {
                    JSONObject item = appData.getJSONObject(i);
                    MsgAppInfo app = new MsgAppInfo();
                    app.appId = item.getLong("app_id");
                    app.appName = item.getString("app_name");
                    app.siteId = item.optInt("site_id");
                    appList.add(app);
                }
                user.msgAppList = appList;
                LogUtil.i(TAG, "parseMsgAppConfig->app size: %d", len);
            } catch (Exception e) {
                LogUtil.w(TAG, "parseMsgAppConfig->json exception: %s", e.getMessage());
            }
        }
    }

    /**
     * 解析登录返回的PBX配置
     *
     * @param pbxJsonStr PBX配置的JSON串
     * @param uconfig    用户配置信息
     */
    private void parsePBXConfig(String pbxJsonStr, UserConfig uconfig) {
        // The "pbx" value is a JSON string holding developerKey and token, and absent keys become
        // null. Text that cannot be parsed only logs a warning and leaves both fields as they
        // were.
        if (pbxJsonStr == null || uconfig == null) {
            LogUtil.w(TAG, "parsePBXConfig->invalid param pbxData = %s, uconfig = %s", pbxJsonStr, uconfig);
        } else {
            try {
                JSONObject pbxData = NBSJSONObjectInstrumentation.init(pbxJsonStr);
                uconfig.pbxDeveloperKey = pbxData.optString("developerKey", null);
                uconfig.pbxToken = pbxData.optString("token", null);
            } catch (JSONException e) {
                LogUtil.w(TAG, "parsePBXConfig->json exception: %s", e.getMessage());
            }
        }
    }

    /**
     * 解析登录返回的包含用户信息的JSON串
     *
     * @param profile 登录返回的用户信息json串
     * @param user    用户信息
     */
    private void parseProfileData(JSONObject profile, UserInfo user) {
        // is_ldap is stored twice, on the user and on its detail, and both are true only for the
        // value 1.
        user.isLdap = (1 == profile.optInt("is_ldap", 0));
        // A missing is_allow_change_pwd means changing the password is allowed. When the key is
        // present, only 1 allows it.
        if (profile.has("is_allow_change_pwd")) {
            user.isAllowChangePwd = (1 == profile.optInt("is_allow_change_pwd"));

        } else {
            user.isAllowChangePwd = true;
        }
        user.siteID = profile.optInt("site_id");
        user.customCode = profile.optString("customer_code");
        // personal_sign arrives URL-encoded and is decoded before storage.
        user.personal_sign = StringUtil.urlDecode(profile.optString("personal_sign"));
        user.userAccount = profile.optString("user_account");
        user.accountStatus = profile.optInt("account_status");
        user.cardVersion = profile.optLong("card_version", 0);
        user.realName = profile.optString("display_name");
        user.realNameEn = profile.optString("name_pinyin");
        user.userKey = profile.optString("user_key");
        user.deptID = profile.optInt("department_id");
        user.deptName = profile.optString("department");
        user.position = profile.optString("position");
        user.avatarUrl = profile.optString("avatar");
        user.lastLogoutTime = profile.optLong("last_logout_time");

        user.detail.email = profile.optString("email");
        user.detail.sex = profile.optInt("sex");
        user.detail.mobile = profile.optString("mobile");
        user.detail.workPhone = profile.optString("fix_tel");
        user.detail.isLDAP = profile.optInt("is_ldap") == 1 ? true : false;
        user.detail.role = profile.optInt("is_ecology");
        user.detail.pbxNumber = profile.optString("pbx_code");
        // force_change_pwd and is_first_login are true only for 1.
        user.needInitialPwdModify = profile.optInt("force_change_pwd") == 1;
        user.pwdExpiredDays = profile.optInt("pwd_expired_days");
        user.firstLoginApp = profile.optInt("is_first_login") == 1 ? true : false;
        // A missing status counts the logged-in user as online, unlike contact lists, which
        // default to offline. device is always set to 2 here.
        user.contacterStatus.status = profile.optInt("status", Constants.CONTACTER_STATE_ONLINE);
        user.contacterStatus.device = 2;
        // Tags from new_tags are parsed with fromLogin true, so any tag without tag_scope gets
        // scope 2. A null array leaves the list null.
        user.toCompleteTagList = parseCustomTags(profile.optJSONArray("new_tags"), true);
    }


    /**
     * 解析检查版本号URL返回的JSON串
     *
     * @param jsonObj 检查版本号URL返回的JSON串
     * @return 检查版本号URL的信息对象
     */
    public CustomURLInfo parseUpgradeURLResponse(JSONObject jsonObj) {
        // Returns null when "data" is missing and also when any of the three URLs is absent, so a
        // half-filled result is never returned. site_id is optional.
        CustomURLInfo info = null;
        JSONObject data = jsonObj.optJSONObject("data");
        if (data == null) {
            LogUtil.w(TAG, "parseUpgradeURLResponse->not found data from response");
        } else {
            try {
                info = new CustomURLInfo();
                info.upgradeVersionURL = data.getString("upgradeserver_url");
                info.upgradePackageURL = data.getString("package_info_url");
                info.upgradeDownloadURL = data.getString("package_download_url");
                info.siteId = data.optInt("site_id");
            } catch (JSONException e) {
                LogUtil.e(TAG, "parseUpgradeURLResponse->exception: %s", e.getMessage());
                info = null;
            }
        }
        return info;
    }

    /**
     * 解析客户自定义标签信息
     *
     * @param array 自定义标签的JSON数组
     * @return 包含用户自定义标签信息的list集合
     */
    public List<CustomTag> parseCustomTags(JSONArray array, boolean fromLogin) {
        if (array != null) {
            try {
                // The list is returned only when every element is an object. One bad element drops
                // the whole list and gives null, as does a null array.
                int len = array.length();
                List<CustomTag> tagList = new ArrayList<CustomTag>();
                for (int i = 0; i < len; i++) {
                    CustomTag tag = new CustomTag();
                    JSONObject item = array.getJSONObject(i);
                    tag.tagId = item.optInt("tag_id");
                    tag.tagName = item.optString("tag_name");
                    tag.tagValue = item.optString("tag_value");
                    // 登录的时候默认补录的标签没有传tagScope字段
                    if (item.has("tag_scope")) {
                        tag.tagScope = item.optInt("tag_scope");
                    } else {
                        // An absent tag_scope means 2 for tags parsed at login and 0 otherwise.
                        // For example, a login tag without a scope gets 2, and the same tag from
                        // any other call gets 0.
                        tag.tagScope = fromLogin ? 2 : 0;
                    }
                    tag.tagType = item.optInt("tag_type");
                    tag.tagFlag = item.optInt("tag_flag");
                    tag.userId = item.optInt("user_id");
                    tag.value_length = item.optInt("tag_value_length");
                    tag.is_edit = item.optInt("is_edit");
                    tag.tag_order = item.optInt("tag_order");
                    tagList.add(tag);
                }
                return tagList;
            } catch (JSONException e) {
                LogUtil.e(TAG, "parseCustomTags->exception: %s", e.getLocalizedMessage());
            }
        } else {
            LogUtil.d(TAG, "parseCustomTags->custom tag array is null");
        }
        return null;
    }

    /**
     * 解析联系人列表返回的JSON串
     *
     * @param jsonObj 联系人列表返回的JSON串
     * @return 联系人列表
     * @throws JSONException
     */
    public List<Contacter> parseContacterListResponse(JSONObject jsonObj, boolean myContacterFlag) throws JSONException {
        // A missing "data" array gives an empty list. Every entry is copied with opt getters, so
        // absent fields fall back to zero or empty text.
        JSONArray array = jsonObj.optJSONArray("data");
        int len = array == null ? 0 : array.length();
        // Contacts without site_id are given the current site, read once before the loop.
        int defaultSiteId = MyApplication.getInstance().getCurSiteId();
        List<Contacter> contacterList = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            JSONObject obj = array.optJSONObject(i);
            LogUtil.d(TAG, NBSJSONObjectInstrumentation.toString(obj));
            Contacter contacter = new Contacter();
            contacter.detail = new ContacterDetail();
            contacter.userID = obj.optInt("user_id");
            contacter.userAccount = obj.optString("user_account");
            //处理用户没有昵称但有真实姓名的情况
            String firstName = obj.optString("first_name");
            String middleName = obj.optString("middle_name");
            String lastName = obj.optString("last_name");
            String realName = obj.optString("display_name");
            // When display_name is empty, the name is built as last + first + middle with no
            // separator. For example, last "Li", first "Ming" and middle "" give "LiMing".
            if (TextUtils.isEmpty(realName)) {
                contacter.realName = "" + lastName + firstName + middleName;
                LogUtil.w(TAG, "displayName of this user[%d] is empty, new displayName is %s ", contacter.userID, contacter.realName);
            } else {
                contacter.realName = realName;
            }

            contacter.realNameEn = obj.optString("name_pinyin");
            // realPinyin is the upper-cased first letter of name_pinyin when that letter is A-Z,
            // and "#" otherwise. For example, "zhang san" gives "Z", while "3d" or "" gives "#".
            // The English locale keeps upper-casing the same whatever the device language.
            if (contacter.realNameEn == null
                    || "".equals(contacter.realNameEn)
                    || !contacter.realNameEn.substring(0, 1).toUpperCase(Locale.ENGLISH).matches("[A-Z]")) {
                contacter.realPinyin = "#";
            } else {
                contacter.realPinyin = contacter.realNameEn.substring(0, 1).toUpperCase(Locale.ENGLISH);
            }

            contacter.position = obj.optString("position");
            contacter.deptID = obj.optInt("department_id");
            contacter.deptName = obj.optString("department");
            contacter.avatarUrl = obj.optString("avatar");
            contacter.cardVersion = obj.optLong("card_version");
            contacter.personal_sign = StringUtil.urlDecode(obj.optString("personal_sign"));

            contacter.description = obj.optString("description");
            contacter.siteID = obj.optInt("site_id", defaultSiteId);
            //处理联系人详细信息
            contacter.detail.email = obj.optString("email");
            contacter.detail.sex = obj.optInt("sex");
            contacter.detail.mobile = obj.optString("mobile");
            contacter.detail.workPhone = obj.optString("fix_tel");
            contacter.detail.superiorID = obj.optInt("leader_id");
            contacter.detail.superiorName = obj.optString("leader_name");
            contacter.detail.superiorAvatarUrl = obj.optString("leader_avatar");
            contacter.detail.fellowNum = obj.optInt("colleague_num");
            contacter.detail.birthday = obj.optLong("birthday");
            contacter.detail.employedDate = obj.optLong("entry_date");
            contacter.detail.isLDAP = obj.optInt("is_ldap") != 0;
            contacter.detail.role = obj.optInt("is_ecology_user");
            contacter.detail.pbxNumber = obj.optString("pbx_code");
            contacter.detail.pbxStatus = obj.optInt("pbx_status");
            // Contacts without status count as offline, and device defaults to 0.
            contacter.contacterStatus.status = obj.optInt("status", Constants.CONTACTER_STATE_OFFLINE);
            contacter.contacterStatus.device = obj.optInt("device");
            LogUtil.d(TAG, "userID = %d....status= %d....device = %d", contacter.userID, contacter.contacterStatus.status, contacter.contacterStatus.device);
            // When is_delete is present it decides membership: 1 means not my contact and any
            // other value means it is. Without it, the caller's myContacterFlag applies to every
            // such entry.
            if (obj.has("is_delete")) {
                contacter.isMyContacter = obj.optInt("is_delete") != 1;
            } else {
                contacter.isMyContacter = myContacterFlag;
            }

            contacter.addTime = obj.optLong("add_time");
            // Each tag is stamped with the contact's userID, and entries that are not objects are
            // skipped. Contacts without user_tags keep detail.user_tags at its default.
            JSONArray tags = obj.optJSONArray("user_tags");
            if (tags != null) {
                List<CustomTag> tagList = new ArrayList<CustomTag>(tags.length());
                for (int j = 0; j < tags.length(); j++) {
                    JSONObject o = tags.optJSONObject(j);
                    if (o != null) {
                        CustomTag tag = new CustomTag();
                        tag.tagId = o.optInt("tag_id");
                        tag.tagName = o.optString("tag_name");
                        tag.tagValue = o.optString("tag_value");
                        tag.is_edit = o.optInt("is_edit");
                        tag.tag_order = o.optInt("tag_order");
                        tag.value_length = o.optInt("tag_value_length");
                        tag.tag_code = o.optString("tag_code");
                        tag.userId = contacter.userID;
                        tagList.add(tag);
                    }
                }
                contacter.detail.user_tags = tagList;
            }

            contacterList.add(contacter);
        }

        // The logged count is the array length, which equals the list size here because no entry
        // is filtered.
        LogUtil.i(TAG, "parseContacterListResponse->size of contacters: %d", len);

        return contacterList;
    }

    /**
     * 解析云盘用户搜索返回的JSON串
     *
     * @param data 查询返回的JSON串
     * @return 满足条件的联系人列表，解析出错时为null
     */
    public List<Contacter> parseSearchCloudUserResponse(JSONArray data, Available<Contacter> condition) {
        List<Contacter> contacterList = null;
        Contacter contacter;
        try {
            // Any failure ends in the catch and returns null rather than a partial list. This
            // covers a null data array and an entry missing user_id or display_name.
            int len = data.length();
            contacterList = new ArrayList<Contacter>(len);
            int defaultSiteID = MyApplication.getInstance().getCurSiteId();

            for (int i = 0; i < len; i++) {
                JSONObject item = data.getJSONObject(i);
                contacter = new Contacter();
                contacter.userID = item.getInt("user_id");
                contacter.userAccount = item.optString("user_account");
                contacter.realName = item.getString("display_name");
                contacter.realNameEn = item.optString("name_pinyin");
                contacter.avatarUrl = item.optString("avatar");
                contacter.position = item.optString("position");
                contacter.deptName = item.optString("department");
                contacter.deptID = item.optInt("department_id");
                contacter.cardVersion = item.optLong("card_version");
                contacter.personal_sign = StringUtil.urlDecode(item.optString("personal_sign"));

                contacter.siteID = item.optInt("site_id", defaultSiteID);
                contacter.contacterStatus.status = item.optInt("status", Constants.CONTACTER_STATE_OFFLINE);
                contacter.contacterStatus.device = item.optInt("device");
                // 如果不设置联系人详细信息，则联系人详细信息里面的userid永远为0
                contacter.detail = new ContacterDetail();
                contacter.detail.email = item.optString("email");
                contacter.detail.sex = item.optInt("sex");
                contacter.detail.mobile = item.optString("mobile");
                contacter.detail.workPhone = item.optString("fix_tel");
                contacter.detail.isLDAP = item.optInt("is_ldap") != 0;
                contacter.detail.role = item.optInt("is_ecology_user");
                contacter.detail.pbxNumber = item.optString("pbx_code");
                contacter.detail.pbxStatus = item.optInt("pbx_status");
                //根据条件过滤出满足条件的联系人
                if (condition == null || condition.isAvailable(contacter)) {
                    contacterList.add(contacter);
                }
            }

            LogUtil.i(TAG, "parseSearchCloudUserResponse->parse contacter size: %d", contacterList.size());
        } catch (Exception e) {
            LogUtil.i(TAG, "parseSearchCloudUserResponse->exception: ", e);
            contacterList = null;
        }
        return contacterList;
    }

    /**
     * 解析联系人搜索返回的JSON串
     *
     * @param data 查询返回的JSON串
     * @return 满足条件的联系人列表，解析出错时为null
     */
    public List<Contacter> parseSearchContactersResponse(JSONArray data, Available<Contacter> condition) {
        // Local contact IDs are sorted once, so each hit can be checked with a binary search. If
        // the query does not succeed, every hit is marked as not my contact.
        ReturnMessage rm = AppFactory.getContacterDAO().queryContacterUserIds();
        int[] local_userIds = null;
        if (rm.isSuccessFul()) {
            local_userIds = (int[]) rm.body;
            Arrays.sort(local_userIds);
        }
        LogUtil.i(TAG, "local_userids=%s", Arrays.toString(local_userIds));

        // A null array is treated as empty and gives an empty list.
        int len = data == null ? 0 : data.length();
        List<Contacter> contacterList = new ArrayList<Contacter>(len);
        Contacter contacter;
        int defaultSiteID = MyApplication.getInstance().getCurSiteId();
        try {
            for (int i = 0; i < len; i++) {
                JSONObject item = data.getJSONObject(i);
                contacter = new Contacter();
                contacter.userID = item.getInt("user_id");
                contacter.userAccount = item.optString("user_account");
                if (local_userIds != null && local_userIds.length > 0) {
                    // binarySearch returns a non-negative index only on a match. With IDs [3,7,9],
                    // user 7 gives 1 and user 8 gives a negative value.
                    int result = Arrays.binarySearch(local_userIds, contacter.userID);
                    contacter.isMyContacter = (result >= 0);
                    LogUtil.d(TAG, "parseContacterSearch->person[%d].myContacter: %b", contacter.userID, contacter.isMyContacter);
                } else {
                    contacter.isMyContacter = false;
                }
                contacter.realName = item.getString("display_name");
                contacter.realNameEn = item.optString("name_pinyin");
                contacter.avatarUrl = item.optString("avatar");
                contacter.position = item.optString("position");
                contacter.deptName = item.optString("department");
                contacter.deptID = item.optInt("department_id");
                contacter.cardVersion = item.optLong("card_version");
                contacter.personal_sign = StringUtil.urlDecode(item.optString("personal_sign"));
                contacter.siteID = item.optInt("site_id", defaultSiteID);
                contacter.contacterStatus.status = item.optInt("status", Constants.CONTACTER_STATE_OFFLINE);
                contacter.contacterStatus.device = item.optInt("device");
                // 如果不设置联系人详细信息，则联系人详细信息里面的userid永远为0
                contacter.detail = new ContacterDetail();
                contacter.detail.email = item.optString("email");
                contacter.detail.sex = item.optInt("sex");
                contacter.detail.mobile = item.optString("mobile");
                contacter.detail.workPhone = item.optString("fix_tel");
                contacter.detail.isLDAP = item.optInt("is_ldap") != 0;
                contacter.detail.role = item.optInt("is_ecology_user");
                contacter.detail.pbxNumber = item.optString("pbx_code");
                contacter.detail.pbxStatus = item.optInt("pbx_status");
                //根据条件过滤出满足条件的联系人
                if (condition == null || condition.isAvailable(contacter)) {
                    contacterList.add(contacter);
                }
            }

            LogUtil.i(TAG, "parseContacterSearch->parse contacter size: %d", contacterList.size());
        } catch (Exception e) {
            LogUtil.i(TAG, "parseContacterSearch->exception: ", e);
            // On any failure the partly built list is cleared and null is returned, so callers
            // never see a partial result.
            contacterList.clear();
            contacterList = null;
        }
        return contacterList;
    }


    /**
     * 解析讨论组搜索返回的JSON串
     *
     * @param array 讨论组搜索返回的JSON串
     * @return 满足条件的讨论组列表，解析出错时为null
     */
    public List<Discussion> parseSearchDiscussionResponse(JSONArray array, Available<Discussion> condition) {
        // A null array gives an empty list. A JSON error gives null and drops all groups parsed so
        // far; such an error comes, for example, from a hit without group_id, group_name, created
        // or group_pinyin.
        List<Discussion> discussionList = null;
        if (array == null) {
            LogUtil.w(TAG, "parseSearchDiscussionResponse->param array null");
            discussionList = new ArrayList<Discussion>(0);
        } else {
            try {
                int len = array.length();
                discussionList = new ArrayList<Discussion>(len);
                for (int i = 0; i < len; i++) {
                    JSONObject item = array.getJSONObject(i);
                    Discussion group = new Discussion();
                    group.ID = item.getInt("group_id");
                    group.name = item.getString("group_name");
                    group.createTime = item.getInt("created");
                    group.namePinyin = item.getString("group_pinyin");
                    group.siteID = item.optInt("site_id");
                    group.count = item.optInt("member_count");
                    // group_type defaults to 1 and is stored in is_display.
                    group.is_display = item.optInt("group_type", 1);
                    group.state = item.optInt("group_status");
                    // Multi-chat groups take group_chat_logo when it is set, and otherwise the
                    // group_logo array joined into one string by StringUtil. Other groups use
                    // group_logo as plain text.
                    if (group.isMultiChatGroup()) {
                        String chatLogo = item.optString("group_chat_logo");
                        if (!TextUtils.isEmpty(chatLogo)) {
                            group.avatarUrl = chatLogo;
                        } else {
                            JSONArray groupLogo = item.optJSONArray("group_logo");
                            if (groupLogo != null) {
                                group.avatarUrl = StringUtil.parseJsonIntArrayToStr(groupLogo);
                            }
                        }
                    } else {
                        group.avatarUrl = item.optString("group_logo");
                    }
                    // The mount ID inside cloud_library_info takes priority over a top-level
                    // mount_id.
                    JSONObject groupLibraryInfo = item.optJSONObject("cloud_library_info");
                    if (groupLibraryInfo != null) {
                        group.mountId = groupLibraryInfo.optInt("mount_id");
                    } else {
                        group.mountId = item.optInt("mount_id");
                    }

                    if (condition == null || condition.isAvailable(group)) {
                        discussionList.add(group);
                    }
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, "parseDiscussionListResponse->json parse error", e);
                discussionList = null;
            }
        }
        return discussionList;
    }


    /**
     * 解析统一会话搜索返回的JSON串
     * 但是，返回来的不是一个Message对象，而是一个生成的sessionInfo里面只包含了Message这一个对象，
     * 除此之外没有其他任何的消息，所以不能直接复用parseSessionListResponse方法
     *
     * @param array 统一会话搜索返回的JSON串
     * @return 统一会话搜索返回的会话列表
     * @throws JSONException
     */
    public List<SessionInfo> parseSearchSessionInfoResponse(JSONArray array, byte state, Map<Long, SessionInfo> sessionMap) throws JSONException {
        JSONObject item;
        int len = array == null ? 0 : array.length();
        List<SessionInfo> list = new ArrayList<SessionInfo>(len);
        for (int i = 0; i < len; i++) {
            // A non-object element is read outside the try, so it throws JSONException out of the
            // method instead of being skipped.
            item = array.getJSONObject(i);
            SessionInfo temp = null;
            // Hits that fail to parse are skipped. A null array gives an empty list.
            try {
                temp = parseSessionInfoFromSearchJson(item);
            } catch (JSONException e) {
                LogUtil.w(TAG, "parseSearchSessionInfoResponse-> json exception: %s", e.getMessage());
                continue;
            }
            // Each parsed hit gets the caller's state on its last message and is also put in
            // sessionMap by chat session ID. A later hit with the same ID replaces the earlier one
            // in the map, while both stay in the returned list.
            temp.lastMsg.state = state;
            list.add(temp);
            sessionMap.put(temp.getChatSessionID(), temp);
        }
        return list;
    }

    private List<SessionInfo> parseSearchP2PMsgResponse(JSONArray array) {
        List<SessionInfo> data = null;
        JSONObject item = null;
        int len = array == null ? 0 : array.length();
        // A null or empty array yields null, not an empty list. Individual bad entries are skipped.
        if (len <= 0) {
            return null;
        }

        data = new ArrayList<SessionInfo>(len);
        for (int i = 0; i < len; i++) {
            try {
                item = array.getJSONObject(i);
                // Each hit goes through the same builder as session search hits, so its raw
                // content becomes plain text.
                SessionInfo temp = parseSessionInfoFromSearchJson(item);
                data.add(temp);
            } catch (JSONException e) {
                LogUtil.w(TAG, "parseSearchP2PMsgResponse-> json exception: %s", e.getMessage());
            }
        }
        return data;
    }

    /**
     * Returns null for a null or empty array. Entries missing org_id or org_name are skipped with
     * a warning and the rest are kept.
     */
    private List<Department> parseSearchOrgResponse(JSONArray array) {
        List<Department> data = null;
        JSONObject item = null;
        if (array != null) {
            int len = array.length();
            if (len > 0) {
                data = new ArrayList<Department>(len);
                for (int i = 0; i < len; i++) {
                    try {
                        item = array.getJSONObject(i);
                        Department temp = new Department();
                        temp.deptID = item.getInt("org_id");

                        temp.deptName = item.getString("org_name");
                        data.add(temp);
                    } catch (JSONException e) {
                        LogUtil.w(TAG, "parseSearchP2PMsgResponse-> json exception: %s", e.getMessage());
                    }
                }
            }
        }

        return data;
    }

    /**
     * Returns null for a null or empty array. Only board_id is required, and the other fields
     * default to empty text.
     */
    private List<BBSBoardMsg> parseSearchBroadcastResponse(JSONArray array) {
        List<BBSBoardMsg> data = null;
        JSONObject item = null;
        if (array != null) {
            int len = array.length();
            if (len > 0) {
                data = new ArrayList<BBSBoardMsg>(len);
                for (int i = 0; i < len; i++) {
                    try {
                        item = array.getJSONObject(i);
                        BBSBoardMsg temp = new BBSBoardMsg();
                        temp.boardId = item.getInt("board_id");
                        temp.boardName = item.optString("board_name");
                        temp.avatar = item.optString("avatar");
                        temp.category = item.optString("category");
                        data.add(temp);
                    } catch (JSONException e) {
                        LogUtil.w(TAG, "parseSearchBroadcastResponse-> json exception: %s", e.getMessage());
                    }
                }
            }
        }

        return data;
    }

    /**
     * Returns null for a null or empty array. Entries need user_id, bbs_id and board_id. Each flag
     * field counts as true for any non-zero value.
     */
    private List<BBSContent> parseSearchBBSResponse(JSONArray array) {
        List<BBSContent> data = null;
        JSONObject item = null;
        if (array != null) {
            int len = array.length();
            if (len > 0) {
                data = new ArrayList<BBSContent>(len);
                for (int i = 0; i < len; i++) {
                    try {
                        item = array.getJSONObject(i);
                        BBSContent temp = new BBSContent();

                        temp.userId = item.getInt("user_id");
                        temp.bbsId = item.getInt("bbs_id");
                        temp.boardId = item.getInt("board_id");
                        temp.boardName = item.optString("board_name");

                        temp.avatar = item.optString("avatar");
                        temp.category = item.optString("category");

                        temp.title = item.optString("title");
                        temp.siteId = item.optInt("site_id");
                        temp.isDeleted = 0 != item.optInt("is_deleted");
                        temp.commentEnabled = 0 != item.optInt("comment_enable");

                        temp.isBrowser = 0 != item.optInt("is_browser");
                        temp.isAuth = 0 != item.optInt("is_auth");
                        temp.link = item.optString("link");

                        data.add(temp);
                    } catch (JSONException e) {
                        LogUtil.w(TAG, "parseSearchBBSResponse-> json exception: %s", e.getMessage());
                    }
                }
            }
        }

        return data;
    }

    /**
     * 解析会议搜索返回的JSON串
     *
     * @param data 会议搜索返回的JSON串
     * @return 返回Conference的一个key为eventID的map集合
     * @throws JSONException
     */
    public Map<Long, Conference> parseSearchConferenceResponse(JSONArray data) throws JSONException {
        // An empty or unparsable "content" is skipped with a warning. A null array gives an empty
        // map, and only a non-object entry throws.
        int len = data == null ? 0 : data.length();
        Map<Long, Conference> confMap = new HashMap<Long, Conference>(len);
        for (int i = 0; i < len; i++) {
            JSONObject item = data.getJSONObject(i);
            //对于icalendar内容要特殊处理一下
            String icalendar = item.optString("content").replace("\n", "\r\n");
            if (!TextUtils.isEmpty(icalendar)) {
                Conference temp = CalendarUtil.parseIcalendar(icalendar);
                if (temp != null) {
                    long key = temp.eventID;
                    // Duplicate event IDs keep the first conference found. For example, two hits
                    // for event 42 give one entry and a warning.
                    if (!confMap.containsKey(key)) {
                        confMap.put(key, temp);

                    } else {
                        LogUtil.w(TAG, "the conference is already exist, eventId = [%d]", temp.eventID);
                    }
                } else {
                    LogUtil.w(TAG, "parseSearchConferenceResponse -> parse this icalendar exception");
                }
            } else {
                LogUtil.w(TAG, "parseSearchConferenceResponse -> this icalendar from search result is empty");
            }
        }
        return confMap;
    }

    /**
     * 解析搜索返回的JSON串
     *
     * @param jsonObj 搜索返回的JSON串
     * @return 包含搜索返回的数据项的MAP集合,key分别是：total_count，return_contact，
     * return_group, return_msg, return_conf, return_cloud_group, return_cloud_user
     * @throws JSONException
     */
    public Map<String, Object> parseSearchResponse(JSONObject jsonObj) throws JSONException {
        List<Contacter> userList = new ArrayList<Contacter>();
        List<Contacter> cloudUserList;
        List<Contacter> todoTaskUserList;
        List<Discussion> discussionList;
        List<Discussion> multichatList;
        List<Discussion> cloudGroupList;
        Map<Long, Conference> confMap;
        List<SessionInfo> msgList;
        List<SessionInfo> p2pData;
        List<Department> orgData;
        List<BBSBoardMsg> broadcastData;
        List<BBSContent> bbsData;
        int totalCount = jsonObj.optInt("total_count");

        // The categories live in the first element of the "data" array. Without that element an
        // empty map is returned, which holds not even total_count.
        JSONObject container = jsonObj.optJSONArray("data").optJSONObject(0);
        if (container == null) {
            return new HashMap<String, Object>();
        }

        JSONArray userContainer = container.optJSONArray("user");
        JSONArray groupContainer = container.optJSONArray("group");
        JSONArray multiChatContainer = container.optJSONArray("group_chat");

        JSONArray msgContainer = container.optJSONArray("msg");
        JSONArray confContainer = container.optJSONArray("conf");
        JSONArray cloudContainer = container.optJSONArray("cloud_group");
        JSONArray p2p_group_msg = container.optJSONArray("p2p_group_msg");
        JSONArray orgContainer = container.optJSONArray("org");
        JSONArray cloudUser = container.optJSONArray("cloud_disk_user");
        JSONArray todoTaskUser = container.optJSONArray("todo_task_user");
        JSONArray broadcastContainer = container.optJSONArray("broadcast");
        JSONArray bbsContainer = container.optJSONArray("bbs");

        Map<Long, SessionInfo> sessionMap = new HashMap<Long, SessionInfo>();
        int curPageCount = 0;
        // State 4 is written to the last message of each message hit, and sessionMap is filled as
        // a side effect of that parse.
        msgList = parseSearchSessionInfoResponse(msgContainer, (byte) 4, sessionMap);
        // parseSearchContactersResponse treats a null userContainer as an empty result.
        userList = parseSearchContactersResponse(userContainer, null);
        // The cloud-user parser returns null for a missing array, so its key is then left out. The
        // four helpers at the end do the same for empty arrays. Contacts, groups, messages and
        // conferences always give a result, possibly empty, unless parsing fails.
        cloudUserList = parseSearchCloudUserResponse(cloudUser, null);

        todoTaskUserList = parseSearchCloudUserResponse(todoTaskUser, null);
        discussionList = parseSearchDiscussionResponse(groupContainer, null);
        multichatList = parseSearchDiscussionResponse(multiChatContainer, null);
        // A non-object conference or message entry throws out of this whole method, while the
        // other categories skip or absorb bad entries.
        confMap = parseSearchConferenceResponse(confContainer);
        cloudGroupList = parseSearchDiscussionResponse(cloudContainer, null);
        p2pData = parseSearchP2PMsgResponse(p2p_group_msg);
        orgData = parseSearchOrgResponse(orgContainer);
        broadcastData = parseSearchBroadcastResponse(broadcastContainer);
        bbsData = parseSearchBBSResponse(bbsContainer);

        Map<String, Object> map = new HashMap<String, Object>();
        // total_count comes from the server and defaults to 0.
        map.put("total_count", totalCount);
        if (userList != null) {
            map.put("return_contact", userList);
            curPageCount += userList.size();
        }
        if (cloudUserList != null) {
            map.put("return_cloud_user", cloudUserList);
            curPageCount += cloudUserList.size();
        }
        if (todoTaskUserList != null) {
            map.put("return_task_user", todoTaskUserList);
            curPageCount += todoTaskUserList.size();
        }
        if (discussionList != null) {
            map.put("return_group", discussionList);
            curPageCount += discussionList.size();
        }

        if (multichatList != null) {
            map.put("return_multichat", multichatList);
            curPageCount += multichatList.size();
        }

        if (msgList != null) {
            map.put("return_msg", msgList);
            curPageCount += msgList.size();
            // When the server reports no total but message hits exist, the message count is used
            // as the total. For example, total_count 0 with 5 message hits stores 5.
            if (!msgList.isEmpty() && totalCount == 0) {
                map.put("total_count", msgList.size());
            }
        }
        if (confMap != null) {
            // Conferences are returned as the map's values collection, one per unique event ID.
            map.put("return_conf", confMap.values());
            curPageCount += confMap.size();
        }
        if (cloudGroupList != null) {
            map.put("return_cloud_group", cloudGroupList);
            curPageCount += cloudGroupList.size();
        }
        if (p2pData != null) {
            map.put("return_p2p_group_msg", p2pData);
            curPageCount += p2pData.size();
        }
        if (orgData != null) {
            map.put("return_org", orgData);
            curPageCount += orgData.size();
        }
        if (broadcastData != null) {
            map.put("return_broadcast", broadcastData);
            curPageCount += broadcastData.size();
        }
        if (bbsData != null) {
            map.put("return_bbs", bbsData);
            curPageCount += bbsData.size();
        }
        // cur_page_count is the sum of the sizes of all included results. For example, 3 contacts,
        // 2 groups and 1 conference give 6.
        map.put("cur_page_count", curPageCount);

        return map;
    }

    /**
     * 解析被叫电话状态返回的JSON串
     *
     * @param jsonObj 被叫电话状态返回的JSON串
     * @return 包含用户接听电话的状态信息的集合
     * @throws JSONException
     */
    public Map<Integer, Integer> parseUserCallStatusResponse(JSONObject jsonObj) throws JSONException {
        // data and each entry's userId and status are required. A repeated userId keeps the last
        // status.
        JSONArray array = jsonObj.getJSONArray("data");
        int len = array.length();
        Map<Integer, Integer> statusArray = new HashMap<Integer, Integer>();
        for (int i = 0; i < len; i++) {
            JSONObject obj = array.getJSONObject(i);
            statusArray.put(obj.getInt("userId"), obj.getInt("status"));
        }

        return statusArray;
    }

    /**
     * 解析接电话通知返回的JSON串
     *
     * @param jsonObject 接电话通知返回的JSON串
     * @return CallAudioInfo 接听呼出电话的信息对象
     * @throws JSONException
     */
    public CallAudioInfo parseLastInviteCallResponse(JSONObject jsonObject) throws JSONException {
        // Returns null when "data" is absent. Otherwise missing fields default to 0.
        JSONObject data = jsonObject.optJSONObject("data");
        CallAudioInfo callAudioInfo = new CallAudioInfo();
        if (data == null) {
            callAudioInfo = null;
        } else {
            callAudioInfo.confID = data.optLong("conf_id");
            callAudioInfo.from = data.optInt("from");
            callAudioInfo.to = data.optInt("to");
            callAudioInfo.audioCallType = data.optInt("type");
        }
        return callAudioInfo;
    }

    /*****************************************************消息相关操作*********************************************************/

    public Map<String, Object> parseSessionListResponse(JSONObject jsonObj) throws JSONException {
        // Every container is read with a strict getter, so a missing key in the first data element
        // throws JSONException before anything is parsed.
        JSONArray array = jsonObj.getJSONArray("data");
        JSONObject container = array.getJSONObject(0);
        JSONArray msgContainer = container.getJSONArray("msg_list");
        JSONArray contactContainer = container.getJSONArray("contact_info");
        JSONArray groupContainer = container.getJSONArray("group_info");
        JSONArray unreadContainer = container.getJSONArray("conv_status");
        JSONObject groupAtListContainer = container.getJSONObject("groupat_counts");
        List<Message> msgList;
        List<Contacter> contacterList;
        List<Discussion> discussionList;
        SparseIntArray unreadList;
        SparseIntArray groupAtList;
        Map<String, Object> result = new HashMap<String, Object>(4);
        // One scratch object is reused, since put returns that same object and replaces "data"
        // each time. Each list parser finishes reading before the next put, so the parses do not
        // interfere.
        JSONObject temp = new JSONObject();

        msgList = parseMsgListResponse(temp.put("data", msgContainer));
        result.put("msg_list", msgList);

        // Contacts here pass myContacterFlag false, so only entries with is_delete present and not
        // 1 are marked as my contacts.
        contacterList = parseContacterListResponse(temp.put("data", contactContainer), false);
        result.put("contact_info", contacterList);

        discussionList = parseDiscussionListResponse(temp.put("data", groupContainer));
        result.put("group_info", discussionList);

        unreadList = parseUnreadList(unreadContainer);
        result.put("conv_status", unreadList);

        groupAtList = parseGroupAtList(groupAtListContainer);
        result.put("groupat_counts", groupAtList);

        return result;
    }

    /**
     * Returns null only for a null container. Each key is parsed as a decimal integer, and a
     * non-numeric key throws NumberFormatException.
     */
    private SparseIntArray parseGroupAtList(JSONObject groupAtListContainer) throws JSONException {
        SparseIntArray groupAtList;
        if (groupAtListContainer == null) {
            groupAtList = null;
        } else {
            int length = groupAtListContainer.length();
            groupAtList = new SparseIntArray(length);
            Iterator<String> itemKeys = groupAtListContainer.keys();
            while (itemKeys.hasNext()) {
                int key = Integer.valueOf(itemKeys.next());
                groupAtList.put(key, groupAtListContainer.getInt(String.valueOf(key)));
            }
        }
        return groupAtList;
    }

    /**
     * Maps each conv_id to its count. Both keys are required, and a repeated conv_id keeps the
     * last count.
     */
    public SparseIntArray parseUnreadList(JSONArray unreadContainer) throws JSONException {
        JSONObject item;
        int len = unreadContainer.length();
        SparseIntArray unreadList = new SparseIntArray(len);
        for (int i = 0; i < len; i++) {
            item = unreadContainer.getJSONObject(i);
            unreadList.put(item.getInt("conv_id"), item.getInt("count"));
        }
        return unreadList;
    }

    /**
     * Messages that fail to parse are skipped. The list is then padded by adding the last parsed
     * Message object again until its size matches the array length. For example, 5 entries with 2
     * failures give 3 messages plus the third one twice more. If nothing parses, the list stays
     * empty.
     */
    public List<Message> parseMsgListResponse(JSONObject jsonObj) throws JSONException {
        JSONArray array = jsonObj.getJSONArray("data");
        int len = array.length();
        List<Message> msgList = new ArrayList<Message>(len);
        Message msg;
        for (int i = 0; i < len; i++) {
            JSONObject item = array.getJSONObject(i);
            msg = null;
            try {
                msg = parseMessageFromJson(item);
            } catch (Exception e) {
                LogUtil.w(TAG, "parseMsgListResponse-> json exception: %s", e.getMessage());
                continue;
            }
            msgList.add(msg);
        }
        int size = msgList.size();
        LogUtil.i(TAG, "parseMsgListResponse->size of msgList: %d", len);
        if (size < len && size > 0) {
            Message m = msgList.get(size - 1);
            for (int i = size; i < len; i++) {
                msgList.add(m);
            }
            LogUtil.w(TAG, "parseMsgListResponse->add false data count: %d", (len - size));
        }
        return msgList;
    }

    /**
     * Same parsing, but with no padding. Messages whose seq equals filterSeq are dropped:
     * filterSeq 100 removes the entry with seq 100 and keeps the rest.
     */
    public List<Message> parseMsgListResponse(JSONObject jsonObj, long filterSeq) throws JSONException {
        JSONArray array = jsonObj.getJSONArray("data");
        int len = array.length();
        List<Message> msgList = new ArrayList<Message>(len);
        Message msg;
        for (int i = 0; i < len; i++) {
            JSONObject item = array.getJSONObject(i);
            msg = null;
            try {
                msg = parseMessageFromJson(item);
            } catch (Exception e) {
                LogUtil.w(TAG, "parseMsgListResponse-> json exception: %s", e.getMessage());
                continue;
            }
            if (msg.seq != filterSeq) {
                msgList.add(msg);
            }
        }
        LogUtil.i(TAG, "parseMsgListResponse->size of msgList: %d", len);
        return msgList;
    }

    /**
     * 通过Http接口批量获取未读群消息条数返回解析
     *
     * @param jsonObj
     * @return
     * @throws JSONException
     */
    public Map<String, Long> parseUnreadCountsResponse(JSONObject jsonObj) throws JSONException {
        // Each key of the data object maps to its long value. Keys stay strings, and a non-numeric
        // value throws.
        JSONObject dataObj = jsonObj.getJSONObject("data");
        Map<String, Long> data = new HashMap<String, Long>();

        Iterator<String> it = dataObj.keys();
        while (it.hasNext()) {
            String key = String.valueOf(it.next());
            Long value = dataObj.getLong(key);
            data.put(key, value);
        }
        return data;
    }

    /**
     * 通过Http接口批量获取未读群消息已读信息返回解析
     *
     * @param jsonObj
     * @return
     * @throws JSONException
     */
    public Map<String, long[]> parseUnreadUsersResponse(JSONObject jsonObj) throws JSONException {
        // Each key maps to an array of user IDs read as longs, in the order the server lists them.
        JSONObject dataObj = jsonObj.getJSONObject("data");
        Map<String, long[]> data = new HashMap<String, long[]>();

        Iterator<String> it = dataObj.keys();
        while (it.hasNext()) {
            String key = String.valueOf(it.next());
            JSONArray value = dataObj.getJSONArray(key);
            long[] users = new long[value.length()];
            for (int i = 0; i < value.length(); i++) {
                users[i] = value.getLong(i);
            }
            data.put(key, users);
        }
        return data;
    }

    /***********************************************本地解析****************************************************/

    private Message parseMessageFromJson(JSONObject item) throws Exception {
        Message msg = new Message();
        msg.id = item.optInt("id");
        msg.seq = item.optLong("seq");

        msg.from = new JID();
        msg.to = new JID();
        msg.from.userID = item.optInt("from_user_id");
        msg.from.siteID = item.optInt("from_site_id");
        msg.from.resID = item.optInt("from_res_id");

        msg.to.userID = item.optInt("to_user_id");
        msg.to.siteID = item.optInt("to_site_id");
        msg.to.resID = item.optInt("to_res_id");

        // app_id and protocol_id are narrowed to short and protocol_type to byte, so values
        // outside those ranges wrap around.
        msg.appid = Integer.valueOf(item.optInt("app_id")).shortValue();
        msg.conversation = item.optInt("conversation");
        msg.protocolid = Integer.valueOf(item.optInt("protocol_id")).shortValue();
        msg.protocoltype = Integer.valueOf(item.optInt("protocol_type")).byteValue();

        // A non-empty system_topindex takes priority and is prefixed with "s", so "25" becomes
        // "s25". Otherwise topindex is used as sent.
        String system_top_index = item.optString("system_topindex");
        if (!TextUtils.isEmpty(system_top_index)) {
            msg.topindex = "s" + system_top_index;
        } else {
            msg.topindex = item.optString("topindex");
        }
        msg.serviceId = item.optLong("service_id");

        if (item.has("pri")) { // if has field "pri" use the field first
            msg.pri = Integer.valueOf(item.optInt("pri")).byteValue();
        } else {
            // Without pri, it is packed with is_group shifted four bits up and content_type OR-ed
            // into the low bits. For example, is_group 1 and content_type 3 give 0x13, which is
            // 19. The byte cast wraps anything above 127.
            int isGroup = item.optInt("is_group", 0);
            int contentType = item.optInt("content_type", PriType.thrift_type.getValue());
            msg.pri = Integer.valueOf(isGroup << 4 | contentType).byteValue();
        }
        msg.controlPri = Integer.valueOf(item.optInt("controlPri")).byteValue();
        msg.channelPri = Integer.valueOf(item.optInt("channelPri")).shortValue();
        msg.timestamp = item.optLong("timestamp");
        // groupat_users is a JSON array sent as a string and parsed separately. Malformed text
        // throws to the caller, which skips the message.
        if (item.has("groupat_users")) {
            String atString = item.optString("groupat_users");
            JSONArray atArray = NBSJSONArrayInstrumentation.init(atString);
            msg.groupAtUsers = msg.createGroupAtUserList(atArray);
        }

        // content is Base64 text of a serialized message body. When deserialization succeeds, the
        // content parser fills the message from both the body and the raw bytes.
        byte[] content = Base64.decode(item.optString("content"), Base64.DEFAULT);
        UcMessageBody body = new UcMessageBody();

        if (MessageDeserializer.deserialize(body, content)) {
            ContentParserProxy.parseContent(msg, body, content);
        } else {
            String external_app_id = item.optString("external_app_id", null);
            String system_topindex = item.optString("system_topindex", null);
            // When the body cannot be read, API-app messages with external_app_id and a non-empty
            // system_topindex become app messages from that external ID. Integer.valueOf throws on
            // a non-numeric ID, and the list parsers catch that. Any other message is kept but
            // marked unsavable.
            if (msg.appid == AppId.AppAPI.getValue()
                    && external_app_id != null && !TextUtils.isEmpty(system_topindex)) { // 第三方人或者系统通知消息
                msg.protocoltype = Integer.valueOf(APIMessageType.AppMsg.getValue()).byteValue();
                msg.from.userID = Integer.valueOf(external_app_id);
                msg.topindex = "s" + system_topindex;
            } else {
                LogUtil.i(TAG, "parseMessageFromJson->content parse failure of head: %s", msg);
                msg.canSave = false;
            }
        }

        // is_read 0 sets state 3, and any other value goes through setMsgReadState.
        if (item.optInt("is_read") == 0) {
            msg.state = 3;
        } else {
            msg.setMsgReadState();
        }

        // OA content gets oa_last_status, when present, as its status. Any external data is
        // appended to the elements array as an object of type "oa_external_data", and the array is
        // written back as text. A JSON error here only logs and leaves elements as they were.
        Object obj = msg.content;
        if (obj != null && obj instanceof APIOAContent) {
            Integer integer = JSONUtil.getInteger(item, "oa_last_status");
            if (integer != null) {
                ((APIOAContent) obj).status = integer.shortValue();
            }
            try {
                JSONArray elements = NBSJSONArrayInstrumentation.init(((APIOAContent) obj).elements);
                if (elements != null) {
                    JSONObject data = item.optJSONObject("oa_external_data");
                    // oa_external_data may arrive as an object or as a string holding one. The
                    // string form is parsed only when the object lookup finds nothing.
                    if (data == null) {
                        String externalDataStr = item.optString("oa_external_data");
                        if (externalDataStr != null) {
                            data = NBSJSONObjectInstrumentation.init(externalDataStr);
                        }
                    }
                    if (data != null) {
                        JSONObject externalData = new JSONObject();
                        externalData.put("type", "oa_external_data");
                        externalData.put("oa_external_data", data);
                        elements.put(externalData);
                    }
                    ((APIOAContent) obj).elements = NBSJSONArrayInstrumentation.toString(elements);
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, "fail to get extrenal data using content by id");
                e.printStackTrace();
            }
        }
        // -1 marks the count as absent, so an existing unReadCount is left alone. 0 and above
        // replace it.
        int unReads = item.optInt("unread_user_count", -1);
        if (unReads >= 0) {
            msg.unReadCount = unReads;
        }
        return msg;
    }

    private SessionInfo parseSessionInfoFromSearchJson(JSONObject item) throws JSONException {
        Message msg = new Message();
        msg.id = item.optInt("id");
        msg.seq = item.optLong("seq");

        msg.from = new JID();
        msg.to = new JID();
        msg.from.userID = item.optInt("from_user_id");
        msg.from.siteID = item.optInt("from_site_id");
        msg.from.resID = item.optInt("from_res_id");

        msg.to.userID = item.optInt("to_user_id");
        msg.to.siteID = item.optInt("to_site_id");
        msg.to.resID = item.optInt("to_res_id");

        msg.appid = Integer.valueOf(item.optInt("app_id")).shortValue();
        // event_id falls back to the camel-case eventId key whenever it is missing or not
        // positive.
        msg.event_id = item.optInt("event_id");
        if (msg.event_id <= 0) {
            msg.event_id = item.optInt("eventId");
        }
        msg.conversation = item.optInt("conversation");
        msg.protocolid = Integer.valueOf(item.optInt("protocol_id")).shortValue();
        msg.protocoltype = Integer.valueOf(item.optInt("protocol_type")).byteValue();
        if (item.has("pri")) { // if has field "pri" use the field first
            msg.pri = Integer.valueOf(item.optInt("pri")).byteValue();
        } else {
            int isGroup = item.optInt("is_group", 0);
            int contentType = item.optInt("content_type", PriType.thrift_type.getValue());
            msg.pri = Integer.valueOf(isGroup << 4 | contentType).byteValue();
        }
        msg.controlPri = Integer.valueOf(item.optInt("controlPri")).byteValue();
        msg.channelPri = Integer.valueOf(item.optInt("channelPri")).shortValue();
        // Search hits carry no separate timestamp, so seq is used as the timestamp.
        msg.timestamp = msg.seq;
        // The raw content is wrapped as plain text and is required. A hit without content throws
        // JSONException, which the search parsers catch to skip that hit.
        msg.content = new TextContent(Integer.valueOf(TextContentType.PlainText.getValue()).byteValue(), item.getString("content"));

        msg.contentFieldId = UcMessageBody._Fields.TEXT.getThriftFieldId();
        msg.serviceId = item.optLong("service_id");
        SessionInfo sInfo = new SessionInfo();

        String desc = "";
        // Meeting hits carry iCalendar text, and the session title comes from summary. When the
        // calendar parses, the hit also gets an avatar, a description with start time and host
        // name, and a conference chat session ID. When it does not parse, the description stays
        // empty. Other apps show the raw content.
        if (msg.appid == AppId.AppMeeting.getValue()) {
            sInfo.sessionTitle = item.optString("summary");
            String iCalendarStr = item.optString("content").replace("\n", "\r\n");
            if (!TextUtils.isEmpty(iCalendarStr)) {
                Conference conf = CalendarUtil.parseIcalendar(iCalendarStr);
                if (conf != null) {
                    sInfo.avatarUri = AvatarUtil.buildConfMsgAvatar(conf);
                    // Start time is in seconds and is multiplied by 1000 to give the milliseconds
                    // Date expects. For example, 1000 s becomes 1,000,000 ms.
                    String stTime = DateUtil.formatDate(new Date(conf.startTime * 1000L), 3);
                    desc = String.format(MyApplication.getInstance().getString(R.string.search_conf_msg_desc), stTime, conf.hosterName);
                    msg.setChatSesssionID(Message.getChatSessionID(Constants.SESSION_TYPE_CONFERENCE, (int) conf.eventID));
                }
            }
            msg.msgContent = desc;
        } else {
            msg.msgContent = item.getString("content");
        }
        sInfo.lastMsg = msg;
        sInfo.matchCount = item.optInt("match_count");
        return sInfo;
    }

    /*************************************************讨论组相关操作**********************************************/

    /**
     * 解析讨论组列表返回的JSON串
     *
     * @param jsonObj 讨论组列表返回的JSON串
     * @return 讨论组列表
     */
    public List<Discussion> parseDiscussionListResponse(JSONObject jsonObj) {
        // Any JSON error drops the whole list and returns null, including a missing data array,
        // because getJSONArray throws before the list exists.
        List<Discussion> discussionList = null;
        try {
            JSONArray array = jsonObj.getJSONArray("data");
            int curUserId = MyApplication.getInstance().getAppUserId();

            if (array != null) {
                int len = array.length();

                discussionList = new ArrayList<Discussion>(len);
                for (int i = 0; i < len; i++) {
                    JSONObject item = array.getJSONObject(i);
                    Discussion disgrp = new Discussion();
                    disgrp.ID = item.getInt("group_id");
                    disgrp.name = item.getString("group_name");
                    disgrp.createTime = item.optInt("created");
                    disgrp.namePinyin = item.optString("group_pinyin");
                    disgrp.siteID = item.optInt("site_id");
                    disgrp.nameFlag = (byte) item.optInt("name_flag");
                    disgrp.state = item.optInt("group_status");
                    // is_display defaults to 1. inviteStatus and onlyAdminInvite are both read
                    // from the same key.
                    disgrp.is_display = item.optInt("is_display", 1);
                    disgrp.ownerId = item.optInt("admin_id");
                    disgrp.onlyAdminInvite = item.optInt("onlyAdminInvite");
                    disgrp.reachCountLimit = item.optInt("reachCountLimit");
                    disgrp.external_type = item.optInt("external_type");
                    disgrp.inviteStatus = item.optInt("onlyAdminInvite");
                    disgrp.watermark = item.optInt("watermark");
                    // tag_info is kept as JSON text only when the array is non-empty.
                    JSONArray tag = item.optJSONArray("tag_info");
                    if (tag != null && tag.length() > 0) {
                        disgrp.tag_info = NBSJSONArrayInstrumentation.toString(tag);
                    }
                    disgrp.memberList = parseDisMemberList(item.getJSONArray("member_list"));

                    //解析当前用户在讨论组中的状态
                    disgrp.joinState = parseJoinState(disgrp.memberList, curUserId);
                    // One pass over the members does three things. It counts those with joinState
                    // 0, copies the current user's personal settings to the group, and marks the
                    // owner with role 1 and isOwnerQuit when the owner's joinState is 1. For
                    // example, join states 0,1,0 give a count of 2.
                    int memberSize = disgrp.memberList.size();
                    MemberInfo info;
                    int memberCount = 0;
                    for (int j = 0; j < memberSize; j++) {
                        info = disgrp.memberList.get(j);
                        if (info.joinState == 0) {
                            memberCount++;
                        }
                        if (info.userID == curUserId) {
                            disgrp.rule = info.rule;
                            disgrp.remindTime = info.remindtime;
                            disgrp.msgNotDisturb = info.isDisturb;
                            disgrp.alert_switch = info.isRemind;
                            disgrp.isTop = info.isTop;
                        }
                        if (info.userID == disgrp.ownerId) {
                            info.role = 1;
                            disgrp.isOwnerQuit = info.joinState == 1 ? true : false;
                        }
                    }
                    disgrp.count = memberCount;
                    // Groups whose alert switch is 1 get a fixed localized heading as realPinyin.
                    // All others get the pinyin group of their name.
                    if (disgrp.alert_switch == 1) {
                        disgrp.realPinyin = MyApplication.getInstance().getString(R.string.project_team_need_follow);
                    } else {
                        disgrp.realPinyin = StringUtil.getPinYinGroup(disgrp.namePinyin);
                    }
                    // Multi-chat groups without group_chat_logo get a logo built from their
                    // members, so this must run after memberList is filled.
                    if (disgrp.isMultiChatGroup()) {
                        String chatLogo = item.optString("group_chat_logo");
                        if (!TextUtils.isEmpty(chatLogo)) {
                            disgrp.avatarUrl = chatLogo;
                        } else {
                            disgrp.avatarUrl = AvatarUtil.getNewLogoFromMembers(disgrp);
                        }
                    } else {
                        disgrp.avatarUrl = item.optString("group_logo");
                    }
                    disgrp.mountId = item.optInt("mount_id");
                    discussionList.add(disgrp);
                }
                LogUtil.i(TAG, "parseDiscussionListResponse->size of discussions: %d", len);
            }
        } catch (JSONException e) {
            LogUtil.w(TAG, "parseDiscussionListResponse->json parse error", e);
        }
        return discussionList;
    }

    /**
     * Defaults to true when the list is null or does not contain the user. Otherwise it is true
     * only if that member's joinState is 0, and the search stops at the first match.
     */
    private boolean parseJoinState(List<MemberInfo> memberList, int curUserId) {
        boolean joinState = true;
        if (memberList != null)
            for (MemberInfo item : memberList) {
                if (item.userID == curUserId) {
                    // joinState为0表示仍在讨论组中
                    if (item.joinState == 0)
                        joinState = true;
                    else
                        joinState = false;
                    break;
                }
            }
        return joinState;
    }

    /**
     * The array must be non-null. join_time and join_state are required for each member, and the
     * rest default to 0.
     */
    private List<MemberInfo> parseDisMemberList(JSONArray array) throws JSONException {
        int len = array.length();
        List<MemberInfo> memberList = new ArrayList<MemberInfo>(len);
        for (int i = 0; i < len; i++) {
            JSONObject item = array.getJSONObject(i);
            MemberInfo member = new MemberInfo();
            member.userID = item.getInt("user_id");
            member.joinTime = item.getInt("join_time");
            member.joinState = item.getInt("join_state");
            member.rule = item.optInt("rule");
            member.remindtime = item.optInt("remindtime");
            member.isDisturb = item.optInt("is_disturb");
            member.isTop = item.optInt("is_top");
            member.isRemind = item.optInt("remind");
            member.display_scope = item.optInt("display_scope");
            member.member_status = item.optInt("member_status");
            memberList.add(member);
        }
        return memberList;
    }


    /**
     * 解析讨论组详情查询返回的JSON串
     *
     * @param jsonObj 讨论组详情查询返回的JSON串
     * @return 讨论组详情
     * @throws JSONException
     */
    public Discussion parseDiscussionInfoResponse(JSONObject jsonObj) throws JSONException {
        // Reads the first element of the data array. A missing or empty array throws from
        // getJSONArray or getJSONObject.
        JSONObject data = jsonObj.getJSONArray("data").getJSONObject(0);
        Discussion group = new Discussion();
        if (data == null) {
            throw new JSONException("The value of data property in json is null");
        }
        group.ID = data.optInt("group_id");
        group.name = data.optString("group_name");
        group.is_display = data.optInt("is_display");
        group.createTime = data.optLong("created");
        group.siteID = data.optInt("site_id");
        group.ownerId = data.optInt("admin_id");
        group.namePinyin = data.optString("group_pinyin");
        group.realPinyin = StringUtil.getPinYinGroup(group.namePinyin);
        // alert_switch first takes is_top and is then replaced by the current user's remind flag
        // when that user is a member.
        group.alert_switch = data.optInt("is_top");
        group.state = data.optInt("group_status");
        group.statusInfo = data.optString("status_info");
        group.onlyAdminInvite = data.optInt("onlyAdminInvite");
        group.reachCountLimit = data.optInt("reachCountLimit");
        group.external_type = data.optInt("external_type");
        group.inviteStatus = data.optInt("onlyAdminInvite");
        group.watermark = data.optInt("watermark");
        JSONArray tag = data.optJSONArray("tag_info");
        if (tag != null && tag.length() > 0) {
            group.tag_info = NBSJSONArrayInstrumentation.toString(tag);
        }
        //解析群成员
        JSONArray membersArray = data.optJSONArray("member_list");
        // parseDisMemberList needs member_list to be present in this response.
        group.memberList = parseDisMemberList(membersArray);
        int len = group.memberList.size();
        // tempArray collects active member IDs in order, and subarray trims it to the i filled
        // slots. For example, four members with join states 0,1,0,0 give memberIds of the first,
        // third and fourth IDs and a count of 3.
        int[] tempArray = new int[len];
        int i = 0;
        int curUserId = MyApplication.getInstance().getAppUserId();

        for (MemberInfo info : group.memberList) {
            if (info.joinState == 0) {
                tempArray[i++] = info.userID;
            }
            if (info.userID == curUserId) {
                group.rule = info.rule;
                group.remindTime = info.remindtime;
                group.msgNotDisturb = info.isDisturb;
                group.joinState = info.joinState == 0 ? true : false;
                group.alert_switch = info.isRemind;
                group.isTop = info.isTop;
            }

            if (info.userID == group.ownerId) {
                group.isOwnerQuit = info.joinState == 1 ? true : false;
            }
        }
        group.memberIds = ArrayUtils.subarray(tempArray, 0, i);
        group.count = i;
        // The logo rule matches the list parser: multi-chat groups use group_chat_logo or a logo
        // built from members, and other groups use group_logo.
        if (group.isMultiChatGroup()) {
            String chatLogo = data.optString("group_chat_logo");
            if (!TextUtils.isEmpty(chatLogo)) {
                group.avatarUrl = chatLogo;
            } else {
                group.avatarUrl = AvatarUtil.getNewLogoFromMembers(group);
            }
        } else {
            group.avatarUrl = data.optString("group_logo");
        }
        JSONObject groupLibraryInfo = data.optJSONObject("cloud_library_info");
        if (groupLibraryInfo != null) {
            group.mountId = groupLibraryInfo.optInt("mount_id");
        } else {
            group.mountId = data.optInt("mount_id");
        }
        return group;
    }

    /**
     * 解析创建讨论组返回的JSON串
     *
     * @param jsonObj 创建讨论组返回的JSON串
     * @return 新建的讨论组
     * @throws JSONException
     */
    public Discussion parseCreateGroupResponse(JSONObject jsonObj) throws JSONException {
        // A non-empty data array and a group_id are required. The name defaults to null rather
        // than empty text.
        JSONArray data = jsonObj.getJSONArray("data");
        if (data == null || data.length() <= 0) {
            throw new JSONException("no group info response");
        }
        JSONObject item = data.getJSONObject(0);
        Discussion group = new Discussion();
        group.ID = item.getInt("group_id");
        group.name = item.optString("group_name", null);
        group.createTime = item.optLong("created", 0);
        group.namePinyin = item.optString("group_pinyin");
        group.siteID = item.optInt("site_id", 0);
        group.nameFlag = (byte) item.optInt("name_flag", 0);
        group.state = item.optInt("group_status");
        // count comes from member_count as sent by the server, not from the member list.
        group.count = item.optInt("member_count");
        group.onlyAdminInvite = item.optInt("onlyAdminInvite");
        group.reachCountLimit = item.optInt("reachCountLimit");
        group.external_type = item.optInt("external_type");
        group.inviteStatus = item.optInt("onlyAdminInvite");
        group.watermark = item.optInt("watermark");
        JSONArray tag = item.optJSONArray("tag_info");
        if (tag != null && tag.length() > 0) {
            group.tag_info = NBSJSONArrayInstrumentation.toString(tag);
        }
        //解析群成员
        JSONArray membersArray = item.optJSONArray("member_list");
        group.memberList = parseDisMemberList(membersArray);
        int len = group.memberList.size();
        int[] tempArray = new int[len];
        int i = 0;
        int curUserId = MyApplication.getInstance().getAppUserId();


        for (MemberInfo info : group.memberList) {
            if (info.joinState == 0) {
                tempArray[i++] = info.userID;
            }
            if (info.userID == curUserId) {
                group.rule = info.rule;
                group.remindTime = info.remindtime;
                group.msgNotDisturb = info.isDisturb;
                group.joinState = info.joinState == 0 ? true : false;
                group.alert_switch = info.isRemind;
                group.isTop = info.isTop;
            }

            if (info.userID == group.ownerId) {
                group.isOwnerQuit = info.joinState == 1 ? true : false;
            }
        }
        // After the member pass, the current user is recorded as the group's owner.
        group.ownerId = MyApplication.getInstance().getAppUserId();
        if (group.isMultiChatGroup()) {
            String chatLogo = item.optString("group_chat_logo");
            if (!TextUtils.isEmpty(chatLogo)) {
                group.avatarUrl = chatLogo;
            } else {
                group.avatarUrl = AvatarUtil.getNewLogoFromMembers(group);
            }
        } else {
            group.avatarUrl = item.optString("group_logo");
        }
        JSONObject groupLibraryInfo = item.optJSONObject("cloud_library_info");
        if (groupLibraryInfo != null) {
            group.mountId = groupLibraryInfo.optInt("mount_id");
        } else {
            group.mountId = item.optInt("mount_id");
        }
        return group;
    }

    /**
     * 解析更新讨论组返回的JSON串
     *
     * @param jsonObj 更新讨论组返回的JSON串
     * @return 更新后的讨论组
     * @throws JSONException
     */
    public Discussion parseGroupUpdateResponse(JSONObject jsonObj) throws JSONException {
        // A non-empty data array and a group_id are required. nameFlag is always set to 1, and
        // realPinyin is derived from the pinyin name.
        JSONArray data = jsonObj.getJSONArray("data");
        if (data == null || data.length() <= 0) {
            throw new JSONException("no group info response");
        }
        JSONObject item = data.getJSONObject(0);
        Discussion group = new Discussion();
        group.ID = item.getInt("group_id");
        group.name = item.optString("group_name", null);
        group.is_display = item.optInt("is_display");
        group.createTime = item.optLong("created", 0);
        group.siteID = item.optInt("site_id", 0);
        group.namePinyin = item.optString("group_pinyin");
        // msgNotDisturb starts from is_disturb and is replaced by the current user's member
        // setting when that user is listed.
        group.msgNotDisturb = item.optInt("is_disturb");
        group.state = item.optInt("group_status");
        group.ownerId = item.optInt("admin_id");
        group.realPinyin = StringUtil.getPinYinGroup(group.namePinyin);
        group.nameFlag = 1;
        //解析群成员
        JSONArray membersArray = item.optJSONArray("member_list");
        group.memberList = parseDisMemberList(membersArray);
        int len = group.memberList.size();
        int[] tempArray = new int[len];
        int i = 0;
        int curUserId = MyApplication.getInstance().getAppUserId();

        for (MemberInfo info : group.memberList) {
            if (info.joinState == 0) {
                tempArray[i++] = info.userID;
            }
            if (info.userID == curUserId) {
                group.rule = info.rule;
                group.remindTime = info.remindtime;
                group.msgNotDisturb = info.isDisturb;
                group.joinState = info.joinState == 0 ? true : false;
                group.alert_switch = info.isRemind;
                group.isTop = info.isTop;
            }

            if (info.userID == group.ownerId) {
                group.isOwnerQuit = info.joinState == 1 ? true : false;
            }
        }
        // memberIds and count cover only members whose joinState is 0.
        group.memberIds = ArrayUtils.subarray(tempArray, 0, i);
        group.count = i;
        if (group.isMultiChatGroup()) {
            String chatLogo = item.optString("group_chat_logo");
            if (!TextUtils.isEmpty(chatLogo)) {
                group.avatarUrl = chatLogo;
            } else {
                group.avatarUrl = AvatarUtil.getNewLogoFromMembers(group);
            }
        } else {
            group.avatarUrl = item.optString("group_logo");
        }
        JSONObject groupLibraryInfo = item.optJSONObject("cloud_library_info");
        if (groupLibraryInfo != null) {
            group.mountId = groupLibraryInfo.optInt("mount_id");
        } else {
            group.mountId = item.optInt("mount_id");
        }
        return group;
    }
    /******************************************讨论组相关操作*******************************************************/

    /**
     * 解析共享文档列表返回的JSON串
     *
     * @param jsonObj 共享文档列表返回的JSON串
     * @return 共享文档列表
     * @throws JSONException
     */
    public List<DocumentInfo> parseSummaryListResponse(JSONObject jsonObj) throws JSONException {
        // Every element must be an object, and each is mapped by the shared document item parser.
        JSONArray data = jsonObj.getJSONArray("data");
        int len = data.length();
        List<DocumentInfo> summaryList = new ArrayList<DocumentInfo>(len);
        DocumentInfo document;
        for (int i = 0; i < len; i++) {
            JSONObject obj = data.getJSONObject(i);
            document = parseDocumentItemResponse(obj);
            summaryList.add(document);
        }
        LogUtil.i(TAG, "parseSummaryListResponse->size of summarys: %d", len);
        return summaryList;
    }


    /**
     * 解析文件评论列表返回的JSON串
     *
     * @param jsonObj 文件评论列表返回的JSON串
     * @return 文件评论列表
     * @throws JSONException
     */
    public List<FileComments> parseCommentsListResponse(JSONObject jsonObj) throws JSONException {
        // data must be present as an array. Each comment's fields fall back to 0 or empty text
        // when absent.
        JSONArray data = jsonObj.optJSONArray("data");
        int len = data.length();
        List<FileComments> comments = new ArrayList<FileComments>(len);
        FileComments comment;
        for (int i = 0; i < len; i++) {
            JSONObject obj = data.optJSONObject(i);
            comment = new FileComments();
            comment.commentId = obj.optLong("comments_id");
            comment.userId = obj.optInt("from_commenter_id");
            comment.userName = obj.optString("user_name");
            comment.content = obj.optString("content");
            comment.time = obj.optLong("create_time");
            comment.fileId = obj.optInt("file_id");
            comment.fileType = obj.optInt("file_type");
            comments.add(comment);
        }
        LogUtil.i(TAG, "parseCommentsListResponse->size of comments: %d", len);
        return comments;
    }

    /**
     * 解析员工用户ID列表返回的JSON串
     *
     * @param jsonObj 员工用户ID列表返回的JSON串
     * @return 员工用户ID数组
     * @throws JSONException
     */
    public int[] parseStaffUseridsResponse(JSONObject jsonObj) throws JSONException {

        // The IDs come from member_ids in the first element of data, converted by StringUtil into
        // an int array.
        JSONArray data = jsonObj.optJSONArray("data");

        JSONArray array = data.optJSONObject(0).optJSONArray("member_ids");

        int[] staffUserIds = StringUtil.parseJsonArrayToIntArray(array);

        LogUtil.i(TAG, "parseStaffUseridsResponse->size of userid: %d", staffUserIds.length);

        return staffUserIds;
    }

    /**
     * 解析获取某篇共享文档详情返回的JSON串
     *
     * @param jsonObj 获取某篇共享文档详情返回的JSON串
     * @return 某篇文档的详细信息
     * @throws JSONException
     */
    public DocumentInfo parseDocumentInfoResponse(JSONObject jsonObj) throws JSONException {
        // Throws JSONException when data is missing or empty, and when its first element is not an
        // object.
        JSONArray data = jsonObj.optJSONArray("data");
        if (data == null || data.length() <= 0) {
            throw new JSONException("no data found in json object");
        }
        JSONObject obj = data.optJSONObject(0);
        if (obj == null) {
            throw new JSONException("no document info found in json array");
        }
        return parseDocumentItemResponse(obj);
    }

    /**
     * 解析发送共享文档返回的JSON串
     *
     * @param jsonObj 发送共享文档返回的JSON串
     * @return 发送的文档的详细信息
     * @throws JSONException
     */
    public DocumentInfo parseSendDocumentResponse(JSONObject jsonObj) throws JSONException {
        // data is a single object here, unlike the list form, and the ID comes from contentId.
        JSONObject obj = jsonObj.optJSONObject("data");
        if (obj == null) {
            throw new JSONException("no data found in json object");
        }
        DocumentInfo document = new DocumentInfo();
        document.groupId = obj.optInt("group_id");
        document.title = obj.optString("title");
        document.format = obj.optString("format");
        document.url = obj.optString("file_url");
        document.createTime = obj.optLong("created");
        document.updateTime = obj.optLong("modify");
        document.size = obj.optLong("size");
        document.id = obj.optInt("contentId");
        document.uploadUserId = obj.optInt("user_id");
        document.uploadUserName = obj.optString("user_name");
        document.commentsCount = obj.optInt("comment_count");
        document.desciption = obj.optString("description");
        document.contentThumb = obj.optString("thumbnail");
        document.lines = obj.optInt("total_lines");
        document.cloudType = obj.optInt("cloud_type");
        // The content type key depends on the cloud type: content_type for FS storage and
        // detail_type for anything else.
        if (document.cloudType == CloudType.FS.getValue()) {
            document.contentType = obj.optInt("content_type");
        } else {
            document.contentType = obj.optInt("detail_type");
        }
        document.detailContent = obj.optString("detail_content");
        document.mountId = obj.optInt("mount_id");
        document.hash = obj.optString("hash_code");
        return document;
    }

    /**
     * Each entry carries doc_info as a JSON string that is parsed on its own, and both content_id
     * and doc_info are required. Inside it the keys differ from group documents: doc_name, hash
     * and down_url.
     */
    public List<DocumentInfo> parseDocumentListP2PResponse(JSONObject jsonObj) throws JSONException {
        JSONArray array = jsonObj.optJSONArray("data");
        if (array == null) {
            throw new JSONException("no data found in json object");
        }
        int length = array.length();
        List<DocumentInfo> data = new ArrayList<DocumentInfo>(length);
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            DocumentInfo document = new DocumentInfo();
            document.id = obj.getLong("content_id");
            document.createTime = obj.optLong("created");
            document.updateTime = obj.optLong("modify");
            document.uploadUserId = obj.optInt("user_id");
            JSONObject o = NBSJSONObjectInstrumentation.init(obj.getString("doc_info"));
            document.title = o.optString("doc_name");
            document.format = o.optString("format");
            document.size = o.optLong("size");
            document.cloudType = o.optInt("cloud_type");
            if (document.cloudType == CloudType.FS.getValue()) {
                document.contentType = o.optInt("content_type");
            } else {
                document.contentType = o.optInt("detail_type");
            }
            document.detailContent = o.optString("detail_content");
            document.mountId = o.optInt("mount_id");
            document.hash = o.optString("hash");
            document.url = o.optString("down_url");
            data.add(document);
        }
        return data;
    }

    /**
     * 解析共享文档列表某篇文档JSON对象返回信息
     *
     * @param obj 某篇文档的JSON对象
     * @return 某篇文档的详细信息
     * @throws JSONException
     */
    private DocumentInfo parseDocumentItemResponse(JSONObject obj) throws JSONException {
        DocumentInfo document = new DocumentInfo();
        document.groupId = obj.optInt("group_id");
        document.title = obj.optString("title");
        document.format = obj.optString("format");
        // url is used whenever the key exists, even when it is empty. file_url is read only when
        // url is absent.
        if (obj.has("url")) {
            document.url = obj.optString("url");
        } else {
            document.url = obj.optString("file_url");
        }
        document.createTime = obj.optLong("created");
        document.updateTime = obj.optLong("modify");
        document.size = obj.optLong("size");
        document.id = obj.optInt("id");
        document.uploadUserId = obj.optInt("user_id");
        document.uploadUserName = obj.optString("user_name");
        document.commentsCount = obj.optInt("comment_count");
        document.desciption = obj.optString("description");
        document.contentThumb = obj.optString("thumbnail");
        document.lines = obj.optInt("total_lines");
        document.cloudType = obj.optInt("cloud_type");
        if (document.cloudType == CloudType.FS.getValue()) {
            document.contentType = obj.optInt("content_type");
        } else {
            document.contentType = obj.optInt("detail_type");
        }
        document.detailContent = obj.optString("detail_content");
        document.mountId = obj.optInt("mount_id");
        document.hash = obj.optString("hash_code");
        return document;
    }


    /**
     * 解析文件评论提交返回的JSON串
     *
     * @param jsonObj 文件评论提交返回的JSON串
     * @return 包含评论ID和创建时间的评论对象
     * @throws JSONException
     */
    public FileComments parseCommentsSubmitResponse(JSONObject jsonObj) throws JSONException {
        // Reads the first data element and returns only the new comment's ID and creation time.
        JSONObject obj = jsonObj.optJSONArray("data").optJSONObject(0);
        FileComments comment = new FileComments();
        comment.commentId = obj.optLong("comments_id");
        comment.time = obj.optLong("create_time");
        return comment;
    }

    /**
     * 解析用户设置信息返回的JSON串
     *
     * @param jsonObj 用户设置信息返回的JSON串
     * @return 用户设置项
     * @throws JSONException
     */
    public ContentValues parseSettingInfoResponse(JSONObject jsonObj) throws JSONException {
        // A missing data array throws from getJSONArray, and an empty one is rejected explicitly.
        // Each section that is present adds its keys, and an absent section adds nothing.
        ContentValues values = new ContentValues();
        JSONArray dataArr = jsonObj.getJSONArray("data");
        if (dataArr == null || dataArr.length() <= 0) {
            throw new JSONException("no data found in json object");
        }
        JSONObject dataObj = dataArr.getJSONObject(0);

        JSONObject answerObj = dataObj.optJSONObject("answer_policy");
        if (answerObj != null) {
            // A forwarding number is stored for each presence state. is_open and access_type
            // default to 0.
            values.put("callfor_switch", answerObj.optInt("is_open", 0));
            values.put("callfor_online_number", answerObj.optString("online"));
            values.put("callfor_offline_number", answerObj.optString("offline"));
            values.put("callfor_busy_number", answerObj.optString("busy"));
            values.put("callfor_away_number", answerObj.optString("away"));
            values.put("callfor_talking_number", answerObj.optString("calling"));
            values.put("access_type", answerObj.optInt("access_type", 0));
        }

        JSONObject generalObj = dataObj.optJSONObject("general");
        if (generalObj != null) {
            // login_notify defaults to on (1), and the other general flags default to off.
            values.put("login_notify", generalObj.optInt("login_notify", 1));
            values.put("auto_response", generalObj.optInt("auto_response", 0));
            values.put("auto_response_message", generalObj.optString("auto_response_message"));
            values.put("dnpush_pconline", generalObj.optInt("dnpush_pconline", 0));
        }

        JSONObject conf = dataObj.optJSONObject("conf");
        if (conf != null) {
            values.put("alert_interval_time", conf.optInt("alert_interval_time"));
        }

        return values;
    }

    /**
     * 解析会议设置信息返回的JSON串
     *
     * @param jsonObj 会议设置信息返回的JSON串
     * @return 会议设置项
     * @throws JSONException
     */
    public ContentValues parseConfSettingInfoResponse(JSONObject jsonObj) throws JSONException {
        // Every key is written with an explicit default, so the result always has the same set of
        // keys once data holds an object.
        ContentValues values = new ContentValues();
        JSONArray dataArr = jsonObj.getJSONArray("data");
        if (dataArr == null || dataArr.length() <= 0) {
            throw new JSONException("no data found in json object");
        }
        JSONObject dataObj = dataArr.getJSONObject(0);

        if (dataObj != null) {
            values.put("pass_type", dataObj.optInt("pass_type", 0));
            // Both passwords are read as longs, so a missing or non-numeric value becomes 0.
            values.put("host_pass", dataObj.optLong("host_pass"));
            values.put("attend_pass", dataObj.optLong("attend_pass"));

            values.put("relieve_mute", dataObj.optInt("relieve_mute", 0));
            values.put("share_video", dataObj.optInt("share_video", 0));
            values.put("chat", dataObj.optInt("chat", 0));
            values.put("document", dataObj.optInt("document", 0));
            values.put("comment", dataObj.optInt("comment", 0));
            values.put("turn_page", dataObj.optInt("turn_page", 0));

            values.put("view_user_list", dataObj.optInt("view_user_list", 0));
            values.put("share_doc", dataObj.optInt("share_doc", 0));
            values.put("print", dataObj.optInt("print", 0));
            values.put("monitor", dataObj.optInt("monitor", 0));
            values.put("security_pass", dataObj.optInt("security_pass", 0));
            values.put("email_lang", dataObj.optInt("email_lang", 3));
        }

        return values;
    }

    /**
     * 解析应用列表返回的json串
     *
     * @param jsonObject
     * @return
     * @throws JSONException
     */
    public List<AppInfo> parseAppListResponse(JSONObject jsonObject) throws JSONException {
        // Entries without androidURL are dropped, so the logged length can be larger than the
        // returned list. access defaults to 1 when JSONUtil.getInteger finds no value.
        JSONArray array = jsonObject.optJSONArray("data");
        int len = array == null ? 0 : array.length();
        List<AppInfo> appList = new ArrayList<AppInfo>(len);
        for (int i = 0; i < len; i++) {
            JSONObject obj = array.optJSONObject(i);
            AppInfo app = new AppInfo();
            app.appId = obj.optInt("appId");
            app.name = obj.optString("title");
            app.desc = obj.optString("desc");
            app.logoUrl = obj.optString("logoURL");
            app.checkEventURL = obj.optString("checkEventURL");
            app.androidUrl = obj.optString("androidURL");
            app.status = obj.optString("status");
            // enableSendMessage is true only for 1.
            int intVal = obj.optInt("enableSendMessage");
            app.enableSendMessage = (1 == intVal) ? true : false;
            Integer value = JSONUtil.getInteger(obj, "access");
            if (value == null) {
                app.access = 1;
            } else {
                app.access = value;
            }
            //androidurl为空的不添加到应用列表中
            if (!TextUtils.isEmpty(app.androidUrl)) {
                appList.add(app);
            }
        }

        LogUtil.i(TAG, "parseAppListResponse->size of app list: %d", len);

        return appList;
    }

    public List<WelcomPageImage> parseSkinListResponse(JSONObject jsonObject) throws JSONException {

        // data and welcomPageImages are required, and each image needs url, width and height.
        JSONArray array = jsonObject.getJSONObject("data").getJSONArray("welcomPageImages");
        int len = array == null ? 0 : array.length();
        List<WelcomPageImage> imageList = new ArrayList<WelcomPageImage>(len);
        for (int i = 0; i < len; i++) {
            JSONObject obj = array.getJSONObject(i);
            WelcomPageImage img = new WelcomPageImage();
            img.url = obj.getString("url");
            img.width = obj.getInt("width");
            img.height = obj.getInt("height");
            imageList.add(img);
        }
        return imageList;
    }

    /**
     * Returns null when data is not an object. Unlike the list parser, the app is kept even
     * without androidURL.
     */
    public AppInfo parseAppInfoResponse(JSONObject jsonObject) throws JSONException {
        AppInfo info = null;
        JSONObject obj = jsonObject.optJSONObject("data");
        if (obj != null) {
            info = new AppInfo();
            info.appId = obj.optInt("appId");
            info.name = obj.optString("title");
            info.desc = obj.optString("desc");
            info.logoUrl = obj.optString("logoURL");
            info.androidUrl = obj.optString("androidURL");
            info.status = obj.optString("status");
            int intVal = obj.optInt("enableSendMessage");
            info.enableSendMessage = (1 == intVal) ? true : false;
            Integer value = JSONUtil.getInteger(obj, "access");
            if (value == null) {
                info.access = 1;
            } else {
                info.access = value;
            }

        }
        return info;
    }

    /**
     * 解析应用列表返回的json串
     *
     * @param jsonObject
     * @return
     * @throws JSONException
     */
    public List<AppInfo> parseAppsInfoResponse(JSONObject jsonObject) throws JSONException {
        // Non-object entries are skipped and there is no androidURL filter, so every app object is
        // returned.
        AppInfo app;
        List<AppInfo> apps = new ArrayList<AppInfo>();
        JSONArray array = jsonObject.optJSONArray("data");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    app = new AppInfo();
                    app.appId = obj.optInt("appId");
                    app.name = obj.optString("title");
                    app.desc = obj.optString("desc");
                    app.logoUrl = obj.optString("logoURL");
                    app.androidUrl = obj.optString("androidURL");
                    app.status = obj.optString("status");
                    Integer value = JSONUtil.getInteger(obj, "access");
                    if (value == null) {
                        app.access = 1;
                    } else {
                        app.access = value;
                    }
                    int intVal = obj.optInt("enableSendMessage");
                    app.enableSendMessage = (1 == intVal) ? true : false;
                    apps.add(app);
                }

            }
        }
        return apps;
    }

    /**
     * 解析获取Oa列表返回的JSON串
     *
     * @param jsonObj 获取oa列表返回的JSON串
     * @return oa列表的data段
     */
    public JSONArray parseOaStaListResponse(JSONObject jsonObj) {
        // Returns the raw data array, or null when it is absent.
        return jsonObj.optJSONArray("data");
    }

    public String parseScanConfigResponse(JSONObject jsonObject) throws JSONException {
        JSONObject obj = jsonObject.optJSONObject("data");
        // Returns null when data is not an object, and empty text when sweepURL is absent.
        return obj != null ? obj.optString("sweepURL") : null;

    }

    public AuthTokenInfo parseGetTokenResponse(JSONObject jsonObj) throws JSONException {
        AuthTokenInfo uToken = null;
        // data is required. An empty array logs the whole body and returns null. access_token,
        // token_type and refresh_token must be present, or JSONException is thrown.
        JSONArray array = jsonObj.getJSONArray("data");
        if (array.length() > 0) {
            JSONObject item = array.getJSONObject(0);
            uToken = new AuthTokenInfo();
            uToken.accessToken = item.getString("access_token");
            uToken.tokenType = item.getString("token_type");
            uToken.refreshToken = item.getString("refresh_token");
            // expires_in defaults to 0 and scope to empty text.
            uToken.expires = item.optInt("expires_in");
            uToken.scope = item.optString("scope");
        } else {
            LogUtil.w(TAG, "parseGetTokenResponse->invalid array.length 0 of json: %s", NBSJSONObjectInstrumentation.toString(jsonObj));
        }
        return uToken;
    }

    public AuthTokenInfo parseRefreshTokenResponse(JSONObject jsonObj) throws JSONException {
        // Refresh responses share the token layout, so they go through the same parser.
        return parseGetTokenResponse(jsonObj);
    }

    /**
     * 解析应用免密码登陆的data段
     *
     * @param jsonObj
     * @return
     */
    public JSONObject parseAppTicketResponse(JSONObject jsonObj) {
        // Returns the data object unchanged, or null when it is absent.
        return jsonObj.optJSONObject("data");
    }

    /**
     * 解析联系人关系检查返回的data段
     *
     * @param jsonObj
     * @return is_contact的值，没有数据时为0
     */
    public int parseRelaCheckResponse(JSONObject jsonObj) throws JSONException {
        // Returns 0 when data is missing or empty. Otherwise it returns is_contact from the first
        // element, which also defaults to 0.
        JSONArray array = jsonObj.optJSONArray("data");
        if (array != null && array.length() > 0) {
            JSONObject item = array.getJSONObject(0);
            return item.optInt("is_contact");
        }
        return 0;
    }
}
