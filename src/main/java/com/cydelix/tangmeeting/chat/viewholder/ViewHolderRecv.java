/*
 * Row holder for received messages; it adds nothing to the base binding.
 */
package com.cydelix.tangmeeting.chat.viewholder;

import android.view.View;

/**
 * 收到的消息
 */
public class ViewHolderRecv extends BaseChatViewHolder {

    public ViewHolderRecv(View itemView) {
        super(itemView);
    }
}
