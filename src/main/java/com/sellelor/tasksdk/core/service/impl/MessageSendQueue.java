/*
 * Tracks outgoing notify messages in two thread-safe lists: a pool of NotifyInternal objects being
 * sent, and a queue of uids waiting to be delivered. deliverMessage queues a uid only when it is
 * neither pooled nor already queued, then asks the sync service to push messages up.
 * pullDeliveredMessage drains queued uids in pages, putSendingQueue fills the pool, and
 * pullSendingQueue finds a pooled message by internal id without removing it. Both lists are
 * CopyOnWriteArrayList, so loops walk a snapshot and concurrent adds never break them.
 */
package com.sellelor.tasksdk.core.service.impl;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.core.service.IMessageQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageSendQueue implements IMessageQueue {

    private static final String TAG = MessageSendQueue.class.getSimpleName();

    // sending notify messages
    private CopyOnWriteArrayList<NotifyInternal> sendingPool;

    // delivered(sent) message's uid, only for temp store, to avoid repeat send alot of same message
    private CopyOnWriteArrayList<String> deliverQueue;

    public MessageSendQueue() {
        sendingPool = new CopyOnWriteArrayList<>();
        deliverQueue = new CopyOnWriteArrayList<>();
    }

    @Override
    public void deliverMessage(String notifyUid) {
        // A uid already in the sending pool is ignored silently, with no log and no sync trigger.
        if (!isInSendingPool(notifyUid)) {
            // add the message to delivering queue unless it is already waiting
            if (!deliverQueue.addIfAbsent(notifyUid)) {
                LogUtil.i(TAG, "deliverMessage->notifyUid already exist: %s", notifyUid);
                return;
            }

            //触发消息发送
            ServiceFactory.instance().getSyncService().syncMsgUp();

            LogUtil.d(TAG, "deliverMessage, notifyUid: %s", notifyUid);
        }
    }

    @Override
    public boolean isMessageSending(String notifyUid) {
        // Unlike isInSendingPool, the queue check here has no empty test, so an empty uid is
        // looked up in the queue as is.
        return isInSendingPool(notifyUid) || deliverQueue.contains(notifyUid);
    }

    private boolean isInSendingPool(String notifyUid) {
        boolean ret = false;
        // Null or empty uids never match; otherwise the loop stops at the first pooled message
        // whose local id equals the uid.
        if (!TxtUtil.isEmpty(notifyUid)) {
            for (NotifyInternal msg : sendingPool) {

                if (notifyUid.equals(msg.getLocalID())) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    public boolean cancelDeliver(String notifyUid) {
        LogUtil.i(TAG, "putSendingQueue, notifyUid: %s", notifyUid);
        // Returns false when the uid is not queued, for instance after pullDeliveredMessage has
        // already taken it; the sending pool is not touched.
        return deliverQueue.remove(notifyUid);
    }

    @Override
    public void putSendingQueue(List<NotifyInternal> messageList) {
        // An empty list is a no-op; the messages are appended, so nothing stops the same message
        // being pooled twice.
        if (!messageList.isEmpty()) {
            sendingPool.addAll(messageList);
            LogUtil.d(TAG, "putSendingQueue, size: %d", messageList.size());
        }
    }

    @Override
    public void clearSendingQueue() {
        sendingPool.clear();
        LogUtil.d(TAG, "clearSendingQueue");
    }

    @Override
    public List<String> pullDeliveredMessage(int pageCount) {
        List<String> list;
        if (deliverQueue.isEmpty()) {
            list = new ArrayList<>(0);
        } else {
            // A non-positive page size falls back to 10 and is then capped by the queue size: with
            // 4 queued uids and pageCount 0 the page holds all 4, with 25 queued and pageCount 10
            // it holds the first 10 in insertion order.
            if (pageCount <= 0) {
                pageCount = 10;
            }

            // if valid size less than pageCount
            pageCount = (deliverQueue.size() < pageCount) ? deliverQueue.size() : pageCount;
            list = new ArrayList<>(pageCount);
            // The iterator walks a snapshot, so uids added meanwhile are not copied; the later
            // removeAll drops only the copied uids by value, leaving newer arrivals queued.
            Iterator<String> iterator = deliverQueue.iterator();
            for (int i = 0; i < pageCount && iterator.hasNext(); i++) {
                list.add(iterator.next());
            }

            // remove items from the queue
            deliverQueue.removeAll(list);
            LogUtil.d(TAG, "pullDeliveredMessage: pageCount = %d, realSize = %d", pageCount, list.size());
        }

        return list;
    }

    @Override
    public NotifyInternal pullSendingQueue(long notifyInternalId) {
        for (NotifyInternal message : sendingPool) {
            // Matches on internalId and returns the message while leaving it in the pool; null
            // when nothing matches.
            if (notifyInternalId == message.internalId) {
                return message;
            }
        }

        return null;
    }
}
