/*
 * Renders a chat row for a conference calendar-share message. createItemView picks a send or
 * receive layout by direction and caches its views. setItemValue builds the description text and
 * picks the icon, and for create messages it adds a colored click hint and an arrow on received
 * rows. setItemListener forwards clicks and long clicks on the content area to the
 * MsgEventListener.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.base.widget.EmojiTextView;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageHelper;
import com.sellelor.uc.thrift.ConfShareMessageId;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class ConfShareMsgHolder extends MsgHolder.ChatViewHolder
{
    /**
     * Found only in the send layout, so it stays null on a holder built for a received row.
     */
    public ImageView resendImg;
    public ImageView calendarIV;
    public EmojiTextView msgContentTV;
    public ImageView msgArrow;

    public View createItemView(LayoutInflater inflater, Message msg, boolean isMsgFromMe)
    {
        View itemView;
        if (isMsgFromMe)
        {
            itemView = inflater.inflate(R.layout.chat_confshare_send_item, null);
            resendImg = ((ImageView)itemView.findViewById(R.id.chat_resend_btn));
        }
        else
        {
            itemView = inflater.inflate(R.layout.chat_confshare_receive_item, null);
        }
        findCommonViews(itemView);
        msgAvatarImg = ((ImageView)itemView.findViewById(R.id.common_portrait_iv));
        msgContentTV = ((EmojiTextView)itemView.findViewById(R.id.chat_msg_content_tv));
        msgTimeTV = ((CommonDateLineText)itemView.findViewById(R.id.common_time_line_view));
        fromTimeTV = ((TextView)itemView.findViewById(R.id.chat_from_time_tv));
        msgContentArea = itemView.findViewById(R.id.chat_msg_content_area);
        calendarIV = ((ImageView)itemView.findViewById(R.id.chat_calendar_icon));
        msgFromArea = itemView.findViewById(R.id.chat_from_area);
        fromNameTV = ((TextView)itemView.findViewById(R.id.chat_from_name_tv));
        msgArrow = ((ImageView)itemView.findViewById(R.id.msg_arrow));
        itemView.setTag(this);
        return itemView;
    }

    public void setItemValue(Context context, Message msg, boolean isMsgFromMe, Object[] extra)
    {
        super.setItemValue(context,msg,isMsgFromMe,extra);
        // Common text properties are applied before the text is set.
        MsgHolder.setCommonPropForText(context,msgContentTV );
        String text = MessageHelper.getConfShareMsgDesc(context, msg);
        int resId;
        // ConfShareCreate messages get the calendar icon and may get a hint; every other protocol
        // id gets the cancel-share icon, plain text and no arrow.
        if(msg.protocolid == ConfShareMessageId.ConfShareCreate.getValue()){
            String clickHint = context.getString(R.string.msg_confshare_click_show_hint);
            // The hint is appended after the description and only the appended part is colored:
            // for a 20-character text and a 6-character hint the span covers 20 to 26.
            SpannableString spanStr = new SpannableString(text+clickHint);
            int length = spanStr.length();
            spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_dark_blue)), text.length(), length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            resId = R.drawable.chat_share_calendar_icon;
            // On a create message, the click hint and the arrow appear only on received rows.
            msgContentTV.setText(isMsgFromMe ? text : spanStr);
            msgArrow.setVisibility(isMsgFromMe?View.GONE:View.VISIBLE);
        }else{
            resId = R.drawable.chat_cancel_sharecalendar_icon;
            msgContentTV.setText(text);
            msgArrow.setVisibility(View.GONE);
        }
        calendarIV.setImageDrawable(context.getResources().getDrawable(resId));
    }

    public void setItemListener(final Message msg,final MsgEventListener listener)
    {
        super.setItemListener(msg, listener);
        // Clicks on the content area go to the listener. Returning true from onLongClick consumes
        // the event, so no click follows a long press.
        msgContentArea.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                listener.onMsgClick(v, msg);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        msgContentArea.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                NBSActionInstrumentation.onLongClickEventEnter(v, this);
                listener.onMsgLongClick(msg);
                NBSActionInstrumentation.onLongClickEventExit();
                return true;
            }
        });
    }
}
