/*
 * Singleton that starts the library's download, compare and chat services, in that order.
 */
package com.velvovik.yunku.embed.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velvovik.cloud.services.ChatService;
import com.velvovik.cloud.services.CompareService;
import com.velvovik.cloud.services.DownloadService;

/**
 * 授权成功后启动库的后台服务：传输、文件对比、消息
 */
public class ServiceManager {

    private static final ServiceManager INSTANCE = new ServiceManager();

    private ServiceManager() {
    }

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public void startAllService(Context context) {
        startService(context, new Intent(context, DownloadService.class), true);
        startService(context, new Intent(context, CompareService.class), true);
        startService(context, new Intent(context, ChatService.class), false);
    }

    private void startService(Context context, Intent intent, boolean foreground) {
        // From Android O on, a service started this way must call startForeground soon after it
        // starts. Only the download and compare services take this path; the chat service always
        // uses startService.
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
