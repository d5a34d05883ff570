/*
 * Camera focus callback that, after each focus attempt, posts one delayed message to a handler so
 * the screen can request focus again.
 */
package com.jallerex.attendance.sdk.activity;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

/**
 * 对焦完成后延时通知界面再次对焦
 */
public class AutoFocusCallback implements Camera.AutoFocusCallback {
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    private Handler autoFocusHandler;
    private int autoFocusMessage;

    public void setHandler(Handler autoFocusHandler, int autoFocusMessage) {
        this.autoFocusHandler = autoFocusHandler;
        this.autoFocusMessage = autoFocusMessage;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (autoFocusHandler != null) {
            // The message's obj is the success flag boxed as a Boolean, and it is delivered after
            // 1500 ms.
            Message message = autoFocusHandler.obtainMessage(autoFocusMessage, success);
            autoFocusHandler.sendMessageDelayed(message, AUTO_FOCUS_INTERVAL_MS);
            // Cleared after sending, so each setHandler call yields at most one message;
            // setHandler must be called again before the next focus round to get another.
            autoFocusHandler = null;
        }
    }
}
