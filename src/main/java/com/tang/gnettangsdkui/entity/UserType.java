/*
 * Marks a call party as either the one who started the call or the one who received it.
 */
package com.tang.gnettangsdkui.entity;

public enum UserType {
    Originator, Recipient;
}
