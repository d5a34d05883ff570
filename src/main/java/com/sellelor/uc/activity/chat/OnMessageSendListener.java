/*
 * One callback per kind of outgoing message, each taking the Thrift content object for that kind.
 * Images, videos and voice share MediaContent, while text and mime share TextContent. The text
 * callback also carries the group @ user list as JIDs.
 */
package com.sellelor.uc.activity.chat;

import com.sellelor.uc.thrift.APITextContent;
import com.sellelor.uc.thrift.EmojiContent;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.TextContent;

import java.util.List;

/**
 * 输入栏发送各类消息的监听
 */
public interface OnMessageSendListener {

    void onTextSend(TextContent content, List<JID> groupAtUsers);

    void onApiTextSend(APITextContent content);

    void onImageSend(MediaContent content);

    void onVideoSend(MediaContent content);

    void onVoiceSend(MediaContent content);

    void onMimeSend(TextContent content);

    void onEmojiSend(EmojiContent content);
}
