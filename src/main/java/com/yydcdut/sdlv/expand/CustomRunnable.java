/*
 * Runnable that stores an argument array at construction and hands it to the subclass's run(T...)
 * each time run() executes.
 */
package com.yydcdut.sdlv.expand;

/**
 * 携带参数的Runnable，执行时把构造时传入的参数交给run(T...)
 */
public abstract class CustomRunnable<T> implements Runnable {

    private final T[] params;

    public CustomRunnable(T[] params) {
        this.params = params;
    }

    @Override
    public void run() {
        run(params);
    }

    public abstract void run(T... params);
}
