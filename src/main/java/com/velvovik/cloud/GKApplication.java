/*
 * Application subclass that keeps process-wide state: shared URIs, version data, and two volatile
 * pause flags that other threads read. It runs ConfigHelper.init in attachBaseContext. Static
 * helpers stop the chat service or every service listed as unused.
 */
package com.velvovik.cloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velvovik.cloud.data.VersionData;
import com.velvovik.cloud.services.ChatService;
import com.velvovik.cloud.services.CompareService;
import com.velvovik.cloud.services.SyncService;
import com.velvovik.library.CustomApplication;

import java.util.ArrayList;

public class GKApplication extends CustomApplication {

    /**
     * The services that killUnuseService stops together.
     */
    private static final Class<?>[] UNUSE_SERVICES = {
            CompareService.class,
            SyncService.class
    };

    private ArrayList<Uri> mShareUris;
    private VersionData mVersionData;

    // 上传下载队列暂停标志，DownloadService 取任务前会检查
    private volatile boolean mPoolPause;
    // 下载任务被暂停（如切换到移动网络）
    private volatile boolean mDownloadPause;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // 内容提供者在 onCreate 之前创建，须先设好 authority
        ConfigHelper.init(base);
    }

    public static GKApplication getInstance() {
        // A null base instance stays null through the cast, and the static helpers below check for
        // that.
        return (GKApplication) CustomApplication.getInstance();
    }

    public void setShareUris(ArrayList<Uri> uris) {
        mShareUris = uris;
    }

    public ArrayList<Uri> getShareUris() {
        return mShareUris;
    }

    public void deleteShareData() {
        // Drops the reference, so getShareUris returns null until new URIs are set.
        mShareUris = null;
    }

    public void setVersionData(VersionData versionData) {
        mVersionData = versionData;
    }

    public VersionData getVersionData() {
        return mVersionData;
    }

    public boolean poolManagerIsPause() {
        return mPoolPause;
    }

    public void pausePoolManager() {
        mPoolPause = true;
    }

    public void resumePoolManager() {
        mPoolPause = false;
    }

    /**
     * @return 下载任务是否处于暂停状态
     */
    public boolean getDownloadStatus() {
        return mDownloadPause;
    }

    public void pauseDownloadTask() {
        mDownloadPause = true;
    }

    public void resumeDownloadTask() {
        mDownloadPause = false;
    }

    public static void stopChatService() {
        GKApplication app = getInstance();
        if (app != null) {
            app.stopService(new Intent(app, ChatService.class));
        }
    }

    public static void killUnuseService() {
        GKApplication app = getInstance();
        if (app != null) {
            // stopService on a service that is not running just returns false, so each listed
            // service is stopped without checking its state first.
            for (Class<?> service : UNUSE_SERVICES) {
                app.stopService(new Intent(app, service));
            }
        }
    }
}
