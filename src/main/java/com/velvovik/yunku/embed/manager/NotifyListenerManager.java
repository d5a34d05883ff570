/*
 * Singleton through which the host app installs its own log, change-notification and
 * image-fetching callbacks into the embedded library's shared holders. Each setter only forwards
 * its argument. The instance is created when the class loads, and creating it also registers
 * EmbedUtil as the library's method handler. That registration therefore happens once, before any
 * setter can run.
 */
package com.velvovik.yunku.embed.manager;

import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.library.ILog;
import com.velvovik.library.INotify;
import com.velvovik.library.imageutils.IImage;
import com.velvovik.library.transinterface.IMethodManager;
import com.velvovik.library.transinterface.INotifyManager;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.yunku.embed.internal.EmbedUtil;

/**
 * 宿主应用设置给嵌入库的监听：日志、变化通知、头像
 */
public class NotifyListenerManager {

    private static final NotifyListenerManager INSTANCE = new NotifyListenerManager();

    private NotifyListenerManager() {
        // 库内界面的动作（回到库列表、重新授权）由嵌入层处理
        IMethodManager.getInstance().setMethod(new EmbedUtil());
    }

    public static NotifyListenerManager getInstance() {
        return INSTANCE;
    }

    public void setLogListener(ILog listener) {
        DebugFlag.setLogListener(listener);
    }

    public void setNotifyListener(INotify listener) {
        INotifyManager.getInstance().setNotify(listener);
    }

    public void setImageFetcher(IImage imageFetcher) {
        ImageLoader.getInstance().setImageFetcher(imageFetcher);
    }
}
