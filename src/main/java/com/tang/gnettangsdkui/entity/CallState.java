/*
 * Lists the stages a call moves through, from idle and init through waiting, calling and
 * reconnecting to ended.
 */
package com.tang.gnettangsdkui.entity;

public enum CallState {
    CallState_Idle,
    CallState_Init,
    CallState_StartCall,
    CallState_Waiting,
    CallState_Calling,
    CallState_Disconnected,
    CallState_ReConnecting,
    CallState_Ending,
    CallState_Ended
}
