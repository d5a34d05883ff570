// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the type tag of a CGNetTangVariant value.
package com.tang.gnettangsdk;

public enum TANG_VARENUM {
    TANG_VT_EMPTY(0),
    TANG_VT_I4(3),
    TANG_VT_BOOL(11),
    TANG_VT_UINT(19),
    TANG_VT_BSTR(8);

    private final int swigValue;

    TANG_VARENUM(int value) {
        this.swigValue = value;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static TANG_VARENUM swigToEnum(int value) {
        for (TANG_VARENUM v : values()) {
            if (v.swigValue == value) {
                return v;
            }
        }
        return TANG_VT_EMPTY;
    }
}
