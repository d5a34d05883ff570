/*
 * One participant, with an ID and a display name that only the constructor sets, and a host flag
 * that can change later through its setter.
 */
package com.cydelix.client.bean;

/**
 * 会议中的一个用户
 */
public class CbTangUser {
    private long userId;
    private String userName;
    private boolean roleMaster;

    public CbTangUser(long userId, String userName, boolean roleMaster) {
        this.userId = userId;
        this.userName = userName;
        this.roleMaster = roleMaster;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * 是否主持人
     */
    public boolean isRoleMaster() {
        return roleMaster;
    }

    public void setRoleMaster(boolean roleMaster) {
        this.roleMaster = roleMaster;
    }
}
