// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// an error a session reports to its sink.
package com.tang.gnettangsdk;

public class CGNetTangSessionErrorInfo {
    private final GNetTangSessionType sessionType;
    private final long messageID;

    public CGNetTangSessionErrorInfo(GNetTangSessionType sessionType, long messageID) {
        this.sessionType = sessionType;
        this.messageID = messageID;
    }

    public GNetTangSessionType getSessionType() {
        return sessionType;
    }

    public long getMessageID() {
        return messageID;
    }
}
