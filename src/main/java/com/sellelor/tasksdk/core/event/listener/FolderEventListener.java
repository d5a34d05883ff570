/*
 * Fans folder results out to registered subscribers on the main thread. Each callback posts an
 * EventRunnable through MainThreadUtil.runOnMainThread. Its run method calls every full
 * IFolderEvent subscriber, then the subscribers of the narrow interface that covers that callback.
 * Subscriber lists are read only when run executes, and copy-on-write lists let a subscriber
 * register or unregister from inside a callback without disturbing the loop in progress.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.event.FolderEvent.IFolderCreateEvent;
import com.sellelor.tasksdk.core.event.FolderEvent.IFolderDeleteEvent;
import com.sellelor.tasksdk.core.event.FolderEvent.IFolderEvent;
import com.sellelor.tasksdk.core.event.FolderEvent.IFolderQueryEvent;
import com.sellelor.tasksdk.core.event.FolderEvent.IFolderUpdateEvent;
import com.sellelor.tasksdk.core.event.FolderEvent.ISingleFolderQueryEvent;

import java.util.concurrent.CopyOnWriteArrayList;

public class FolderEventListener implements IFolderEvent {
	
	/**
	 * Holds objects implementing all of IFolderEvent; registerEvent keeps them out of the narrow
	 * lists, so each event reaches them once per registration.
	 */
	private CopyOnWriteArrayList<IFolderEvent> folderEvents = new CopyOnWriteArrayList<IFolderEvent>();
	private CopyOnWriteArrayList<IFolderCreateEvent> folderCreateEvents = new CopyOnWriteArrayList<IFolderCreateEvent>();
	/**
	 * Shared by two callbacks: name updates and order updates are both delivered to these
	 * subscribers through their separate methods.
	 */
	private CopyOnWriteArrayList<IFolderUpdateEvent> folderUpdateEvents = new CopyOnWriteArrayList<IFolderUpdateEvent>();
	private CopyOnWriteArrayList<IFolderDeleteEvent> folderDeleteEvents = new CopyOnWriteArrayList<IFolderDeleteEvent>();
	private CopyOnWriteArrayList<IFolderQueryEvent> folderQueryEvents = new CopyOnWriteArrayList<IFolderQueryEvent>();
	private CopyOnWriteArrayList<ISingleFolderQueryEvent> singleQueryEvents = new CopyOnWriteArrayList<ISingleFolderQueryEvent>();

	@Override
	public void onFolderCreate(final int callId, final ReturnData rs) {
		
		MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
			
			@Override
			public void run(int callId, ReturnData rs) {
				for(IFolderEvent listener : folderEvents) {
					listener.onFolderCreate(callId, rs);
				}
				for(IFolderCreateEvent listener : folderCreateEvents) {
					listener.onFolderCreate(callId, rs);
				}
			}
		});
		
	}

	@Override
	public void onFolderDelete(final int callId, final ReturnData rs) {
		
		MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
			
			@Override
			public void run(int callId, ReturnData rs) {
				for(IFolderEvent listener : folderEvents) {
					listener.onFolderDelete(callId, rs);
				}
				for(IFolderDeleteEvent listener : folderDeleteEvents) {
					listener.onFolderDelete(callId, rs);
				}
			}
		});

	}

	@Override
	public void onFolderNameUpdate(final int callId, final ReturnData rs) {
		
		MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
			
			@Override
			public void run(int callId, ReturnData rs) {
				for(IFolderEvent listener : folderEvents) {
					listener.onFolderNameUpdate(callId, rs);
				}
				for(IFolderUpdateEvent listener : folderUpdateEvents) {
					listener.onFolderNameUpdate(callId, rs);
				}
			}
		});

	}

	@Override
	public void onFolderOrderUpdate(final int callId, final ReturnData rs) {
		
		MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
			
			@Override
			public void run(int callId, ReturnData rs) {
				for(IFolderEvent listener : folderEvents) {
					listener.onFolderOrderUpdate(callId, rs);
				}
				for(IFolderUpdateEvent listener : folderUpdateEvents) {
					listener.onFolderOrderUpdate(callId, rs);
				}
			}
		});

	}

	@Override
	public void onFolderQuery(final int callId, final ReturnData rs) {
		
		MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
			
			@Override
			public void run(int callId, ReturnData rs) {
				
				// Full subscribers see the query result before IFolderQueryEvent subscribers, the
				// same order every callback here keeps.
				for(IFolderEvent listener : folderEvents) {
					listener.onFolderQuery(callId, rs);
				}
				for(IFolderQueryEvent listener : folderQueryEvents) {
					listener.onFolderQuery(callId, rs);
				}
			}
		});

	}
	
	@Override
	public void onSingleFolderQuery(final int callId, final ReturnData<Folder> rs) {
		// Although rs is typed to Folder here, the runnable is raw, so run receives an untyped
		// ReturnData that is passed on to subscribers unchanged.
		MainThreadUtil.runOnMainThread(new EventRunnable(callId, rs) {
			
			@Override
			public void run(int callId, ReturnData rs) {
				for(IFolderEvent listener : folderEvents) {
					listener.onSingleFolderQuery(callId, rs);
				}
				for(ISingleFolderQueryEvent listener : singleQueryEvents) {
					listener.onSingleFolderQuery(callId, rs);
				}
			}
		});
	}
	
	/**
	 * Routes obj by type: an IFolderEvent goes only into folderEvents. Any other object is added
	 * to each narrow list whose interface it implements; for example, implementing create and
	 * delete together puts it in two lists. No list checks for an existing entry, so a second call
	 * with the same object doubles its notifications.
	 */
	public void registerEvent(Object obj) {
		if(obj instanceof IFolderEvent) {
			folderEvents.add((IFolderEvent)obj);
		}else {
			if (obj instanceof IFolderCreateEvent) {
				folderCreateEvents.add((IFolderCreateEvent)obj);
			}
			
			if (obj instanceof IFolderUpdateEvent) {
				folderUpdateEvents.add((IFolderUpdateEvent)obj);
			}
			
			if (obj instanceof IFolderDeleteEvent) {
				folderDeleteEvents.add((IFolderDeleteEvent)obj);
			}
			
			if (obj instanceof IFolderQueryEvent) {
				folderQueryEvents.add((IFolderQueryEvent)obj);
			}
			
			if (obj instanceof ISingleFolderQueryEvent) {
				singleQueryEvents.add((ISingleFolderQueryEvent)obj);
			}
		}
	}

	/**
	 * Follows the same type split as registerEvent. CopyOnWriteArrayList.remove drops only the
	 * first matching entry, so an object registered twice needs two calls, and removing an object
	 * never added leaves the lists unchanged.
	 */
	public void unregisterEvent(Object obj) {
		if(obj instanceof IFolderEvent) {
			folderEvents.remove((IFolderEvent)obj);
		}else {
			if (obj instanceof IFolderCreateEvent) {
				folderCreateEvents.remove((IFolderCreateEvent)obj);
			}
			if (obj instanceof IFolderUpdateEvent) {
				folderUpdateEvents.remove((IFolderUpdateEvent)obj);
			}
			if (obj instanceof IFolderDeleteEvent) {
				folderDeleteEvents.remove((IFolderDeleteEvent)obj);
			}
			if (obj instanceof IFolderQueryEvent) {
				folderQueryEvents.remove((IFolderQueryEvent)obj);
			}
			if (obj instanceof ISingleFolderQueryEvent) {
				singleQueryEvents.remove((ISingleFolderQueryEvent)obj);
			}
		}
	}

}
