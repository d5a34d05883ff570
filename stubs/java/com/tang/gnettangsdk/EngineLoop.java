// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// delivers the engine's callbacks on the main thread, after the call that caused them returns.
package com.tang.gnettangsdk;

import android.os.Handler;
import android.os.Looper;

final class EngineLoop {
    private static Handler sHandler;

    private EngineLoop() {
    }

    static synchronized void post(Runnable r) {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        sHandler.post(r);
    }
}
