/*
 * Wraps a unit of work with its arguments so it can be sent to the thread pool, and can chain a
 * follow-up Runnable. execute hands the task to ThreadPool.executeAsyncTask. run then calls the
 * abstract run(params) and, only if that returns without throwing, passes uiTask to
 * TimerUtil.execute.
 */
package com.sellelor.uc.base.util;

/**
 * UCTask
 * 将任务放入线程池执行，执行完毕后可执行另一个任务
 */
public abstract class UCTask<T> implements Runnable {
    private static final String TAG = "UCTask";

    private Runnable uiTask;                  // 执行体执行完毕后，执行另一个任务
    private T[] params;                       // 可变长参数,也可以用数组形式

    /**
     * 新建一个任务
     */
    public UCTask(T... params) {
        this.params = params;
    }

    public UCTask(Runnable uiTask, T... params) {
        this(params);
        this.uiTask = uiTask;
    }


    @Override
    public final void run() {
        run(params);   // this method is asynchronized,在子线程中执行
        if (uiTask != null) {
            TimerUtil.execute(uiTask);
        }
    }

    /**
     * 执行任务执行体的抽象方法
     */
    public abstract void run(T... params);


    public void execute() {
        ThreadPool.executeAsyncTask(this);
    }
}
