/*
 * Holds what service discovery learned about one camera on the local network, set once in the
 * constructor and with no setters.
 */
package com.cydelix.tangmeeting.qseye;

/**
 * 局域网中发现的QsEye摄像头
 */
public class CameraInfo {
    /**
     * QsEyeService fills this from the discovered service name and keys its camera map by it.
     */
    private String serialNumber;
    private String ipAddress;
    /**
     * Port the service advertised; QsEyeService connects to it with the IP to test reachability.
     */
    private int port;
    private String fw_version;
    private String modelName;

    public CameraInfo(String serialNumber, String ipAddress, int port, String fw_version, String modelName) {
        this.serialNumber = serialNumber;
        this.ipAddress = ipAddress;
        this.port = port;
        this.fw_version = fw_version;
        this.modelName = modelName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    public String getFw_version() {
        return fw_version;
    }

    public String getModelName() {
        return modelName;
    }
}
