/*
 * Lists the replies a callee can send: accept, reject, cancel, or busy in another call.
 */
package com.tang.gnettangsdkui.entity;

public enum MessageType {
    MessageType_Accept, MessageType_Rejected, MessageType_Cancelled, MessageType_InAnotherCall;
}
