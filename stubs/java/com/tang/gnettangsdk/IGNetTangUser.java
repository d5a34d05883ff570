// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// one participant of a conference. No network: the only participants are the ones this device adds.
package com.tang.gnettangsdk;

public class IGNetTangUser {
    private final long userID;
    private final String userName;
    private final long userType;
    private long audioStatus;
    private String phoneNumber = "";

    IGNetTangUser(long userID, String userName, long userType) {
        this.userID = userID;
        this.userName = userName;
        this.userType = userType;
    }

    public long getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public long getUserType() {
        return userType;
    }

    public long getAudioStatus() {
        return audioStatus;
    }

    void setAudioStatus(long audioStatus) {
        this.audioStatus = audioStatus;
    }

    /**
     * Every participant of the stand-in is a mobile client (6).
     */
    public long getClientType() {
        return 6L;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
