package com.velvovik.library.net;

/**
 * 传输队列中的任务；stop() 只置标志，由任务自己在合适的时机结束
 */
public abstract class NetRunnable implements Runnable {

    private volatile boolean mStop;

    public void stop() {
        mStop = true;
    }

    public boolean isStop() {
        return mStop;
    }

    public abstract long getRunnableId();
}
