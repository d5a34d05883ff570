/*
 * Callbacks for audio and video call events, one per kind of event, each receiving the Message
 * that carried it. AudioChatImpl both implements this interface to fan events out and accepts
 * implementations as listeners.
 */
package com.sellelor.uc.event;

import com.sellelor.uc.biz.msgmgr.Message;

/**
 * 音视频通话消息事件
 */
public interface IAudioChatEvent {

    void OnAudioChatInvitationReceived(Message msg);

    void OnAudioChatAccepted(Message msg);

    void OnAudioChatRejected(Message msg);

    void OnAudioChatStopped(Message msg);

    void OnAudioChatBlockCall(Message msg);

    void OnAudioChatCancelCall(Message msg);

    void OnAudioChatRecentCall(Message msg);

    void onAudioGroupAddSync(Message msg);
}
