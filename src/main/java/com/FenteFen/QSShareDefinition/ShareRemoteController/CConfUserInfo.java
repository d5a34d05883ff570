/*
 * Holds one conference participant's identity, role, audio state and media-share state, read from
 * JSON keys, plus a local change mark. Role and media share are bit masks tested through the
 * nested Role and MediaShareStatus constants. Audio is a single code from 0 to 6, read through
 * AudioStatus. Updates from CConfUserAudioStatus and CConfUserMediaStatus are applied by user ID
 * through the two updateConfUserInfo overloads. An audio switch into an open state is recorded in
 * the change mark before the new code replaces the old one. compareTo puts media sharers ahead of
 * non-sharers.
 */
package com.FenteFen.QSShareDefinition.ShareRemoteController;

import com.google.gson.annotations.SerializedName;

public class CConfUserInfo implements Comparable {

    public CConfUserInfo(){}

    //用户会议序号
    @SerializedName("Index")
    private int m_iIndex = 0;

    //用户ID
    @SerializedName("UserID")
    private long m_lUserID = 0;

    //UMS用户ID
    @SerializedName("UMSUserID")
    private long m_lUMSUserID = 0;

    //用户类型
    @SerializedName("UserType")
    private long m_lUserType = 0;

    //用户客户端类型
    @SerializedName("UserClientType")
    private long m_lUserClientType = 0;

    //用户角色
    @SerializedName("UserRole")
    private long m_lUserRole = Role.ROLE_COMMON;

    //语音状态
    @SerializedName("AudioStatus")
    private long m_lAudioStatus = 0;

    // 媒体共享状态
    @SerializedName("MediaShareStatus")
    private long m_lMediaShareStatus = MediaShareStatus.CLOSE_SHARE_ALL;

    //用户昵称
    @SerializedName("UserName")
    private String m_clUserName = new String();

    //电子邮箱
    @SerializedName("EMail")
    private String m_clEMail = new String();

    //用户名索引图标
    private Character m_cUserNameInitial = '|';

    //变更标记
    private long m_lChangeMark = 0;

    //用户排序比较函数
    //先媒体共享状态，后用户索引
    @Override
    public int compareTo(Object another) {
        // Sorts first by media-share mask, higher mask first, then by conference index, larger
        // index first. A null argument yields -1, and an argument that is not a CConfUserInfo
        // throws ClassCastException at the cast. Example: this mask 2 (desktop) against other mask
        // 1 (video) fails the <= test and keeps -1, so this user sorts ahead.
        int iCompare = -1;
        CConfUserInfo clOtherInfo = (CConfUserInfo) another;

        //比较对象不为空
        if (clOtherInfo != null) {
            if (this.getMediaShareStatus() == clOtherInfo.getMediaShareStatus()) {
                // Subtracting this index from the other's puts larger indexes first: this index 3
                // against other index 5 gives 2, so this user sorts after the other.
                iCompare = clOtherInfo.getIndex() - this.getIndex();
            } else if (this.getMediaShareStatus() <= clOtherInfo.getMediaShareStatus()) {
                // A lower share mask here, such as 0 against 1, returns 1 and places this user
                // after the sharer.
                iCompare = 1;
            }
        }
        return iCompare;
    }

    public boolean isAudioOpen() {
        // Any nonzero code counts as open, including the muted codes 2, 3, 5 and 6.
        return AudioStatus.isAudioOpen(m_lAudioStatus);
    }

    public boolean isAudioVoip() {
        return AudioStatus.isAudioVoip(m_lAudioStatus);
    }

    public boolean isAudioPstn() {
        return AudioStatus.isAudioPstn(m_lAudioStatus);
    }

    public boolean isAudioMute() {
        return AudioStatus.isAudioMute(m_lAudioStatus);
    }

    public boolean isAudioMuteByLeader() {
        return AudioStatus.isAudioMuteByLeader(m_lAudioStatus);
    }

    public boolean isRoleCommon() {
        return Role.isCommon(m_lUserRole);
    }

    public boolean isRoleMaster() {
        return Role.isMaster(m_lUserRole);
    }

    public boolean isRoleMainSpeaker() {
        return Role.isSpeaker(m_lUserRole);
    }

    public boolean isVideoShare() {
        // Tests only bit 1, so a mask of 3 (video and desktop) still reports video sharing.
        return (((m_lMediaShareStatus) & MediaShareStatus.VIDEO_SHARE) ==
                MediaShareStatus.VIDEO_SHARE);
    }

    public boolean isDesktopShare() {
        // Desktop sharing is reported only for a main speaker; a user without the speaker bit
        // returns false even with bit 2 set.
        return isRoleMainSpeaker() && (((m_lMediaShareStatus) & MediaShareStatus.DESKTOP_SHARE) ==
                MediaShareStatus.DESKTOP_SHARE);
    }

    public void setIndex(int iIndex) {
        m_iIndex = iIndex;
    }

