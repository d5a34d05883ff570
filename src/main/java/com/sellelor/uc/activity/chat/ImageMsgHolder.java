/*
 * Binds image chat messages to a list row, using a sending layout with resend, progress and cancel
 * controls or a receiving layout without them. setItemValue picks a thumbnail or placeholder from
 * whichever content type the message carries. It records in hasThumb and media_down_url whether a
 * thumbnail was found and where the full image lives, which subclasses read after calling it. The
 * handleSend methods drive the progress and resend controls while a sent image uploads, and
 * setItemListener forwards taps to the supplied listener.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.APIMessageSender;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.MimeMsgUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.base.widget.SendingProgressView;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.APIImageContent;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.TextContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * 聊天界面图片消息元素 .
 * <p/>
 */
@NBSInstrumented
public class ImageMsgHolder extends MsgHolder.ChatViewHolder {
    private static final String TAG = "ImageMsgHolder";

    public ImageView resendImg;
    public View progressArea;
    public SendingProgressView sendingBar;
    public ImageView cancelSendBtn;// 取消发送按钮
    public GifImageView msgContentImg;

    /**
     * Reset to false on every bind and set to true only when a thumbnail source was found;
     * subclasses read it through hasThumb().
     */
    private boolean hasThumb;
    /**
     * Address of the full image, null when the content carries none; a subclass loads the image
     * from it when hasThumb is false.
     */
    protected String media_down_url;

    public View createItemView(LayoutInflater inflater, Message msg, boolean fromMe) {
        media_down_url = null; // 避免下载列表错乱
        View itemView = null;
        // Only the sending layout has resend, progress and cancel views, so for received rows
        // those fields stay null and later code checks them before use.
        if (fromMe) {
            itemView = inflater.inflate(R.layout.chat_image_send_item, null);
            resendImg = (ImageView) itemView.findViewById(R.id.chat_resend_btn);
            sendingBar = (SendingProgressView) itemView.findViewById(R.id.chat_msg_progress_bar);
            progressArea = itemView.findViewById(R.id.chat_msg_progress_area);
            cancelSendBtn = (ImageView) itemView.findViewById(R.id.chat_msg_cancel_btn);
        } else {
            itemView = inflater.inflate(R.layout.chat_image_receive_item, null);
        }

        findCommonViews(itemView);
        unreadsTV = (TextView) itemView.findViewById(R.id.chat_unread_tv);
        msgFromArea = itemView.findViewById(R.id.chat_from_area);
        fromNameTV = (TextView) itemView.findViewById(R.id.chat_from_name_tv);
        fromTimeTV = (TextView) itemView.findViewById(R.id.chat_from_time_tv);
        msgAvatarImg = (ImageView) itemView.findViewById(R.id.common_portrait_iv);
        msgContentImg = (GifImageView) itemView.findViewById(R.id.chat_msg_content_iv);
        msgTimeTV = (CommonDateLineText) itemView.findViewById(R.id.common_time_line_view);
        msgContentArea = itemView.findViewById(R.id.chat_msg_content_area);

        // Stores the holder on the row view so code holding only the view can reach it.
        itemView.setTag(this);
        return itemView;
    }

