/*
 * Delivers calendar query results to registered subscribers on the main thread, first to full
 * ICalendarEvent subscribers and then to query-only ones.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.event.CalendarEvent;
import com.sellelor.tasksdk.core.event.CalendarEvent.ICalendarEvent;
import com.sellelor.tasksdk.core.event.CalendarEvent.ICalendarQueryEvent;

import java.util.concurrent.CopyOnWriteArrayList;

public class CalendarEventListener implements ICalendarEvent {
	
	private CopyOnWriteArrayList<CalendarEvent.ICalendarQueryEvent> calQueryEvents = new CopyOnWriteArrayList<CalendarEvent.ICalendarQueryEvent>();
	private CopyOnWriteArrayList<CalendarEvent.ICalendarEvent> calEvents = new CopyOnWriteArrayList<CalendarEvent.ICalendarEvent>();

	@Override
	public void onCalendarQueryEvent(final int callId, final ReturnData result) {
		MainThreadUtil.runOnMainThread(new EventRunnable(callId, result) {
			
			@Override
			public void run(int callId, ReturnData result) {
				for(ICalendarEvent listener : calEvents) {
					listener.onCalendarQueryEvent(callId, result);
				}
				for(ICalendarQueryEvent listener : calQueryEvents) {
					listener.onCalendarQueryEvent(callId, result);
				}
			}
		});
	}
	
	public void registerEvent(Object obj) {
		// Because of the else-if, an object implementing ICalendarEvent is never added to
		// calQueryEvents, so it is not called twice for one result. Full subscribers are added
		// without a duplicate check.
		if(obj instanceof ICalendarEvent) {
			calEvents.add((ICalendarEvent)obj);
		}else if(obj instanceof ICalendarQueryEvent) {
			// Query-only subscribers are added once; a repeated register call is ignored.
			if (!calQueryEvents.contains(obj)) {
				calQueryEvents.add((ICalendarQueryEvent)obj);
			}
		}
	}

	/**
	 * Uses the same branch as registerEvent, so the object is removed from the list it was placed
	 * in.
	 */
	public void unregisterEvent(Object obj) {
		if(obj instanceof ICalendarEvent) {
			calEvents.remove((ICalendarEvent)obj);
		}else if(obj instanceof ICalendarQueryEvent) {
			calQueryEvents.remove((ICalendarQueryEvent)obj);
		}
	}

}
