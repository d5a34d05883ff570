package com.sellelor.tasksdk.core.service;

import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import java.util.List;

/**
 * 消息发送队列
 */
public interface IMessageQueue {

    void deliverMessage(String notifyUid);

    boolean isMessageSending(String notifyUid);

    boolean cancelDeliver(String notifyUid);

    void putSendingQueue(List<NotifyInternal> messageList);

    void clearSendingQueue();

    List<String> pullDeliveredMessage(int pageCount);

    NotifyInternal pullSendingQueue(long notifyInternalId);
}
