/*
 * Lists where an invited user stands: not joined, joined, left, or rejected.
 */
package com.tang.gnettangsdkui.entity;

public enum UserStatus {
    UserStatus_NotJoined, UserStatus_Joined, UserStatus_Left, UserStatus_Rejected;
}
