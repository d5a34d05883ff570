/*
 * Contract for a screen that refreshes its title-bar earphone icon and hands out its VoiceModeBar
 * to callers.
 */
package com.sellelor.uc.activity.chat;

import com.sellelor.uc.base.widget.VoiceModeBar;

/**
 * 语音播放听筒/扬声器模式切换的界面控制
 */
public interface EarphoneModeController {

    /**
     * 更新标题栏的听筒模式图标
     *
     * @param showToast 模式变化时是否提示
     */
    void updateTitleBarEarphone(boolean showToast);

    VoiceModeBar getEarphoneBar();
}
