/*
 * Relays attention-member query and update results to registered subscribers on the main thread
 * through MainThreadUtil.runOnMainThread. Full IAttentionEvent subscribers are called first, then
 * the single-purpose query or update subscribers. Registration follows the same type split as the
 * other listeners, but the narrow lists reject duplicates.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.event.AttentionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AttentionEventListener implements AttentionEvent.IAttentionEvent {
	
	private CopyOnWriteArrayList<AttentionEvent.IAttentionQueryEvent> attenQueryEvents = new CopyOnWriteArrayList<AttentionEvent.IAttentionQueryEvent>();
	private CopyOnWriteArrayList<AttentionEvent.IAttentionUpdateEvent> attenUpdateEvents = new CopyOnWriteArrayList<AttentionEvent.IAttentionUpdateEvent>();
	private CopyOnWriteArrayList<AttentionEvent.IAttentionEvent> attentionEvents = new CopyOnWriteArrayList<AttentionEvent.IAttentionEvent>();

	@Override
	public void onAttenMemQueryEvent(final int callId,final  ReturnData<List<Member>> result) {
		MainThreadUtil.runOnMainThread(new EventRunnable<List<Member>>(callId, result) {
			
			@Override
			public void run(int callId, ReturnData<List<Member>> result) {
				
				// The full-interface loop runs first, so those subscribers see each result before
				// narrow query subscribers do.
				for(AttentionEvent.IAttentionEvent listener : attentionEvents) {
					listener.onAttenMemQueryEvent(callId, result);
				}
				for(AttentionEvent.IAttentionQueryEvent listener : attenQueryEvents) {
					listener.onAttenMemQueryEvent(callId, result);
				}
			}
		});

	}

	@Override
	public void onAttenMemUpdateEvent(final int callId, final ReturnData result) {
		MainThreadUtil.runOnMainThread(new EventRunnable<Long>(callId, result) {
			
			@Override
			public void run(int callId, ReturnData result) {
				
				for(AttentionEvent.IAttentionEvent listener : attentionEvents) {
					listener.onAttenMemUpdateEvent(callId, result);
				}
				for(AttentionEvent.IAttentionUpdateEvent listener : attenUpdateEvents) {
					listener.onAttenMemUpdateEvent(callId, result);
				}
			}
		});

	}
	
	public void registerEvent(Object obj) {
		// A full IAttentionEvent is added without a contains check, so registering it twice makes
		// it receive each event twice; the narrow lists below check first.
		if(obj instanceof AttentionEvent.IAttentionEvent) {
			attentionEvents.add((AttentionEvent.IAttentionEvent)obj);
		}else {
			// The contains check keeps a query subscriber from being listed twice. Both narrow
			// checks run independently, so one object implementing query and update goes into both
			// lists.
			if (obj instanceof AttentionEvent.IAttentionQueryEvent &&
					!attenQueryEvents.contains(obj)) {
				attenQueryEvents.add((AttentionEvent.IAttentionQueryEvent)obj);
			}
			if (obj instanceof AttentionEvent.IAttentionUpdateEvent && !attenUpdateEvents.contains(obj)) {
				attenUpdateEvents.add((AttentionEvent.IAttentionUpdateEvent)obj);
			}
		}
	}

	/**
	 * Removal follows the same split as registration; since the narrow lists never hold
	 * duplicates, one call fully detaches a narrow subscriber.
	 */
	public void unregisterEvent(Object obj) {
		if(obj instanceof AttentionEvent.IAttentionEvent) {
			attentionEvents.remove((AttentionEvent.IAttentionEvent)obj);
		}else {
			if (obj instanceof AttentionEvent.IAttentionQueryEvent) {
				attenQueryEvents.remove((AttentionEvent.IAttentionQueryEvent)obj);
			}
			if (obj instanceof AttentionEvent.IAttentionUpdateEvent) {
				attenUpdateEvents.remove((AttentionEvent.IAttentionUpdateEvent)obj);
			}
		}
		
	}

}
