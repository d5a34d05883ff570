/*
 * Single callback to which BaseHandler forwards each message on the main thread.
 */
package com.jallerex.attendance.sdk.handle;

import android.os.Message;

/**
 * 接收BaseHandler分发的消息
 */
public interface HandleMessageListener {
    void handleMessage(Message msg);
}
