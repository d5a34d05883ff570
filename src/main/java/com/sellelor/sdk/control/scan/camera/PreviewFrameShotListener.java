/*
 * Receives one preview frame and its dimensions from CameraManager for decoding.
 */
package com.sellelor.sdk.control.scan.camera;

/**
 * 收到一帧预览数据(NV21)
 */
public interface PreviewFrameShotListener {
    void onPreviewFrame(byte[] data, Size dataSize);
}
