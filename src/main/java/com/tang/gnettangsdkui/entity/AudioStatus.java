/*
 * Maps integer audio-state codes to named states for core voice and external PSTN audio, and back
 * through getValue; statusOfValue decodes incoming codes.
 */
package com.tang.gnettangsdkui.entity;

public enum AudioStatus {
    AUDIO_NONE(0),         //无声音
    AUDIO_VOIPUNMUTE(1),      //核心声音无静音
    AUDIO_VOIPMUTEBYSELF(2),  //核心声音自己静音
    AUDIO_VOIPMUTEBYHOST(3), //核心声音主持人静音
    AUDIO_PSTNUNMUTE(4),         //外部PSTN声音无静音
    AUDIO_PSTNMUTEBYSELF(5),      //外部PSTN声音自己静音
    AUDIO_PSTNMUTEBYHOST(6),    //外部PSTN声音主持人静音
    AUDIO_PSTNCALLING(7),       //外部正在呼出PSTN接口，但未归属当前用户
    AUDIO_PSTNCORRIDOR(10);      //等待音

    /**
     * Set by each constant's constructor, so the 0 initializer never survives.
     */
    private int value = 0;

    AudioStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    //根据value返回枚举类型,未知值返回AUDIO_NONE
    public static AudioStatus statusOfValue(int value) {
        // Codes 8 and 9 have no constant and fall to default, so statusOfValue(8) yields
        // AUDIO_NONE, while statusOfValue(AUDIO_PSTNCORRIDOR.getValue()) returns
        // AUDIO_PSTNCORRIDOR; every constant round-trips through this switch.
        switch (value) {
            case 1:
                return AUDIO_VOIPUNMUTE;
            case 2:
                return AUDIO_VOIPMUTEBYSELF;
            case 3:
                return AUDIO_VOIPMUTEBYHOST;
            case 4:
                return AUDIO_PSTNUNMUTE;
            case 5:
                return AUDIO_PSTNMUTEBYSELF;
            case 6:
                return AUDIO_PSTNMUTEBYHOST;
            case 7:
                return AUDIO_PSTNCALLING;
            case 10:
                return AUDIO_PSTNCORRIDOR;
            default:
                return AUDIO_NONE;
        }
    }
}
