package com.sellelor.sdk.control.sdk;

/**
 * 会控SDK回调
 */
public interface QSRemoteControlListener {
    /**
     * 离开会控
     */
    void onLeave(long leaveReason);

    /**
     * 上传本地日志结果
     */
    void onUploadLocalLog(long state);

    /**
     * 通过盒子ID加入会议失败
     */
    void onJoinConferenceWithBoxIdFailed(String failedReason);
}
