package com.cydelix.tangmeeting.rxbus.event;

/**
 * 关闭会议界面
 */
public class FinishMeetingEvent {
}
