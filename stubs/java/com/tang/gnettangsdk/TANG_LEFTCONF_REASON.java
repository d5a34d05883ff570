// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the reason code a conference leave reports to its sink.
package com.tang.gnettangsdk;

public enum TANG_LEFTCONF_REASON {
    LEFTCONFREASON_SELFLEFT(0),
    LEFTCONFREASON_CONFENDED(1),
    LEFTCONFREASON_NETWORKDISCONNECT(2);

    private final int swigValue;

    TANG_LEFTCONF_REASON(int value) {
        this.swigValue = value;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static TANG_LEFTCONF_REASON swigToEnum(int value) {
        for (TANG_LEFTCONF_REASON v : values()) {
            if (v.swigValue == value) {
                return v;
            }
        }
        return LEFTCONFREASON_SELFLEFT;
    }
}
