// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the callbacks of a video session.
package com.tang.gnettangsdk;

public class IGNetTangVideoSessionSink {
    public void onVideoInstanceAdded(IGNetTangVideoInstance pInst) {
    }

    public void onVideoInstanceRemoved(IGNetTangVideoInstance pInst) {
    }

    public void onSessionErrorHandle(CGNetTangSessionErrorInfo pErrorInfo) {
    }

    public void onVideoPropertyChanged(String pPropName, CGNetTangVariant pOldValue, CGNetTangVariant pNewValue) {
    }

    public void onVideoInstancePropertyChanged(String pPropName, CGNetTangVariant pOldValue, CGNetTangVariant pNewValue, IGNetTangVideoInstance pInst) {
    }
}
