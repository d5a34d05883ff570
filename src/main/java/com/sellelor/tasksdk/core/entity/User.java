/*
 * Holds a signed-in user's profile, filled by Jackson from the JSON keys named in @JsonProperty;
 * unknown keys are skipped and authInfo is left out of JSON. Android can send it between
 * components as a Parcelable, but only a subset of fields crosses the parcel. Feature switches
 * come from the string map in authInfo.params: the permission checks and the earphone flag read it
 * through getAuthParam, and setEarphoneMode writes it through putParam. The per-user database and
 * preference names both come from userId through LocalConfig. toMember copies the profile into a
 * Member.
 */
package com.sellelor.tasksdk.core.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.base.util.StrUtil;
import com.sellelor.tasksdk.common.config.LocalConfig;

import java.util.HashMap;

/**
 * 个人信息类
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Parcelable {
    @JsonProperty("id")
    public long userId;
    @JsonProperty("loginName")
    public String userAccount;
    @JsonProperty("displayName")
    public String userName;
    @JsonProperty("namePinyin")
    public String namePinyin;
    /** 邮箱地址 */
    @JsonProperty("email")
    public String email;
    /** 手机号码 */
    @JsonProperty("mobile")
    public String mobile;
    /** 职位 */
    @JsonProperty("position")
    public String position;
    /** 部门名称 */
    @JsonProperty("organization_name")
    public String deptName;
    /** 用户头像 */
    @JsonProperty("iconUrl")
    public String avatarUrl;

    @JsonProperty("site_id")
    public int siteId;
    @JsonProperty("session_id")
    public String sessionId;
    /** 自定义企业标识 */
    @JsonProperty("customer_code")
    public String customCode;
    @JsonProperty("resource_id")
    public int resourceId;

    @JsonProperty("f_server_url")
    public String fserverUrl;
    @JsonProperty("uc_todo_app_id")
    public long ucThirdAppId;
    @JsonProperty("uc_todo_app_name")
    public String ucThirdAppName;

    @JsonIgnore
    public AuthorizeInfo authInfo;

    public long lastLoginTime; // 上次登录成功时间

    public User() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes ten fields in a fixed order that User(Parcel) reads back in the same order; a
        // field added to one side must go in at the same position on the other, or later values
        // shift into the wrong fields. avatarUrl, deptName, position, fserverUrl, the third-app
        // fields, authInfo and lastLoginTime are not written, so they come back null or zero.
        dest.writeLong(userId);
        dest.writeString(userAccount);
        dest.writeString(userName);
        dest.writeString(namePinyin);
        dest.writeString(email);
        dest.writeString(mobile);
        dest.writeInt(siteId);
        dest.writeString(customCode);
        dest.writeString(sessionId);
        dest.writeInt(resourceId);
    }

    protected User(Parcel in) {
        // The read order must match writeToParcel step for step: long, five strings, int, two
        // strings, int.
        userId = in.readLong();
        userAccount = in.readString();
        userName = in.readString();
        namePinyin = in.readString();
        email = in.readString();
        mobile = in.readString();
        siteId = in.readInt();
        customCode = in.readString();
        sessionId = in.readString();
        resourceId = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild User objects and arrays from a Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getUserDBName() {
        // The name depends only on userId, so each account is kept apart in its own database, and
        // likewise its own preference file below.
        return LocalConfig.getUserDBName(userId);
    }

    public String getUserPrefName() {
        return LocalConfig.getUserPrefName(userId);
    }

    @Override
    public String toString() {
        return "User{" +
                "userId=" + userId +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", userAccount='" + userAccount + '\'' +
                ", userName='" + userName + '\'' +
                ", namePinyin='" + namePinyin + '\'' +
                ", email='" + email + '\'' +
                ", mobile='" + mobile + '\'' +
                ", siteId=" + siteId +
                ", sessionId='" + sessionId + '\'' +
                ", customCode='" + customCode + '\'' +
                ", resourceId=" + resourceId +
                '}';
    }

    public Member toMember() {
        // Copies only profile fields. sessionId, resourceId, the server and third-app fields and
        // authInfo do not carry over to the Member.
        Member member = new Member();
        member.userId = userId;
        member.userAccount = userAccount;
        member.userName = userName;
        member.avatarUrl = avatarUrl;
        member.email = email;
        member.mobile = mobile;
        member.namePinyin = namePinyin;
        member.siteId = siteId;
        member.customCode = customCode;
        member.deptName = deptName;
        member.position = position;
        return member;
    }

    public boolean hasYunkuPermission() {
        // The permission is granted when the value is absent or empty. Otherwise it is granted
        // only when the parsed number is above zero, so "1" grants and "0" denies.
        String value = getAuthParam("params_key_yunku_permission");
        boolean flag = true;
        if (!TextUtils.isEmpty(value)) {
            int permission = StrUtil.stringToInt(value);
            flag = (permission > 0);
        }
        return flag;
    }

    public boolean hasSendFilePermission() {
        // Uses the same rule as the other permissions: a missing value grants, and a value that
        // parses to 0 or less denies.
        String value = getAuthParam("params_key_send_file_permission");
        boolean flag = true;
        if (!TextUtils.isEmpty(value)) {
            int permission = StrUtil.stringToInt(value);
            flag = (permission > 0);
        }
        return flag;
    }

    public boolean hasCalendarPermission() {
        // Uses the same rule again: an unset calendar permission counts as granted.
        String value = getAuthParam("params_key_calendar_permission");
        boolean flag = true;
        if (!TextUtils.isEmpty(value)) {
            int permission = StrUtil.stringToInt(value);
            flag = (permission > 0);
        }
        return flag;
    }

    public boolean isEarphoneMode() {
        boolean flag = false;
        // Unlike the permissions, this defaults to off, and only a value of exactly 1 turns it on,
        // so "2" still gives false.
        String value = getAuthParam("params_key_earphone_mode");
        if (!TextUtils.isEmpty(value)) {
            int earphoneMode = StrUtil.stringToInt(value);
            flag = (earphoneMode == 1);
        }
        return flag;
    }

    public void setEarphoneMode(boolean isEarphoneMode) {
        // Stores "1" or "0", which isEarphoneMode reads back. With no authInfo the value is
        // dropped, and isEarphoneMode keeps returning false.
        String value = isEarphoneMode ? String.valueOf(1) : String.valueOf(0);
        putParam("params_key_earphone_mode", value);
    }

    public String getAuthParam(String key) {
        String value = null;
        // Returns null when authInfo or its map is missing; callers treat that the same as an
        // unset key.
        if (authInfo != null && authInfo.params != null) {
            value = authInfo.params.get(key);
        }
        return value;
    }

    public void putParam(String key, String value) {
        if (authInfo != null) {
            // Creates the map on the first write, so a params map that arrived null can still take
            // values.
            if (authInfo.params == null) {
                authInfo.params = new HashMap<>(0);
            }
            authInfo.params.put(key, value);
        }
    }

}
