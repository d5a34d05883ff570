package com.cydelix.tangmeeting.rxbus.event;

/**
 * 退出会议
 */
public class ExitMeetingEvent {
}
