/*
 * Sent to QsEyeService to test, by a socket connect, whether the camera at this IP is reachable.
 */
package com.cydelix.tangmeeting.qseye.event;

/**
 * 正在使用该地址的摄像头
 */
public class CameraUseEvent {
    private final String ipAddress;

    public CameraUseEvent(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
