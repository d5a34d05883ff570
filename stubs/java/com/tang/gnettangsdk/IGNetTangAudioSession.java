// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the audio session. There is no audio network: VOIP only marks the channel ready, and a dialed
// number is taken as answered (the conference reports it as a phone participant); a number without
// digits is reported to the sink as a failed call.
package com.tang.gnettangsdk;

import android.content.Context;
import android.media.AudioManager;

public class IGNetTangAudioSession extends IGNetTangBaseSession {
    private static final long AUDIO_VOIPUNMUTE = 1L;
    private static final long AUDIO_VOIPMUTEBYSELF = 2L;

    private IGNetTangAudioSessionSink sink;

    IGNetTangAudioSession(IGNetTangConference conference) {
        super(conference, GNetTangSessionType.TMC_SESSIONTYPE_AUDIO);
    }

    public void setSessionCallback(IGNetTangAudioSessionSink sink) {
        this.sink = sink;
    }

    public int startVoip() {
        changeProperty("audioDataReady", true);
        IGNetTangUser myself = conference.getMyself();
        if (myself != null) {
            conference.changeAudioStatus(myself, AUDIO_VOIPUNMUTE);
        }
        return 0;
    }

    public int stopVoip() {
        changeProperty("audioDataReady", false);
        IGNetTangUser myself = conference.getMyself();
        if (myself != null) {
            conference.changeAudioStatus(myself, 0L);
        }
        return 0;
    }

    public int call(phoneCallNumArray numbers, int count) {
        for (int i = 0; i < count; i++) {
            PhoneCallNum num = numbers.getitem(i);
            String phone = num.getSPhoneNum();
            if (phone == null || !phone.matches(".*\\d.*")) {
                reportError();
                continue;
            }
            conference.phoneCalled(num.getNUserID(), phone);
        }
        return 0;
    }

    /**
     * A number without digits cannot be dialed: the session reports a failed call (message id 0).
     */
    private void reportError() {
        final CGNetTangSessionErrorInfo error = new CGNetTangSessionErrorInfo(getSessionType(), 0L);
        EngineLoop.post(new Runnable() {
            @Override
            public void run() {
                if (sink != null) {
                    sink.onSessionErrorHandle(error);
                }
            }
        });
    }

    public int hangUp(intArray users, int count) {
        return 0;
    }

    public int muteUser(intArray users, int count) {
        return setMute(users, count, true);
    }

    public int unMuteUser(intArray users, int count) {
        return setMute(users, count, false);
    }

    private int setMute(intArray users, int count, boolean mute) {
        for (int i = 0; i < count; i++) {
            IGNetTangUser user = conference.getUserByID(users.getitem(i));
            if (user != null && user.getAudioStatus() != 0L) {
                conference.changeAudioStatus(user, mute ? AUDIO_VOIPMUTEBYSELF : AUDIO_VOIPUNMUTE);
            }
        }
        return 0;
    }

    public int enableLoudSpeaker() {
        return setLoudSpeaker(true);
    }

    public int disableLoudSpeaker() {
        return setLoudSpeaker(false);
    }

    private int setLoudSpeaker(boolean on) {
        Context context = conference.getContext();
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(on);
            }
        }
        changeProperty("loudSpeakerStatus", on);
        return 0;
    }

    public int bind(long dataUserID, long phoneUserID) {
        return 0;
    }

    private void changeProperty(final String name, boolean value) {
        final CGNetTangVariant newValue = new CGNetTangVariant();
        newValue.setBoolVal(value);
        final CGNetTangVariant oldValue = setProperty(name, newValue);
        EngineLoop.post(new Runnable() {
            @Override
            public void run() {
                if (sink != null) {
                    sink.onAudioPropertyChanged(name, oldValue, newValue);
                }
            }
        });
    }
}
