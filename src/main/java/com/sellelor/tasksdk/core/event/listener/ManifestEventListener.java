/*
 * Passes manifest results (list and single loads, create, update, delete, member changes, folder
 * and order changes, conf visibility) to registered listeners on the main thread. Every callback
 * packs its callId and result into an EventRunnable, hands it to MainThreadUtil.runOnMainThread,
 * and there calls all full IManifestEvent listeners before the listeners of the narrow interface
 * that covers that callback. Several callbacks share one narrow list: folder, order and disturb
 * updates go to the personal-property list; member add, delete and quit go to the member list;
 * prop update and manifest update go to the update list. registerEvent adds each object at most
 * once per list, and unregisterEvent undoes it.
 */
package com.sellelor.tasksdk.core.event.listener;

import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.ILocal;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.MfMemRelation;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.event.ManifestEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ManifestEventListener implements ManifestEvent.IManifestEvent {
    private static final String TAG = ManifestEventListener.class.getSimpleName();
    /**
     * Holds objects that implement the whole IManifestEvent interface. Such an object is never put
     * in the narrow lists below, so it gets each event exactly once.
     */
    private CopyOnWriteArrayList<ManifestEvent.IManifestEvent> mfEvents = new CopyOnWriteArrayList();
    /**
     * Each narrow list below receives only the callbacks of its interface. An object that
     * implements several narrow interfaces sits in every matching list.
     */
    private CopyOnWriteArrayList<ManifestEvent.IMainListLoadEvent> mainLoadEvents = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList<ManifestEvent.IManifestCreateEvent> mfCreateEvents = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList<ManifestEvent.IManifestUpdateEvent> mfUpdateEvents = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList<ManifestEvent.IManifestDeleteEvent> mfDeleteEvents = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList<ManifestEvent.IMFMembersLoadEvent> mfMemLoadEvents = new CopyOnWriteArrayList();
    /**
     * Shared by onMfUpdateFolder, onMfUpdateOrder and onMfUpdateDisturb.
     */
    private CopyOnWriteArrayList<ManifestEvent.IMFPersonalPropertyEvent> mfPersonlEvents = new CopyOnWriteArrayList();
    /**
     * Shared by onMfMemAdd, onMfMemDel and onMfMemQuit.
     */
    private CopyOnWriteArrayList<ManifestEvent.IManifestMemEvent> mfMemEvents = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList<ManifestEvent.IManifestListLoadEvent> mfListLoadEvents = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList<ManifestEvent.IManifestLoadEvent> mfLoadEvents = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList<ManifestEvent.IManifestListManagerLoadEvent> mfListManagerLoadEvent = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList<ManifestEvent.IFolderManifestOrderUpdateEvent> folderManifestOrderUpdateEvents = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList<ManifestEvent.ICanShowConfEvent> canShowConfEvents = new CopyOnWriteArrayList();


    @Override
    public void onMainListLoad(final int callId, final ReturnData result) {
        // A raw EventRunnable is used here and in most callbacks below, so run receives an untyped
        // ReturnData and passes it on unchanged. The loops use run's own parameters, which shadow
        // the method's.
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, result) {
            @Override
            public void run(int callId, ReturnData result) {
                // The lists are read when the runnable runs on the main thread, not when the
                // callback arrives. A listener removed in the meantime is skipped.
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onMainListLoad(callId, result);
                }

                // Each loop walks a snapshot of its copy-on-write list, so listeners may register
                // or unregister from inside a callback without a ConcurrentModificationException;
                // the change applies from the next event.
                for (ManifestEvent.IMainListLoadEvent event : mainLoadEvents) {
                    event.onMainListLoad(callId, result);
                }
            }
        });
    }

    @Override
    public void onManifestCreate(final int callId, final ReturnData result) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, result) {
            @Override
            public void run(int callId, ReturnData result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onManifestCreate(callId, result);
                }

                for (ManifestEvent.IManifestCreateEvent event : mfCreateEvents) {
                    event.onManifestCreate(callId, result);
                }
            }
        });
    }

    /**
     * This callback and onManifestListManagerLoad both carry a member list, but they go to
     * different narrow lists.
     */
    @Override
    public void onMFMembersLoad(final int callId, final ReturnData<List<Member>> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<List<Member>>(callId, result) {
            @Override
            public void run(int callId, ReturnData<List<Member>> result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onMFMembersLoad(callId, result);
                }

                for (ManifestEvent.IMFMembersLoadEvent event : mfMemLoadEvents) {
                    event.onMFMembersLoad(callId, result);
                }
            }
        });
    }

    @Override
    public void onMfUpdateFolder(final int callId, final ReturnData<UpdateReturnValue> result) {

        // The folder, order and disturb callbacks differ only in the method invoked; all three
        // notify mfPersonlEvents after mfEvents.
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, result) {
            @Override
            public void run(int callId, ReturnData result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onMfUpdateFolder(callId, result);
                }

                // A personal-property listener receives all three personal updates, so it must
                // implement each of those methods.
                for (ManifestEvent.IMFPersonalPropertyEvent event : mfPersonlEvents) {
                    event.onMfUpdateFolder(callId, result);
                }
            }
        });
    }

    @Override
    public void onMfUpdateOrder(final int callId, final ReturnData<UpdateReturnValue> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, result) {
            @Override
            public void run(int callId, ReturnData result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onMfUpdateOrder(callId, result);
                }
                for (ManifestEvent.IMFPersonalPropertyEvent event : mfPersonlEvents) {
                    event.onMfUpdateOrder(callId, result);
                }

            }
        });
    }

    @Override
    public void onMfUpdateDisturb(final int callId, final ReturnData<UpdateReturnValue> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, result) {
            @Override
            public void run(int callId, ReturnData result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onMfUpdateDisturb(callId, result);
                }
                for (ManifestEvent.IMFPersonalPropertyEvent event : mfPersonlEvents) {
                    event.onMfUpdateDisturb(callId, result);
                }
            }
        });

    }

    @Override
    public void onManifestDelete(final int callId, final ReturnData<String> result) {
        // Delete results carry a String rather than a Manifest.
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, result) {
            @Override
            public void run(int callId, ReturnData result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onManifestDelete(callId, result);
                }

                for (ManifestEvent.IManifestDeleteEvent event : mfDeleteEvents) {
                    event.onManifestDelete(callId, result);
                }
            }
        });

    }

    @Override
    public void onMfListLoad(final int callId, final ReturnData<List<ILocal>> result) {
        // The payload is a list of ILocal items rather than Manifest objects.
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, result) {
            @Override
            public void run(int callId, ReturnData result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onMfListLoad(callId, result);
                }

                for (ManifestEvent.IManifestListLoadEvent event : mfListLoadEvents) {
                    event.onMfListLoad(callId, result);
                }
            }
        });
    }

    @Override
    public void onMfMemAdd(final int callId, final ReturnData<UpdateReturnValue<long[]>> result) {
        // Add results wrap a long array inside UpdateReturnValue, while delete and quit below
        // carry an MfMemRelation. All three reach the same mfMemEvents listeners.
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, result) {
            @Override
            public void run(int callId, ReturnData result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onMfMemAdd(callId, result);
                }

                for (ManifestEvent.IManifestMemEvent event : mfMemEvents) {
                    event.onMfMemAdd(callId, result);
                }
            }
        });
    }

    @Override
    public void onMfMemDel(final int callId, final ReturnData<MfMemRelation> result) {
        // Same listener lists as onMfMemAdd, with a different method invoked.
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, result) {
            @Override
            public void run(int callId, ReturnData result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onMfMemDel(callId, result);
                }

                for (ManifestEvent.IManifestMemEvent event : mfMemEvents) {
                    event.onMfMemDel(callId, result);
                }
            }
        });
    }

    @Override
    public void onMfMemQuit(final int callId, final ReturnData<MfMemRelation> result) {
        // Same as onMfMemDel, but onMfMemQuit is called on each listener.
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, result) {
            @Override
            public void run(int callId, ReturnData result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onMfMemQuit(callId, result);
                }

                for (ManifestEvent.IManifestMemEvent event : mfMemEvents) {
                    event.onMfMemQuit(callId, result);
                }
            }
        });
    }

    @Override
    public void onMfPropUpdate(final int callId, final ReturnData<UpdateReturnValue> result) {
        // Property updates go to the update list, the same list onMfUpdate uses.
        MainThreadUtil.runOnMainThread(new EventRunnable(callId, result) {
            @Override
            public void run(int callId, ReturnData result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onMfPropUpdate(callId, result);
                }

                // An update listener receives both onMfPropUpdate and onMfUpdate callbacks.
                for (ManifestEvent.IManifestUpdateEvent event : mfUpdateEvents) {
                    event.onMfPropUpdate(callId, result);
                }
            }
        });
    }

    @Override
    public void onFolderManifestOrderUpdate(final int callId, final ReturnData<List<Manifest>> result) {
        // Typed EventRunnable here, so run sees ReturnData of a Manifest list.
        MainThreadUtil.runOnMainThread(new EventRunnable<List<Manifest>>(callId, result) {
            @Override
            public void run(int callId, ReturnData<List<Manifest>> result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onFolderManifestOrderUpdate(callId, result);
                }

                for (ManifestEvent.IFolderManifestOrderUpdateEvent event : folderManifestOrderUpdateEvents) {
                    event.onFolderManifestOrderUpdate(callId, result);
                }
            }
        });
    }

    @Override
    public void onManifestLoad(final int callId, final ReturnData<Manifest> result) {
        MainThreadUtil.runOnMainThread(new EventRunnable<Manifest>(callId, result) {
            @Override
            public void run(int callId, ReturnData<Manifest> result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onManifestLoad(callId, result);
                }

                for (ManifestEvent.IManifestLoadEvent event : mfLoadEvents) {
                    event.onManifestLoad(callId, result);
                }
            }
        });
    }

    @Override
    public void onMfUpdate(final int callId, final ReturnData<Manifest> result) {
        // Shares mfUpdateEvents with onMfPropUpdate but carries a full Manifest.
        MainThreadUtil.runOnMainThread(new EventRunnable<Manifest>(callId, result) {
            @Override
            public void run(int callId, ReturnData<Manifest> result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onMfUpdate(callId, result);
                }

                for (ManifestEvent.IManifestUpdateEvent event : mfUpdateEvents) {
                    event.onMfUpdate(callId, result);
                }
            }
        });
    }

    @Override
    public void onManifestListManagerLoad(final int callId, final ReturnData<List<Member>> result) {
        // Members here come from a loaded manifest list manager, and they go to
        // mfListManagerLoadEvent, not to mfMemLoadEvents.
        MainThreadUtil.runOnMainThread(new EventRunnable<List<Member>>(callId, result) {
            @Override
            public void run(int callId, ReturnData<List<Member>> result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onManifestListManagerLoad(callId, result);
                }

                // This loop has no braces and covers only the next statement.
                for (ManifestEvent.IManifestListManagerLoadEvent event : mfListManagerLoadEvent)
                    event.onManifestListManagerLoad(callId, result);
            }
        });
    }

    @Override
    public void onCanShowConf(final int callId, final ReturnData<Boolean> result) {
        // The result is a Boolean wrapped in ReturnData.
        MainThreadUtil.runOnMainThread(new EventRunnable<Boolean>(callId, result) {
            @Override
            public void run(int callId, ReturnData<Boolean> result) {
                for (ManifestEvent.IManifestEvent event : mfEvents) {
                    event.onCanShowConf(callId, result);
                }

                // As at the previous loop, this loop has no braces and covers only the next
                // statement.
                for (ManifestEvent.ICanShowConfEvent event : canShowConfEvents)
                    event.onCanShowConf(callId, result);
            }
        });
    }

    /**
     * Which lists an object joins depends on the interfaces it implements. Null, or an object that
     * implements none of them, is ignored.
     */
    public void registerEvent(Object obj) {
        if (obj instanceof ManifestEvent.IManifestEvent) {
            // The contains check makes registration idempotent, so calling it twice with the same
            // object still gives one notification per event. The check and the add are two
            // separate steps, not one atomic step.
            if (!mfEvents.contains(obj)) {
                mfEvents.add((ManifestEvent.IManifestEvent) obj);
            }
        } else {
            // In this branch each test is independent, so an object that implements, for example,
            // both the create and delete interfaces is added to both lists.
            if (obj instanceof ManifestEvent.IMainListLoadEvent) {
                if (!mainLoadEvents.contains(obj)) {
                    mainLoadEvents.add((ManifestEvent.IMainListLoadEvent) obj);
                }
            }
            if (obj instanceof ManifestEvent.IManifestCreateEvent) {
                if (!mfCreateEvents.contains(obj)) {
                    mfCreateEvents.add((ManifestEvent.IManifestCreateEvent) obj);
                }
            }
            if (obj instanceof ManifestEvent.IManifestUpdateEvent) {
                if (!mfUpdateEvents.contains(obj)) {
                    mfUpdateEvents.add((ManifestEvent.IManifestUpdateEvent) obj);
                }
            }
            if (obj instanceof ManifestEvent.IManifestDeleteEvent) {
                if (!mfDeleteEvents.contains(obj)) {
                    mfDeleteEvents.add((ManifestEvent.IManifestDeleteEvent) obj);
                }
            }
            if (obj instanceof ManifestEvent.IMFMembersLoadEvent) {
                if (!mfMemLoadEvents.contains(obj)) {
                    mfMemLoadEvents.add((ManifestEvent.IMFMembersLoadEvent) obj);
                }
            }
            // One personal-property listener subscribes to the folder, order and disturb callbacks
            // together.
            if (obj instanceof ManifestEvent.IMFPersonalPropertyEvent) {
                if (!mfPersonlEvents.contains(obj)) {
                    mfPersonlEvents.add((ManifestEvent.IMFPersonalPropertyEvent) obj);
                }
            }
            if (obj instanceof ManifestEvent.IFolderManifestOrderUpdateEvent) {
                if (!folderManifestOrderUpdateEvents.contains(obj)) {
                    folderManifestOrderUpdateEvents.add((ManifestEvent.IFolderManifestOrderUpdateEvent) obj);
                }
            }
            // Member listeners receive add, delete and quit alike.
            if (obj instanceof ManifestEvent.IManifestMemEvent) {
                if (!mfMemEvents.contains(obj)) {
                    mfMemEvents.add((ManifestEvent.IManifestMemEvent) obj);
                }
            }
            if (obj instanceof ManifestEvent.IManifestListLoadEvent) {
                if (!mfListLoadEvents.contains(obj)) {
                    mfListLoadEvents.add((ManifestEvent.IManifestListLoadEvent) obj);
                }
            }
            if (obj instanceof ManifestEvent.IManifestLoadEvent) {
                if (!mfLoadEvents.contains(obj)) {
                    mfLoadEvents.add((ManifestEvent.IManifestLoadEvent) obj);
                }
            }
            if (obj instanceof ManifestEvent.IManifestListManagerLoadEvent) {
                if (!mfListManagerLoadEvent.contains(obj)) {
                    mfListManagerLoadEvent.add((ManifestEvent.IManifestListManagerLoadEvent) obj);
                }
            }
            // This is the last narrow interface checked; an object that matches none of these
            // tests is not stored anywhere.
            if (obj instanceof ManifestEvent.ICanShowConfEvent) {
                if (!canShowConfEvents.contains(obj)) {
                    canShowConfEvents.add((ManifestEvent.ICanShowConfEvent) obj);
                }
            }
        }
    }

    /**
     * Mirrors registerEvent, so each object is removed only from the lists it could have joined.
     * Because registerEvent never stores duplicates, one remove call per list is enough.
     */
    public void unregisterEvent(Object obj) {
        if (obj instanceof ManifestEvent.IManifestEvent) {
            // A full-interface object is looked for only in mfEvents, matching where registerEvent
            // placed it.
            mfEvents.remove(obj);
        } else {
            // The checks run in a different order than in registerEvent, which has no effect since
            // each removal is independent.
            if (obj instanceof ManifestEvent.IMainListLoadEvent) {
                mainLoadEvents.remove(obj);
            }
            if (obj instanceof ManifestEvent.IManifestCreateEvent) {
                mfCreateEvents.remove(obj);
            }
            if (obj instanceof ManifestEvent.IManifestUpdateEvent) {
                mfUpdateEvents.remove(obj);
            }
            if (obj instanceof ManifestEvent.IManifestDeleteEvent) {
                mfDeleteEvents.remove(obj);
            }
            if (obj instanceof ManifestEvent.IMFMembersLoadEvent) {
                mfMemLoadEvents.remove(obj);
            }
            if (obj instanceof ManifestEvent.IManifestListLoadEvent) {
                mfListLoadEvents.remove(obj);
            }
            if (obj instanceof ManifestEvent.IManifestMemEvent) {
                mfMemEvents.remove(obj);
            }
            if (obj instanceof ManifestEvent.IMFPersonalPropertyEvent) {
                mfPersonlEvents.remove(obj);
            }
            if (obj instanceof ManifestEvent.IFolderManifestOrderUpdateEvent) {
                folderManifestOrderUpdateEvents.remove(obj);
            }
            if (obj instanceof ManifestEvent.IManifestLoadEvent) {
                mfLoadEvents.remove(obj);
            }
            if (obj instanceof ManifestEvent.IManifestListManagerLoadEvent) {
                mfListManagerLoadEvent.remove(obj);
            }
            // Removing an object that was never registered leaves the list unchanged.
            if (obj instanceof ManifestEvent.ICanShowConfEvent) {
                canShowConfEvents.remove(obj);
            }
        }
    }
}
