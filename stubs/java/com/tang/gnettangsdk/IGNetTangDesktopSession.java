// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the desktop share session. Nobody else is in the conference, so there is never a share to view.
package com.tang.gnettangsdk;

public class IGNetTangDesktopSession extends IGNetTangBaseSession {
    private IGNetTangDesktopSessionSink sink;
    private Object viewWindow;

    IGNetTangDesktopSession(IGNetTangConference conference) {
        super(conference, GNetTangSessionType.TMC_SESSIONTYPE_DESKTOP);
        CGNetTangVariant shareUser = new CGNetTangVariant();
        shareUser.setUintVal(0);
        setProperty("shareUserID", shareUser);
    }

    public void setSessionCallback(IGNetTangDesktopSessionSink sink) {
        this.sink = sink;
    }

    public int startView(Object pWindow) {
        viewWindow = pWindow;
        return 0;
    }

    public int stopView() {
        viewWindow = null;
        return 0;
    }
}
