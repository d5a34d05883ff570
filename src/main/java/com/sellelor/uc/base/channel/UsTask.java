package com.sellelor.uc.base.channel;

import com.sellelor.uc.base.log.LogUtil;

/**
 * 在通道线程中写出上行数据包
 */
public class UsTask implements Runnable {

    private static final String TAG = UsTask.class.getSimpleName();

    private final UsPacket packet;

    public UsTask(UsPacket packet) {
        this.packet = packet;
    }

    @Override
    public void run() {
        if (packet == null || packet.stream == null || packet.data == null) {
            return;
        }
        try {
            int len = Math.min(packet.dataLen, packet.data.length);
            packet.stream.write(packet.data, 0, len);
            packet.stream.flush();
        } catch (Exception e) {
            LogUtil.e(TAG, "run->write data failed, channel = %d, error: %s", packet.channel, e.getMessage());
        }
    }
}
