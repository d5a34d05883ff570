/*
 * Base for queued transfer tasks that share a stop flag and a pause lock with whoever controls
 * them; subclasses poll isStop and, while isPaused, await mUnpaused while holding mPauseLock.
 */
package com.velvovik.library.net;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 传输队列中的任务；stop() 只置标志，由任务自己在合适的时机结束；pause() 后任务在 mUnpaused 上等待 resume()
 */
public abstract class NetRunnable implements Runnable {

    private volatile boolean mStop;
    protected final ReentrantLock mPauseLock = new ReentrantLock();
    protected final Condition mUnpaused = mPauseLock.newCondition();
    protected volatile boolean isPaused;

    public void stop() {
        mStop = true;
        // Also resumes, so a task waiting while paused wakes and can see the stop flag.
        resume();
    }

    public boolean isStop() {
        return mStop;
    }

    public void pause() {
        mPauseLock.lock();
        try {
            isPaused = true;
        } finally {
            mPauseLock.unlock();
        }
    }

    public void resume() {
        mPauseLock.lock();
        try {
            isPaused = false;
            // Wakes every waiting thread, not just one.
            mUnpaused.signalAll();
        } finally {
            mPauseLock.unlock();
        }
    }

    public abstract long getRunnableId();
}
