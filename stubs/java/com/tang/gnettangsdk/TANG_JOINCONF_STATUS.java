// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the status code a conference join reports to its sink.
package com.tang.gnettangsdk;

public enum TANG_JOINCONF_STATUS {
    JOINCONFSTATUS_SUCCEEDED(0),
    JOINCONFSTATUS_FAILED(1),
    JOINCONFSTATUS_RECONNECTSUCCEEDED(2);

    private final int swigValue;

    TANG_JOINCONF_STATUS(int value) {
        this.swigValue = value;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static TANG_JOINCONF_STATUS swigToEnum(int value) {
        for (TANG_JOINCONF_STATUS v : values()) {
            if (v.swigValue == value) {
                return v;
            }
        }
        return JOINCONFSTATUS_FAILED;
    }
}
