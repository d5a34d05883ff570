/*
 * Defines the notifications the session layer sends to the call screen. They cover call and phone
 * state changes, elapsed call time, user list and speaking updates, loudspeaker changes, desktop
 * share and viewer events, and video item add, show, delete, face and annotation events. Several
 * methods answer questions back, such as whether any video is showing or whether annotation is
 * enabled for a user. onVideoItemAttachSurface returns a surface object, and
 * onVideoItemDetachSurface later receives a surface object back as an argument.
 */
package com.tang.gnettangsdkui.interfaces;

import com.tang.gnettangsdkui.entity.CallState;
import com.tang.gnettangsdkui.entity.PhoneState;

/**
 * TangSDKInstance对呼叫界面的通知，由呼叫界面实现
 */
public interface ICallDelegatePrivate {
    void onCallStateChanged(CallState callState);

    void onCallingTimeElpased(long elapsedTime);

    void onUserListUpdated();

    /**
     * Receives the names of the speaking users as a single string, not as a list.
     */
    void onIsSpeakingChanged(String speakingUserNames);

    void onLoudSpeakerStatusChanged(boolean bLoudSpeaker);

    void onPhoneStateChanged(PhoneState phoneState);

    void onPhoneCallResult(boolean bSuccess);

    void onDesktopShareStarted();

    void onDesktopShareStopped();

    void onDesktopViewerShowed();

    void onDesktopViewerStopped();

    void onHiddenAnimation();

    void onMinimizeVideo();

    void onVideoCallClosed();

    boolean isAnyVideoShowing();

    boolean isVideoHasAnnotation();

    void onVideoItemAdded(String userId, long confUserId);

    void onVideoItemDeleted(String userId, long confUserId);

    void onVideoItemShowed(String userId, long confUserId);

    void onVideoFaceChanged(String userId, long confUserId);

    Object onVideoItemAttachSurface(String userId, long confUserId);

    void onVideoItemDetachSurface(String userId, long confUserId, Object videoSurface);

    boolean onVideoAnnotationEnable(String userId);

    void onVideoAnnotationItemDeleted(String userId, long confUserId);

    void onRestoreAnnotationVideo(long confUserId);
}
