/*
 * Called with the media menu item chosen in ChatMediaPanel.
 */
package com.sellelor.library.im.listener;

import com.sellelor.library.im.widget.ChatMediaPanel;

/**
 * 多媒体面板菜单点击监听
 */
public interface OnMediaPanelClickListener {

    void onMenuItemClick(ChatMediaPanel.MediaMenu mediaItem);
}
