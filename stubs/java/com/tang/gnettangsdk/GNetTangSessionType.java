// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the kinds of session a conference holds.
package com.tang.gnettangsdk;

public enum GNetTangSessionType {
    TMC_SESSIONTYPE_AUDIO(1),
    TMC_SESSIONTYPE_VIDEO(2),
    TMC_SESSIONTYPE_DESKTOP(3),
    TMC_SESSIONTYPE_WHITEBOARD(4);

    private final int swigValue;

    GNetTangSessionType(int value) {
        this.swigValue = value;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static GNetTangSessionType swigToEnum(int value) {
        for (GNetTangSessionType v : values()) {
            if (v.swigValue == value) {
                return v;
            }
        }
        return TMC_SESSIONTYPE_AUDIO;
    }
}
