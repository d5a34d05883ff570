/*
 * Shares static executors across the app. Callers submit through execute, which uses the common
 * pool when no pool is given; with a 10000-slot queue, that pool grows past 5 threads only once
 * the queue is full. recycle drops queued tasks, not running ones.
 */
package com.sellelor.base.local;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {
    public static final int BITMAP_THREAD_MAX = 3;

    /** 处理日志的线程 */
    public static final Executor LOG_THREAD_POOL = Executors.newSingleThreadExecutor();
  
    /** 单个线程池 */
    public static Executor SINGLE_THREAD_POOL = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(10000));

    /** 通用线程池 */
    public static final Executor COMMON_THREAD_POOL = new ThreadPoolExecutor(5, 10, 10, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(10000));
    
    /** 头像缓存用的线程池 */
    public static final Executor AVATAR_THREAD_POOL = COMMON_THREAD_POOL;
    
    public static void execute(Runnable runnable) {
        COMMON_THREAD_POOL.execute(runnable);
    }
    
    public static void execute(Runnable runnable, Executor pool) {
        if (pool != null) {
            pool.execute(runnable);
        } else {
            COMMON_THREAD_POOL.execute(runnable);
        }
    }

    /**
     * Both casts require SINGLE_THREAD_POOL and COMMON_THREAD_POOL to be ThreadPoolExecutor
     * instances; SINGLE_THREAD_POOL is not final, so reassigning it to another Executor type makes
     * this throw. The log executor is left as it is.
     */
    public static void recycle() {
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) SINGLE_THREAD_POOL).getQueue();
        if (queue != null)
            queue.clear();
        queue = ((ThreadPoolExecutor) COMMON_THREAD_POOL).getQueue();
        if (queue != null)
            queue.clear();
    }
}
