/*
 * Lists the states of a phone leg: idle, connecting, connected and disconnected.
 */
package com.tang.gnettangsdkui.entity;

public enum PhoneState {
    PhoneState_Idle, PhoneState_Connecting, PhoneState_Connected, PhoneState_Disconnect;
}
