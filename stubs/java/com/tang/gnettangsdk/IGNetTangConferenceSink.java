// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the callbacks of a conference. Override the ones you need.
package com.tang.gnettangsdk;

public class IGNetTangConferenceSink {
    public void onConfJoined(int statusCode) {
    }

    public void onConfLeft(int reason) {
    }

    public void onSessionCreated(GNetTangSessionType type, IGNetTangBaseSession session) {
    }

    public void onSessionClosed(GNetTangSessionType type, int sessionId) {
    }

    public void onUserAdded(IGNetTangUser user) {
    }

    public void onUserRemoved(IGNetTangUser user) {
    }

    public void onUserPropertyChanged(String pPropName, CGNetTangVariant pOldValue, CGNetTangVariant pNewValue, IGNetTangUser user) {
    }
}
