package com.sellelor.uc.base.channel;

/**
 * 通道的连接协议
 */
public enum NetConnectProtocolType {
    HTTP(0),
    HTTPS(1);

    private final int value;

    NetConnectProtocolType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static NetConnectProtocolType valueOf(int value) {
        for (NetConnectProtocolType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return HTTPS;
    }
}
