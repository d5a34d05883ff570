package com.sellelor.tasksdk.core.entity;

import java.util.Arrays;

/**
 * 复制操作的返回值
 */
public class CopyOperateReturnValue {
    public byte action;         // 操作类型
    public String[] uidArr;     // 被复制对象的uid列表
    public boolean isRelevance; // 是否关联原任务
    public String newMfName;    // 目标清单名称

    public CopyOperateReturnValue(byte action, String[] uidArr, boolean isRelevance, String newMfName) {
        this.action = action;
        this.uidArr = uidArr;
        this.isRelevance = isRelevance;
        this.newMfName = newMfName;
    }

    @Override
    public String toString() {
        return "CopyOperateReturnValue{" +
                "action=" + action +
                ", uidArr=" + Arrays.toString(uidArr) +
                ", isRelevance=" + isRelevance +
                ", newMfName='" + newMfName + '\'' +
                '}';
    }
}
