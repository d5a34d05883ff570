package com.sellelor.tasksdk.core.entity;

/**
 * 本地数据对象，以uid作为本地标识
 */
public interface ILocal {

    String getLocalID();

    void setLocalID(String id);
}
