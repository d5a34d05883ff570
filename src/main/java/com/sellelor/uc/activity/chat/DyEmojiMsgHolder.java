/*
 * Shows one animated emoji chat message as a list row and forwards taps on it to a listener.
 * createItemView inflates the send or receive layout and binds the view fields. setItemValue then
 * looks up the emoji by package id and index. If the emoji manager has the item, a local GIF is
 * played; otherwise the GIF is loaded from the emoji's download URL. Only the send layout has a
 * resend button, so the later calls rely on createItemView having run for the same message
 * direction.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.LocalBitmapLoader;
import com.sellelor.uc.base.util.RemoteGifLoader;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.biz.emojis.DynamicEmojiManager;
import com.sellelor.uc.biz.emojis.EmojiItem;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.EmojiContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifIOException;
import pl.droidsonroids.gif.GifImageView;

public class DyEmojiMsgHolder extends MsgHolder.ChatViewHolder
{
    private static final String TAG = "DyEmojiMsgHolder";
    /**
     * Filled in setItemValue, either with a decoded GifDrawable or through RemoteGifLoader, with a
     * default album icon used when loading fails.
     */
    public GifImageView msgContentImg;
    
    /**
     * Stays null for received messages, because only the send layout binds it; setItemValue and
     * setItemListener check for that.
     */
    public ImageView resendImg;
    
    @Override
    public View createItemView(LayoutInflater inflater, Message msg, boolean fromMe)
    {
        View itemView;
        if (fromMe)
        {
            itemView = inflater.inflate(R.layout.chat_dyemoji_send_item, null);
            resendImg = (ImageView)itemView.findViewById(R.id.chat_resend_btn);
        }
        else
        {
            itemView = inflater.inflate(R.layout.chat_dyemoji_receive_item, null);
        }
        
        // 公用的控件
        findCommonViews(itemView);
        
        unreadsTV = (TextView)itemView.findViewById(R.id.chat_unread_tv);
        msgFromArea = itemView.findViewById(R.id.chat_from_area);
        fromNameTV = (TextView)itemView.findViewById(R.id.chat_from_name_tv);
        fromTimeTV = (TextView)itemView.findViewById(R.id.chat_from_time_tv);
        msgAvatarImg = (ImageView)itemView.findViewById(R.id.common_portrait_iv);
        msgContentImg = (GifImageView)itemView.findViewById(R.id.chat_msg_content_iv);
        msgTimeTV = (CommonDateLineText)itemView.findViewById(R.id.common_time_line_view);
        msgContentArea = (View)itemView.findViewById(R.id.chat_msg_content_area);
        
        // Stores this holder on the row view so the view can later be mapped back to its holder.
        itemView.setTag(this);
        return itemView;
    }
    
    /**
     * When isAssert is true, path is read from the app's assets; otherwise it is read as a file
     * path. If GIF decoding throws GifIOException, the static bitmap loader is used instead and
     * shows failedResourceId on its own failure. Any other exception is only logged and leaves the
     * image view unchanged.
     */
    private void setLocalGifView(Context context, boolean isAssert, ImageView iv, String path, int failedResourceId)
    {
        if (isAssert)
        {
            try
            {
                GifDrawable gifFromAssets = new GifDrawable(context.getAssets(), path);
                iv.setImageDrawable(gifFromAssets);
            }
            catch (GifIOException ex)
            {
                LocalBitmapLoader.setAssertBitmap(context, path, iv, failedResourceId);
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "setBitmap exception: " + e.getMessage());
            }
        }
        else
        {
            try
            {
                GifDrawable gifFromAssets = new GifDrawable(path);
                iv.setImageDrawable(gifFromAssets);
            }
            catch (GifIOException ex)
            {
                LocalBitmapLoader.setBitmap(context, path, iv, failedResourceId);
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "setBitmap exception: " + e.getMessage());
            }
        }
    }
    
    @Override
    public void setItemValue(Context context, Message msg, boolean fromMe, Object... param)
    {
        // Lets the parent fill the shared fields bound by findCommonViews and the name, time and
        // avatar views.
        super.setItemValue(context, msg, fromMe, param);
        boolean isSending = msg.isSending();
        // For a sent message in state 0, the resend button shows only while no send is running.
        // For example, state 0 with isSending false makes it visible. In every other case it is
        // hidden if it exists.
        if (fromMe && msg.state == 0)
        {
            resendImg.setVisibility(isSending ? View.GONE : View.VISIBLE);
        }
        else if (resendImg != null)
        {
            resendImg.setVisibility(View.GONE);
        }
        try
        {
            // A content of another type throws ClassCastException, which the outer catch logs. A
            // null content leaves the image untouched.
            EmojiContent content = (EmojiContent)msg.getChatContent();
            if (content != null)
            {
                // A non-null item means the GIF is available locally, either in assets or on disk.
                // A null item sends the lookup to the download URL for the same package id and
                // index.
                EmojiItem item = DynamicEmojiManager.getInstance().getDynamicEmojiItem(content.getPackageId(), content.getEmIndex());
                if (item != null)
                {
                    setLocalGifView(context, item.isAsserts, msgContentImg, item.path, R.drawable.albums_default_icon);
                }
                else
                {
                    String url = DynamicEmojiManager.getInstance().getDynamicEmojiDownloadUrl(content.getPackageId(), content.getEmIndex());
                    RemoteGifLoader.setBitmap(context, url, msgContentImg, R.drawable.albums_default_icon);
                }
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "setItemValue exception; " + e.getMessage());
        }
    }
    
    @Override
    public void setItemListener(final Message msg, final MsgEventListener listener)
    {
        super.setItemListener(msg, listener);
        // The click listeners capture this msg and listener, so calling this again for a reused
        // row replaces them with the new message.
        msgContentArea.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                listener.onMsgClick(v, msg);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        msgContentArea.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                NBSActionInstrumentation.onLongClickEventEnter(v, this);
                listener.onMsgLongClick(msg);
                NBSActionInstrumentation.onLongClickEventExit();
                // Returning true consumes the long press, so no ordinary click is delivered after
                // it.
                return true;
            }
        });
        // 接收的消息没有重发按钮
        if (resendImg != null)
        {
            resendImg.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    listener.onResendClick(msg);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
    }
    
    @Override
    public void handleSendStart()
    {
        LogUtil.d(TAG, "handleSendStart->image");
        resendImg.setVisibility(View.GONE);
    }
    
    @Override
    public void handleSendEnd(int sendResult)
    {
        LogUtil.d(TAG, "handleSendEnd->image");
        // A result of 0 hides the resend button; any other value shows it so the user can retry.
        if (sendResult == 0)
        {
            resendImg.setVisibility(View.GONE);
        }
        else
        {
            resendImg.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void handleSendProgress(int progress)
    {
        LogUtil.v(TAG, "handleSendProgress->image, progress= %d", progress);
        // Clamps the value into 0 to 100 before the parent sees it; for example, 130 becomes 100
        // and -5 becomes 0.
        progress = Math.min(Math.max(progress, 0), 100);
        super.handleSendProgress(progress);
    }
}
