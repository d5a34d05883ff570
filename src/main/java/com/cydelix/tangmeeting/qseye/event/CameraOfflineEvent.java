/*
 * Posted by QsEyeService when the service of a stored camera is lost, carrying its serial number.
 */
package com.cydelix.tangmeeting.qseye.event;

/**
 * 摄像头离线
 */
public class CameraOfflineEvent {
    private final String serialNumber;

    public CameraOfflineEvent(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