    public void setItemValue(Context context, Message msg, boolean fromMe, Object... param) {
        super.setItemValue(context, msg, fromMe, param);
        // Resets the image view to wrap its content on each bind so the row sizes itself to
        // whichever bitmap this bind sets.
        ViewGroup.LayoutParams params = msgContentImg.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        msgContentImg.setLayoutParams(params);


        boolean isSending = msg.isSending();
        // Sending controls apply only to the sender's own message when state is 0; isSending then
        // chooses between the progress controls and the resend button.
        if (fromMe && msg.state == 0) {
            resendImg.setVisibility(isSending ? View.GONE : View.VISIBLE);
            progressArea.setVisibility(isSending ? View.VISIBLE : View.GONE);
            sendingBar.setVisibility(isSending ? View.VISIBLE : View.GONE);
            cancelSendBtn.setVisibility(isSending ? View.VISIBLE : View.GONE);
        } else {
            // The null checks cover received rows, whose send-only views were never looked up.
            if (resendImg != null)
                resendImg.setVisibility(View.GONE);
            if (progressArea != null)
                progressArea.setVisibility(View.GONE);
        }

        Object obj = msg.getChatContent();
        // Cleared before the content is inspected so a row reused for another message does not
        // keep the previous flag.
        hasThumb = false;
        if (obj != null) {
            String thumbData = null;
            Bitmap bitmap;
            if (obj instanceof TextContent) {
                TextContent ms = (TextContent) obj;
                List<Object> contents = null;
                try {
                    // A parse failure is logged and the method returns early, leaving hasThumb
                    // false and the image view unchanged.
                    contents = MimeMsgUtil.parseMimeContent(ms.text);
                } catch (Exception e) {
                    LogUtil.e(TAG, "setItemValue->parse mime content exception", e);
                    return;
                }
                int size = contents.size();

                // With several media parts the last one wins, and hasThumb is set as soon as any
                // media part exists, even if its thumbnail field is empty.
                for (int i = 0; i < size; i++) {
                    Object messageContent = contents.get(i);
                    if (messageContent instanceof MediaContent) {
                        MediaContent mediaContent = (MediaContent) messageContent;
                        thumbData = mediaContent.media_thumb;
                        media_down_url = mediaContent.media_down_url;
                        hasThumb = true;
                    }
                }
                // If the base64 data does not decode, the image view keeps its previous bitmap.
                bitmap = ImageUtil.getThumbFromBase64Data(thumbData);
                if (bitmap != null) {
                    msgContentImg.setImageBitmap(bitmap);
                }
            } else if (obj instanceof MediaContent) {
                MediaContent mediaContent = (MediaContent) obj;
                // With no thumbnail, a placeholder chosen by message direction is shown and the
                // download address is kept for the full load.
                if (StringUtil.isEmpty(mediaContent.media_thumb)) {
                    if (msg.isFromMe()) {
                        bitmap =
                                NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.chatting_thumb_not_exist_right);
                    } else {
                        bitmap =
                                NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.albums_default_icon);
                    }
                    msgContentImg.setImageBitmap(bitmap);
                    media_down_url = mediaContent.media_down_url;
                } else {
                    // When a thumbnail exists, media_down_url is not assigned here.
                    hasThumb = true;
                    ImageUtil.setThumbByBase64Data(msgContentImg, mediaContent.media_thumb);
                }
            } else if (obj instanceof APIImageContent) {// 对IM服务接口适配
                APIImageContent apiContent = (APIImageContent) obj;
                if (StringUtil.isEmpty(apiContent.mediaThumb)) {
                    bitmap =
                            NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.albums_default_icon);
                    // The download address is built from the media id and the detail type narrowed
                    // to short.
                    media_down_url = APIMessageSender.getUrlByFid(apiContent.mediaId, (short) apiContent.detailType);
                    msgContentImg.setImageBitmap(bitmap);
                } else {
                    bitmap = ImageUtil.getThumbFromBase64Data(apiContent.mediaThumb);
                    if (bitmap != null) {
                        msgContentImg.setImageBitmap(bitmap);
                    }
                    // hasThumb is true here even if the base64 data failed to decode.
                    hasThumb = true;
                }
            }
        }
    }

    public void setItemListener(final Message msg, final MsgEventListener listener) {
        super.setItemListener(msg, listener);
        // Click and long click on the image both go to the listener; the long-click handler
        // returns true, so the event is consumed.
        msgContentArea.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                listener.onMsgClick(v, msg);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        msgContentArea.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                NBSActionInstrumentation.onLongClickEventEnter(v, this);
                listener.onMsgLongClick(msg);
                NBSActionInstrumentation.onLongClickEventExit();
                return true;
            }
        });
        // The resend and cancel listeners attach only on sent rows, where those views exist.
        if (resendImg != null) {
            resendImg.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    listener.onResendClick(msg);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        if (cancelSendBtn != null) {
            cancelSendBtn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    listener.onCancelSendClick(msg);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
    }

    @Override
    public void handleSendStart() {
        LogUtil.d(TAG, "handleSendStart->image");

        resendImg.setVisibility(View.GONE);
        progressArea.setVisibility(View.VISIBLE);
        sendingBar.setVisibility(View.VISIBLE);
        cancelSendBtn.setVisibility(View.VISIBLE);
        sendingBar.setProgress(0);
    }

    @Override
    public void handleSendEnd(int sendResult) {
        LogUtil.d(TAG, "handleSendEnd->image");

        progressArea.setVisibility(View.GONE);
        sendingBar.setVisibility(View.GONE);
        cancelSendBtn.setVisibility(View.GONE);
        // A result of 0 counts as success and hides the resend button; any other value shows it.
        if (sendResult == 0) {
            resendImg.setVisibility(View.GONE);
        } else {
            resendImg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleSendProgress(int progress) {
        LogUtil.v(TAG, "handleSendProgress->image, progress= %d", progress);
        // Clamps the value to 0..100 before both the bar and the parent see it, so 120 becomes 100
        // and -5 becomes 0.
        progress = Math.max(progress, 0);
        progress = Math.min(progress, 100);
        sendingBar.setProgress(progress);
        super.handleSendProgress(progress);
    }

    protected boolean hasThumb() {
        return hasThumb;
    }
}
