package com.FenteFen.QSShareDefinition.ShareRemoteController;

import com.google.gson.annotations.SerializedName;

/**
 * Settings of the meeting-room box.
 */
public class CBoxConfigInfo {
    // 是否同步音频输入设置
    @SerializedName("SyncAudioInput")
    private boolean m_bSyncAudioInput = false;

    // 是否同步摄像头设置
    @SerializedName("SyncCamera")
    private boolean m_bSyncCamera = false;

    public boolean isSyncAudioInput() {
        return m_bSyncAudioInput;
    }

    public void setSyncAudioInput(boolean bSyncAudioInput) {
        m_bSyncAudioInput = bSyncAudioInput;
    }

    public boolean isSyncCamera() {
        return m_bSyncCamera;
    }

    public void setSyncCamera(boolean bSyncCamera) {
        m_bSyncCamera = bSyncCamera;
    }
}
