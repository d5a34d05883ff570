/*
 * Receives the image or video choice from a capture menu, together with the menu's dialog.
 */
package com.sellelor.library.im.listener;

import android.app.Dialog;

/**
 * 拍摄菜单(拍照、录像)点击监听
 */
public interface OnCaptureMenuClickListener {

    void onImageMenuClick(Dialog captureDialog);

    void onVideoMenuClick(Dialog captureDialog);
}
