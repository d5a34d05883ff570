/*
 * Binds a plain text message. setItemValue writes the text, then sets the resend button and the
 * clock-style sending bar for the user's own local temporary messages. As its last step it passes
 * the text to ViewHolderUtil with the configured text size. The send callbacks run the base
 * behaviour first and then start or stop the bar's animation.
 */
package com.sellelor.library.im.holder;

import android.view.View;

import com.sellelor.base.emoji.EmojiTextView;
import com.sellelor.library.im.R;
import com.sellelor.library.im.config.ChatUIConfig;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.TextData;
import com.sellelor.library.im.listener.OnMsgShowListener;
import com.sellelor.library.im.util.ViewHolderUtil;
import com.sellelor.library.im.widget.ChatClockProgressBar;

public class TextViewHolder extends BaseHolder
{
    /**
     * 消息内容文本
     */
    public EmojiTextView msgContentTV;

    /**
     * 消息发送进度条
     */
    public ChatClockProgressBar sendingBar;

    /**
     * 初始化视图容器
     */
    @Override
    public void initViewHolder(View parent)
    {
        super.initViewHolder(parent);

        msgContentTV = (EmojiTextView)parent.findViewById(R.id.chat_msg_content_tv);
        // The field stays null when the base class found no bar; the send callbacks and the
        // own-temporary branch below use it unchecked.
        if (super.sendingBar != null)
        {
            sendingBar = (ChatClockProgressBar)super.sendingBar;
        }
    }

    /**
     * 根据条目位置填充内容数据
     */
    @Override
    public void setItemValue(BaseData data, int position, ChatUIConfig msgUIConfig,
        OnMsgShowListener msgShowListener)
    {
        super.setItemValue(data, position, msgUIConfig, msgShowListener);
        TextData textData = (TextData)data;
        msgContentTV.setText(textData.msgContent);

        if (data.isFromMe() && data.isLocalTempMsg())
        {
            boolean isSending = msgShowListener.isMsgSending(data);
            // The animation is started or stopped together with the visibility, so a hidden bar is
            // not left animating.
            if (isSending)
            {
                resendBtn.setVisibility(View.GONE);
                sendingBar.setVisibility(View.VISIBLE);
                sendingBar.startAnim();
            }
            else
            {
                resendBtn.setVisibility(View.VISIBLE);
                sendingBar.setVisibility(View.GONE);
                sendingBar.stopAnim();
            }
        }
        else
        {
            // Other messages hide both views; the null checks allow layouts without them.
            if (resendBtn != null)
            {
                resendBtn.setVisibility(View.GONE);
            }

            if (sendingBar != null)
            {
                sendingBar.setVisibility(View.GONE);
            }
        }

       // String.valueOf turns a null msgContent into the text "null" instead of passing null on.
       ViewHolderUtil.setContentForPlainText(msgContentTV.getContext(), msgContentTV, String.valueOf(textData.msgContent), msgUIConfig.getTextSize());
    }

    @Override
    public void handleSendStart()
    {
        super.handleSendStart();
        // Runs after the base handling, and needs sendingBar to be non-null.
        sendingBar.startAnim();
    }

    @Override
    public void handleSendEnd(int errno)
    {
        super.handleSendEnd(errno);
        sendingBar.stopAnim();
    }

}
