package com.sellelor.tasksdk.core.notify;

import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;

/**
 * 消息处理器，按消息的dataSubType分别处理
 */
public interface IProcessor {

    void process(NotifyInternal notify);
}
