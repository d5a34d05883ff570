/*
 * Turns app-level values into the name/value pair lists sent as REST request parameters: login and
 * tokens, profile and setting updates, group membership, message history, search, comments, log
 * upload, document sharing and file lookup. Each method builds and returns a new list. Structured
 * payloads usually go into one "data" pair as JSON text, made either with JSONObject or by joining
 * strings by hand. Several methods also read the signed-in user from the MyApplication singleton
 * or stored values from the settings DAO. On a JSON failure most methods log and return null, a
 * few still return what they built, and the two document methods throw to the caller.
 */
package com.sellelor.uc.rest;

import android.content.Context;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.search.SearchScope;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.db.SettingsDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.JSONUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.CustomTag;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.thrift.CloudType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.james.mime4j.stream.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the log tag the class holds no state, so the result of a call does not depend on
 * earlier calls or on their order.
 */
public class RequestPacker {
    /**
     * Tag passed to LogUtil by the error and warning paths below.
     */
    final String TAG = RequestPacker.class.getSimpleName();

    /**
     * Returns null only if building client_info fails; otherwise every call returns the six fixed
     * pairs, the optional encrypt pair and the client_info JSON as the last entry.
     */
    public List<NameValuePair> packLoginRequestParam(String userAccount, String password, int notify, String device_name,
            String siteUrl, boolean bEncrpted) {
        List<NameValuePair> reqParams = new ArrayList<>();
        reqParams.add(new NameValuePair("client_type", String.valueOf(2)));
        reqParams.add(new NameValuePair("user_account", userAccount));
        reqParams.add(new NameValuePair("password", password));
        reqParams.add(new NameValuePair("notify", "" + notify));
        reqParams.add(new NameValuePair("device_name", device_name));
        reqParams.add(new NameValuePair("site_url", siteUrl));

        // encrypt is only added when set; a false flag sends no encrypt pair at all rather than
        // "0".
        if (bEncrpted) {
            reqParams.add(new NameValuePair("encrypt", "1"));
        }

        // Device details are read through the application context, so this needs MyApplication to
        // be initialised before it runs.
        Context context = MyApplication.getInstance();
        JSONObject clientInfo = new JSONObject();
        try {
            clientInfo
                    .put("mobile_number", DeviceUtil.getPhoneNumber(context))
                    .put("pin_number", DeviceUtil.getIMEI(context))
                    .put("client_id", DeviceUtil.getClientID())
                    .put("version", DeviceUtil.getClientVersionName());

            // For example, a client version of "2.0.100" compares below "2.1.5000". In the online
            // environment the put below then replaces the real version already stored under
            // "version", because JSONObject.put overwrites an existing key.
            if (DeviceUtil.compareVersionStr(DeviceUtil.getClientVersionName(), "2.1.5000") < 0) {
                // older clients report a fixed version in the online environment
                if (Constants.isOnlineEnv()) {
                    clientInfo.put("version", "2.2.9999");
                }
            }

        } catch (JSONException e) {
            LogUtil.e(TAG, "packLoginRequestParam->json exception: %s", e.getMessage());
            // Returning null drops the pairs already added above, so callers must check for null
            // and not send a partial login.
            return null;
        }

        reqParams.add(new NameValuePair("client_info", clientInfo.toString()));

        return reqParams;
    }

    /**
     * Each tag becomes one object in a JSON array with the five tag fields. An empty collection
     * sends "[]". A null collection throws NullPointerException in the for-each loop.
     */
    public List<NameValuePair> packCompleteInfoParam(Collection<CustomTag> data) {
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(6);
        JSONArray array = new JSONArray();
        try {
            for (CustomTag ct : data) {
                JSONObject obj = new JSONObject();
                obj.put("tag_id", ct.tagId).put("tag_name", ct.tagName).put("tag_value", ct.tagValue)
                        .put("tag_type", ct.tagType).put("tag_scope", ct.tagScope);
                array.put(obj);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "packCompleteInfoParam->exception:", e);
        }

        reqParams.add(new NameValuePair("data", array.toString()));
        return reqParams;
    }

