/*
 * Process-wide holder for one INotify; setNotify replaces any earlier one, and notify does nothing
 * until one is set.
 */
package com.velvovik.library.transinterface;

import com.velvovik.library.INotify;

/**
 * 把库、成员、文件的变化通知给宿主应用设置的 INotify
 */
public class INotifyManager {

    private static final INotifyManager INSTANCE = new INotifyManager();

    private INotify mNotify;

    private INotifyManager() {
    }

    public static INotifyManager getInstance() {
        return INSTANCE;
    }

    public void setNotify(INotify notify) {
        // Passing null stops forwarding.
        mNotify = notify;
    }

    public void notify(String type, String jsonString) {
        if (mNotify != null) {
            mNotify.notify(type, jsonString);
        }
    }
}
