/*
 * Probes camera access by opening the default camera and releasing it again at once.
 */
package com.tang.gnettangsdkui.utils;

import android.hardware.Camera;

public class CameraUtil {

    /**
     * 能打开摄像头即认为有摄像头权限
     */
    @SuppressWarnings("deprecation")
    public static boolean getCameraPermission() {
        Camera camera = null;
        try {
            camera = Camera.open();
            return camera != null;
        } catch (Exception e) {
            return false;
        } finally {
            // The release runs in finally, so the camera is freed whether the open succeeded or
            // threw.
            if (camera != null) {
                camera.release();
            }
        }
    }
}
