// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// a tagged value (unsigned, int, bool or UTF-8 string) used for properties and settings.
package com.tang.gnettangsdk;

public class CGNetTangVariant {
    private int vt = TANG_VARENUM.TANG_VT_EMPTY.swigValue();
    private long uintVal;
    private int intVal;
    private boolean boolVal;
    private String pUtf8Val = "";

    public int getVt() {
        return vt;
    }

    public void setVt(int vt) {
        this.vt = vt;
    }

    public long getUintVal() {
        return uintVal;
    }

    /**
     * These setters also set vt to the matching tag; a SWIG field setter, as in the real binding,
     * writes only its own field.
     */
    public void setUintVal(long value) {
        vt = TANG_VARENUM.TANG_VT_UINT.swigValue();
        uintVal = value;
    }

    public int getIntVal() {
        return intVal;
    }

    public void setIntVal(int value) {
        vt = TANG_VARENUM.TANG_VT_I4.swigValue();
        intVal = value;
    }

    public boolean getBoolVal() {
        return boolVal;
    }

    public void setBoolVal(boolean value) {
        vt = TANG_VARENUM.TANG_VT_BOOL.swigValue();
        boolVal = value;
    }

    public String getPUtf8Val() {
        return pUtf8Val;
    }

    public void setPUtf8Val(String value) {
        vt = TANG_VARENUM.TANG_VT_BSTR.swigValue();
        pUtf8Val = value;
    }

    void copyFrom(CGNetTangVariant other) {
        if (other == null) {
            return;
        }
        vt = other.vt;
        uintVal = other.uintVal;
        intVal = other.intVal;
        boolVal = other.boolVal;
        pUtf8Val = other.pUtf8Val;
    }
}
