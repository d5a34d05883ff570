/*
 * Holds the box's settings for Gson. Each private field carries its JSON key in SerializedName,
 * and the getters and setters only read and write that field. The defaults stand until a value is
 * set or parsed: both sync flags off, an empty output name and transform 0.
 */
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

    // 音频输出设备名称，为空表示没有音频输出设备
    @SerializedName("AudioOutput")
    private String m_strAudioOutput = "";

    // 预览画面变换方式
    @SerializedName("TransForm")
    private int m_clTransForm = 0;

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

    public String getAudioOutput() {
        return m_strAudioOutput;
    }

    public void setAudioOutput(String strAudioOutput) {
        m_strAudioOutput = strAudioOutput;
    }

    /**
     * The accessor names keep the field's m_ prefix. Gson maps fields by their annotation, so
     * these method names do not change the JSON key.
     */
    public int getM_clTransForm() {
        return m_clTransForm;
    }

    public void setM_clTransForm(int clTransForm) {
        m_clTransForm = clTransForm;
    }
}
