package com.FenteFen.QSShareDefinition.ShareRemoteController;

import com.google.gson.annotations.SerializedName;

/**
 * Login state the box reports for the user, with the reason when it has left the conference.
 */
public class CUserLoginJSON {
    // 离会原因，4000-4003为被踢出会议
    @SerializedName("LeaveConfReason")
    private int m_nLeaveConfReason = 0;

    public int getLeaveConfReason() {
        return m_nLeaveConfReason;
    }

    public void setLeaveConfReason(int nLeaveConfReason) {
        m_nLeaveConfReason = nLeaveConfReason;
    }
}
