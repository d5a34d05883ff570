/*
 * Gives each call media a numeric value: audio is 1 and video is 2.
 */
package com.tang.gnettangsdkui.entity;

/**
 * 呼叫类型，按位组合
 */
public enum CallType {
    CallType_Audio(1),
    CallType_Video(2);

    private int value;

    CallType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
