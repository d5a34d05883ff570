/*
 * Holds app-wide executors, each with its own size and queue, so work of one kind waits only
 * behind work of the same kind. executeAsyncTask routes a task to a given pool or to the common
 * pool, and recycle drops tasks still waiting in the message and app-center pools.
 */
package com.sellelor.uc.base.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executor工具类，用于执行独立于UI线程的Task
 */
public class ThreadPool {
	
	public final static Executor LOG_THREAD_POOL = Executors.newSingleThreadExecutor();
	/**
	 * With no core threads and at most one thread, tasks run one at a time in submission order,
	 * and the thread exits after 10 seconds idle.
	 */
	public static Executor CHANNEL_THREAD_POOL = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue(10000));
	/**
	 * A ThreadPoolExecutor adds threads past its core size only when its queue is full, so this
	 * pool runs on one thread until 10000 tasks are waiting.
	 */
	public final static Executor MSG_THREAD_POOL = new ThreadPoolExecutor(1, 5, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(10000));
	private static final int KEEP_ALIVE = 1;
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	/**
	 * With 4 processors this gives 5 core threads, up to 9 threads and a 1000-slot queue; once the
	 * queue is full and 9 threads are busy, execute throws RejectedExecutionException. Threads are
	 * named "AsyncTask #1", "AsyncTask #2" and so on.
	 */
	public final static Executor COMMON_THREAD_POOL = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue(1000), new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
		}
	});

	public final static Executor AVATAR_THREAD_POOL = new ThreadPoolExecutor(0, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue(1000));

	public static final Executor YUNKU_THREAD_POOL = new ThreadPoolExecutor(0, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(10000));

	public final static int BITMAP_THREAD_MAX = 3;

	public static final Executor EXCHANGE_SYNC_THREAD_POOL = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue(10000));

	public final static Executor APPCENTER_THREAD_POOL = new ThreadPoolExecutor(1, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue(100));
	/**
	 * 使用公共线程池执行任务
	 */
	public static void executeAsyncTask(Runnable task) {
		COMMON_THREAD_POOL.execute(task);
	}
	
	/**
	 * 使用指定的线程池执行任务, 未指定时使用公共线程池
	 * 
	 * @param task
	 * @param threadPool
	 */
	public static void executeAsyncTask(Runnable task, Executor threadPool) {
		if (threadPool != null)
			threadPool.execute(task);
		else
			COMMON_THREAD_POOL.execute(task);
	}

	/**
	 * 清空消息线程池与应用中心线程池中等待执行的任务
	 */
	public static void recycle(){
		// Only queued tasks are removed and running ones finish; the casts hold because both
		// fields are built as ThreadPoolExecutor.
		BlockingQueue taskQueue = ((ThreadPoolExecutor)MSG_THREAD_POOL).getQueue();
		if (taskQueue != null)
			taskQueue.clear();

		taskQueue = ((ThreadPoolExecutor)APPCENTER_THREAD_POOL).getQueue();
		if (taskQueue != null)
			taskQueue.clear();
	}
}
