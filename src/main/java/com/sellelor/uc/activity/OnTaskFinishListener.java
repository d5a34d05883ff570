/*
 * Single-method generic callback that receives one typed result value.
 */
package com.sellelor.uc.activity;

/**
 * 异步任务完成后的回调
 */
public interface OnTaskFinishListener<T> {
    void onFinish(T result);
}
