package com.sellelor.uc.base.channel;

import java.io.OutputStream;

/**
 * 上行通道待发送的数据包
 */
public class UsPacket {

    public final OutputStream stream;
    public final byte[] data;
    public final int dataLen;
    public final long channel;

    public UsPacket(OutputStream stream, byte[] data, int dataLen, long channel) {
        this.stream = stream;
        this.data = data;
        this.dataLen = dataLen;
        this.channel = channel;
    }
}
