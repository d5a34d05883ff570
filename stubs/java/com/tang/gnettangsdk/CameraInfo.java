// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// one camera of the device as reported to the video session.
package com.tang.gnettangsdk;

public class CameraInfo {
    private long nStatus;
    private String sDeviceId = "";

    public long getNStatus() {
        return nStatus;
    }

    public void setNStatus(long value) {
        nStatus = value;
    }

    public String getSDeviceId() {
        return sDeviceId;
    }

    public void setSDeviceId(String value) {
        sDeviceId = value;
    }
}
