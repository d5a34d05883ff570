/*
 * Binds an image chat message to its row. initViewHolder looks up the picture view and the
 * progress area once. setItemValue then fills them for each message it is given, and
 * handleSendStart, handleSendProgress and handleSendEnd update the same views while an upload
 * runs. Whether the resend button or the progress area shows depends on two things: whether the
 * message is a local temporary message sent by the user, and what the listener's isMsgSending
 * returns. The picture comes from a placeholder bitmap when no thumbnail is stored, and otherwise
 * from a URL or a Base64 string.
 */
package com.sellelor.library.im.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.ImageUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.widget.SendingProgressView;
import com.sellelor.library.im.R;
import com.sellelor.library.im.config.ChatUIConfig;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.listener.OnMsgShowListener;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import pl.droidsonroids.gif.GifImageView;

@NBSInstrumented
public class ImageViewHolder extends BaseHolder
{
    /**
     * 消息内容图像
     */
    public GifImageView msgContentIV;
    /**
     * 消息发送进度区域
     */
    public View progressArea;
    /**
     * 消息发送进度条
     */
    public SendingProgressView sendingBar;

    /**
     * 初始化视图容器
     */
    @Override
    protected void initViewHolder(View parent)
    {
        // The base class is set up first, so inherited views such as resendBtn and
        // super.sendingBar exist before they are read below.
        super.initViewHolder(parent);

        msgContentIV = (GifImageView)parent.findViewById(R.id.chat_msg_content_iv);
        progressArea = parent.findViewById(R.id.chat_msg_progress_area);

        // The cast only happens when the base class found a bar, so this field can stay null;
        // handleSendStart and handleSendProgress use it without a check, so they need a layout
        // that has one.
        if (super.sendingBar != null)
        {
            sendingBar = (SendingProgressView)super.sendingBar;
        }
    }

    /**
     * 根据条目位置填充内容数据
     */
    @Override
    public void setItemValue(final BaseData data, int position, ChatUIConfig msgUIConfig,
        OnMsgShowListener msgShowListener)
    {
        super.setItemValue(data, position, msgUIConfig, msgShowListener);

        Context context = msgContentIV.getContext();
        ImageData imageData = (ImageData)data;
        // Asked once and reused, so the resend button and the progress area always get opposite
        // states from the same answer.
        boolean isSending = msgShowListener.isMsgSending(data);

        // Only the user's own unconfirmed messages can be sending or failed. No null checks are
        // made here, so that layout must hold both views. Example: isSending true hides resend and
        // shows progress; false shows resend and hides progress.
        if (data.isFromMe() && data.isLocalTempMsg())
        {
            resendBtn.setVisibility(isSending ? View.GONE : View.VISIBLE);

            progressArea.setVisibility(isSending ? View.VISIBLE : View.GONE);
        }
        else
        {
            // Every other message hides both views; the null checks allow layouts that lack them.
            if (resendBtn != null)
            {
                resendBtn.setVisibility(View.GONE);
            }

            if (progressArea != null)
            {
                progressArea.setVisibility(View.GONE);
            }
        }

        // With no thumbnail, a placeholder bitmap is decoded from resources on each bind; its
        // choice depends on isFromMe.
        if (StrUtil.isEmpty(imageData.mediaThumb))
        {
            if (data.isFromMe())
            {
                Bitmap pic =
                    NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.mipmap.chatting_thumb_not_exist_right);
                msgContentIV.setImageBitmap(pic);
            }
            else
            {
                Bitmap pic =
                    NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.mipmap.albums_default_icon);
                msgContentIV.setImageBitmap(pic);
            }
        }
        else if (imageData.isURLThumb())
        {
            msgContentIV.setImageURI(Uri.parse(imageData.mediaThumb));
        }
        else if (imageData.isBase64Thumb())
        {
            ImageUtil.setThumbByBase64Data(msgContentIV, imageData.mediaThumb);
        }
    }

    @Override
    public void handleSendStart()
    {
        LogUtil.d(TAG, "handleSendStart->image");
        resendBtn.setVisibility(View.GONE);
        progressArea.setVisibility(View.VISIBLE);
        sendingBar.setProgress(0);
    }

    @Override
    public void handleSendEnd(int errno)
    {
        LogUtil.d(TAG, "handleSendEnd->image");
        progressArea.setVisibility(View.GONE);

        // An errno of 0 hides the resend button; any other value, negative included, shows it.
        if (errno == 0)
        {
            resendBtn.setVisibility(View.GONE);
        }
        else
        {
            resendBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleSendProgress(int progress)
    {
        LogUtil.v(TAG, "handleSendProgress->image, progress= %d", progress);
        // Clamps the reported progress to 0..100 before it reaches the bar; for example, 130
        // becomes 100 and -5 becomes 0.
        int progressInt = Math.min(Math.max(progress, 0), 100);
        sendingBar.setProgress(progressInt);
    }

}
