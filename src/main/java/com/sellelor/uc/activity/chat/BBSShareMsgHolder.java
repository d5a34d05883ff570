/*
 * Renders a chat item for a shared board task, with one layout for sent messages and another for
 * received ones. createItemView picks the layout from fromMe. Only the sent layout gets the resend
 * button, the sending bar and the clock-hand views with their animations. setItemValue shows
 * sending progress or the resend button from msg.state and isSending. setItemListener binds click,
 * long-click and resend to the listener and, through setTextValue, fills the text from the
 * message's JSON content. handleSendStart and handleSendEnd drive the same sending views as a send
 * goes on.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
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
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.CustomContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class BBSShareMsgHolder extends MsgHolder.ChatViewHolder {
    private static final String TAG = "BBSShareMsgHolder";

    /**
     * Rotations for the clock hands used as the sending indicator; they are created only for sent
     * items and stay null otherwise.
     */
    public Animation hourAnim, minuteAnim;

    public ImageView hourIV, minuteIV;

    // 发送中进度动画条
    public FrameLayout sendingBar;

    // 重发按钮
    public ImageView resendImg;

    public TextView mark;

    public TextView clickTV;

    @Override
    public View createItemView(LayoutInflater inflater, Message msg, boolean fromMe) {
        View convertView = null;
        // Sent and received items use different layouts, and only the sent one has resend,
        // progress and clock-hand views.
        if (fromMe) {
            convertView = inflater.inflate(R.layout.chat_bbsshare_send_item, null);
            resendImg = (ImageView) convertView.findViewById(R.id.chat_resend_btn);
            sendingBar = (FrameLayout) convertView.findViewById(R.id.chat_msg_progress_bar);

            hourIV = (ImageView) convertView.findViewById(R.id.hour_hand_iv);
            minuteIV = (ImageView) convertView.findViewById(R.id.minute_hand_iv);

            initAnim();
        } else {
            convertView = inflater.inflate(R.layout.chat_bbsshare_receive_item, null);
        }
        // Both layouts must contain these ids, since findViewById returns null when one is
        // missing.
        mark = (TextView)convertView.findViewById(R.id.chat_msg_mark_tv);
        clickTV = (TextView)convertView.findViewById(R.id.click_tv);
        // 未读消息数
        unreadsTV = (TextView) convertView.findViewById(R.id.chat_unread_tv);
        // 发件人头像区域
        msgFromArea = convertView.findViewById(R.id.chat_from_area);
        fromNameTV = (TextView) convertView.findViewById(R.id.chat_from_name_tv);
        fromTimeTV = (TextView) convertView.findViewById(R.id.chat_from_time_tv);
        msgAvatarImg = (ImageView) convertView.findViewById(R.id.common_portrait_iv);
        msgTimeTV = (CommonDateLineText) convertView.findViewById(R.id.common_time_line_view);

        msgContentArea = convertView.findViewById(R.id.chat_msg_content_area);// 消息体区域

        convertView.setTag(this);
        return convertView;
    }

    @Override
    public void setItemValue(Context context, final Message msg, boolean fromMe, Object... param) {
        // The base class fills the common parts before the send-state views are set here.
        super.setItemValue(context, msg, fromMe, param);

        if (fromMe) // 发送者
        {
            // State 0 shows the clock-hand spinner while sending and the resend button once not
            // sending; any other state hides both.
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
                // Null checks cover holders whose views were never looked up, as on the received
                // layout.
                if (resendImg != null) {
                    resendImg.setVisibility(View.GONE);
                }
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
     * Reads board_name and title from the JSON in content.msg. msgType 1 and 2 each pick their own
     * text and tap dialog, while other types leave mark and clickTV as they were. The styling at
     * the end runs in every case, even after a parse error or null content.
     */
    private void setTextValue(Message msg, final Context context, final MsgEventListener listener, String keyWord) {
        CustomContent content = (CustomContent) msg.getChatContent();
        if (content != null && content.msg != null) {
            try {
                JSONObject jsonObj = NBSJSONObjectInstrumentation.init(content.msg);
                // optString gives an empty string for a missing key, so the formatted text is
                // still built.
                final String board_name = jsonObj.optString("board_name");
                final String title = jsonObj.optString("title");
                if (content.msgType == 1) // 进度
                {
                    MsgHolder.setContentForPlainText(context,mark, context.getString(R.string.bbs_share_task_progress, board_name, title),keyWord);
                    clickTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSActionInstrumentation.onClickEventEnter(v, this);
                            PromptUtil.showCustomAlertMessage(null, context.getString(R.string.bbs_share_task_progress_dialog_hint), context.getString(R.string.uc_common_ok),
                                    null, context, null, null, true);
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
                } else if (content.msgType == 2) // 数据
                {
                	MsgHolder.setContentForPlainText(context,mark, context.getString(R.string.bbs_share_task_data, board_name, title),keyWord);
                    clickTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSActionInstrumentation.onClickEventEnter(v, this);
                            PromptUtil.showCustomAlertMessage(null, context.getString(R.string.bbs_share_task_data_dialog_hint), context.getString(R.string.uc_common_ok), null,
                                    context, null, null, true);
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e(TAG, "parse content.msg error, " + content.msg);
            }
        } else {
            LogUtil.e(TAG, "content is null, " + msg);
        }
        // setFlags replaces all paint flags with underline only, so anti-aliasing has to be turned
        // back on after it.
        clickTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        clickTV.getPaint().setAntiAlias(true);// 抗锯齿
        // Uses pixel units because getDimensionPixelSize already converts the chat text size
        // dimension to pixels.
        clickTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimensionPixelSize(Constants.CHAT_TEXTSIZE_RESID));
    }

    @Override
    public void setItemListener(final Message msg, final MsgEventListener listener) {
        super.setItemListener(msg, listener);

        // Returning true consumes the long press so the click listener does not also fire.
        msgContentArea.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NBSActionInstrumentation.onLongClickEventEnter(v, this);
                listener.onMsgLongClick(msg);
                NBSActionInstrumentation.onLongClickEventExit();
                return true;
            }
        });

        msgContentArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                listener.onMsgClick(v, msg);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // The text is filled here and not in setItemValue, so it appears only once setItemListener
        // runs; msg.keyWord is passed through to the text setter.
        setTextValue(msg, msgContentArea.getContext(), listener, msg.keyWord);
        if (resendImg != null) {
            resendImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    listener.onResendClick(msg);
                    NBSActionInstrumentation.onClickEventExit();
                }});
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
    public void handleSendEnd(int sendResult) {
        LogUtil.d(TAG, "handleSendEnd->text");
        sendingBar.setVisibility(View.GONE);
        stopAnim();
        // A result of 0 hides the resend button; any other value shows it.
        if (sendResult == 0) {
            resendImg.setVisibility(View.GONE);
        } else {
            resendImg.setVisibility(View.VISIBLE);
        }
    }

    private void initAnim() {
        // Loaded with the application context; the linear interpolator keeps the hands turning at
        // constant speed.
        hourAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.hour_anim);
        minuteAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.minute_anim);
        LinearInterpolator lin = new LinearInterpolator();
        hourAnim.setInterpolator(lin);
        minuteAnim.setInterpolator(lin);
    }

    private void startAnim() {
        // Received holders have no animations, so nothing starts for them.
        if (hourAnim != null && minuteAnim != null) {
            hourIV.startAnimation(hourAnim);
            minuteIV.startAnimation(minuteAnim);
        }
    }

    /**
     * Clearing the animations returns both hands to their drawn positions.
     */
    private void stopAnim() {
        hourIV.clearAnimation();
        minuteIV.clearAnimation();
    }
}
