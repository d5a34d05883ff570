/*
 * Looks up the four chat-row views once, then fills them for each message. Whether the time is
 * shown depends on the previous message.
 */
package com.cydelix.tangmeeting.chat.viewholder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydelix.db.bean.BeanChatMessage;
import com.cydelix.tangmeeting.R;

/**
 * 聊天消息行：头像、发送人、时间和内容
 */
public class BaseChatViewHolder extends RecyclerView.ViewHolder {
    public ImageView msgAvatarImg;
    public TextView msgNameTv;
    public TextView msgTimeTv;
    public TextView msgContentTv;

    public BaseChatViewHolder(View itemView) {
        super(itemView);
        msgAvatarImg = (ImageView) itemView.findViewById(R.id.gnet_chat_item_avatar);
        msgNameTv = (TextView) itemView.findViewById(R.id.gnet_chat_item_name);
        msgTimeTv = (TextView) itemView.findViewById(R.id.gnet_chat_item_time);
        msgContentTv = (TextView) itemView.findViewById(R.id.gnet_chat_item_content);
    }

    /**
     * 与上一条消息同一天时不重复显示时间
     */
    public void setContents(BeanChatMessage dataPre, BeanChatMessage data) {
        msgNameTv.setText(data.getSenderName());
        msgContentTv.setText(data.getContent());
        // The time is hidden only when the msgDate strings match and the message is less than 60
        // seconds after the previous one. For example, 10:00:00 then 10:00:45 hides it, while
        // 10:00:00 then 10:01:30 shows it. A null previous message always shows it.
        if (dataPre != null && TextUtils.equals(dataPre.getMsgDate(), data.getMsgDate())
                && data.getMsgTime() - dataPre.getMsgTime() < 60 * 1000) {
            msgTimeTv.setVisibility(View.GONE);
        } else {
            msgTimeTv.setVisibility(View.VISIBLE);
            msgTimeTv.setText(data.getMsgTimeString());
        }
    }
}
