/*
 * Sent to QsEyeService with a camera's IP address; the service only logs it.
 */
package com.cydelix.tangmeeting.qseye.event;

/**
 * 释放该地址的摄像头
 */
public class CameraReleaseEvent {
    private final String ipAddress;

    public CameraReleaseEvent(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
