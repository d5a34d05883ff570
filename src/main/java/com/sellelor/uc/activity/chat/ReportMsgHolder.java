/*
 * Builds and binds chat list rows for report messages. createItemView inflates the send or the
 * receive layout depending on fromMe. Only the send layout provides the resend button, the
 * progress frame and two clock-hand images whose rotation shows a send in progress. setItemValue
 * and handleSendStart/End toggle those views, while setItemListener wires clicks to the
 * MsgEventListener and fills the title from the message's ReportContent. createItemView must run
 * first because it assigns every view field the other methods read.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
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
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.ReportContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class ReportMsgHolder extends MsgHolder.ChatViewHolder {
    private static final String TAG = ReportMsgHolder.class.getSimpleName();
    public ImageView hourIV;
    public ImageView minuteIV;
    public Animation hourAnim;
    public Animation minuteAnim;
    public TextView title;
    public ImageView resendImg;
    public FrameLayout sendingBar;

    @Override
    public View createItemView(LayoutInflater inflater, Message msg, boolean fromMe) {
        View itemView;
        if (fromMe) {
            itemView = inflater.inflate(R.layout.chat_report_send_item, null);
            resendImg = (ImageView) itemView.findViewById(R.id.chat_resend_btn);
            sendingBar = (FrameLayout) itemView.findViewById(R.id.chat_msg_progress_bar);
            hourIV = (ImageView) itemView.findViewById(R.id.hour_hand_iv);
            minuteIV = (ImageView) itemView.findViewById(R.id.minute_hand_iv);
            initAnim();
        } else {
            itemView = inflater.inflate(R.layout.chat_report_receive_item, null);
        }

        findCommonViews(itemView);

        // Looked up after both branches, so each layout must carry this id for the title to be
        // set.
        title = (TextView) itemView.findViewById(R.id.chat_report_receive_title);

        // layout to viewHolder
        msgFromArea = itemView.findViewById(R.id.chat_from_area);
        fromNameTV = (TextView) itemView.findViewById(R.id.chat_from_name_tv);
        fromTimeTV = (TextView) itemView.findViewById(R.id.chat_from_time_tv);
        msgAvatarImg = (ImageView) itemView.findViewById(R.id.common_portrait_iv);
        msgTimeTV = (CommonDateLineText) itemView.findViewById(R.id.common_time_line_view);
        msgContentArea = itemView.findViewById(R.id.chat_msg_content_area);
        // Stores the holder on the view so a recycled row can hand it back.
        itemView.setTag(this);
        return itemView;
    }

    @Override
    public void setItemValue(Context context, Message msg, boolean fromMe, Object... param) {
        super.setItemValue(context, msg, fromMe, param);
        if (fromMe) {
            if (msg.state == 0) {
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
                // stopAnim sits inside this check because the hand images exist only in the same
                // send layout that provides sendingBar.
                if (sendingBar != null) {
                    sendingBar.setVisibility(View.GONE);
                    stopAnim();
                }
            }
        } else {
            if (resendImg != null) {
                resendImg.setVisibility(View.GONE);
            }
            if (sendingBar != null) {
                sendingBar.setVisibility(View.GONE);
                stopAnim();
            }
        }
    }

    /**
     * Casts the message content to ReportContent; when the content is null it logs the message and
     * leaves the title text as it was.
     */
    private void setTextValue(Message msg, Context context, MsgEventListener listener, String keyWord) {

        ReportContent content = (ReportContent) msg.getChatContent();

        if (content != null) {
            title.setText(content.getReportTitle());
        } else {
            LogUtil.e(TAG, "content is null " + msg);
        }

    }

    @Override
    public void setItemListener(final Message msg, final MsgEventListener listener) {
        super.setItemListener(msg, listener);
        // Returning true consumes the long press, so no click fires after it.
        msgContentArea.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The enter/exit calls bracket the handler for instrumentation and do not change
                // what the handler does.
                NBSActionInstrumentation.onLongClickEventEnter(view, this);
                listener.onMsgLongClick(msg);
                NBSActionInstrumentation.onLongClickEventExit();
                return true;
            }
        });

        msgContentArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                listener.onMsgClick(view, msg);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // The title is filled here, so it is only set on rows that also get their listeners bound.
        setTextValue(msg, msgContentArea.getContext(), listener, msg.keyWord);

        // The resend listener is attached only when the send layout supplied the button.
        if (resendImg != null) {
            resendImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    listener.onResendClick(msg);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
    }

    @Override
    public void handleSendStart() {
        LogUtil.d(TAG, "handleSendStart->text");
        sendingBar.setVisibility(View.VISIBLE);
        startAnim();
        resendImg.setVisibility(View.GONE);
    }

    @Override
    public void handleSendEnd(int code) {
        LogUtil.d(TAG, "handleSendEnd->text");
        sendingBar.setVisibility(View.GONE);
        stopAnim();
        // Code 0 hides the resend button; any other code shows it so the user can retry.
        if (code == 0) {
            resendImg.setVisibility(View.GONE);
        } else {
            resendImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A linear interpolator keeps the hands turning at constant speed; the animations load through
     * the application instance, not a row context.
     */
    private void initAnim() {
        hourAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.hour_anim);
        minuteAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.minute_anim);
        LinearInterpolator lin = new LinearInterpolator();
        hourAnim.setInterpolator(lin);
        minuteAnim.setInterpolator(lin);
    }

    private void startAnim() {
        // Still null on receive rows, where initAnim never runs, so starting does nothing there.
        if (hourAnim == null || minuteAnim == null) {
            return;
        }
        hourIV.startAnimation(hourAnim);
        minuteIV.startAnimation(minuteAnim);
    }

    private void stopAnim() {
        hourIV.clearAnimation();
        minuteIV.clearAnimation();
    }
}
