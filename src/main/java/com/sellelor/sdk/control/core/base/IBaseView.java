/*
 * Callbacks every control view must handle; BasePresenter calls them for connection, device and
 * kick-out events from the box.
 */
package com.sellelor.sdk.control.core.base;

/**
 * 各界面共有的盒子状态回调
 */
public interface IBaseView {
    void disconnected(long reasonCode);

    void reConnected();

    void cameraDeviceChange(boolean isPlugin);

    void audioDeviceChange(boolean isPlugin);

    void controlKickout();
}
