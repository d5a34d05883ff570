// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the callbacks of an audio session.
package com.tang.gnettangsdk;

public class IGNetTangAudioSessionSink {
    public void onSessionErrorHandle(CGNetTangSessionErrorInfo pErrorInfo) {
    }

    public void onAudioPropertyChanged(String pPropName, CGNetTangVariant pOldValue, CGNetTangVariant pNewValue) {
    }
}
