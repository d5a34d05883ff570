/*
 * Immutable event sent when a user's permissions change, carrying only whether chat is now
 * allowed.
 */
package com.cydelix.tangmeeting.rxbus.event;

/**
 * 用户权限变化，allowChat为是否允许聊天
 */
public class UserRoleEvent {
    private final boolean allowChat;

    public UserRoleEvent(boolean allowChat) {
        this.allowChat = allowChat;
    }

    public boolean isAllowChat() {
        return allowChat;
    }
}
