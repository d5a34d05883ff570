package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.common.ReturnData;

/**
 * 任务日程事件
 *
 */
public class CalendarEvent {

    public interface ICalendarEvent extends ICalendarQueryEvent {}

    public interface ICalendarQueryEvent {
        void onCalendarQueryEvent(int callId, ReturnData result);
    }
}
