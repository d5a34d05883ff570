package com.sellelor.tasksdk.core.entity;

import java.util.Arrays;

/**
 * 批量操作的返回值：操作类型、被操作对象的uid列表及更新后的值
 */
public class BatchReturnValue<T> {
    public byte action;     // 操作类型
    public String[] uidArr; // 被操作对象的uid列表
    public T value;         // 更新后的值

    public BatchReturnValue(byte action, String[] uidArr, T value) {
        this.action = action;
        this.uidArr = uidArr;
        this.value = value;
    }

    @Override
    public String toString() {
        return "BatchReturnValue{" +
                "action=" + action +
                ", uidArr=" + Arrays.toString(uidArr) +
                ", value=" + value +
                '}';
    }
}
