package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.MfThird;

/**
 * 第三方清单事件
 *
 */
public class MfThirdEvent {

    public interface IMfThirdEvent extends IMfThirdCreateEvent, IMfThirdDeleteEvent, IMfThirdGetEvent,
            IMfThirdGetLocalEvent, IMfThirdRefreshEvent {}

    public interface IMfThirdCreateEvent {
        void onMfThirdCreate(int callId, ReturnData<MfThird> rs);
    }

    public interface IMfThirdDeleteEvent {
        void onMfThirdDelete(int callId, ReturnData<String> rs);
    }

    public interface IMfThirdGetEvent {
        void onMfThirdGet(int callId, ReturnData<MfThird> rs);
    }

    public interface IMfThirdGetLocalEvent {
        void onMfThirdGetLocal(int callId, ReturnData<MfThird> rs);
    }

    public interface IMfThirdRefreshEvent {
        void onMfThirdRefresh(int callId, ReturnData<String> rs);
    }
}
