package com.sellelor.tasksdk.ui.task;

/**
 * 任务详情与任务聊天页面向宿主页面回调的操作
 */
public interface OnTaskActionListener {

    /**
     * 隐藏任务详情
     */
    void onTaskDetailHide();

    /**
     * 任务已被删除
     */
    void onTaskCheckDelete();
}
