package com.sellelor.library.im.listener;

/**
 * 异步任务完成后的回调
 */
public interface OnTaskFinishListener<T> extends com.sellelor.uc.activity.OnTaskFinishListener<T> {
}
