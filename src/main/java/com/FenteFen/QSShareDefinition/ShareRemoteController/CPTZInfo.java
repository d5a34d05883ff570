/*
 * Holds a camera's pan-tilt-zoom state as read from JSON: the zoom ratio, whether left-right
 * turning has reached its limit, and whether PTZ is supported.
 */
package com.FenteFen.QSShareDefinition.ShareRemoteController;

import com.google.gson.annotations.SerializedName;

public class CPTZInfo {
    // 缩放倍速
    @SerializedName("ZoomRatio")
    protected long m_lZoomRatio = 0;
    // 左右转动到极限状态, true：到达极限位置，false：转动角度未达极限
    @SerializedName("TurnLimit")
    protected boolean m_bTurnLimit = false;
    //是否支持PTZ功能
    @SerializedName("PTZEnable")
    protected boolean m_bPTZEnable = false;

    public CPTZInfo() {
    }

    public long getZoomRatio() {
        return m_lZoomRatio;
    }

    public void setZoomRatio(long lZoomRatio) {
        m_lZoomRatio = lZoomRatio;
    }

    public boolean isTurnLimit() {
        return m_bTurnLimit;
    }

    public void setTurnLimit(boolean bTurnLimit) {
        m_bTurnLimit = bTurnLimit;
    }

    public boolean isPTZEnable() {
        return m_bPTZEnable;
    }

    public void setPTZEnable(boolean bPTZEnable) {
        m_bPTZEnable = bPTZEnable;
    }

    public void updatePTZInfo(CPTZInfo clPTZInfo){
        // A null source leaves all three fields unchanged; otherwise every field is overwritten,
        // even with false or 0.
        if (null != clPTZInfo) {
            m_lZoomRatio = clPTZInfo.m_lZoomRatio;
            m_bTurnLimit = clPTZInfo.m_bTurnLimit;
            m_bPTZEnable = clPTZInfo.m_bPTZEnable;
        }
    }

    @Override
    public String toString() {
        // Produces output such as CPTZInfo{m_lZoomRatio=2, m_bTurnLimit=false, m_bPTZEnable=true},
        // using the field names rather than the JSON keys.
        return "CPTZInfo{" +
                "m_lZoomRatio=" + m_lZoomRatio +
                ", m_bTurnLimit=" + m_bTurnLimit +
                ", m_bPTZEnable=" + m_bPTZEnable +
                '}';
    }
}
