// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the callbacks of a whiteboard (annotation) session.
package com.tang.gnettangsdk;

public class IGNetTangWhiteboardSessionSink {
    public void onSessionErrorHandle(CGNetTangSessionErrorInfo pErrorInfo) {
    }

    public void onWhiteboardStarted(int iSessionID) {
    }

    public void onWhiteboardStopped(int iSessionID) {
    }

    public void onWhiteboardFocusChanged(int nSessionID, boolean bhasFocus) {
    }

    public void onWhiteboardPropertyChanged(int iSessionID, String propName, CGNetTangVariant oldPropValue, CGNetTangVariant newPropValue) {
    }

    public void onWhiteboardPageAdded(int nSessionID, int uPagegIndex) {
    }

    public void onWhiteboardPageDeleted(int nSessionID, int uPagegIndex) {
    }
}
