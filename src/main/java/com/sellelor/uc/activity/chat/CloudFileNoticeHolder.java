/*
 * Renders a chat-list row for a cloud-file notice: one text line with a cloud icon on its left
 * and, for file-move notices only, an arrow on its right.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.CloudFileMessageId;

public class CloudFileNoticeHolder extends MsgHolder.NoticeMsgHolder {

    @Override
    public View createItemView(LayoutInflater inflater, Message msg, boolean isMsgFromMe) {
        View itemView;
        itemView = inflater.inflate(R.layout.chat_cloud_notice_item, null);
        msgTimeTV = (CommonDateLineText) itemView.findViewById(R.id.common_time_line_view);
        msgContentTV = (TextView) itemView.findViewById(R.id.chat_msg_notice_tv);
        msgContentTV.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        itemView.setTag(this);
        return itemView;
    }

    @Override
    public void setItemValue(Context context, Message msg, boolean isMsgFromMe, Object... param) {
        super.setItemValue(context, msg, isMsgFromMe, param);
        // setCompoundDrawables draws with existing bounds, so each drawable is sized to its
        // minimum width and height first.
        Drawable leftDraw = context.getResources().getDrawable(R.drawable.chat_cloud_msg_icon);
        leftDraw.setBounds(0, 0, leftDraw.getMinimumWidth(), leftDraw.getMinimumHeight());
        // Stays null for other notices; because the drawables are set on every bind, a reused row
        // loses any earlier arrow.
        Drawable rightDraw = null;

        if (msg.isCloudChatMsg() && msg.protocolid == CloudFileMessageId.CloudFileMove.getValue()) {
            rightDraw = context.getResources().getDrawable(R.drawable.chat_cloud_arrow);
            rightDraw.setBounds(0, 0, rightDraw.getMinimumWidth(), rightDraw.getMinimumHeight());
        }

        msgContentTV.setCompoundDrawables(leftDraw, null, rightDraw, null);
    }
}
