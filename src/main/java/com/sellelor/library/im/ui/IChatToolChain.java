/*
 * Bundles what a chat screen hands to outside listeners in one interface. It covers function and
 * UI configs, the voice player, upload callback, send handler and message cache, the event,
 * display and send listeners, the session id, and an earphone-mode flag that can be read and
 * updated.
 */
package com.sellelor.library.im.ui;

import com.sellelor.base.file.UploadCallBack;
import com.sellelor.library.im.config.ChatFuncConfig;
import com.sellelor.library.im.config.ChatUIConfig;
import com.sellelor.library.im.listener.MsgEventListener;
import com.sellelor.library.im.listener.OnMessageSendListener;
import com.sellelor.library.im.listener.OnMsgShowListener;
import com.sellelor.library.im.widget.VoicePlayer;

/**
 * 聊天界面提供给外部监听器使用的工具
 */
public interface IChatToolChain {

    ChatFuncConfig getFuncConfig();

    ChatUIConfig getUiConfig();

    VoicePlayer getVoicePlayer();

    UploadCallBack getUploadCallBack();

    ChatSendHandler getSendHandler();

    IChatDataCache getDataCache();

    MsgEventListener getEventListener();

    OnMsgShowListener getMsgShowListener();

    OnMessageSendListener getMsgSendListener();

    String getChatSessionID();

    boolean isEarphoneMode();

    void updateEarphoneMode(boolean earphoneMode);
}
