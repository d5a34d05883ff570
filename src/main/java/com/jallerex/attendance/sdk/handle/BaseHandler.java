/*
 * Handler that forwards messages to a listener held through a weak reference, so a pending message
 * does not keep the listener from being collected.
 */
package com.jallerex.attendance.sdk.handle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 弱引用持有界面的Handler,界面回收后不再分发消息
 */
public class BaseHandler extends Handler {
    private final WeakReference<HandleMessageListener> listenerReference;

    public BaseHandler(HandleMessageListener listener) {
        // Bound to the main looper, so handleMessage runs on the UI thread no matter which thread
        // creates the handler.
        super(Looper.getMainLooper());
        listenerReference = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        HandleMessageListener listener = listenerReference.get();
        // Messages that arrive after the listener is collected are dropped without notice.
        if (listener != null) {
            listener.handleMessage(msg);
        }
    }
}
