/*
 * Maps integer client-kind codes 0 to 14 to named endpoint types and back; typeOfValue decodes a
 * code and getValue returns it, with the switch mirroring the constant list one to one.
 */
package com.tang.gnettangsdkui.entity;

public enum ClientType {
    CLIENT_UNKNOWN(0),                //未知客户端
    CLIENT_FLASH(1),                //flash客户端
    CLIENT_CLIENT(2),                //客户端
    CLIENT_PSTN(3),               //PSTN端
    CLIENT_BROWER(4),                //浏览器
    CLIENT_MIXER(5),               //MIXER终端
    CLIENT_MOBILE(6),                //移动客户端
    CLIENT_RECORD(7),               //录音点播
    CLIENT_MONITOR(8),                //视频监控
    CLIENT_TRANSFER_SERVER(9),          //代转发服务器
    CLIENT_BUSINESS_SERVER(10),              //功能服务器
    CLIENT_CONFERENCE(11),     //会议服务器
    CLIENT_USER_GROUP(12),     //用户组
    CLIENT_MCU(13),            //MCU
    CLIENT_BOX(14);            //看房宝

    /**
     * Held as long although the constructor and typeOfValue use int, so a round trip needs a cast,
     * e.g. typeOfValue((int) CLIENT_MCU.getValue()) returns CLIENT_MCU.
     */
    private long value = 0;

    ClientType(int value) {
        this.value = value;
    }

    public long getValue() {
        return this.value;
    }

    //根据value返回枚举类型,未知值返回CLIENT_UNKNOWN
    public static ClientType typeOfValue(int value) {
        // Each case must match a constant's value, so a constant added without a case here decodes
        // as CLIENT_UNKNOWN. Input 0 reaches default and yields CLIENT_UNKNOWN, which matches that
        // constant's own value, while inputs such as -1 or 15 also yield it.
        switch (value) {
            case 1:
                return CLIENT_FLASH;
            case 2:
                return CLIENT_CLIENT;
            case 3:
                return CLIENT_PSTN;
            case 4:
                return CLIENT_BROWER;
            case 5:
                return CLIENT_MIXER;
            case 6:
                return CLIENT_MOBILE;
            case 7:
                return CLIENT_RECORD;
            case 8:
                return CLIENT_MONITOR;
            case 9:
                return CLIENT_TRANSFER_SERVER;
            case 10:
                return CLIENT_BUSINESS_SERVER;
            case 11:
                return CLIENT_CONFERENCE;
            case 12:
                return CLIENT_USER_GROUP;
            case 13:
                return CLIENT_MCU;
            case 14:
                return CLIENT_BOX;
            default:
                return CLIENT_UNKNOWN;
        }
    }
}
