/*
 * Probes camera access by opening the camera and releasing it right away, and opens this app's
 * system settings page so the user can change its permissions.
 */
package com.sellelor.sdk.control.scan.util;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;

/**
 * Android 6.0以下没有运行时权限,只能打开相机来判断是否被禁用
 */
public class CameraPermissionUtils {

    public static boolean getCameraPermission() {
        Camera camera = null;
        try {
            // Opening fails with a RuntimeException when access is denied or the camera is busy;
            // both cases report false.
            camera = Camera.open();
            return camera != null;
        } catch (RuntimeException e) {
            return false;
        } finally {
            // Released in finally so the probe never keeps the camera, which would make a later
            // openDriver fail.
            if (camera != null) {
                camera.release();
            }
        }
    }

    /**
     * 打开本应用的权限设置页
     */
    public static void gotoPermissionEditPage(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK lets a non-Activity context start the settings page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