    /**
     * email goes out as its own pair, and mobile is wrapped in {"mobile":"..."} by joining
     * strings.
     */
    public List<NameValuePair> packUpdUserInfoParam(String email, String mobile) {
        List<NameValuePair> reqParams = new ArrayList<>();
        reqParams.add(new NameValuePair("email", email));
        // mobile is inserted between the quotes as given, with no escaping. "555" gives
        // {"mobile":"555"}, and a null mobile becomes the text "null" inside the quotes.
        String Json = "{" + "\"mobile\":" + "\"" + mobile + "\"" + "}";
        reqParams.add(new NameValuePair("data", Json));
        return reqParams;
    }

    public List<NameValuePair> packUpdAvatarParam(String avatar) {
        // getUserInfo() is dereferenced without a check here, so this must only run while a user is
        // set.
        UserInfo user = MyApplication.getInstance().getUserInfo();
        String email = user.userAccount;
        List<NameValuePair> reqParams = new ArrayList<>();
        reqParams.add(new NameValuePair("email", email));
        // avatar is placed between quotes as given, so {"avatar":"<value>"} carries it unchanged,
        // and a null avatar becomes "null".
        String Json = "{" + "\"avatar\":" + "\"" + avatar + "\"" + "}";
        reqParams.add(new NameValuePair("data", Json));
        return reqParams;
    }

    /**
     * Sends a single key/value change in data. email comes from the current user, and the code
     * dereferences it without a check, so it throws if no user is set.
     */
    public List<NameValuePair> packUserUpdateParam(String key, String value) {
        UserInfo user = MyApplication.getInstance().getUserInfo();
        String email = user.userAccount;
        List<NameValuePair> reqParams = new ArrayList<>();
        reqParams.add(new NameValuePair("email", email));
        JSONObject data = new JSONObject();
        try {
            data.put(key, value);
            reqParams.add(new NameValuePair("data", data.toString()));
        } catch (JSONException e) {
            LogUtil.e(TAG, "packUserUpdateParam->json exception: %s", e.getMessage());
            return null;
        }
        return reqParams;
    }

    /**
     * open=true yields {"conf":{"allow_join_invite":"1"}} and false yields the same with "0"; the
     * flag is sent as a string, not a number.
     */
    public List<NameValuePair> packUpdCallRequestParam(boolean open) {
        List<NameValuePair> reqParams = new ArrayList<>();
        String conf = "conf";
        String callJson = "{" + "\"" + conf + "\"" + ":" + "{" + "\""
                + "allow_join_invite" + "\"" + ":" + "\"" + (open ? "1" : "0") + "\"" + "}"
                + "}";
        reqParams.add(new NameValuePair("data", callJson));
        return reqParams;
    }

