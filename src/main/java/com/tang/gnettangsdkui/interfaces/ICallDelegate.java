/*
 * Defines the callbacks the call screen sends to its host: join key and profile requests, member
 * invites, call success, failure, cancel, finish and timeout, participants entering and leaving,
 * and answering or rejecting a call. Some methods return data the host supplies instead, namely
 * the own and per-user phone number lists and the quick-reply texts.
 */
package com.tang.gnettangsdkui.interfaces;

import com.tang.gnettangsdkui.entity.UserEntity;

import java.util.ArrayList;

/**
 * 呼叫界面对宿主的回调，由宿主Activity实现
 */
public interface ICallDelegate {
    void onStartGetJoinKey();

    void onStartGetUserProfile(String userId);

    void onStartGetGroupProfile(String groupId);

    void onInviteMember();

    void onInviteMember(String userId);

    void onCallSuccess();

    void onCallFailure();

    void onHideView();

    void onCancelCall();

    /**
     * Receives a conference user count when the call finishes.
     */
    void onFinishCall(int nConfUserNum);

    void onTimeOut();

    void onParticipantEnter(UserEntity participant);

    void onParticipantLeave(UserEntity participant);

    void onAcceptCall();

    void onRejectCall();

    ArrayList<String> getMyPhoneNumberList();

    ArrayList<String> getPhoneNumberList(String userId);

    void onNewPhoneNumberCalled(String phoneNumber);

    void onSwitchToPurePhone();

    void onCallPeerPhoneSucceeded();

    ArrayList<String> getQuickReplayMessages();

    void onSendQuickReplayMessage(int index);
}
