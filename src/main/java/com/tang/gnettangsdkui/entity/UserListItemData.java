/*
 * Pairs a user's profile with the conference user it is bound to, and derives the voice type and
 * client type from that bound user. binding links a conference user and copies its conference id
 * and any non-empty phone number. invalidate drops that link, zeroes the id and clears the
 * speaking flag. After invalidate, getVoiceType returns NONE and getClientType returns
 * CLIENT_UNKNOWN. Flags for self, shared video and speaking, and an opaque video surface, are
 * stored through setters.
 */
package com.tang.gnettangsdkui.entity;

import com.tang.gnettangsdk.IGNetTangUser;

/**
 * 呼叫界面用户列表的一项：用户信息加上其在会议中的状态
 */
public class UserListItemData {
    private UserEntity userEntity = new UserEntity();
    private IGNetTangUser tangUser;      // 会议中对应的用户，未入会时为null
    private long confUserId;             // 会议中的用户Id
    private String phoneNumber = "";     // 电话号码
    private TangUserType tangUserType = TangUserType.DATAUSER;
    private boolean isMySelf;
    private boolean isVideoShared;
    private boolean isSpeaking;
    /**
     * Held as a plain Object, so this class depends on no particular view type; only
     * setVideoSurface and getVideoSurface touch it.
     */
    private Object videoSurface;

    public UserEntity getUserEntity() {
        return userEntity;
    }

    public void setUserEntity(UserEntity userEntity) {
        this.userEntity = userEntity;
    }

    /**
     * Falls back to an empty string when the entity was set to null, so callers need no null
     * check.
     */
    public String getUserID() {
        return userEntity != null ? userEntity.getUserId() : "";
    }

    public UserStatus getUserStatus() {
        return userEntity != null ? userEntity.getUserStatus() : UserStatus.UserStatus_NotJoined;
    }

    /**
     * 与会议中的用户关联
     */
    public void binding(IGNetTangUser tangUser) {
        this.tangUser = tangUser;
        this.confUserId = tangUser.getUserID();
        // A null or empty number from the conference keeps the number already stored, so a number
        // set earlier through setPhoneNumber survives a rebind.
        if (tangUser.getPhoneNumber() != null && !tangUser.getPhoneNumber().equals("")) {
            this.phoneNumber = tangUser.getPhoneNumber();
        }
    }

    /**
     * 解除与会议中用户的关联
     */
    public void invalidate() {
        tangUser = null;
        // Zero marks the item as not bound to any conference user.
        confUserId = 0;
        isSpeaking = false;
    }

    public long getConfUserId() {
        return confUserId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public TangUserType getTangUserType() {
        return tangUserType;
    }

    public void setTangUserType(TangUserType tangUserType) {
        this.tangUserType = tangUserType;
    }

    /**
     * 音频状态1~3为网络语音，4~7为电话
     */
    public VoiceType getVoiceType() {
        if (tangUser == null) {
            return VoiceType.NONE;
        }
        long audioStatus = tangUser.getAudioStatus();
        // Example: a status of 2 gives VOIP and a status of 5 gives PSTN. A status of 0 or 8 falls
        // outside both ranges and gives NONE.
        if (audioStatus >= 1 && audioStatus <= 3) {
            return VoiceType.VOIP;
        } else if (audioStatus >= 4 && audioStatus <= 7) {
            return VoiceType.PSTN;
        }
        return VoiceType.NONE;
    }

    public ClientType getClientType() {
        // Narrows the SDK's long client type to int before passing it to ClientType.typeOfValue.
        return tangUser != null ? ClientType.typeOfValue((int) tangUser.getClientType()) : ClientType.CLIENT_UNKNOWN;
    }

    public boolean isMySelf() {
        return isMySelf;
    }

    public void setIsMySelf(boolean isMySelf) {
        this.isMySelf = isMySelf;
    }

    public boolean isVideoShared() {
        return isVideoShared;
    }

    public void setIsVideoShared(boolean isVideoShared) {
        this.isVideoShared = isVideoShared;
    }

    public boolean isSpeaking() {
        return isSpeaking;
    }

    public void setSpeaking(boolean speaking) {
        isSpeaking = speaking;
    }

    public Object getVideoSurface() {
        return videoSurface;
    }

    public void setVideoSurface(Object videoSurface) {
        this.videoSurface = videoSurface;
    }
}
