/*
 * Bounded deque whose insertion methods all push at the head, so takes from the head return the
 * newest element first.
 */
package com.sellelor.base.local;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * 后进先出的阻塞队列，线程池用它优先执行最新提交的任务
 */
public class BlockingLifoQueue<T> extends LinkedBlockingDeque<T> {

    public BlockingLifoQueue(int capacity) {
        super(capacity);
    }

    @Override
    public boolean offer(T t) {
        // offerFirst returns false when the deque is full instead of blocking, the path a
        // ThreadPoolExecutor takes when it decides to reject a task.
        return super.offerFirst(t);
    }

    @Override
    public boolean add(T t) {
        super.addFirst(t);
        return true;
    }

    @Override
    public void put(T t) throws InterruptedException {
        super.putFirst(t);
    }
}
