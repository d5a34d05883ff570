/*
 * Wraps one SDK audio session and registers itself as that session's callback sink in the
 * constructor. Control calls pass straight to the wrapped session and return its int result; these
 * include starting and stopping network voice, dialing, hanging up, muting, the loudspeaker switch
 * and binding a data user to a phone user. Session errors, plus changes to three audio properties,
 * flow the other way into the TangSDKInstance singleton.
 */
package com.tang.gnettangsdkui.tangsdkwapper;

import com.tang.gnettangsdk.CGNetTangSessionErrorInfo;
import com.tang.gnettangsdk.CGNetTangVariant;
import com.tang.gnettangsdk.IGNetTangAudioSession;
import com.tang.gnettangsdk.IGNetTangAudioSessionSink;
import com.tang.gnettangsdk.intArray;
import com.tang.gnettangsdk.phoneCallNumArray;
import com.tang.gnettangsdkui.TangSDKInstance;
import com.tang.gnettangsdkui.utils.LogUtil;

public class AudioSession extends IGNetTangAudioSessionSink {
    private static final String TAG = "AudioSession";

    private IGNetTangAudioSession m_audioSession;

    public AudioSession(IGNetTangAudioSession audioSession) {
        m_audioSession = audioSession;
        // A null session is stored without a sink. Every forwarding method dereferences the
        // session, so those methods need a non-null one.
        if (m_audioSession != null)
            m_audioSession.setSessionCallback(this);
    }

    public int startVoip() {
        return m_audioSession.startVoip();
    }

    public int stopVoip() {
        return m_audioSession.stopVoip();
    }

    /**
     * count tells the SDK how many entries of the array to use; the same pattern applies to
     * hangUp, muteUser and unMuteUser.
     */
    public int call(phoneCallNumArray callNumArray, int count) {
        return m_audioSession.call(callNumArray, count);
    }

    public int hangUp(intArray userArray, int count) {
        return m_audioSession.hangUp(userArray, count);
    }

    public int muteUser(intArray userArray, int count) {
        return m_audioSession.muteUser(userArray, count);
    }

    public int unMuteUser(intArray userArray, int count) {
        return m_audioSession.unMuteUser(userArray, count);
    }

    public int enableLoudSpeaker() {
        return m_audioSession.enableLoudSpeaker();
    }

    public int disableLoudSpeaker() {
        return m_audioSession.disableLoudSpeaker();
    }

    /**
     * Asks the SDK to link a conference data user id with a phone user id.
     */
    public int bind(long nDataUserId, long nPhoneUserId) {
        return m_audioSession.bind(nDataUserId, nPhoneUserId);
    }

    public int getPropertyValue(String pName, CGNetTangVariant pValue) {
        return m_audioSession.getPropertyValue(pName, pValue);
    }

    //the function for IGNetTangAudioSessionSink
    @Override
    public void onSessionErrorHandle(CGNetTangSessionErrorInfo pErrorInfo) {
        LogUtil.info(TAG, "AudioSession::onSessionErrorHandle()");
        TangSDKInstance.getInstance().onSessionErrorHandle(pErrorInfo);
    }

    @Override
    public void onAudioPropertyChanged(String pPropName, CGNetTangVariant pOldValue, CGNetTangVariant pNewValue) {
        LogUtil.info(TAG, "AudioSession::onAudioPropertyChanged() propName = " + pPropName);
        // A change without a new value is dropped, because every branch below reads from that
        // value.
        if (pNewValue == null) {
            return;
        }
        // Each comparison puts the literal on the left, so a null property name matches no branch
        // and is ignored, as are unknown names.
        if ("audioDataReady".equals(pPropName)) {
            TangSDKInstance.getInstance().onAudioChannelReady(pNewValue.getBoolVal());
        } else if ("loudSpeakerStatus".equals(pPropName)) {
            TangSDKInstance.getInstance().onLoudSpeakerStatusChanged(pNewValue.getBoolVal());
        } else if ("voipQuality".equals(pPropName)) {
            // The quality value arrives as an unsigned value and is cast to int before it reaches
            // TangSDKInstance.
            TangSDKInstance.getInstance().onVOIPQualityChanged((int) pNewValue.getUintVal());
        }
    }
}