    /**
     * The server receives the whole answer_policy object, not just one field. The changed
     * key/value comes first, and the other stored fields are added from SettingsDAO after it.
     */
    public List<NameValuePair> packUpdSettingRequestParam(String key, String value) {
        SettingsDAO settingsDAO = AppFactory.getSettingDAO();
        // access_type is "0" when the stored access-type flag is true and "1" when it is false, so
        // the sent value is the inverse of the stored boolean.
        String access_type = "0";
        if (settingsDAO.getAccessTypeValue("access_type")) {
            access_type = "0";
        } else {
            access_type = "1";
        }
        String callfor_switch = "0";
        if (true == settingsDAO.getValue("callfor_switch")) {
            callfor_switch = "1";
        } else {
            callfor_switch = "0";
        }
        String extraParams = null;
        String online = "";
        // Each stored number is read twice, once for the null check and once for the value. A
        // missing number is sent as an empty string "" rather than left out.
        if (null != settingsDAO.getNumValue("callfor_online_number")) {
            online = settingsDAO.getNumValue("callfor_online_number");
        }

        String away = "";
        if (null != settingsDAO.getNumValue("callfor_away_number")) {
            away = settingsDAO.getNumValue("callfor_away_number");
        }
        String talking = "";
        if (null != settingsDAO.getNumValue("callfor_talking_number")) {
            talking = settingsDAO.getNumValue("callfor_talking_number");
        }
        String busy = "";
        if (null != settingsDAO.getNumValue("callfor_busy_number")) {
            busy = settingsDAO.getNumValue("callfor_busy_number");
        }
        String offline = "";
        if (null != settingsDAO.getNumValue("callfor_offline_number")) {
            offline = settingsDAO.getNumValue("callfor_offline_number");
        }

        // Each fragment starts with a comma so that it can follow the leading "key":"value" pair
        // directly. Values go between quotes unescaped.
        String accessAppend = "," + "\"" + "access_type" + "\"" + ":" + "\"" + access_type + "\"";
        String callSwitchAppend = "," + "\"" + "is_open" + "\"" + ":" + "\"" + callfor_switch + "\"";
        String onlineAppend = "," + "\"" + "online" + "\"" + ":" + "\"" + online + "\"";
        String offlineAppend = "," + "\"" + "offline" + "\"" + ":" + "\"" + offline + "\"";
        String awayAppend = "," + "\"" + "away" + "\"" + ":" + "\"" + away + "\"";
        String talkingAppend = "," + "\"" + "calling" + "\"" + ":" + "\"" + talking + "\"";
        String busyAppend = "," + "\"" + "busy" + "\"" + ":" + "\"" + busy + "\"";

        // Every branch leaves out the fragment for the key being changed, so that field appears
        // only once, carrying the new value. For example, key "away" with value "123" gives
        // {"answer_policy":{"away":"123","is_open":...,"offline":...,"online":...,"calling":...,"busy":...,"access_type":...}}.
        if ("online".equals(key)) {
            extraParams = callSwitchAppend + offlineAppend + awayAppend + talkingAppend + busyAppend + accessAppend;
        } else if ("offline".equals(key)) {
            extraParams = callSwitchAppend + awayAppend + talkingAppend + busyAppend + onlineAppend + accessAppend;
        } else if ("away".equals(key)) {
            extraParams = callSwitchAppend + offlineAppend + onlineAppend + talkingAppend + busyAppend + accessAppend;
        } else if ("busy".equals(key)) {
            extraParams = callSwitchAppend + offlineAppend + awayAppend + talkingAppend + onlineAppend + accessAppend;
        } else if ("calling".equals(key)) {
            extraParams = callSwitchAppend + offlineAppend + awayAppend + onlineAppend + busyAppend + accessAppend;
        } else if ("is_open".equals(key)) {
            extraParams = offlineAppend + awayAppend + onlineAppend + busyAppend + talkingAppend + accessAppend;
        } else {
            // default
            extraParams = callSwitchAppend + offlineAppend + awayAppend + onlineAppend + busyAppend + talkingAppend;
        }
        List<NameValuePair> reqParams = new ArrayList<>();

        // The outer braces close both the answer_policy object and the data object. extraParams
        // must therefore begin with a comma, as every fragment above does.
        String dataJson = "{" + "\"" + "answer_policy" + "\"" + ":" + "{" + "\"" + key
                + "\"" + ":" + "\"" + value + "\"" + extraParams + "}" + "}";
        reqParams.add(new NameValuePair("data", dataJson));

        return reqParams;
    }

