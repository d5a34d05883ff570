package com.sellelor.tasksdk.core.entity;

/**
 * 更新操作的返回值：操作类型、被更新对象的uid及更新后的值
 */
public class UpdateReturnValue<T> {
    public byte action;     // 操作类型
    public String uid;      // 被更新对象的uid
    public T value;         // 更新后的值

    public UpdateReturnValue(byte action, String uid, T value) {
        this.action = action;
        this.uid = uid;
        this.value = value;
    }

    @Override
    public String toString() {
        return "UpdateReturnValue{" +
                "action=" + action +
                ", uid='" + uid + '\'' +
                ", value=" + value +
                '}';
    }
}
