/*
 * Carries one user's ID and media-share mask, the payload that CConfUserInfo.updateConfUserInfo
 * applies to the record with the same ID. It can be built from a raw mask, from two share flags,
 * or from an existing user record. Its bits use the constants in CConfUserInfo.MediaShareStatus.
 */
package com.FenteFen.QSShareDefinition.ShareRemoteController;

import com.google.gson.annotations.SerializedName;

public class CConfUserMediaStatus {
    // 用户ID
    @SerializedName("UserID")
    private  long m_lUserID= 0;

    // 媒体共享状态
    @SerializedName("MediaShareStatus")
    private long m_lMediaShareStatus = CConfUserInfo.MediaShareStatus.CLOSE_SHARE_ALL;

    public CConfUserMediaStatus(long lUserID, long lMediaShareStatus) {
        setUserID(lUserID);
        setMediaShareStatus(lMediaShareStatus);
    }

    public CConfUserMediaStatus(long lUserID, boolean bVideoShared, boolean bDesktopShared) {
        // The mask starts at CLOSE_SHARE_ALL from the field initializer, so the two calls below
        // only set bits: true and true give 3, false and true give 2.
        setUserID(lUserID);
        updateVideoShareStatus(bVideoShared);
        updateDesktopShareStatus(bDesktopShared);
    }

    public CConfUserMediaStatus(CConfUserInfo clUserInfo) {
        // A null record throws NullPointerException here.
        setUserID(clUserInfo.getUserID());
        setMediaShareStatus(clUserInfo.getMediaShareStatus());
    }

    public long getUserID() {
        return m_lUserID;
    }

    public void setUserID(long lUserID) {
        this.m_lUserID = lUserID;
    }

    public long getMediaShareStatus() {
        return m_lMediaShareStatus;
    }

    public void setMediaShareStatus(long lMediaShareStatus) {
        this.m_lMediaShareStatus = lMediaShareStatus;
    }

    public void updateVideoShareStatus(boolean bShared) {
        if (bShared) {
            m_lMediaShareStatus |= CConfUserInfo.MediaShareStatus.VIDEO_SHARE;
        } else {
            m_lMediaShareStatus =
                    m_lMediaShareStatus & (~CConfUserInfo.MediaShareStatus.VIDEO_SHARE);
        }
    }

    public void updateDesktopShareStatus(boolean bShared) {
        if (bShared) {
            m_lMediaShareStatus |= CConfUserInfo.MediaShareStatus.DESKTOP_SHARE;
        } else {
            m_lMediaShareStatus =
                    m_lMediaShareStatus & (~CConfUserInfo.MediaShareStatus.DESKTOP_SHARE);
        }
    }

    public boolean isValid() {
        // Only positive IDs count as valid; the default of 0 does not.
        return m_lUserID > 0;
    }
}