    public void setUserID(long lUserID) {
        m_lUserID = lUserID;
    }

    public void setUMSUserID(long lUMSUserID) {
        m_lUMSUserID = lUMSUserID;
    }

    public void setUserType(long lUserType) {
        m_lUserType = lUserType;
    }

    public void setUserClientType(long lUserClientType) {
        m_lUserClientType = lUserClientType;
    }

    public void setUserRole(long lUserRole) {
        m_lUserRole = lUserRole;
    }

    public void setAudioStatus(long lAudioStatus) {
        m_lAudioStatus = lAudioStatus;
    }

    public void setUserName(String clUserName) {
        // A null name is stored as null, so getUserName can return null; non-null input is held as
        // a new String instance. setEMail follows the same rule.
        if (clUserName == null) {
            m_clUserName = null;
        } else {
            m_clUserName = new String(clUserName);
        }
    }

    public void setEMail(String clEMail) {
        if (clEMail == null) {
            m_clEMail = null;
        } else {
            m_clEMail = new String(clEMail);
        }
    }

    public int getIndex() {
        return m_iIndex;
    }

    public long getUserID() {
        return m_lUserID;
    }

    public long getUMSUserID() {
        return m_lUMSUserID;
    }

    public long getUserType() {
        return m_lUserType;
    }

    public long getMediaShareStatus() {
        return m_lMediaShareStatus;
    }

    public long getUserClientType() {
        return m_lUserClientType;
    }

    public long getUserRole() {
        return m_lUserRole;
    }

    public long getAudioStatus() {
        return m_lAudioStatus;
    }

    public String getUserName() {
        return m_clUserName;
    }

    public String getEMail() {
        return m_clEMail;
    }

    public Character getUserNameInitial() {
        return m_cUserNameInitial;
    }

    public void setUserNameInitial(char cUserNameInitial) {
        m_cUserNameInitial = new Character(cUserNameInitial);
    }

    public void updateVideoShareStatus(boolean bShared) {
        if (bShared) {
            // Sets bit 1 and leaves the desktop bit as it is: a mask of 2 becomes 3; clearing
            // turns 3 into 2.
            m_lMediaShareStatus |= MediaShareStatus.VIDEO_SHARE;
        } else {
            m_lMediaShareStatus =
                    m_lMediaShareStatus & (~MediaShareStatus.VIDEO_SHARE);
        }
    }

    public void updateDesktopShareStatus(boolean bShared) {
        if (bShared) {
            m_lMediaShareStatus |= MediaShareStatus.DESKTOP_SHARE;
        } else {
            // Same pattern on bit 2: clearing turns 3 into 1.
            m_lMediaShareStatus =
                    m_lMediaShareStatus & (~MediaShareStatus.DESKTOP_SHARE);
        }
    }

    public void updateChangeMark(CConfUserInfo clOldUserInfo) {
        // With no previous record the user counts as wholly new, so every bit of the mark is set
        // and isAudioChangeOpen returns true.
        if (null == clOldUserInfo) {
            m_lChangeMark = CChangeMark.CHGMK_ALL;
            return;
        }

        // Bits are only added here, never cleared, so an earlier mark survives repeated calls.
        if (AudioStatus.isAudioChangeToOpen(clOldUserInfo.m_lAudioStatus,
                m_lAudioStatus)) {
            m_lChangeMark |= CChangeMark.AUDIO_CHANGE_OPEN;
        }
    }

    public boolean isAudioChangeOpen() {
        return (((m_lChangeMark) & CChangeMark.AUDIO_CHANGE_OPEN) ==
                CChangeMark.AUDIO_CHANGE_OPEN);
    }

    public boolean isMultiClient(CConfUserInfo clUserInfo) {
        // Two distinct records with the same UMS user ID but different client types, such as pc
        // (2) and phone (6), count as one user on several clients. A null argument or the same
        // object gives false.
        return (null != clUserInfo && this != clUserInfo &&
                m_lUserClientType != clUserInfo.m_lUserClientType &&
                m_lUMSUserID == clUserInfo.m_lUMSUserID);
    }

    public boolean isSpeakerChange(CConfUserInfo clUserInfo) {
        // True when exactly one of the two holds the speaker bit; isMasterChange applies the same
        // test to the master bit.
        return (null != clUserInfo && this != clUserInfo &&
                ((isRoleMainSpeaker() && !clUserInfo.isRoleMainSpeaker())
                        || (!isRoleMainSpeaker() && clUserInfo.isRoleMainSpeaker())));
    }

    public boolean isMasterChange(CConfUserInfo clUserInfo) {
        return (null != clUserInfo && this != clUserInfo &&
                ((isRoleMaster() && !clUserInfo.isRoleMaster())
                        || (!isRoleMaster() && clUserInfo.isRoleMaster())));
    }

