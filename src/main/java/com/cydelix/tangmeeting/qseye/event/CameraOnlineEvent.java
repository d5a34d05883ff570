/*
 * Posted by QsEyeService after a socket connection to the camera succeeds, carrying that camera.
 */
package com.cydelix.tangmeeting.qseye.event;

import com.cydelix.tangmeeting.qseye.CameraInfo;

/**
 * 摄像头上线
 */
public class CameraOnlineEvent {
    private final CameraInfo cameraInfo;

    public CameraOnlineEvent(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }
}
