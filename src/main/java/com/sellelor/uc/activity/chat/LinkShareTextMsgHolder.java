/*
 * Binds link-share chat messages to a list row that shows the link thumbnail, its title and a
 * description line. Rows for the sender's own messages use a layout with a resend button and a
 * clock-face sending indicator whose hour and minute hands are turned by animations. setItemValue
 * and the handleSend methods switch between that indicator and the resend button. setTextValue
 * fills the content from the message's LinkShareContent, and setItemListener forwards taps to the
 * listener.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.base.widget.EmojiTextView;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.LinkShareContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

/**
 * 聊天界面链接分享消息元素 .
 * <p>
 */
public class LinkShareTextMsgHolder extends MsgHolder.ChatViewHolder {
    private static final String TAG = "TextMsgHolder";

    public FrameLayout sendingBar;
    public ImageView resendImg;
    public EmojiTextView msgContentTV;
    public TextView mark;
    public ImageView markImg;
    public ImageView hourIV;
    public ImageView minuteIV;
    /**
     * Loaded only for sent rows and null for received rows, which is why startAnim checks them.
     */
    public Animation hourAnim;
    public Animation minuteAnim;

    public View createItemView(LayoutInflater inflater, Message msg, boolean fromMe) {
        View itemView = null;
        if (fromMe) {
            itemView = inflater.inflate(R.layout.chat_linkshare_send_item, null);
            resendImg = (ImageView) itemView.findViewById(R.id.chat_resend_btn);
            sendingBar = (FrameLayout) itemView.findViewById(R.id.chat_msg_progress_bar);
            hourIV = (ImageView) itemView.findViewById(R.id.hour_hand_iv);
            minuteIV = (ImageView) itemView.findViewById(R.id.minute_hand_iv);
            // Animations are loaded once per holder, and only for the sending layout, which has
            // the clock hands.
            initAnim();
        } else {
            itemView = inflater.inflate(R.layout.chat_linkshare_receive_item, null);
        }

        findCommonViews(itemView);
        mark = (TextView) itemView.findViewById(R.id.chat_msg_mark_tv);
        markImg = (ImageView) itemView.findViewById(R.id.chat_msg_img);
        unreadsTV = (TextView) itemView.findViewById(R.id.chat_unread_tv);
        msgFromArea = itemView.findViewById(R.id.chat_from_area);
        fromNameTV = (TextView) itemView.findViewById(R.id.chat_from_name_tv);
        fromTimeTV = (TextView) itemView.findViewById(R.id.chat_from_time_tv);
        msgAvatarImg = (ImageView) itemView.findViewById(R.id.common_portrait_iv);
        msgContentTV = (EmojiTextView) itemView.findViewById(R.id.chat_msg_content_tv);
        msgTimeTV = (CommonDateLineText) itemView.findViewById(R.id.common_time_line_view);
        msgContentArea = itemView.findViewById(R.id.chat_msg_content_area);

        itemView.setTag(this);
        return itemView;
    }

    public void setItemValue(Context context, Message msg, boolean fromMe, Object... param) {
        super.setItemValue(context, msg, fromMe, param);

        // Only the sender's own message in state 0 shows sending feedback: while it is sending,
        // the hands turn and resend is hidden; otherwise the animation stops and resend appears.
        if (fromMe && msg.state == 0) {
            if (msg.isSending()) {
                startAnim();
                sendingBar.setVisibility(View.VISIBLE);
                resendImg.setVisibility(View.GONE);
            } else {
                stopAnim();
                resendImg.setVisibility(View.VISIBLE);
                sendingBar.setVisibility(View.GONE);
            }
        } else {
            if (resendImg != null) {
                resendImg.setVisibility(View.GONE);
            }
            // sendingBar is non-null only for sent rows, where the hand views also exist, so this
            // check also keeps stopAnim away from views that were never looked up.
            if (sendingBar != null) {
                sendingBar.setVisibility(View.GONE);
                stopAnim();
            }
        }

        // Passes the message's keyWord through to the title rendering.
        setTextValue(msg, context, msg.keyWord);
    }

    private void setTextValue(Message msg, Context context, String keyWord) {
        // Assumes the chat content is a LinkShareContent; any other type fails the cast.
        LinkShareContent linkShareContent = (LinkShareContent) msg.getChatContent();
        if (linkShareContent != null) {
            // The thumbnail is shown only when it is present and decodes; otherwise its view is
            // hidden so a reused row does not show a stale image.
            if (!TextUtils.isEmpty(linkShareContent.getLinkThumb())) {
                Bitmap bitmap = ImageUtil.getThumbFromBase64Data(linkShareContent.getLinkThumb());
                if (bitmap != null) {
                    markImg.setVisibility(View.VISIBLE);
                    markImg.setImageBitmap(bitmap);
                } else {
                    markImg.setVisibility(View.GONE);
                }
            } else {
                markImg.setVisibility(View.GONE);
            }
            MsgHolder.setContentForPlainText(context, msgContentTV, linkShareContent.getLinkTitle(), keyWord);
            // Falls back to the link address when there is no description, so an empty description
            // shows the URL instead.
            if (!TextUtils.isEmpty(linkShareContent.getLinkDescription())) {
                mark.setText(linkShareContent.getLinkDescription());
            } else {
                mark.setText(linkShareContent.getLinkUrl());
            }
        } else {
            // With no content, only a log entry is written and the views keep what they showed
            // before.
            LogUtil.e(TAG, "content is null " + msg);
        }
    }

    public void setItemListener(final Message msg, final MsgEventListener listener) {
        super.setItemListener(msg, listener);

        // Returning true consumes the long click.
        msgContentArea.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                NBSActionInstrumentation.onLongClickEventEnter(v, this);
                listener.onMsgLongClick(msg);
                NBSActionInstrumentation.onLongClickEventExit();
                return true;
            }
        });

        msgContentArea.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                listener.onMsgClick(v, msg);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // The resend button exists only on sent rows.
        if (resendImg != null) {
            resendImg.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    listener.onResendClick(msg);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
    }

    @Override
    public void handleSendStart() {
        LogUtil.d(TAG, "handleSendStart->text");
        {
            sendingBar.setVisibility(View.VISIBLE);
            startAnim();
            resendImg.setVisibility(View.GONE);
        }
    }

    @Override
    public void handleSendEnd(int sendResult) {
        LogUtil.d(TAG, "handleSendEnd->text");
        {
            sendingBar.setVisibility(View.GONE);
            stopAnim();

            // 0 means the send succeeded and hides resend; any other result shows it.
            if (sendResult == 0) {
                resendImg.setVisibility(View.GONE);
            } else {
                resendImg.setVisibility(View.VISIBLE);
            }
        }

    }

    private void initAnim() {
        hourAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.hour_anim);
        minuteAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.minute_anim);
        // A linear interpolator makes the hands turn at a constant speed instead of easing in and
        // out.
        LinearInterpolator lin = new LinearInterpolator();
        hourAnim.setInterpolator(lin);
        minuteAnim.setInterpolator(lin);
    }

    private void startAnim() {
        // On rows without loaded animations, calling this does nothing.
        if (hourAnim != null && minuteAnim != null) {
            hourIV.startAnimation(hourAnim);
            minuteIV.startAnimation(minuteAnim);
        }
    }

    private void stopAnim() {
        // Stops any running rotation on both hands; it needs the hand views, so it is only reached
        // for sent rows.
        hourIV.clearAnimation();
        minuteIV.clearAnimation();
    }

}
