/*
 * Binds a video message row: thumbnail, play button, duration text and upload progress.
 * setItemValue hides the play button and shows the progress area only while the user's own local
 * temporary message is sending. It picks the thumbnail from a placeholder, a URL or a decoded
 * Base64 bitmap. handleSendStart, handleSendProgress and handleSendEnd then drive the same views
 * during an upload, with progress clamped to 0..100.
 */
package com.sellelor.library.im.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.ImageUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.widget.SendingProgressView;
import com.sellelor.library.im.R;
import com.sellelor.library.im.config.ChatUIConfig;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.listener.OnMsgShowListener;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class VideoViewHolder extends BaseHolder
{
    /**
     * 消息内容图像
     */
    public ImageView msgContentIV;

    /**
     * 消息内容视频播放按钮
     */
    private ImageView playVideoBtn;

    /**
     * 视频时长文本
     */
    private TextView durationTV;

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
        super.initViewHolder(parent);
        msgContentIV = (ImageView)parent.findViewById(R.id.chat_msg_content_iv);
        playVideoBtn = (ImageView)parent.findViewById(R.id.chat_msg_play_btn);
        durationTV = (TextView)parent.findViewById(R.id.chat_msg_length_tv);
        progressArea = parent.findViewById(R.id.chat_msg_progress_area);

        // The field stays null when the base class found no bar; handleSendStart and
        // handleSendProgress use it unchecked.
        if (super.sendingBar != null)
        {
            sendingBar = (SendingProgressView)super.sendingBar;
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
        final Context context = msgContentIV.getContext();
        VideoData videoData = (VideoData)data;
        // Read once, so the play button, resend button and progress area all follow the same
        // answer.
        boolean isSending = msgShowListener.isMsgSending(data);

        // The play button is hidden only when all three conditions hold. Example: own, temporary
        // and not sending (a failed send) still shows it, next to the resend button.
        playVideoBtn.setVisibility(data.isFromMe() && data.isLocalTempMsg() && isSending ? View.GONE : View.VISIBLE);
        // This branch uses resendBtn and progressArea without null checks, so layouts for the
        // user's own messages must contain both.
        if (data.isFromMe() && data.isLocalTempMsg())
        {
            resendBtn.setVisibility(isSending ? View.GONE : View.VISIBLE);
            progressArea.setVisibility(isSending ? View.VISIBLE : View.GONE);
        }
        else
        {
            // Other messages hide both views; the null checks allow layouts without them.
            if (resendBtn != null)
            {
                resendBtn.setVisibility(View.GONE);
            }

            if (progressArea != null)
            {
                progressArea.setVisibility(View.GONE);
            }
        }

        // With no thumbnail, a placeholder bitmap is decoded on each bind; its choice depends on
        // isFromMe.
        if (StrUtil.isEmpty(videoData.mediaThumb))
        {
            if (data.isFromMe())
            {
                Bitmap pic = NBSBitmapFactoryInstrumentation.decodeResource(msgContentIV.getContext().getResources(), R.mipmap.chatting_thumb_not_exist_right);
                msgContentIV.setImageBitmap(pic);
            }
            else
            {
                Bitmap pic = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.mipmap.albums_default_icon);
                msgContentIV.setImageBitmap(pic);
            }

        }
        else if (videoData.isURLThumb())
        {
            msgContentIV.setImageURI(Uri.parse(videoData.mediaThumb));
        }
        else if (videoData.isBase64Thumb())
        {
            // Unlike the image row, the Base64 data is decoded here into a Bitmap, so a failed
            // decode can be seen as null.
            Bitmap videoThumb = ImageUtil.getThumbFromBase64Data(videoData.mediaThumb);
            // A thumbnail that fails to decode, or one of an unknown kind, leaves the view empty.
            if (videoThumb != null)
            {
                msgContentIV.setImageBitmap(videoThumb);
            }
            else
            {
                msgContentIV.setImageDrawable(null);
            }
        }
        else
        {
            msgContentIV.setImageDrawable(null);
        }

        // The duration text is rewritten from mediaDuration on every bind.
        durationTV.setText(DateUtil.getDurationTime(videoData.mediaDuration, false));

    }

    @Override
    public void handleSendStart()
    {
        LogUtil.d(TAG, "handleSendStart->video");
        resendBtn.setVisibility(View.GONE);
        progressArea.setVisibility(View.VISIBLE);
        // The play button is hidden for the whole upload; handleSendEnd shows it again whatever
        // errno is.
        playVideoBtn.setVisibility(View.GONE);
        sendingBar.setProgress(0);
    }

    @Override
    public void handleSendEnd(int errno)
    {
        LogUtil.d(TAG, "handleSendEnd->video");
        progressArea.setVisibility(View.GONE);

        playVideoBtn.setVisibility(View.VISIBLE);

        // An errno of 0 hides the resend button; any other value shows it.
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
        LogUtil.v(TAG, "handleSendProgress->video, progress= %d", progress);
        // Clamps the reported progress to 0..100; for example, 250 becomes 100 and -1 becomes 0.
        int progressInt = Math.min(Math.max(progress, 0), 100);
        sendingBar.setProgress(progressInt);
    }

}
