/*
 * Renders a chat row for a report message. createItemView inflates the layout and caches its views
 * in fields. setItemValue sets the send-state indicators and whether the forward button shows, and
 * setItemListener fills the title and wires the detail and forward buttons. The sending indicator
 * is a pair of hour and minute hand images whose animations are loaded in initAnim; setItemValue,
 * handleSendStart and handleSendEnd switch them together with the progress frame and the resend
 * icon. createItemView must run before the other methods, since they use the fields it fills.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.biz.msgmgr.ForwardMsgHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.thrift.ReportContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class ConfReportMsgHolder extends MsgHolder.ChatViewHolder
{
    /**
     * Log tag for every LogUtil call in this class.
     */
    private static final String TAG = "ReportMsgHolder";
    public TextView title;
    /**
     * Created once per holder in initAnim and reused by every startAnim; null until createItemView
     * has run, which startAnim checks.
     */
    public Animation hourAnim;
    public Animation minuteAnim;
    public ImageView hourIV;
    public ImageView minuteIV;
    public ImageView resendImg;
    public FrameLayout sendingBar;
    private Button see_detail;
    private Button forward;

    public ConfReportMsgHolder()
    {
    }

    public View createItemView(LayoutInflater inflater, Message msg, boolean isMsgFromMe)
    {
        // One layout serves both sent and received rows, so isMsgFromMe is not used here.
        View itemView = inflater.inflate(R.layout.chat_conf_report_item, null);
        findCommonViews(itemView);
        title = ((TextView)itemView.findViewById(R.id.content));
        msgFromArea = ((View)itemView.findViewById(R.id.chat_from_area));
        fromNameTV = ((TextView)itemView.findViewById(R.id.chat_from_name_tv));
        fromTimeTV = ((TextView)itemView.findViewById(R.id.chat_from_time_tv));
        msgAvatarImg = ((ImageView)itemView.findViewById(R.id.common_portrait_iv));
        msgTimeTV =  ((CommonDateLineText)itemView.findViewById(R.id.common_time_line_view));
        msgContentArea = itemView.findViewById(R.id.chat_msg_content_area);
        see_detail = (Button)itemView.findViewById(R.id.see_detail);
        forward = (Button)itemView.findViewById(R.id.forward);
        resendImg = (ImageView)itemView.findViewById(R.id.chat_resend_btn);
        sendingBar = (FrameLayout)itemView.findViewById(R.id.chat_msg_progress_bar);
        hourIV = (ImageView)itemView.findViewById(R.id.hour_hand_iv);
        minuteIV = (ImageView)itemView.findViewById(R.id.minute_hand_iv);
        // Loads the animations now so later startAnim calls find them non-null.
        initAnim();
        // Stores the holder as the view's tag so callers can read it back from the row.
        itemView.setTag(this);
        return itemView;
    }

    public void setItemValue(Context context, Message msg, boolean isMsgFromMe, Object[] params)
    {
        super.setItemValue(context, msg, isMsgFromMe, params);
        // An own message in state 0 is the only case that shows a send indicator: while sending,
        // the hands animate and the progress frame shows; otherwise the resend icon appears. A
        // received message or any other state hides both.
        if (isMsgFromMe && msg.state == 0 )
        {
            if (msg.isSending())
            {
                startAnim();
                sendingBar.setVisibility(View.VISIBLE);
                resendImg.setVisibility(View.GONE);
            }
            else
            {
                stopAnim();
                resendImg.setVisibility(View.VISIBLE);
                sendingBar.setVisibility(View.GONE);
            }
        }
        else
        {
            if (resendImg != null)
            {
                resendImg.setVisibility(View.GONE);
            }
            if (sendingBar != null)
            {
                sendingBar.setVisibility(View.GONE);
                stopAnim();
            }
        }

        // Forward is reset to visible on every bind so a recycled row does not keep an earlier
        // GONE. It is then hidden only when a user and its config both exist and the config
        // disallows chat; with no user or no config it stays visible.
        forward.setVisibility(View.VISIBLE);
        UserInfo user = MyApplication.getInstance().getUserInfo();

        if (user != null && user.config != null)
        {
            if (!user.config.canChat())
            {
                forward.setVisibility(View.GONE);
            }
        }

    }

    /**
     * On null content the title is left unchanged and the message is logged.
     */
    private void setTextValue(Message msg, MsgEventListener listener, String keyWord)
    {
        ReportContent content = (ReportContent) msg.getChatContent();
        if (null != content)
        {
            title.setText(content.getReportTitle());
        }
        else
        {
            LogUtil.e(TAG, "content is null " + msg);
        }
    }

    public void setItemListener(final Message msg, MsgEventListener listener)
    {
        super.setItemListener(msg, listener);
        // The title is filled here, in the listener step, rather than in setItemValue.
        setTextValue(msg, listener, msg.keyWord);

        // Opens the report URL through an implicit ACTION_VIEW intent. A null URL, content of
        // another type or no activity to handle the intent throws, and the catch below only logs
        // it.
        see_detail.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Enter and exit bracket the handler body; the try block lets the exit call run
                // even when opening the URL fails.
                NBSActionInstrumentation.onClickEventEnter(view, this);
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(((ReportContent) msg.getChatContent()).getReportUrl());
                    intent.setData(content_url);
                    view.getContext().startActivity(intent);

                }
                catch (Exception e)
                {
                    LogUtil.e(TAG, e.getMessage());
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        forward.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Forwarding is handed to ForwardMsgHelper with the message captured at bind time.
                ForwardMsgHelper.sendForwardMsg(v.getContext(), msg);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * Shows the same state as the sending branch of setItemValue: progress frame visible, hands
     * animating, resend icon hidden.
     */
    @Override
    public void handleSendStart()
    {
        LogUtil.d(TAG, "handleSendStart->text");
        sendingBar.setVisibility(View.VISIBLE);
        startAnim();
        resendImg.setVisibility(View.GONE);
    }

    public void handleSendEnd(int sendResult)
    {
        LogUtil.d(TAG, "handleSendEnd->text");
        sendingBar.setVisibility(View.GONE);
        stopAnim();
        // Zero hides the resend icon; any other result shows it.
        if (sendResult == 0)
        {
            resendImg.setVisibility(View.GONE);
        }
        else
        {
            resendImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both animations are loaded with the application context and share one LinearInterpolator, so
     * the hands move at a constant rate.
     */
    private void initAnim()
    {
        hourAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.hour_anim);
        minuteAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.minute_anim);
        LinearInterpolator lin = new LinearInterpolator();
        hourAnim.setInterpolator(lin);
        minuteAnim.setInterpolator(lin);
    }

    /**
     * Does nothing if initAnim has not run.
     */
    private void startAnim()
    {
        if (hourAnim != null && minuteAnim != null)
        {
            hourIV.startAnimation(hourAnim);
            minuteIV.startAnimation(minuteAnim);
        }
    }

    /**
     * Calling this with no animation running has no effect.
     */
    private void stopAnim()
    {
        hourIV.clearAnimation();
        minuteIV.clearAnimation();
    }
}