    public void updateConfUserInfo(CConfUserAudioStatus clAudioStatus) {
        // A null update, or one for another user ID, is dropped without touching any state.
        if (null == clAudioStatus ||
                m_lUserID != clAudioStatus.getUserID()) {
            return;
        }

        // The change must be tested before setAudioStatus overwrites the old code; if the two
        // steps were swapped, the new code would be compared with itself and the mark would never
        // be set.
        if (AudioStatus.isAudioChangeToOpen(m_lAudioStatus, clAudioStatus.getAudioStatus())) {
            m_lChangeMark |= CChangeMark.AUDIO_CHANGE_OPEN;
        }
        setAudioStatus(clAudioStatus.getAudioStatus());
    }

    public void updateConfUserInfo(CConfUserMediaStatus clMediaStatus) {
        if (null == clMediaStatus ||
                m_lUserID != clMediaStatus.getUserID()) {
            return;
        }
        // The whole mask is replaced rather than merged, so a status of 0 clears the video and
        // desktop bits together.
        m_lMediaShareStatus = clMediaStatus.getMediaShareStatus();
    }

    /**
     * Codes are compared by exact value with m_lUserClientType; a code not listed here matches
     * none of the is* helpers.
     */
    public static class ClientType {
        public static final int none = 0;
        public static final int pc = 2;
        public static final int phone = 6;
        public static final int hwvideo = 13;
        public static final int box = 14;

        public static boolean isBox(long clientType) {
            return box == clientType;
        }

        public static boolean isHWVideo(long clientType) {
            return hwvideo == clientType;
        }

        public static boolean isPc(long clientType) {
            return pc == clientType;
        }

        public static boolean isPhone(long clientType) {
            return phone == clientType;
        }
    }

    public static class UserType {
        public static final int net = 0;
        public static final int phone = 1;
    }

    /**
     * Roles are bit flags, so one user can hold several: 0x06 is both speaker and master but not
     * common.
     */
    public static class Role {
        public static final int ROLE_COMMON = 0x01;
        public static final int ROLE_SPEAKER = 0x02;
        public static final int ROLE_MASTER = 0x04;

        public static boolean isCommon(long roles) {
            return (ROLE_COMMON & roles) > 0;
        }

        public static boolean isMaster(long roles) {
            return (ROLE_MASTER & roles) > 0;
        }

        public static boolean isSpeaker(long roles) {
            return (ROLE_SPEAKER & roles) > 0;
        }
    }

    /**
     * Codes 1 to 3 are VoIP and 4 to 6 are phone. Within each group the first code is open, the
     * second self-muted and the third muted by the master.
     */
    public static class AudioStatus {
        public static final int none = 0;
        public static final int voipOpen = 1;
        public static final int voipSelfMute = 2;
        public static final int voipMasterMute = 3;
        public static final int phoneOpen = 4;
        public static final int phoneSelfMute = 5;
        public static final int phoneMasterMute = 6;

        public static boolean isValid(long lAudioStatus) {
            return lAudioStatus >= 0 && lAudioStatus <= 6;
        }

        public static boolean isAudioMute(long audioStatus) {
            return 2 == audioStatus || 3 == audioStatus ||
                    5 == audioStatus || 6 == audioStatus;
        }

        public static boolean isAudioVoip(long audioStatus) {
            return 1 == audioStatus || 2 == audioStatus || 3 == audioStatus;
        }

        public static boolean isAudioPstn(long audioStatus) {
            return 4 == audioStatus || 5 == audioStatus || 6 == audioStatus;
        }

        public static boolean isAudioOpen(long audioStatus) {
            return (none != audioStatus);
        }

        public static boolean isAudioMuteByLeader(long audioStatus) {
            return (voipMasterMute == audioStatus || phoneMasterMute == audioStatus);
        }

        public static boolean isAudioChangeToOpen(long lOldAudioStatus, long lNewAudioStatus) {
            // True when the new code is nonzero and differs from the old, and either the old code
            // was 0 or the user moved between the VoIP and phone groups. Examples: 0 to 2 is true,
            // 1 to 4 is true, and 1 to 2 stays within VoIP and is false.
            return (lOldAudioStatus != lNewAudioStatus && none != lNewAudioStatus &&
                    (none == lOldAudioStatus ||
                            ((!isAudioVoip(lOldAudioStatus) || !isAudioVoip(lNewAudioStatus)) &&
                                    (!isAudioPstn(lOldAudioStatus) || !isAudioPstn(lNewAudioStatus)))));
        }
    }

    public static class MediaShareStatus {
        /**
         * Bit flags combined in one mask: 0 none, 1 video, 2 desktop, 3 both.
         */
        public static final long CLOSE_SHARE_ALL = 0;
        public static final long VIDEO_SHARE = 1;
        public static final long DESKTOP_SHARE = 2;
    }

    public static class CChangeMark {
        /**
         * All 64 bits are set, so any single change flag tests as present.
         */
        public static final long CHGMK_ALL = 0xFFFFFFFFFFFFFFFFL;
        public static final long AUDIO_CHANGE_OPEN = 1;
    }
}
