/*
 * Says how a participant's voice is carried: none, network voice, or phone line.
 */
package com.tang.gnettangsdkui.entity;

public enum VoiceType {
    NONE, VOIP, PSTN;
}
