package com.sellelor.tasksdk.core.event;

/**
 * 系统事件
 *
 */
public class SystemEvent {

    public interface ISystemEvent extends INetworkEvent {}

    public interface INetworkEvent {
        void onNetworkChange();
    }
}
