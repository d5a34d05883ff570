package com.sellelor.tasksdk.core.service;

/**
 * 数据同步服务
 */
public interface ISyncService {

    boolean isSyncDown();

    int syncDown();

    int syncUp();

    int syncMsgUp();

    int syncUpAndDown();

    int syncDownSpecial(byte[] dataTypeContainer);
}
