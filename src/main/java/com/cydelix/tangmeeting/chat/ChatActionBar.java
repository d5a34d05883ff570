/*
 * Meeting chat input bar built on the chat library's widget. initListener narrows the library's
 * features and routes only sent text, as a plain string, to a single OnMessageSendListener. Every
 * other message kind is dropped. The activity reference is only stored for callers to read back.
 */
package com.cydelix.tangmeeting.chat;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.sellelor.library.im.config.ChatFuncConfig;
import com.sellelor.library.im.data.CloudFileData;
import com.sellelor.library.im.data.DyEmojiData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.data.TextData;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.data.VoiceData;

/**
 * 会议聊天的输入栏，与聊天库共用同一输入栏，只发送文字
 */
public class ChatActionBar extends com.sellelor.library.im.widget.ChatActionBar {
    /**
     * Only set and returned here; the bar itself does not use it.
     */
    private Activity mActivity;

    public ChatActionBar(Context context) {
        super(context);
    }

    public ChatActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void initListener(final OnMessageSendListener listener) {
        // 只发文字和表情
        ChatFuncConfig config = new ChatFuncConfig();
        config.voiceAvailable = false;
        config.textSwitchVisible = false;
        config.mediaPanelVisible = false;
        config.atAvailable = false;
        // The config is applied before the library's own initListener runs, and the sender is
        // installed last.
        setFuncConfig(config);
        initListener();
        setMsgSender(new com.sellelor.library.im.listener.OnMessageSendListener() {
            @Override
            public void onTextSend(TextData content) {
                // A null listener, content or message body is ignored; any other body is passed on
                // via toString.
                if (listener != null && content != null && content.msgContent != null) {
                    listener.onMessageSend(content.msgContent.toString());
                }
            }

            // Image, video, voice, emoji and cloud-file sends are accepted and then silently
            // dropped.
            @Override
            public void onImageSend(ImageData content) {
            }

            @Override
            public void onVideoSend(VideoData content) {
            }

            @Override
            public void onVoiceSend(VoiceData content) {
            }

            @Override
            public void onEmojiSend(DyEmojiData content) {
            }

            @Override
            public void onCloudFileSend(CloudFileData content) {
            }

            @Override
            public boolean isValidCreateCallId(int createCallId) {
                // Every call id is accepted.
                return true;
            }
        });
    }
}
