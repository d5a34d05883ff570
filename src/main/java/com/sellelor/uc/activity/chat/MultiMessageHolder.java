/*
 * Shows a forwarded bundle of messages as a card with a title and a description. createItemView
 * picks the sent or received layout and binds the common and card views. setItemValue fills the
 * title and passes the description through MsgHolder's plain-text renderer, and setItemListener
 * routes clicks and long clicks on the content area to the MsgEventListener.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.MessageForwardContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class MultiMessageHolder extends MsgHolder.ChatViewHolder {
    private static final String TAG = "MultiMessageHolder";

    public TextView titleTV;
    public TextView contentTV;

    @Override
    public View createItemView(LayoutInflater inflater, Message msg, boolean from_me) {
        View itemView;
        if (from_me) {
            itemView = inflater.inflate(R.layout.chat_multimsg_send_item, null);
        } else {
            itemView = inflater.inflate(R.layout.chat_multimsg_receive_item, null);
        }
        findCommonViews(itemView);
        msgTimeTV = (CommonDateLineText) itemView.findViewById(R.id.common_time_line_view);
        msgAvatarImg = (ImageView) itemView.findViewById(R.id.common_portrait_iv);
        userStatusImg = (ImageView) itemView.findViewById(R.id.common_userstate_iv);
        msgContentArea = itemView.findViewById(R.id.chat_msg_content_area);

        msgFromArea = itemView.findViewById(R.id.chat_from_area);
        fromNameTV = (TextView) itemView.findViewById(R.id.chat_from_name_tv);
        fromTimeTV = (TextView) itemView.findViewById(R.id.chat_from_time_tv);

        titleTV = (TextView) itemView.findViewById(R.id.chat_title);
        contentTV = (TextView) itemView.findViewById(R.id.chat_content);
        // Keeping the holder as the view's tag lets a reused row hand it back through getTag().
        itemView.setTag(this);
        return itemView;
    }

    @Override
    public void setItemValue(Context context, Message msg, boolean from_me, Object... param) {
        super.setItemValue(context, msg, from_me, param);
        // A null forward content is skipped, so the title and description keep whatever they held
        // before.
        MessageForwardContent mfc = (MessageForwardContent) msg.getChatContent();
        if (mfc != null) {
            titleTV.setText(mfc.getTitle());
            // The boolean flags are passed to setContentForPlainText by position; from_me is the
            // only one that changes with the message.
            MsgHolder.setContentForPlainText(context, contentTV, mfc.getDescribe(), null, false, false, from_me, false);
        }
    }

    @Override
    public void setItemListener(final Message msg, final MsgEventListener listener) {
        // These listeners are set before super.setItemListener, so any listener the base class
        // puts on msgContentArea replaces them.
        msgContentArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                listener.onMsgClick(view, msg);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        msgContentArea.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NBSActionInstrumentation.onLongClickEventEnter(v, this);
                listener.onMsgLongClick(msg);
                NBSActionInstrumentation.onLongClickEventExit();
                // true consumes the long press so no click follows it.
                return true;
            }
        });
        super.setItemListener(msg, listener);
    }

}
