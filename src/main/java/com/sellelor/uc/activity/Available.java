/*
 * Generic predicate: isAvailable reports whether an item passes a filter.
 */
package com.sellelor.uc.activity;

/**
 * 过滤条件：判断对象是否满足条件
 */
public interface Available<T> {
    boolean isAvailable(T t);
}
