package com.cydelix.tangmeeting.rxbus.event;

/**
 * 邀请记录有删除
 */
public class DelInvitationRecordEvent {
}
