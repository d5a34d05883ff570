/*
 * Receives each kind of outgoing chat message as its data object, one method per type: text,
 * image, video, voice, emoji and cloud file. isValidCreateCallId lets the sender check an int call
 * id.
 */
package com.sellelor.library.im.listener;

import com.sellelor.library.im.data.CloudFileData;
import com.sellelor.library.im.data.DyEmojiData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.data.TextData;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.data.VoiceData;

/**
 * 消息发送监听
 */
public interface OnMessageSendListener {

    void onTextSend(TextData content);

    void onImageSend(ImageData content);

    void onVideoSend(VideoData content);

    void onVoiceSend(VoiceData content);

    void onEmojiSend(DyEmojiData content);

    void onCloudFileSend(CloudFileData content);

    /**
     * 是否为有效的创建消息的调用id
     */
    boolean isValidCreateCallId(int createCallId);
}
