/*
 * Generic callback that receives a typed result and an untyped companion object.
 */
package com.sellelor.uc.activity;

/**
 * 异步任务完成后的回调，带调用方传入的参数
 */
public interface OnAsyncTaskFinishListener<T> {
    void onFinish(T result, Object param);
}
