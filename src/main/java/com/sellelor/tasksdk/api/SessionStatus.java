/*
 * Plain holder for the session state of the list with ID mfId, its unread count and deleted and
 * archived flags, with a toString that prints all four fields.
 */
package com.sellelor.tasksdk.api;

/**
 * 会话对应清单的状态（未读数、是否删除、是否归档）
 */
public class SessionStatus {
    public long mfId;           // 清单ID
    public int unreadCount;     // 未读消息数
    public boolean isDeleted;   // 清单是否已删除
    public boolean isArchived;  // 清单是否已归档

    @Override
    public String toString() {
        return "SessionStatus{" +
                "mfId=" + mfId +
                ", unreadCount=" + unreadCount +
                ", isDeleted=" + isDeleted +
                ", isArchived=" + isArchived +
                '}';
    }
}
