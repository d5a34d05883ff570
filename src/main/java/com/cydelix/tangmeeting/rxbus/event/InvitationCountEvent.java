package com.cydelix.tangmeeting.rxbus.event;

/**
 * 已选邀请人数变化
 */
public class InvitationCountEvent {
}
