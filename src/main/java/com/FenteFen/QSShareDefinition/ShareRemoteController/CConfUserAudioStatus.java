/*
 * Pairs a user ID with that user's audio status code for Gson. Only the constructor sets the two
 * values, because the class has no setters.
 */
package com.FenteFen.QSShareDefinition.ShareRemoteController;

import com.google.gson.annotations.SerializedName;

/**
 * Audio state of one user, with the codes of CConfUserInfo.AudioStatus.
 */
public class CConfUserAudioStatus {
    // 用户ID
    @SerializedName("UserID")
    private long m_lUserID = 0;

    // 音频状态
    @SerializedName("AudioStatus")
    private long m_lAudioStatus = 0;

    public CConfUserAudioStatus(long lUserID, long lAudioStatus) {
        m_lUserID = lUserID;
        m_lAudioStatus = lAudioStatus;
    }

    public long getUserID() {
        return m_lUserID;
    }

    public long getAudioStatus() {
        return m_lAudioStatus;
    }
}
