package com.sellelor.tasksdk.core.entity.internal;

/**
 * 需要与服务端同步的内部数据对象
 */
public interface Internal {

    /**
     * 数据ID（internal_id）
     */
    long getDataId();

    /**
     * 同步操作类型
     */
    byte getAction();

    /**
     * 同步任务标识
     */
    long getJobId();

    /**
     * 数据类型
     */
    byte getDataType();

    /**
     * 更新时间
     */
    long getUpdateTime();

    /**
     * 是否不发送消息：0发送，1不发送
     */
    int getNoSendMsg();

    void convertUTCTimeToLocal();

    void convertLocalTimeToUTC();
}