    /**
     * true sends {"general":{"login_notify":1}} and false sends 0, as a number rather than a
     * string.
     */
    public List<NameValuePair> packUpdSettingLoginNotifyRequestParam(boolean isLoginNotify) {
        List<NameValuePair> reqParams = new ArrayList<>();
        JSONObject generaljson = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            generaljson.put("login_notify", (isLoginNotify ? 1 : 0));
            json.put("general", generaljson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reqParams.add(new NameValuePair("data", json.toString()));
        return reqParams;
    }

    /**
     * Each field is optional. A negative isOpen leaves out auto_response, and a null or empty msg
     * leaves out the message. With isOpen -1 and msg "" the payload is just {"general":{}}.
     */
    public List<NameValuePair> packUpdSettingAutoReplyRequestParam(int isOpen, String msg) {
        List<NameValuePair> reqParams = new ArrayList<>();
        JSONObject generaljson = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            if (isOpen >= 0) {
                generaljson.put("auto_response", isOpen);
            }
            if (!TextUtils.isEmpty(msg)) {
                generaljson.put("auto_response_message", msg);
            }
            json.put("general", generaljson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reqParams.add(new NameValuePair("data", json.toString()));
        return reqParams;
    }

    /**
     * The flag is written to dnpush_pconline under "general" as 1 or 0. The JSON layout matches
     * the login-notify method above.
     */
    public List<NameValuePair> packUpdSettingPCNotifyRequestParam(boolean isLoginNotify) {
        List<NameValuePair> reqParams = new ArrayList<>();
        JSONObject generaljson = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            generaljson.put("dnpush_pconline", (isLoginNotify ? 1 : 0));
            json.put("general", generaljson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reqParams.add(new NameValuePair("data", json.toString()));
        return reqParams;
    }

    /**
     * Group settings go out as top-level pairs, and the members and cloud mount go out as JSON.
     * Returns null if JSON building fails.
     */
    public List<NameValuePair> packCreateGroupParam(String defaultGroupName, List<Contacter> memberList, int nameFlag,
            int isDisplay, String avatar, int mountId, boolean isBigGroup, String tag_data) {
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(6);
        reqParams.add(new NameValuePair("group_name", defaultGroupName));
        reqParams.add(new NameValuePair("name_flag", String.valueOf(nameFlag)));
        reqParams.add(new NameValuePair("is_display", String.valueOf(isDisplay)));
        // String.valueOf on a null avatar gives the text "null", so logo_url is always present.
        reqParams.add(new NameValuePair("logo_url", String.valueOf(avatar)));
        if (tag_data != null) {
            reqParams.add(new NameValuePair("tag_data", tag_data));
        }
        // A big group is sent with group_status 4 and any other group with 0.
        reqParams.add(new NameValuePair("group_status", isBigGroup ? String
                .valueOf(4) : String.valueOf(0)));

        JSONObject data = new JSONObject();
        JSONArray memberArray = new JSONArray();
        JSONObject memberObj;
        try {
            // memberList must be non-null, or the loop throws NullPointerException. An empty list
            // sends {"member":[]}.
            for (Contacter c : memberList) {
                memberObj = new JSONObject().put("user_id", c.userID)
                        .put("name_pinyin", (c.realNameEn != null) ? c.realNameEn : "")
                        .put("is_admin", isDisplay == 3 ? c.isAdmin : 0);

                memberArray.put(memberObj);
            }

            data.put("member", memberArray);
            reqParams.add(new NameValuePair("data", data.toString()));

            JSONObject userCloudLibrary = new JSONObject();
            userCloudLibrary.put("mount_id", mountId);
            reqParams.add(new NameValuePair("cloud_library_info", userCloudLibrary.toString()));
        } catch (JSONException e) {
            LogUtil.e(TAG, "exception", e);
            // Setting the list to null drops the pairs already added, so the caller gets null, not
            // a request without members.
            reqParams = null;
        } finally {
        }

        return reqParams;
    }

    /**
     * Unlike group creation, each member keeps its own isAdmin flag here, and null entries in the
     * list are skipped.
     */
    public List<NameValuePair> packGroupMemberAddParam(int groupId, List<Contacter> memberList) {
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(6);
        JSONObject data = new JSONObject();
        JSONArray memberArray = new JSONArray();
        JSONObject memberObj;
        try {

            data.put("group_id", groupId);

            // A null or empty list leaves out the "member" key, so data carries only group_id, for
            // example {"group_id":12}.
            if (memberList != null && memberList.size() > 0) {
                for (Contacter c : memberList) {
                    if (c != null) {
                        memberObj = new JSONObject().put("user_id", c.userID)
                                .put("name_pinyin", (c.realNameEn != null) ? c.realNameEn : "")
                                .put("is_admin", c.isAdmin);
                        memberArray.put(memberObj);
                    }
                }

                data.put("member", memberArray);
            }
            reqParams.add(new NameValuePair("data", data.toString()));
        } catch (JSONException e) {
            LogUtil.e(TAG, "packMemberAdd->exception", e);
            reqParams = null;
        } finally {
        }

        return reqParams;
    }

    /**
     * group_id travels as a top-level pair, while data carries the members and shareUserId.
     */
    public List<NameValuePair> packDeleteMembersParam(int groupId, List<Integer> deleteMembers, int shareUserId) {
        List<NameValuePair> reqParams = new ArrayList<>();
        JSONObject data = new JSONObject();
        try {
            // group_id
            reqParams.add(new NameValuePair("group_id", String.valueOf(groupId)));

            // With a null or empty list, data is sent as an empty object "{}" and user_id is left
            // out as well.
            if (!VerifyUtil.isNullOrEmpty(deleteMembers)) {
                JSONArray memberArray = new JSONArray();
                for (Integer userID : deleteMembers) {
                    // IDs of zero or less are skipped. If every ID is skipped, member_ids is an
                    // empty array but user_id is still sent.
                    if (userID > 0) {
                        memberArray.put(userID.intValue());
                    }
                }

                data.put("member_ids", memberArray);
                // shareUserId is stored as a string, while member_ids holds numbers.
                data.put("user_id", String.valueOf(shareUserId));
            }

            reqParams.add(new NameValuePair("data", data.toString()));
        } catch (JSONException e) {
            LogUtil.e(TAG, "packGroupNameUpdate->exception", e);
            reqParams = null;
        } finally {
        }

        return reqParams;
    }

    /**
     * Both fields go inside one data object, for example {"group_id":5,"group_name":"Team"}.
     * Returns null on a JSON failure.
     */
    public List<NameValuePair> packGroupNameUpdateParam(int groupId, String groupName) {
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(6);
        JSONObject data = new JSONObject();
        try {
            data.put("group_id", groupId);

            // group name
            data.put("group_name", groupName);

            reqParams.add(new NameValuePair("data", data.toString()));
        } catch (JSONException e) {
            LogUtil.e(TAG, "packGroupNameUpdate->exception", e);
            reqParams = null;
        } finally {
        }

        return reqParams;
    }

    /**
     * All values travel as strings in top-level pairs. The page argument is not added to the list.
     */
    public List<NameValuePair> packRequestMsgListByIdParam(int fromUserId, int toUserId, int sessionType,
                                                           long startTime, long endTime, int page, int count, int reverse) {
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(8);

        // get msg range [startTime, endTime]
        reqParams.add(new NameValuePair("from_user_id", String.valueOf(fromUserId)));
        reqParams.add(new NameValuePair("to_user_id", String.valueOf(toUserId)));
        reqParams.add(new NameValuePair("type", String.valueOf(sessionType)));
        reqParams.add(new NameValuePair("count", String.valueOf(count)));
        reqParams.add(new NameValuePair("start_time", String.valueOf(startTime)));

        // An endTime of zero or less leaves out end_time, while start_time is always sent, even
        // when it is 0.
        if (endTime > 0) {
            reqParams.add(new NameValuePair("end_time", String.valueOf(endTime)));
        }

        // the reverse flag is only sent when it is set
        if (reverse == 1) {
            reqParams.add(new NameValuePair("reverse", String.valueOf(reverse)));
        }

        return reqParams;
    }

    /**
     * page and count are sent only when positive, so 0 leaves them for the server to decide. The
     * scope becomes a JSON array of the scope's integers.
     */
    public List<NameValuePair> packSearchParam(String keyword, SearchScope scope, int page, int count) {
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(8);

        reqParams.add(new NameValuePair("query", keyword));

        JSONArray scopeArray = StringUtil.parseIntArrayToJsonArray(scope.getScopeIntArray());
        reqParams.add(new NameValuePair("scope", scopeArray.toString()));

        if (page > 0) {
            reqParams.add(new NameValuePair("page", String.valueOf(page)));
        }

        if (count > 0) {
            reqParams.add(new NameValuePair("count", String.valueOf(count)));
        }

        // Without a current user, customer_code is left out instead of throwing, unlike the
        // methods that dereference the user directly.
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user != null) {
            reqParams.add(new NameValuePair("customer_code", user.customCode));
        }

        // The category list is fixed and sent on every search.
        reqParams.add(new NameValuePair("category", "task,form,bbs"));

        return reqParams;
    }


    /**
     * Same as the basic search, plus two filters. to_user_id is sent only when positive, but
     * group_type is sent for any value from 0 up, so -1 is the way to leave it out.
     */
    public List<NameValuePair> packSearchParam(String keyword, SearchScope scope, int page, int count, int to_user_id, int group_type) {
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(8);

        reqParams.add(new NameValuePair("query", keyword));

        JSONArray scopeArray = StringUtil.parseIntArrayToJsonArray(scope.getScopeIntArray());
        reqParams.add(new NameValuePair("scope", scopeArray.toString()));

        if (to_user_id > 0) {
            reqParams.add(new NameValuePair("to_user_id", String.valueOf(to_user_id)));
        }

        if (group_type >= 0) {
            reqParams.add(new NameValuePair("group_type", String.valueOf(group_type)));
        }

        if (page > 0) {
            reqParams.add(new NameValuePair("page", String.valueOf(page)));
        }

        if (count > 0) {
            reqParams.add(new NameValuePair("count", String.valueOf(count)));
        }

        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user != null) {
            reqParams.add(new NameValuePair("customer_code", user.customCode));
        }

        reqParams.add(new NameValuePair("category", "task,form,bbs"));

        return reqParams;
    }

    /**
     * file_id is omitted only for negative values, so 0 is still sent. content is URL-encoded
     * before going into the JSON. to_user_id is always 0. getUserInfo() must be non-null.
     */
    public List<NameValuePair> packSubmitCommentParam(int grpId, long fileId, int fileType, String content, String title) {
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(0);

        // group_id is a top-level pair, and the comment fields go into data.
        reqParams.add(new NameValuePair("group_id", String.valueOf(grpId)));

        JSONObject data = new JSONObject();
        try {
            if (fileId >= 0) {
                data.put("file_id", String.valueOf(fileId));
            }

            data.put("content_type", String.valueOf(fileType));
            data.put("content", StringUtil.urlEncode(content));
            data.put("user_name", MyApplication.getInstance().getUserInfo().realName);
            data.put("to_user_id", 0);
            data.put("title", title);

            reqParams.add(new NameValuePair("data", data.toString()));
        } catch (JSONException e) {
            LogUtil.e(TAG, "packSubmitCommentParam->exception", e);
            // Returning null drops the group_id pair already added.
            reqParams = null;
        } finally {
        }

        return reqParams;
    }

    /**
     * The current user is dereferenced without a check, so this throws if no user is set. Returns
     * null on a JSON failure.
     */
    public List<NameValuePair> packUploadLogParam(String url, String desc, String phone) {
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(3);
        UserInfo user = MyApplication.getInstance().getUserInfo();

        JSONObject data = new JSONObject();
        try {
            data.put("user_id", user.userID);
            data.put("user_account", user.userAccount);
            data.put("log_url", url);
            data.put("desc", desc);

            // phone is optional and is left out when null or empty. desc and log_url are put even
            // when null.
            if (!TextUtils.isEmpty(phone)) {
                data.put("phone", phone);
            }

            data.put("device_type", 2);
            // bug_version is the app_version string resource, not the runtime version name that
            // the login request reports.
            data.put("bug_version", MyApplication.getInstance().getString(R.string.app_version));

            reqParams.add(new NameValuePair("data", data.toString()));
        } catch (JSONException e) {
            LogUtil.e(TAG, "packGroupNameUpdate->exception", e);
            reqParams = null;
        } finally {
        }

        return reqParams;
    }

    /**
     * JSON errors are thrown to the caller instead of being turned into a null return.
     */
    public List<NameValuePair> packDocumentSendParams(int groupId, int operation, DocumentInfo docInfo, int sendMsgFlag)
            throws JSONException {
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(6);

        reqParams.add(new NameValuePair("group_id", String.valueOf(groupId)));

        // content_type goes out as a top-level pair only for the FS cloud type. detail_type inside
        // data carries the same contentType for every cloud type.
        if (docInfo.cloudType == CloudType.FS.getValue()) {
            reqParams.add(new NameValuePair("content_type", String.valueOf(docInfo.contentType)));
        }

        reqParams.add(new NameValuePair("operation", String.valueOf(operation)));
        reqParams.add(new NameValuePair("need_send_msg", String.valueOf(sendMsgFlag)));

        JSONObject data = new JSONObject();

        data.put("group_id", groupId);
        data.put("user_id", docInfo.uploadUserId);
        data.put("user_name", docInfo.uploadUserName);
        data.put("file_url", docInfo.url);
        data.put("title", docInfo.title);
        data.put("format", docInfo.format);
        data.put("total_lines", docInfo.lines);
        data.put("thumbnail", docInfo.contentThumb);
        data.put("description", docInfo.desciption);
        data.put("size", docInfo.size);
        data.put("cloud_type", docInfo.cloudType);
        data.put("detail_type", docInfo.contentType);
        data.put("detail_content", docInfo.detailContent);
        // hash_code and mount_id are not taken from separate fields but read as keys out of the
        // detailContent JSON text.
        data.put("hash_code", JSONUtil.getValueByKey(docInfo.detailContent, "hash"));
        data.put("mount_id", JSONUtil.getValueByKey(docInfo.detailContent, "mount_id"));

        reqParams.add(new NameValuePair("data", data.toString()));

        return reqParams;
    }

    /**
     * The recipient and op_type are top-level pairs, and the document fields go into data. JSON
     * errors are thrown to the caller.
     */
    public List<NameValuePair> packDocumentSendParamsP2P(int to_user_id, int op_type, DocumentInfo docInfo)
            throws JSONException {
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(3);

        reqParams.add(new NameValuePair("to_user_id", String.valueOf(to_user_id)));

        reqParams.add(new NameValuePair("op_type", String.valueOf(op_type)));

        JSONObject data = new JSONObject();


        data.put("doc_name", docInfo.title);
        data.put("down_url", docInfo.url);
        data.put("size", docInfo.size);
        data.put("doc_id", docInfo.id);

        data.put("format", docInfo.format);
        data.put("file_counts", docInfo.fileCount);
        data.put("is_dir", docInfo.isDir);
        data.put("cloud_type", docInfo.cloudType);
        data.put("hash_code", docInfo.hash);
        // mount_id is joined onto an empty string, so it goes out as text, for example "7", while
        // size and doc_id keep their own types.
        data.put("mount_id", ""+docInfo.mountId);
        // detail_type comes from getDocType(), not from contentType as in the group send above.
        data.put("detail_type", docInfo.getDocType());
        data.put("detail_content", docInfo.detailContent);
        reqParams.add(new NameValuePair("data", data.toString()));
        return reqParams;
    }

    /**
     * Looks a file up either by ID or by cloud location, never both: a positive fileId sends only
     * file_id, and 0 or a negative ID switches to cloud_file_info.
     */
    public List<NameValuePair> packFileInfoParams(long fileId, int mountId, String hash, int groupId) {
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();

        if (fileId > 0) {
            reqParams.add(new NameValuePair("file_id", String.valueOf(fileId)));
        } else {
            try {
                JSONObject hashParams = new JSONObject();
                hashParams.put("mount_id", mountId);
                hashParams.put("hash_code", hash);

                // group_id is only included when positive. fileId 0, mountId 7, hash "ab" and
                // groupId 0 send the URL-encoded form of a JSON object holding only mount_id 7 and
                // hash_code "ab".
                if (groupId > 0) {
                    hashParams.put("group_id", groupId);
                }

                reqParams.add(new NameValuePair("cloud_file_info", StringUtil.urlEncode(hashParams.toString())));
            } catch (JSONException e) {
                LogUtil.e(TAG, "packFileInfoParams->exception: %s", e.getMessage());
                // A JSON failure returns null only on the cloud path. The file_id path cannot
                // reach this catch.
                reqParams = null;
            }
        }
        return reqParams;
    }

    /**
     * String.valueOf turns a null key or fid into the text "null", so all four pairs are always
     * present.
     */
    public List<NameValuePair> packFsDelParams(int appId, long userId, String key, String fid) {
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(6);

        reqParams.add(new NameValuePair("a", String.valueOf(appId)));
        reqParams.add(new NameValuePair("u", String.valueOf(userId)));
        reqParams.add(new NameValuePair("k", String.valueOf(key)));
        reqParams.add(new NameValuePair("fid", String.valueOf(fid)));

        return reqParams;
    }

    /**
     * A null or empty array returns null after a warning, so callers must check for null before
     * sending.
     */
    public List<NameValuePair> packReqOaMsgStatusParam(String sessionId, int userId, JSONArray jsonArray) {
        List<NameValuePair> reqParams;
        if (jsonArray != null && jsonArray.length() > 0) {
            reqParams = new ArrayList<NameValuePair>(3);
            reqParams.add(new NameValuePair("session_id", sessionId));
            reqParams.add(new NameValuePair("user_id", "" + userId));
            reqParams.add(new NameValuePair("data", jsonArray.toString()));
        } else {
            LogUtil.w(TAG, "packReqOaMsgStatusParam->invalid params of conversations empty");
            reqParams = null;
        }
        return reqParams;
    }

    /**
     * Builds the same three pairs as the status query above, with the same null result and warning
     * when the array is null or empty.
     */
    public List<NameValuePair> packUpdateOaMsgStatusParam(String sessionId, int userId, JSONArray jsonArray) {
        List<NameValuePair> reqParams;
        if (jsonArray != null && jsonArray.length() > 0) {
            reqParams = new ArrayList<NameValuePair>(3);
            reqParams.add(new NameValuePair("session_id", sessionId));
            reqParams.add(new NameValuePair("user_id", "" + userId));
            reqParams.add(new NameValuePair("data", jsonArray.toString()));
        } else {
            LogUtil.w(TAG, "packUpdateOaMsgStatusParam->invalid params of conversations empty");
            reqParams = null;
        }
        return reqParams;
    }

    /**
     * site_id is sent as a decimal string, and encrypt is added only when the flag is set.
     */
    public List<NameValuePair> packGetTokenParam(String userAccount, String password, String grantType, int siteId, boolean bEncrpted) {
        List<NameValuePair> reqParams = new ArrayList<>();
        reqParams.add(new NameValuePair("user_account", userAccount));
        reqParams.add(new NameValuePair("password", password));
        reqParams.add(new NameValuePair("site_id", String.valueOf(siteId)));
        reqParams.add(new NameValuePair("grant_type", grantType));

        if (bEncrpted) {
            reqParams.add(new NameValuePair("encrypt", "1"));
        }
        return reqParams;
    }

    /**
     * Both values are passed through as they are, so a null token goes into the pair as null.
     */
    public List<NameValuePair> packRefreshTokenParam(String refreshToken, String grantType) {
        List<NameValuePair> reqParams = new ArrayList<>();
        reqParams.add(new NameValuePair("refresh_token", refreshToken));
        reqParams.add(new NameValuePair("grant_type", grantType));

        return reqParams;
    }

    /**
     * target_id is sent as a decimal string, for example 42 becomes "42".
     */
    public List<NameValuePair> packGetLastCallParam(int targetId) throws JSONException {
        List<NameValuePair> reqParams = new ArrayList<>();
        reqParams.add(new NameValuePair("target_id", ""+targetId));

        return reqParams;
    }

    /**
     * Copies each map entry into a new JSONObject under the same key. The map cannot hold
     * duplicate keys, so no entry replaces another; an empty map gives "{}", and JSONObject.put
     * throws JSONException for a null key.
     */
    public static JSONObject packJsonParam(Map<String, Object> map)
            throws JSONException {
        Set<Map.Entry<String, Object>> set = map.entrySet();
        Iterator<Map.Entry<String, Object>> iterator = set.iterator();
        JSONObject obj = new JSONObject();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> en = iterator.next();
            obj.put(en.getKey(), en.getValue());
        }
        return obj;
    }
}
