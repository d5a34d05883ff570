/*
 * Exposes the base library's last-in-first-out blocking queue under this package, passing only the
 * capacity through.
 */
package com.sellelor.uc.base.util;

/**
 * 后进先出的阻塞队列，同基础库的BlockingLifoQueue
 */
public class BlockingLifoQueue<T> extends com.sellelor.base.local.BlockingLifoQueue<T> {

    public BlockingLifoQueue(int capacity) {
        super(capacity);
    }
}
