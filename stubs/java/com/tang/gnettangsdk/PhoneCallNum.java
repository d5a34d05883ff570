// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// one phone number to dial, with the conference user it belongs to.
package com.tang.gnettangsdk;

public class PhoneCallNum {
    private long nUserID;
    private String sPhoneNum = "";

    public long getNUserID() {
        return nUserID;
    }

    public void setNUserID(long value) {
        nUserID = value;
    }

    public String getSPhoneNum() {
        return sPhoneNum;
    }

    public void setSPhoneNum(String value) {
        sPhoneNum = value;
    }
}
