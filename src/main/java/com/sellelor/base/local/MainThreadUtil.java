/*
 * Runs Runnables on the main thread: directly when the caller is already on it, otherwise by
 * queuing them on a single Handler bound to the main Looper. handleMessage drains the queued
 * runnables in order within one message. asyncActive tracks whether a drain is under way, so that
 * addRunnable sends a new message only when none is running. dispose discards pending messages and
 * queued work.
 */
package com.sellelor.base.local;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class MainThreadUtil {

    private static final String TAG = MainThreadUtil.class.getSimpleName();

    public static void runOnMainThread(Runnable runnable) {
        // Running inline on the main thread keeps the work in order with the caller's own code and
        // avoids a message round trip.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            HandlerPoster.getInstance().addRunnable(runnable);
        }
    }

    public static void dispose() {
        HandlerPoster.getInstance().dispose();
    }

    private static class HandlerPoster extends Handler {
        private boolean asyncActive;
        private static final int MESSAGE_ID = 1;
        private final Queue<Runnable> runnableQueue;

        private HandlerPoster(Looper looper) {
            super(looper);
            runnableQueue = new LinkedList<Runnable>();
            asyncActive = false;
        }

        public static HandlerPoster getInstance() {
            return InstanceHolder.instance;
        }

        private static class InstanceHolder {
            /**
             * The holder class delays creating the handler until getInstance is first called.
             */
            private static HandlerPoster instance = new HandlerPoster(Looper.getMainLooper());
        }

        public void addRunnable(Runnable runnable) {
            synchronized (runnableQueue) {
                runnableQueue.offer(runnable);
                // While a drain is active, the loop in handleMessage will pick up this runnable,
                // so no extra message is sent.
                if (!asyncActive) {
                    if (!sendMessage(obtainMessage(MESSAGE_ID))) {
                        Log.e(TAG, "addAsync -> Failed to send message to handler.");
                    }
                }
            }
        }

        public void dispose() {
            synchronized (runnableQueue) {
                removeCallbacksAndMessages(null);
                runnableQueue.clear();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_ID) {
                while (true) {
                    try {
                        Runnable runnable;
                        synchronized (runnableQueue) {
                            runnable = runnableQueue.poll();
                        }
                        // The second poll under the lock, with asyncActive cleared in the same
                        // block, means a runnable offered at the same moment is either taken here
                        // or makes addRunnable send a new message.
                        if (runnable == null) {
                            synchronized (runnableQueue) {
                                runnable = runnableQueue.poll();
                                if (runnable == null) {
                                    asyncActive = false;
                                    return;
                                }
                            }
                        }
                        asyncActive = true;
                        runnable.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                super.handleMessage(msg);
            }
        }
    }
}
