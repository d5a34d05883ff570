/*
 * Posted by QsEyeService each time a discovered camera is resolved and stored.
 */
package com.cydelix.tangmeeting.qseye.event;

import com.cydelix.tangmeeting.qseye.CameraInfo;

/**
 * 扫描到摄像头
 */
public class CameraScannedEvent {
    private final CameraInfo cameraInfo;

    public CameraScannedEvent(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }
}
