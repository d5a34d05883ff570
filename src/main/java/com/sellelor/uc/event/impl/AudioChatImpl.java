/*
 * Process-wide hub for audio and video call events. Message handling code gets the single
 * AudioChatEventListener through getInstance().getAudioChatEventListener() and calls its
 * IAudioChatEvent methods. Each call is forwarded, in registration order, to every listener
 * registered at that moment. notifyLastCallInvite separately starts a task that fetches a user's
 * most recent call invitation.
 */
package com.sellelor.uc.event.impl;

import com.sellelor.uc.activity.call.GetLastCallInviteTask;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.event.IAudioChatEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 音视频通话事件分发：消息处理器把事件交给这里，再转给已注册的监听者
 */
public class AudioChatImpl {

    private static AudioChatImpl instance;

    /**
     * Created once with the singleton, so every caller shares one listener list.
     */
    private final AudioChatEventListener eventListener = new AudioChatEventListener();

    private AudioChatImpl() {
    }

    /**
     * Synchronized lazy creation so that concurrent first calls share one instance.
     */
    public static synchronized AudioChatImpl getInstance() {
        if (instance == null) {
            instance = new AudioChatImpl();
        }
        return instance;
    }

    public AudioChatEventListener getAudioChatEventListener() {
        return eventListener;
    }

    /**
     * 上线后拉取最近一次通话邀请
     */
    public static void notifyLastCallInvite(int userId) {
        GetLastCallInviteTask task = new GetLastCallInviteTask(null);
        // Runs on ThreadPool.COMMON_THREAD_POOL rather than AsyncTask's default executor, with the
        // user id as the only parameter.
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, Integer.valueOf(userId));
    }

    /**
     * 事件监听者列表，本身也是事件接收方
     */
    public static class AudioChatEventListener implements IAudioChatEvent {

        /**
         * Copy-on-write, so listeners can register or unregister on other threads while an event
         * is being dispatched. Each loop walks a snapshot, so a listener removed mid-dispatch may
         * still get the current event.
         */
        private final CopyOnWriteArrayList<IAudioChatEvent> listeners = new CopyOnWriteArrayList<IAudioChatEvent>();

        public void registerEventListener(IAudioChatEvent listener) {
            // Duplicates are found by equals(), so registering the same listener twice still
            // delivers each event once. Null is ignored.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void unregisterEventListener(IAudioChatEvent listener) {
            listeners.remove(listener);
        }

        @Override
        public void OnAudioChatInvitationReceived(Message msg) {
            // No exception is caught here, so a listener that throws stops delivery to the
            // listeners after it.
            for (IAudioChatEvent listener : listeners) {
                listener.OnAudioChatInvitationReceived(msg);
            }
        }

        @Override
        public void OnAudioChatAccepted(Message msg) {
            for (IAudioChatEvent listener : listeners) {
                listener.OnAudioChatAccepted(msg);
            }
        }

        @Override
        public void OnAudioChatRejected(Message msg) {
            for (IAudioChatEvent listener : listeners) {
                listener.OnAudioChatRejected(msg);
            }
        }

        @Override
        public void OnAudioChatStopped(Message msg) {
            for (IAudioChatEvent listener : listeners) {
                listener.OnAudioChatStopped(msg);
            }
        }

        @Override
        public void OnAudioChatBlockCall(Message msg) {
            for (IAudioChatEvent listener : listeners) {
                listener.OnAudioChatBlockCall(msg);
            }
        }

        @Override
        public void OnAudioChatCancelCall(Message msg) {
            for (IAudioChatEvent listener : listeners) {
                listener.OnAudioChatCancelCall(msg);
            }
        }

        @Override
        public void OnAudioChatRecentCall(Message msg) {
            for (IAudioChatEvent listener : listeners) {
                listener.OnAudioChatRecentCall(msg);
            }
        }

        @Override
        public void onAudioGroupAddSync(Message msg) {
            for (IAudioChatEvent listener : listeners) {
                listener.onAudioGroupAddSync(msg);
            }
        }
    }
}
