/*
 * Immutable event carrying the notice text for a meeting that has ended, stored exactly as given.
 */
package com.cydelix.tangmeeting.rxbus.event;

/**
 * 会议已结束，message为提示内容
 */
public class EndMeetingEvent {
    private final String message;

    public EndMeetingEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
