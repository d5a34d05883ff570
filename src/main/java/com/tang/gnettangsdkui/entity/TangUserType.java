/*
 * Tells whether a conference participant is a data user or a phone user.
 */
package com.tang.gnettangsdkui.entity;

public enum TangUserType {
    DATAUSER, PHONEUSER;
}
