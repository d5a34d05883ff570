// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the callbacks of a desktop share session.
package com.tang.gnettangsdk;

public class IGNetTangDesktopSessionSink {
    public void onSessionErrorHandle(CGNetTangSessionErrorInfo pErrorInfo) {
    }

    public void onDesktopShareStarted() {
    }

    public void onDesktopShareStopped() {
    }

    public void onDesktopViewerStarted() {
    }

    public void onDesktopViewerStopped() {
    }
}
