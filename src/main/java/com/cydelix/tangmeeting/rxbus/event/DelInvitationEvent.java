package com.cydelix.tangmeeting.rxbus.event;

/**
 * 已选邀请人有删除
 */
public class DelInvitationEvent {
}
