package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.tasksdk.common.ReturnData;

/**
 * 在主线程中回调事件结果
 */
public abstract class EventRunnable<T> implements Runnable {
    private int callId;
    private ReturnData<T> rs;

    public EventRunnable(int callId, ReturnData<T> rs) {
        this.callId = callId;
        this.rs = rs;
    }

    @Override
    public void run() {
        run(callId, rs);
    }

    public abstract void run(int callId, ReturnData<T> rs);
}
