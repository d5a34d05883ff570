/*
 * Immutable event carrying the numeric id of the user removed from the meeting.
 */
package com.cydelix.tangmeeting.rxbus.event;

/**
 * 用户被移出会议
 */
public class UserRemovedEvent {
    private final long userId;

    public UserRemovedEvent(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }
}
