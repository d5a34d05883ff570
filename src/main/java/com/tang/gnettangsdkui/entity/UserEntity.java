/*
 * Carries one user's id, bound phone number and its type, role, display name, avatar and join
 * status as a mutable bean that can be serialized. Constructors chain so callers can omit fields;
 * only the no-argument one fills every field, defaulting strings to empty and the avatar to null.
 */
package com.tang.gnettangsdkui.entity;

import android.graphics.Bitmap;

import java.io.Serializable;

public class UserEntity implements Serializable {
    /**
     * Fixed so serialized instances stay readable across builds as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = -1375776612551531975L;

    private String userId;              // 用户Id
    private String bindPhoneNumber;     // 绑定的手机号
    private PhoneNumberType phoneNumberType; // 手机号类型
    private UserType userType;          // 用户身份
    private String userName;            // 用户名
    /**
     * Transient, so it is skipped on serialization and comes back null after deserialization;
     * callers must set it again.
     */
    private transient Bitmap avatar;    // 用户头像
    private UserStatus userStatus;      // 用户状态

    public UserEntity() {
        // Defaults describe a user who has not joined: empty id, phone and name, PhoneNumber type
        // and Recipient role.
        this("", "", PhoneNumberType.PhoneNumber, UserType.Recipient, "", null, UserStatus.UserStatus_NotJoined);
    }

    /**
     * Delegates with an empty bound phone number, so phoneNumberType is left null here too.
     */
    public UserEntity(String userId, UserType userType, String userName, Bitmap avatar, UserStatus userStatus) {
        this(userId, "", userType, userName, avatar, userStatus);
    }

    /**
     * Does not assign phoneNumberType, which therefore stays null unless setPhoneNumberType is
     * called.
     */
    public UserEntity(String userId, String bindPhoneNumber, UserType userType, String userName, Bitmap avatar, UserStatus userStatus) {
        this.userId = userId;
        this.bindPhoneNumber = bindPhoneNumber;
        this.userType = userType;
        this.userName = userName;
        this.avatar = avatar;
        this.userStatus = userStatus;
    }

    public UserEntity(String userId, String bindPhoneNumber, PhoneNumberType phoneNumberType, UserType userType, String userName, Bitmap avatar, UserStatus userStatus) {
        this.userId = userId;
        this.bindPhoneNumber = bindPhoneNumber;
        this.phoneNumberType = phoneNumberType;
        this.userType = userType;
        this.userName = userName;
        this.avatar = avatar;
        this.userStatus = userStatus;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBindPhoneNumber() {
        return bindPhoneNumber;
    }

    public void setBindPhoneNumber(String bindPhoneNumber) {
        this.bindPhoneNumber = bindPhoneNumber;
    }

    public PhoneNumberType getPhoneNumberType() {
        return phoneNumberType;
    }

    public void setPhoneNumberType(PhoneNumberType phoneNumberType) {
        this.phoneNumberType = phoneNumberType;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public UserStatus getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(UserStatus userStatus) {
        this.userStatus = userStatus;
    }

    @Override
    public String toString() {
        // phoneNumberType is not included; avatar prints via Bitmap's own toString, or as null.
        return "UserEntity{" +
                "userId=" + userId +
                ", bindPhoneNumber=" + bindPhoneNumber +
                ", userType=" + userType +
                ", userName='" + userName + "'" +
                ", avatar='" + avatar + "'" +
                ", userStatus='" + userStatus + "'" +
                '}';
    }
}
