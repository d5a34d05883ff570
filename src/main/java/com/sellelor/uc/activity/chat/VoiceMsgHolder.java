/*
 * Builds and refreshes one chat row for a voice message. createItemView inflates one of two
 * layouts depending on isLeft, stores their child views in fields and tags the root with this
 * holder. setItemValue then shows the recording, sending or unread state of a Message, and
 * setItemListener forwards clicks to a MsgEventListener. VoicePlayer finds the holder through the
 * adapter and drives the playback animation through handlePlayStart and handlePlayEnd. Send
 * progress arrives through handleSendStart and handleSendEnd.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.MediaContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class VoiceMsgHolder extends MsgHolder.ChatViewHolder {
    private static final String TAG = "VoiceMsgHolder";
    public ChatClockProgressBar sendingBar;
    public ImageView resendImg;

    public ImageView msgStateIV;
    public ChatRecordMsgView recordMsgView;

    /**
     * Reloaded from the anim resource on every startPrepareRecordAnim call and kept here
     * afterwards; stopping only clears it from the view.
     */
    public Animation prepareRecordAnim;

    @Override
    public View createItemView(LayoutInflater layoutInflater, Message msg, boolean isLeft) {
        View v;

        if (isLeft) {
            // Only the isLeft branch looks up the resend button and the progress bar, so both stay
            // null on other holders and code that touches them there must check for null, as
            // setItemListener does.
            v = layoutInflater.inflate(R.layout.chat_voice_send_item, null);
            resendImg = (ImageView) v.findViewById(R.id.chat_resend_btn);
            sendingBar = (ChatClockProgressBar) v.findViewById(R.id.chat_msg_progress_bar);
        } else {
            v = layoutInflater.inflate(R.layout.chat_voice_receive_item, null);
        }
        findCommonViews(v);
        msgFromArea = v.findViewById(R.id.chat_from_area);
        fromNameTV = (TextView) v.findViewById(R.id.chat_from_name_tv);
        fromTimeTV = (TextView) v.findViewById(R.id.chat_from_time_tv);

        msgAvatarImg = (ImageView) v.findViewById(R.id.common_portrait_iv);
        msgTimeTV = (CommonDateLineText) v.findViewById(R.id.common_time_line_view);
        msgStateIV = (ImageView) v.findViewById(R.id.chat_msg_state_iv);
        msgContentArea = v.findViewById(R.id.chat_msg_content_area);

        recordMsgView = (ChatRecordMsgView) v.findViewById(R.id.chat_record_msg_view);

        // Stores the holder on the root view so it can be read back later with getTag.
        v.setTag(this);
        return v;
    }

    @Override
    public void setItemValue(Context context, final Message msg, boolean isLeft, Object... items) {
        super.setItemValue(context, msg, isLeft, items);
        if (isLeft) {
            // While recording, the bubble is INVISIBLE rather than GONE, so it keeps its space
            // while the content area plays the prepare animation; both send indicators are hidden.
            if (msg.isRecording()) {
                recordMsgView.setVisibility(View.INVISIBLE);
                fromTimeTV.setVisibility(View.INVISIBLE);
                resendImg.setVisibility(View.GONE);
                sendingBar.setVisibility(View.GONE);
                startPrepareRecordAnim();
            } else {
                // A reused row may still carry the prepare animation, so it is cleared before the
                // finished bubble is shown; otherwise a completed recording would keep pulsing.
                stopPrepareRecordAnim();
                recordMsgView.setVisibility(View.VISIBLE);
                fromTimeTV.setVisibility(View.VISIBLE);
                // With state 0 the row shows either the animated sending bar or the resend button,
                // chosen by msg.isSending(); any other state hides both indicators.
                if (msg.state == 0) {
                    boolean isSending = msg.isSending();
                    LogUtil.d(TAG, " setItemValue->  msg.isSending=%b", isSending);
                    if (isSending) {
                        resendImg.setVisibility(View.GONE);
                        sendingBar.setVisibility(View.VISIBLE);
                        sendingBar.startAnim();
                    } else {
                        resendImg.setVisibility(View.VISIBLE);
                        sendingBar.setVisibility(View.GONE);
                        sendingBar.stopAnim();
                    }
                } else {
                    if (resendImg != null) {
                        resendImg.setVisibility(View.GONE);
                    }

                    if (sendingBar != null) {
                        sendingBar.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // State 5 is the value VoicePlayer.updateVoiceMsgState writes once a received voice is
            // played, so the unread marker is hidden for it and shown for every other state.
            if (msg.state == 5) {
                msgStateIV.setVisibility(View.GONE);
            } else {
                msgStateIV.setVisibility(View.VISIBLE);
            }

        }

        // A non-null chat content is assumed to be a MediaContent; its media_duration picks the
        // bubble width through setContentBgLength.
        if (msg.getChatContent() != null) {
            MediaContent mediaContent = (MediaContent) msg.getChatContent();
            setContentBgLength(msgContentArea, mediaContent.media_duration);
        }

        if (recordMsgView != null) {
            recordMsgView.setMsg(msg);
        }
    }

    @Override
    public void setItemListener(final Message msg, final MsgEventListener listener) {
        super.setItemListener(msg, listener);
        msgContentArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                listener.onMsgClick(v, msg);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // Returning true consumes the long press, so Android does not also deliver a click to the
        // content area.
        msgContentArea.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NBSActionInstrumentation.onLongClickEventEnter(v, this);
                listener.onMsgLongClick(msg);

                NBSActionInstrumentation.onLongClickEventExit();
                return true;
            }
        });

        // Guarded because only the isLeft layout has a resend button.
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

    /**
     * Assumes the isLeft layout, since sendingBar and resendImg are used here without a null
     * check.
     */
    @Override
    public void handleSendStart() {
        LogUtil.d(TAG, "handleSendStart->voice");
        sendingBar.setVisibility(View.VISIBLE);
        sendingBar.startAnim();
        resendImg.setVisibility(View.GONE);
    }

    /**
     * A sendResult of 0 counts as success; every other value leaves the resend button visible.
     */
    @Override
    public void handleSendEnd(int sendResult) {
        LogUtil.d(TAG, "handleSendEnd->voice， sendResult = %d", sendResult);
        sendingBar.stopAnim();
        sendingBar.setVisibility(View.GONE);
        // show resend button if failed
        if (sendResult == 0) {
            resendImg.setVisibility(View.GONE);
        } else {
            resendImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reached from VoicePlayer.onPlayStart through the adapter lookup; starting playback also
     * hides the unread marker, in step with the state change VoicePlayer stores.
     */
    public void handlePlayStart() {
        LogUtil.i(TAG, "handlePlayStart -> " + "start animation success which viewHolder.hashCode = %d", hashCode());
        recordMsgView.startPlay();
        msgStateIV.setVisibility(View.GONE);

    }

    public void handlePlayEnd() {
        LogUtil.i(TAG, "handlePlayEnd -> stop animation success which viewHolder.");
        recordMsgView.stopPlay();
        msgStateIV.setVisibility(View.GONE);
    }

    private void stopPrepareRecordAnim() {
        msgContentArea.clearAnimation();
    }

    private void startPrepareRecordAnim() {
        // A fresh Animation is loaded from the application context each time, so the holder needs
        // no Context of its own.
        prepareRecordAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.prepare_record_bg);
        if (prepareRecordAnim != null) {
            msgContentArea.startAnimation(prepareRecordAnim);
        }
    }


    /**
     * Maps a duration to one of four bubble widths in dp, converted to pixels: up to 1 gives 156,
     * 2 to 10 gives 176, 11 to 20 gives 196 and above 20 gives 216. For example, 15 gives 196 dp,
     * and zero or negative durations fall into the first band. Only the width field of the
     * existing LayoutParams object is changed.
     */
    public static void setContentBgLength(View layout, int duration) {
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        if (duration <= 1) {
            params.width = (int) DeviceUtil.convertDipToPx(156f);
        } else if (duration <= 10) {
            params.width = (int) DeviceUtil.convertDipToPx(176f);
        } else if (duration <= 20) {
            params.width = (int) DeviceUtil.convertDipToPx(196f);
        } else if (duration > 20) {
            params.width = (int) DeviceUtil.convertDipToPx(216f);
        }

    }
}
